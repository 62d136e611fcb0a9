/*
 * Reads and writes one private SharedPreferences file named after the package. Writes use apply:
 * the new value is visible to later reads at once, and the disk write happens in the background.
 * PrefManager uses the same file under another name.
 */
package common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences. The Context is kept and the preferences are opened on each call,
 * so an Activity may create one in its constructor, before it has a base context.
 */
public class PreferenceStore {
    private final Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        // The same name and mode on every call yield the same file for every PreferenceStore and
        // PrefManager.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void putString(String key, String value) {
        // Each put is its own edit and apply, so two puts are two separate writes, not one atomic
        // change.
        preferences().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }
}
