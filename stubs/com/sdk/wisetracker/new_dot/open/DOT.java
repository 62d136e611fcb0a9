// Stand-in for the DOT analytics and attribution SDK, which no registry serves. It does no
// tracking: it logs what it is handed under the tag "DOT", so a run can see it arrive.
package com.sdk.wisetracker.new_dot.open;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DOT {
    private static final String TAG = "DOT";

    public static void initialization(Context context) {
        Log.i(TAG, "initialization: " + context.getPackageName());
    }

    public static void setPushToken(String token) {
        Log.i(TAG, "setPushToken: " + token);
    }

    public static void setDeepLink(Context context, Intent intent) {
        Log.i(TAG, "setDeepLink: " + intent.getData());
    }
}
