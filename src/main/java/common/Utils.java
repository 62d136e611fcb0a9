/*
 * Static helpers shared by the app: logging under one tag, a no-title alert dialog, a network
 * check, bitmap decode options and an exit of the app. exitApp uses the application Context stored
 * by initialize, so initialize must run before it. CommonUtil extends this class to reach the same
 * helpers.
 */
package common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quavalio.powerapp.xexymix.R;

public class Utils {
    private static final String TAG = "powerapp";
    /**
     * Set only by initialize and null until then, so exitApp throws NullPointerException if it is
     * called first.
     */
    private static Context appContext = null;

    public enum LogLevel {ERROR, INFO, DEBUG}

    public static void log(LogLevel level, String message) {
        switch (level) {
            case ERROR:
                Log.e(TAG, message);
                break;
            case INFO:
                Log.i(TAG, message);
                break;
            // DEBUG, and any level added later, goes to Log.d.
            default:
                Log.d(TAG, message);
                break;
        }
    }

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    public static Dialog createAlertDialog(Activity activity, String message, View.OnClickListener listener, boolean cancelable) {
        Dialog dialog = new Dialog(activity);
        // This must come before setContentView, because Android rejects window features requested
        // after content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_alert);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
        // Only the positive button gets the listener. Nothing here dismisses the dialog, so the
        // listener must close it or end the screen.
        dialog.findViewById(R.id.positiveItem).setOnClickListener(listener);
        // With false, the back key cannot close the dialog.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, as in the offline
        // tests, and that gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static BitmapFactory.Options getImageOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // ARGB_8888 uses four bytes per pixel, so the 40x30 test image decodes to 4,800 bytes.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return options;
    }

    /** Ends the app: every task of the app is finished and removed. */
    public static void exitApp() {
        ActivityManager manager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        // getAppTasks lists only this app's tasks. Finishing and removing each one also drops it
        // from the recent-apps list.
        for (ActivityManager.AppTask task : manager.getAppTasks()) {
            task.finishAndRemoveTask();
        }
    }
}
