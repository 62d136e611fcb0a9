/*
 * Static push settings: the sender id, whether a received action is used, and the name of the
 * notification click action.
 */
package util;

public class AppConfig {
    public static String senderId = "YOUR_FCM_SENDER_ID";
    public static boolean useReceivedAction = false;
    public static String notificationAction = "com.quavalio.powerapp.noti.CLICK";
}
