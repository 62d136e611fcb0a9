/*
 * One instance is created when the class loads, and every getInstance call returns that same
 * object.
 */
package util;

/** Whether PushHistoryActivity is in front; the app has no such screen, so nothing sets it. */
public class ActivityTracker {
    private static final ActivityTracker INSTANCE = new ActivityTracker();
    private boolean pushHistoryForeground = false;

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public boolean isPushHistoryForeground() {
        return pushHistoryForeground;
    }
}
