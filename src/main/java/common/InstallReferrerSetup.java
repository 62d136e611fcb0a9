/*
 * A Thread that saves a referrer and its source into the app preferences when started. Only the
 * application Context is kept, so the running thread does not hold on to the Activity.
 */
package common;

import android.app.Activity;
import android.content.Context;

/**
 * Records an install referrer and where it came from: the Play Store's install referrer (true) or
 * a deep link (false).
 */
public class InstallReferrerSetup extends Thread {
    private final Context context;
    private final String referrer;
    private final boolean fromInstall;

    public InstallReferrerSetup(Activity activity, String referrer, boolean fromInstall) {
        this.context = activity.getApplicationContext();
        this.referrer = referrer;
        this.fromInstall = fromInstall;
    }

    @Override
    public void run() {
        PreferenceStore prefs = new PreferenceStore(context);
        // The flag is written before the value. Code that waits for PREF_REFERRER_VALUE, as
        // LauncherTest does, therefore already sees the matching flag.
        prefs.putBoolean("PREF_REFERRER_FROM_INSTALL", fromInstall);
        prefs.putString("PREF_REFERRER_VALUE", referrer);
        Utils.log(Utils.LogLevel.INFO, "referrer : " + referrer + ", from install : " + fromInstall);
    }
}
