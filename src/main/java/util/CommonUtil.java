/*
 * Helpers for the push service, built on Utils. They find the foreground app or process through
 * ActivityManager, fetch a notification picture synchronously through ImageFetcher.download, and
 * count unread pushes through PrefManager. No method keeps state between calls.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.List;

import common.Utils;
import imaging.ImageFetcher;

/** The push service's helpers; log and LogLevel come from Utils. */
public class CommonUtil extends Utils {

    /** Package of the top task, or null if there is none. */
    public static String getTopPackageName(ActivityManager activityManager) {
        // Asks for at most one task, the top one. On newer Android versions this list holds only
        // the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    /** Name of the foreground process, or null if there is none. */
    public static String getTopPackageNameLegacy(ActivityManager activityManager) {
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The first foreground entry wins. What it returns is a process name, which can
                // differ from the package name.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return process.processName;
                }
            }
        }
        return null;
    }

    /** Whether a process of this package is in the foreground. */
    public static boolean isAppForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The match on the package name is exact, so a process whose name adds a suffix to
                // the package name never counts.
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.processName.equals(context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The image at url, or null for an empty address or any failure. */
    public static Bitmap getBitmapFromUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        // Runs on the calling thread with default options, so it blocks for up to the download
        // timeouts. On the main thread, Android's network check throws, and download's catch turns
        // that into null.
        return ImageFetcher.download(url, null);
    }

    /** Counts a received push as unread for the app's badge. */
    public static void onPushReceived(Context context) {
        PrefManager pref = new PrefManager(context);
        // The count is stored as a decimal string: an absent value reads as "0" and is saved back
        // as "1". A non-numeric stored value makes parseInt throw.
        int unread = Integer.parseInt(pref.getString("PREF_UNREAD_PUSH_COUNT", "0"));
        pref.putString("PREF_UNREAD_PUSH_COUNT", String.valueOf(unread + 1));
    }
}
