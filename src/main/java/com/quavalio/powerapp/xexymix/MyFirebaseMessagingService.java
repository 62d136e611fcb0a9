/*
 * Receives Firebase data messages and unpacks the JSON string in the RW_push_payload_WP data field
 * into a title, body, image URL, push key and deep link. It then uses saved preferences to decide
 * whether to post a system notification, record the push through PushDbHelper and send a badge
 * broadcast. onMessageReceived takes one of two paths: a keyword path when a keyword list is
 * stored, which posts only when a keyword matches, and a general path gated on AppConfig.senderId,
 * which applies quiet hours through timeCheck and saves the push key. Both paths hand off to
 * showNotification, which posts only in daytime unless the key is "00", and always uses
 * notification id 100, so each post replaces the last. The mNotifyAllowed flag and the static
 * logger are shared between calls on this service.
 */
package com.quavalio.powerapp.xexymix;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.sdk.wisetracker.new_dot.open.DOT;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import db.PushDbHelper;
import util.ActivityTracker;
import util.AppConfig;
import util.CommonUtil;
import util.PrefManager;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Shared by both log methods. Each call replaces it with a new helper, opens it, inserts one
     * row and closes it, so no connection stays open between pushes.
     */
    private static PushDbHelper logger = null;

    @Override
    public void onNewToken(String s) {
        // Hands each refreshed registration token to the DOT SDK; nothing is stored locally here.
        DOT.setPushToken(s);
    }

    /**
     * Writes one push row. The arguments go straight to insertPush in the order from, title,
     * message, day, sound_title, cmm_code, orderSeq, branchCmm, push_flag, where day is the
     * formatted current date.
     */
    private static void logDailyPush(Context context, String from, String message, String title, String sound_title, String cmm_code, String orderSeq, String branchCmm, String push_flag) {

        // This variant keeps only the day and is used by the keyword path.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

        Date objD = new Date(System.currentTimeMillis());

        // Formatted in the device's default time zone, so the stored day is the local calendar
        // day.
        String day = simpleDateFormat.format(objD);


        logger = new PushDbHelper(context);
        logger.open();
        logger.insertPush(from, title, message, day, sound_title, cmm_code, orderSeq, branchCmm, push_flag);
        // close is reached only when insertPush returns normally.
        logger.close();
    }

    /**
     * Same as logDailyPush, except that the stored time keeps hours, minutes and seconds in
     * 24-hour form. The general path calls it with push_flag N.
     */
    private static void logPushWithTime(Context context, String from, String message, String title, String sound_title, String cmm_code, String orderSeq, String branchCmm, String push_flag) {

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

        Date objD = new Date(System.currentTimeMillis());

        String day = simpleDateFormat.format(objD);


        logger = new PushDbHelper(context);
        logger.open();
        logger.insertPush(from, title, message, day, sound_title, cmm_code, orderSeq, branchCmm, push_flag);
        logger.close();
    }

    /**
     * Daytime window as {hour, minute, second} values, passed to Calendar.set: from 08:01:00 up to
     * 21:00:00 local time.
     */
    private static final int[] DAYTIME_START = {8, 1, 0};
    private static final int[] DAYTIME_END = {21, 0, 0};

    /**
     * Builds today's start and end instants from the two arrays and checks that now lies strictly
     * between them. For example, 08:00:59 gives false, 08:01:30 and 20:59 give true, and 21:00:00
     * or later gives false.
     */
    private static boolean isDaytime() {
        Calendar todayCal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        startCal.set(
                todayCal.get(Calendar.YEAR),
                todayCal.get(Calendar.MONTH),
                todayCal.get(Calendar.DAY_OF_MONTH),
                DAYTIME_START[0], DAYTIME_START[1], DAYTIME_START[2]);
        Calendar endCal = Calendar.getInstance();
        endCal.set(
                todayCal.get(Calendar.YEAR),
                todayCal.get(Calendar.MONTH),
                todayCal.get(Calendar.DAY_OF_MONTH),
                DAYTIME_END[0], DAYTIME_END[1], DAYTIME_END[2]);
        return todayCal.after(startCal) && todayCal.before(endCal);
    }

    // Returns true when the current time lies outside the given "HH:mm" start/end range.
    private boolean timeCheck(String strStartTime, String strEndTime) {

        // Callers pass the saved manager start and end preferences, and only after both have been
        // checked to be non-empty.
        Calendar calendar = Calendar.getInstance();

        // A value with no colon yields a single part. That leaves the minute null, so
        // Integer.parseInt below throws NumberFormatException.
        String[] parsingStart = strStartTime.split(":");
        String[] parsingEnd = strEndTime.split(":");

        String startHour = null;
        String startMinute = null;
        String endHour = null;
        String endMinute = null;

        for (int i = 0; i < parsingStart.length; i++) {

            if (i == 0) {       //시간
                startHour = parsingStart[0];
                // A leading zero is dropped by keeping only the second character: "09" becomes "9"
                // and "00" becomes "0". Any characters after the second are lost as well.
                if (startHour.startsWith("0")) {
                    startHour = startHour.substring(1, 2);
                }
            } else {
                startMinute = parsingStart[1];
                if (startMinute.startsWith("0")) {
                    startMinute = startMinute.substring(1, 2);
                }
            }
        }

        for (int i = 0; i < parsingEnd.length; i++) {

            if (i == 0) {       //시간
                endHour = parsingEnd[0];
                if (endHour.startsWith("0")) {
                    endHour = endHour.substring(1, 2);
                }
            } else {
                endMinute = parsingEnd[1];
                if (endMinute.startsWith("0")) {
                    endMinute = endMinute.substring(1, 2);
                }
            }
        }

        // All three values become seconds since midnight through toSeconds. The current seconds
        // are not counted, so the comparison works on whole minutes.
        int nowSecond = toSeconds(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        int startSecond = toSeconds(Integer.parseInt(startHour), Integer.parseInt(startMinute));
        int endSecond = toSeconds(Integer.parseInt(endHour), Integer.parseInt(endMinute));

        // Compared at minute precision with both ends inside the range, so a current minute equal
        // to the start or end counts as inside and yields false. A start after the end is a range
        // across midnight.
        if (startSecond <= endSecond ? (startSecond > nowSecond || endSecond < nowSecond) : (startSecond > nowSecond && endSecond < nowSecond)) {
            // Range 09:00–18:00 with now 20:00: 32400 <= 64800 and 64800 < 72000, so the result is
            // true. Range 22:00–07:00: start 79200 > end 25200. At 23:00, 79200 > 82800 fails,
            // giving false (quiet). At 12:00, both 79200 > 43200 and 25200 < 43200 hold, giving
            // true.
            return true;
        }

        return false;
    }

    /**
     * Last quiet-hours result on this service instance. It is rewritten only when both manager
     * times are set. If either time is empty, the value left by an earlier message on the same
     * instance stays in force.
     */
    private boolean mNotifyAllowed = true;

    /**
     * Sends the com.quavalio.powerapp.xexymix.pushbadge broadcast only when this app is showing;
     * otherwise it does nothing.
     */
    private void sendBadgeBroadcast(Context context) {

        // With no Application object, neither the check nor the broadcast happens.
        if (getApplication() != null) {
            ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            String sTopActivityPackageName = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                sTopActivityPackageName = CommonUtil.getTopPackageName(mActivityManager);
            } else {
                sTopActivityPackageName = CommonUtil.getTopPackageNameLegacy(mActivityManager);
            }
            boolean fgApp = CommonUtil.isAppForeground(context);

            // && binds tighter than ||, so this reads as (top package known and equal to ours) or
            // fgApp. fgApp alone is enough to send.
            if (sTopActivityPackageName != null && sTopActivityPackageName.equals(context.getPackageName()) || fgApp) {
                Intent intent = new Intent("com.quavalio.powerapp.xexymix.pushbadge");
                // Sent through this service's own sendBroadcast rather than through the context
                // argument. The intent carries only its action, with no extras.
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The original message as an Intent. showNotification copies its extras into the intent
        // that opens when the notification is tapped.
        Intent refIntent = remoteMessage.toIntent();

        ForegroundState fState = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                fState = getTopTaskInfo(mActivityManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ActivityManager mActivityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                fState = getForegroundProcess(mActivityManager);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // All content arrives inside one JSON string under this data key. Without the key,
        // payloadJson is null, Gson returns null, and nothing below runs.
        String payloadJson = remoteMessage.getData().get("RW_push_payload_WP");

        Gson gson = new Gson();

        Map<String, String> payload = gson.fromJson(payloadJson, Map.class);

        // An empty JSON object also ends processing here, with no log, badge or notification.
        if ((payload != null && payload.size() > 0)) {

            String body = payload.get("RW_push_payload_BD");
            String title = payload.get("RW_push_payload_TT");
            String imageUrl = payload.get("RW_push_payload_IM");
            // The CK value always gets the |makepowerapp suffix. A missing CK becomes
            // "null|makepowerapp" through string concatenation.
            String cmm_code = payload.get("RW_push_payload_CK") + "|makepowerapp";
            String deeplink = payload.get("RW_push_payload_deeplink");
            // Made non-null because showNotification calls imageUrl.equals on it.
            if (imageUrl == null) {
                imageUrl = "";
            }

            // The picture style is chosen only when a deep link is present. showNotification still
            // uses the basic layout if no image loads.
            String style = "BASIC";
            if (deeplink != null && !deeplink.isEmpty())
                style = "IMAGE_TYPE1";


            try {
                // On a decoding failure the text stays as received; if body fails, title is not
                // decoded either.
                body = URLDecoder.decode(body, "EUC-KR");
                // URLDecoder turns '+' into a space and %XX escapes into EUC-KR bytes, so "a+b"
                // comes out as "a b". A malformed escape throws and is caught below.
                title = URLDecoder.decode(title, "EUC-KR");
            } catch (Exception e) {
                e.printStackTrace();
            }

            PrefManager pref = new PrefManager(this);

            // Master alert switch, default "Y". Any other value stops notifications on both paths,
            // while logging still happens.
            String mAlimValue = pref.getString("PREF_ALIM_VALUE", "Y");

            // Read only on the keyword path, when a keyword matches but alerts are off. A value of
            // "on" still sends the badge broadcast.
            String alimKeywordToggle = pref.getString("PREF_ALIM_KEYWORD_TOGGLE", null);


            NotificationOptions notificationOptions = new NotificationOptions();

            // The four display flags. Each defaults to true when it has never been saved.
            notificationOptions.led = pref.getBoolean("PREF_LED_VALUE", true);
            notificationOptions.vibration = pref.getBoolean("PREF_VIBRATION_VALUE", true);
            notificationOptions.sound = pref.getBoolean("PREF_SOUND_VALUE", true);
            notificationOptions.screenOn = pref.getBoolean("PREF_SCREEN_VALUE", true);

            // Comma-separated keywords. A null preference sends the message down the general path.
            String alimKeyword = pref.getString("PREF_ALIM_KEYWORD", null);
            String[] alimKeywords = null;
            int alimKeywordsLength = 0;
            boolean alimKeywordMatched = false;

            if (alimKeyword != null) {
                try {
                    // Java's split drops trailing empty strings. An empty stored string gives one
                    // empty element (length 1: keyword path, nothing matches), "," gives none
                    // (length 0: general path), and "a,,b" gives three.
                    alimKeywords = alimKeyword.split(",");
                    alimKeywordsLength = alimKeywords.length;

                    if (alimKeywordsLength > 0) {
                        for (int i = 0; i < alimKeywordsLength; i++) {
                            String word = alimKeywords[i];

                            // Empty words are skipped, and a null title or body matches nothing.
                            if (word == null || word.length() == 0 || title == null || body == null) {
                                continue;
                            }

                            // Matching is a case-sensitive substring search, and words are not
                            // trimmed. From "sale, new", the second word is " new" with its
                            // leading space. The first hit ends the loop.
                            if (title.contains(word) ||
                                    body.contains(word)) {
                                alimKeywordMatched = true;
                                break;
                            }
                        }
                    } else {
                        alimKeywordMatched = false;
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    alimKeywordMatched = false;
                }
            }

            // Keyword path: taken whenever the split produced at least one element, even if none
            // of them matched.
            if (alimKeywordsLength > 0) {
                // Only a matched push can post a notification here. Unmatched pushes still send
                // the badge broadcast and are logged.
                if (alimKeywordMatched) {
                    if (mAlimValue.equals("Y")) {
                        showNotification(getApplicationContext(), body, imageUrl, title, cmm_code, notificationOptions, style, refIntent);
                        sendBadgeBroadcast(getApplicationContext());
                    } else { //알림취소인경우
                        if (alimKeywordToggle != null && alimKeywordToggle.equals("on")) {
                            sendBadgeBroadcast(getApplicationContext());
                        }
                    }
                } else {
                    sendBadgeBroadcast(getApplicationContext());
                }

                // Runs for every keyword-path push before logging, whether or not a notification
                // was shown.
                CommonUtil.onPushReceived(getApplicationContext());

                // By position, insertPush receives body as from, title, imageUrl as message, the
                // date-only day, cmm_code as sound_title, deeplink as cmm_code, an empty orderSeq,
                // and Y for both branchCmm and push_flag.
                logDailyPush(getApplicationContext(), body, imageUrl, title, cmm_code, deeplink, "", "Y", "Y");

            } else {

                // General path: runs only when AppConfig.senderId equals this literal. For any
                // other value, a message with no keyword list ends here with no log, badge or
                // notification.
                if ("YOUR_FCM_SENDER_ID".equals(AppConfig.senderId)) {

                    // The title is defaulted before logging, so the stored row carries the app
                    // name rather than an empty title.
                    if (title == null || title.isEmpty()) {
                        title = getString(R.string.app_name);
                    }

                    CommonUtil.onPushReceived(getApplicationContext());
                    // Uses the same column placement as the keyword path's call, but with a full
                    // timestamp and push_flag N.
                    logPushWithTime(getApplicationContext(), body, imageUrl, title, cmm_code, deeplink, "", "Y", "N");

                    // Removes the suffix added when the payload was read, so "15|makepowerapp"
                    // gives "15".
                    String pushKey = cmm_code.replace("|makepowerapp", "");

                    // Only numeric keys of -1 or more are stored; a key that is not a number, such
                    // as the "null" of a missing key, is not.
                    try {
                        if (!pushKey.equals("00") && !pushKey.equals("location") && Integer.parseInt(pushKey) > -2) {
                            // "00" would parse to 0, so the explicit check is what keeps it out;
                            // "location" is excluded before parsing. So "15" and "-1" are saved,
                            // while "-2" and "00" are not.
                            pref.putString("PREF_BADGE_PUSH_LOG", pushKey);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                    // Quiet-hours switch and its "HH:mm" bounds. If either bound is empty,
                    // mNotifyAllowed is left as it was.
                    String mManagerValue = pref.getString("PREF_MANAGER_VALUE", "Y");
                    String mManagerStartValue = pref.getString("PREF_MANAGER_START_VALUE", "");
                    String mManagerEndValue = pref.getString("PREF_MANAGER_END_VALUE", "");

                    if (!mManagerStartValue.isEmpty() && !mManagerEndValue.isEmpty()) {
                        // true means now is outside the saved range, so posting is allowed.
                        mNotifyAllowed = timeCheck(mManagerStartValue, mManagerEndValue);
                    }

                    notificationOptions.led = pref.getBoolean("PREF_LED_VALUE", true);
                    notificationOptions.vibration = pref.getBoolean("PREF_VIBRATION_VALUE", true);
                    notificationOptions.sound = pref.getBoolean("PREF_SOUND_VALUE", true);
                    notificationOptions.screenOn = pref.getBoolean("PREF_SCREEN_VALUE", true);

                    CommonUtil.log(CommonUtil.LogLevel.DEBUG, "mAlimValue : " + mAlimValue + ", mManagerValue : " + mManagerValue);

                    // Alerts off posts nothing. Alerts on with the manager off always posts. With
                    // the manager on, it posts only when the last timeCheck placed now outside the
                    // quiet range. showNotification can still drop the post outside daytime.
                    if (mAlimValue.equals("Y")) {
                        if (mManagerValue.equals("Y")) {
                            if (mNotifyAllowed) {
                                showNotification(getApplicationContext(), body, imageUrl, title, cmm_code, notificationOptions, style, refIntent);
                                mNotifyAllowed = true;
                            }
                        } else {
                            showNotification(getApplicationContext(), body, imageUrl, title, cmm_code, notificationOptions, style, refIntent);
                            mNotifyAllowed = true;
                        }
                    }

                    // On this path the badge broadcast goes out whether or not anything was
                    // posted.
                    sendBadgeBroadcast(getApplicationContext());
                }
            }

        }
    }

    /**
     * Posts one notification for a decoded push and picks a layout from style, whether an image
     * loaded, and the SDK level. Every post uses notification id 100, so a new push replaces the
     * one before it.
     */
    private void showNotification(Context context, String body, String imageUrl, String title, String push_key, NotificationOptions notificationOptions, String style, Intent orgIntent) {

        // Key "00" posts at any hour. Every other key, "null" included, posts only inside
        // isDaytime's window and is otherwise dropped without notice, after the caller has already
        // logged it.
        if (push_key.replace("|makepowerapp", "").equals("00") || isDaytime()) {
            if (body == null) { // a push without RW_push_payload_BD
                body = "";
            }

            // Placeholders are handled only when a title is present. If [NAME] is in the title or
            // body, or [COUPON], [RESERVE], [POINT] or [EMONEY] is in the body, [NAME] in the
            // title becomes the saved user name or a fixed fallback word, and the whole body is
            // replaced by a fixed prompt.
            if ((title == null) || (title.isEmpty())) {
                title = context.getString(R.string.app_name);
            } else if (title.indexOf("[NAME]") != -1 || body.indexOf("[NAME]") != -1 || body.indexOf("[COUPON]") != -1 || body.indexOf("[RESERVE]") != -1 || body.indexOf("[POINT]") != -1 || body.indexOf("[EMONEY]") != -1) {
                String nameValue = new PrefManager(context).getString("PREF_USER_NAME", "");
                if (nameValue == null || nameValue.isEmpty()) {
                    title = title.replace("[NAME]", "고객");
                } else {
                    title = title.replace("[NAME]", nameValue);
                }
                body = "알림내용보기에서 내용을 확인하세요!";
            }

            // A tap opens NotificationReceiveActivity with the action chosen through AppConfig,
            // every extra of the original message, and push_key still carrying its |makepowerapp
            // suffix.
            Intent intent = new Intent(context, NotificationReceiveActivity.class);
            PendingIntent pendingIntent = null;

            if (AppConfig.useReceivedAction) {
                intent.setAction("com.quavalio.powerapp.noti.RECEIVED");
            } else {
                intent.setAction(AppConfig.notificationAction);
            }

            intent.putExtras(orgIntent);
            intent.putExtra("push_key", push_key);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent of any earlier
            // notification, so only the newest tap target stays valid.
            pendingIntent = PendingIntent.getActivity(context, 0
                    , intent
                    , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // imageUrl comes from RW_push_payload_IM. picture is set only when it is non-empty and
            // a bitmap came back.
            Bitmap bm = CommonUtil.getBitmapFromUrl(imageUrl);

            // Every branch shares this channel id, the app name plus "_1", so whatever is set when
            // the channel is first created applies to later posts too.
            String name = getString(R.string.app_name);
            String CHANNEL_ID = getString(R.string.app_name) + "_1";
            String description = getString(R.string.app_name);

            boolean picture = false;
            if (!imageUrl.equals("") && bm != null) {
                picture = true;
            }

            // The basic layout is used for BASIC style or when no picture loaded. The other
            // branches are reached only with a deep link and a loaded picture, and are split at
            // Android 12 (S).
            if (style.equals("BASIC") || !picture) {

                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                // The channel is created only once. Android keeps its first vibration setting, so
                // later changes to the vibration preference do not reach an existing channel.
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                    if (notificationOptions.vibration) {
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{100, 1000});
                    } else {
                        notificationChannel.enableVibration(false);
                    }
                    notificationChannel.setDescription(description);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

                if (notificationOptions.led) {
                    // ARGB color, with the light on for 2000 ms and off for 5000 ms.
                    notificationBuilder.setLights(0xFFFF4500, 2000, 5000);
                }

                if (notificationOptions.screenOn) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                    // Only when the screen is off: a dim wake lock that also wakes the screen,
                    // released automatically after 3000 ms.
                    if (!pm.isInteractive()) {
                        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                        wakeLock.acquire(3000);
                    }
                }
                // Title and body are rendered as legacy-mode HTML, so tags such as <b> apply
                // formatting and a plain newline collapses to a space.
                notificationBuilder.setContentTitle((Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))).setSmallIcon(R.drawable.notification_icon_lolipop).setContentText((Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))).setAutoCancel(true).setContentIntent(pendingIntent).setTicker((Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))).setVibrate(new long[]{100, 1000});
                notificationBuilder.setSmallIcon(R.drawable.notification_icon_lolipop);

                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo));

                notificationBuilder.setColor(Color.parseColor("#7A7A7A"));

                // The expanded big-picture style depends on bm being non-null, not on picture.
                if (null != bm) {
                    NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
                    s.setBigContentTitle(Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    s.setSummaryText(Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    s.bigPicture(bm);
                    notificationBuilder.setStyle(s);
                }

                notificationManager.notify(100, notificationBuilder.build());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                // Android 12 and later with a picture: built like the basic branch, except that
                // the loaded image becomes the large icon.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);
                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                    if (notificationOptions.vibration) {
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{100, 1000});
                    } else {
                        notificationChannel.enableVibration(false);
                    }
                    notificationChannel.setDescription(description);
                    notificationManager.createNotificationChannel(notificationChannel);
                }
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

                if (notificationOptions.led) {
                    notificationBuilder.setLights(0xFFFF4500, 2000, 5000);
                }

                if (notificationOptions.screenOn) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                    if (!pm.isInteractive()) {
                        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                        wakeLock.acquire(3000);
                    }
                }
                notificationBuilder.setContentTitle((Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))).setSmallIcon(R.drawable.notification_icon_lolipop).setContentText((Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))).setAutoCancel(true).setContentIntent(pendingIntent).setTicker((Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))).setVibrate(new long[]{100, 1000});
                notificationBuilder.setSmallIcon(R.drawable.notification_icon_lolipop);

                if (picture) {
                    notificationBuilder.setLargeIcon(bm);
                } else {
                    notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.app_logo));
                }

                notificationBuilder.setColor(Color.parseColor("#7A7A7A"));

                if (null != bm) {
                    NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();
                    s.setBigContentTitle(Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    s.setSummaryText(Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    s.bigPicture(bm);
                    notificationBuilder.setStyle(s);
                }

                notificationManager.notify(100, notificationBuilder.build());
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                // Below Android 12 with a picture: custom RemoteViews for both the collapsed and
                // the expanded state.
                RemoteViews expandedView = new RemoteViews(getPackageName(), R.layout.push_notification_big_layout1_1);
                StringBuilder sb = new StringBuilder();
                // Rejoins the body's lines with <br> so that line breaks survive HTML rendering:
                // "a\nb" becomes "a<br>b<br>". An empty body gives an empty string.
                Scanner in = new Scanner(body);
                while (in.hasNextLine()) {
                    sb.append(in.nextLine());
                    sb.append("<br>");
                }
                String mMessage = sb.toString();

                // Shows the current time in the device's time format.
                expandedView.setTextViewText(R.id.big_picture_time, DateUtils.formatDateTime(this, System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME));
                expandedView.setTextViewText(R.id.big_picture_message, Html.fromHtml(mMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
                expandedView.setTextViewText(R.id.big_picture_title, Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));

                if (picture) {
                    expandedView.setImageViewBitmap(R.id.big_picture, bm);
                    expandedView.setViewVisibility(R.id.big_picture, View.VISIBLE);
                    expandedView.setViewVisibility(R.id.big_picture_bigtext, View.GONE);
                } else {
                    expandedView.setViewVisibility(R.id.big_picture, View.GONE);
                    expandedView.setViewVisibility(R.id.big_picture_bigtext, View.VISIBLE);
                    expandedView.setTextViewText(R.id.big_picture_bigtext, Html.fromHtml(mMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
                }

                PendingIntent pendingIntent2 = null;
                if (AppConfig.useReceivedAction) {
                    intent.setAction("com.quavalio.powerapp.noti.RECEIVED");
                } else {
                    intent.setAction(AppConfig.notificationAction);
                }

                intent.putExtras(orgIntent);
                intent.putExtra("push_key", push_key);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent2 = PendingIntent.getActivity(context, 0
                            , intent
                            , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }else {
                    pendingIntent2 = PendingIntent.getActivity(context, 0
                            , intent
                            , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                }

                RemoteViews collapsedView = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    collapsedView = new RemoteViews(context.getPackageName(), R.layout.push_notification_layout4);
                    collapsedView.setTextViewText(R.id.big_picture_title, Html.fromHtml(title));
                    collapsedView.setTextViewText(R.id.big_picture_message, Html.fromHtml(mMessage));
                } else {
                    collapsedView = new RemoteViews(context.getPackageName(), R.layout.push_notification_layout2);
                    collapsedView.setTextViewText(R.id.big_picture_title, Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    collapsedView.setTextViewText(R.id.big_picture_message, Html.fromHtml(mMessage, HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
                if (picture) {
                    collapsedView.setViewVisibility(R.id.notification_image, View.VISIBLE);
                    collapsedView.setImageViewBitmap(R.id.notification_big_image, bm);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        collapsedView.setTextViewText(R.id.big_picture_time, DateUtils.formatDateTime(
                                context, System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME));
                    }
                } else {
                    collapsedView.setViewVisibility(R.id.notification_image, View.GONE);
                    collapsedView.setViewVisibility(R.id.notification_time, View.GONE);

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                        collapsedView.setTextViewText(R.id.big_picture_time, DateUtils.formatDateTime(
                                context, System.currentTimeMillis(),
                                DateUtils.FORMAT_SHOW_TIME));
                    }
                }

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CHANNEL_ID);

                if (notificationChannel == null) {
                    notificationChannel = new NotificationChannel(CHANNEL_ID, name, importance);

                    if (notificationOptions.vibration) {
                        notificationChannel.enableVibration(true);
                        notificationChannel.setVibrationPattern(new long[]{100, 1000});
                    } else {
                        notificationChannel.enableVibration(false);
                    }
                    notificationChannel.setDescription(description);
                    notificationManager.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

                if (notificationOptions.led) {
                    notificationBuilder.setLights(0xFFFF4500, 2000, 5000);
                }
                if (notificationOptions.screenOn) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

                    if (!pm.isInteractive()) {
                        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "powerapp:notificationLock");
                        wakeLock.acquire(3000);
                    }
                }
                notificationBuilder.setContentTitle((Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY))).setSmallIcon(R.drawable.notification_icon_lolipop).setContentText((Html.fromHtml(mMessage, HtmlCompat.FROM_HTML_MODE_LEGACY))).setAutoCancel(true).setContentIntent(pendingIntent2).setTicker(mMessage).setCustomContentView(collapsedView).setCustomBigContentView(expandedView)
                        .setVibrate(new long[]{100, 1000});
                notificationBuilder.setSmallIcon(R.drawable.notification_icon_lolipop);
                notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(
                        getApplicationContext().getResources(), R.drawable.app_logo));
                notificationBuilder.setColor(Color.parseColor("#7A7A7A"));
                // The large icon here is the app logo; the picture appears only inside the custom
                // views.
                notificationManager.notify(100, notificationBuilder.build());
            } else {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                RemoteViews expandedView = null;
                expandedView = new RemoteViews(context.getPackageName(), R.layout.push_notification_big_layout1_1);


                expandedView.setTextViewText(R.id.big_picture_time, DateUtils.formatDateTime(context,
                        System.currentTimeMillis(),
                        DateUtils.FORMAT_SHOW_TIME));
                expandedView.setTextViewText(R.id.big_picture_message, Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
                expandedView.setTextViewText(R.id.big_picture_title, Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));

                if (picture) {
                    expandedView.setImageViewBitmap(R.id.big_picture, bm);
                    expandedView.setViewVisibility(R.id.big_picture, View.VISIBLE);
                    expandedView.setViewVisibility(R.id.big_picture_bigtext, View.GONE);
                } else {

                    expandedView.setViewVisibility(R.id.big_picture, View.GONE);
                    expandedView.setViewVisibility(R.id.big_picture_bigtext, View.VISIBLE);
                    expandedView.setTextViewText(R.id.big_picture_bigtext, Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
                }

                RemoteViews collapsedView = null;

                collapsedView = new RemoteViews(context.getPackageName(), R.layout.push_notification_layout2);

                if (picture) {
                    collapsedView.setViewVisibility(R.id.notification_image, View.VISIBLE);
                    collapsedView.setTextViewText(R.id.big_picture_message, Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    collapsedView.setTextViewText(R.id.big_picture_title, Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    collapsedView.setImageViewBitmap(R.id.notification_big_image, bm);
                    collapsedView.setTextViewText(R.id.big_picture_time, DateUtils.formatDateTime(
                            context, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME));
                } else {
                    collapsedView.setViewVisibility(R.id.notification_image, View.GONE);
                    collapsedView.setViewVisibility(R.id.notification_time, View.GONE);

                    collapsedView.setTextViewText(R.id.big_picture_message, Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    collapsedView.setTextViewText(R.id.big_picture_title, Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
                    collapsedView.setTextViewText(R.id.big_picture_time, DateUtils.formatDateTime(
                            context, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME));
                }

                Intent main_intent = new Intent(context, NotificationReceiveActivity.class);
                PendingIntent mainPendingIntent = null;
                if (AppConfig.useReceivedAction) {
                    main_intent.setAction("com.quavalio.powerapp.noti.RECEIVED");
                } else {
                    main_intent.setAction(AppConfig.notificationAction);
                }
                main_intent.putExtras(orgIntent);
                main_intent.putExtra("push_key", push_key);

                mainPendingIntent = PendingIntent.getActivity(context, 0
                        , main_intent
                        , PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.app_logo)
                        .setTicker(Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))
                        .setContentTitle((Html.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)))
                        .setContentText((Html.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY)))
                        .setCustomContentView(collapsedView) // Small View
                        .setCustomBigContentView(expandedView) // Big View
                        .setAutoCancel(true);
                notificationBuilder.setSmallIcon(R.drawable.notification_icon_lolipop);
                notificationBuilder.setColor(Color.parseColor("#7A7A7A"));

                notificationBuilder = notificationOptions.applyTo(context, notificationBuilder);

                notificationBuilder.setContentIntent(mainPendingIntent);
                notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

                manager.notify(100, notificationBuilder.build());
            }


        }
    }

    // Strip the notification flags from the incoming intent before the default handling runs.
    @Override
    public void handleIntent(Intent intent) {
        intent.removeExtra("gcm.n.e");
        intent.removeExtra("gcm.notification.e");
        // The extras are removed before this call because the base handleIntent reads the intent
        // during this same dispatch.
        super.handleIntent(intent);

    }

    /**
     * Seconds since midnight for an hour and minute, e.g. 9:30 gives 9*3600 + 30*60 = 34200. There
     * is no range check, so 25:00 gives 90000.
     */
    public int toSeconds(int hour, int minute) {
        return hour * 3600 + minute * 60;
    }

    /**
     * What was on top when a message arrived: a package or process name, and whether the push
     * history screen was showing.
     */
    private class ForegroundState {
        String processName;
        boolean isPushHistoryForeground;
    }

    /**
     * Used on Android 10 and later. Reads the single top task, records its package, and sets the
     * flag only when its top activity class is exactly PushHistoryActivity. Returns null when no
     * task is listed.
     */
    private ForegroundState getTopTaskInfo(ActivityManager activityManager) {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
        if (tasks != null && tasks.size() != 0) {
            ComponentName topRunningTaskInfo = tasks.get(0).topActivity;

            ForegroundState fState = new ForegroundState();
            fState.processName = topRunningTaskInfo.getPackageName();
            CommonUtil.log(CommonUtil.LogLevel.ERROR, "topRunningTaskInfo.mPackage :" + fState.processName);

            fState.isPushHistoryForeground = false;
            String pushHistoryClassName = "com.quavalio.powerapp.xexymix.PushHistoryActivity";
            if(topRunningTaskInfo.getClassName().equals(pushHistoryClassName)){
                fState.isPushHistoryForeground = true;
            }
            return fState;
        }
        return null;
    }

    /**
     * Used below Android 10. The push history flag comes from the ActivityTracker singleton rather
     * than from a class name.
     */
    private ForegroundState getForegroundProcess(ActivityManager activityManager) {
        List<ActivityManager.RunningAppProcessInfo> appProcList = activityManager.getRunningAppProcesses();


        if (appProcList == null || appProcList.size() == 0) {
            return null;
        }

        ActivityManager.RunningAppProcessInfo foregroundProcess = appProcList.get(0);

        ForegroundState fState = new ForegroundState();
        // Only the first listed process is checked, and anything else gives null.
        if (foregroundProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
            fState.processName = foregroundProcess.processName;
            fState.isPushHistoryForeground = ActivityTracker.getInstance().isPushHistoryForeground();
            return fState;
        }


        return null;
    }

    /**
     * Display flags copied from preferences for each message. showNotification reads led,
     * vibration and screenOn directly, while sound is read only by applyTo.
     */
    public static class NotificationOptions {
        public boolean led;
        public boolean vibration;
        public boolean sound;
        public boolean screenOn;
        /**
         * Holds the wake lock from the most recent applyTo call; each call replaces it.
         */
        private PowerManager.WakeLock wakeLock;


        /**
         * Applies the flags to the builder and returns that same builder for chaining. Vibration
         * uses the system default pattern and sound uses the default notification ringtone. With
         * screenOn, it acquires a bright wake lock that wakes the screen, keeps it lit briefly
         * after release through ON_AFTER_RELEASE, and times out after 500 ms.
         */
        public NotificationCompat.Builder applyTo(Context context, NotificationCompat.Builder builder) {
            if (this.led) {
                builder.setLights(0xFFFF4500, 2000, 5000);
            }
            if (this.vibration) {
                builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
            if (this.sound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (this.screenOn) {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                this.wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "powerapp:notification");

                this.wakeLock.acquire(500L);
            }
            return builder;
        }
    }
}
