/*
 * Adds nothing to PreferenceStore, so the push code and the rest of the app share one preferences
 * file.
 */
package util;

import android.content.Context;

import common.PreferenceStore;

/** The push service's name for the app's preferences. */
public class PrefManager extends PreferenceStore {
    public PrefManager(Context context) {
        super(context);
    }
}
