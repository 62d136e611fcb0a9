/*
 * Drives MyFirebaseMessagingService the way the platform does: each push is an FCM RECEIVE intent
 * whose RW_push_payload_WP extra holds a JSON object, handed to handleIntent. Three effects are
 * then read back: rows in the PushDbHelper table, notifications posted to the shadow
 * NotificationManager, and the pushbadge broadcast. Preferences written through PrefManager before
 * a push steer the service: alerts on or off, the quiet window, keywords and the user name.
 * Robolectric gives each test a fresh application, so preferences, the database and posted
 * notifications start empty and are shared only within one test.
 */
package com.quavalio.powerapp.xexymix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import db.PushDbHelper;
import util.PrefManager;

/** The push service's jobs, with pushes delivered as the platform delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefManager pref = new PrefManager(app);
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        // setupService builds the service and runs onCreate, so every test starts from a service
        // that is already created.
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    /** A push as the platform hands it to the service; key 00 shows at any hour. */
    private void push(String title, String text, String image, String deeplink) {
        // Gson leaves out map entries whose value is null, so a null argument means the key is
        // absent from the JSON rather than present and empty; the null-text case in
        // placeholdersAndEmptyTitleAreReplaced relies on this.
        Map<String, String> payload = new HashMap<>();
        payload.put("RW_push_payload_TT", title);
        payload.put("RW_push_payload_BD", text);
        payload.put("RW_push_payload_CK", "00");
        payload.put("RW_push_payload_IM", image);
        payload.put("RW_push_payload_deeplink", deeplink);
        // The RECEIVE action makes handleIntent treat the intent's extras as message data and pass
        // them on to the service's message handling.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("RW_push_payload_WP", new Gson().toJson(payload)));
    }

    private Notification shown() {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // Returns null when nothing was posted, so tests can assertNull(shown()) for held or muted
        // pushes.
        return posted.isEmpty() ? null : posted.get(0);
    }

    private String title() {
        // Throws NullPointerException when nothing was posted, so call it only after a push that
        // is expected to show.
        return shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private boolean badged() {
        // Searches the whole broadcast history rather than only the latest broadcast, so a badge
        // from an earlier push still counts until the history is cleared.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "com.quavalio.powerapp.xexymix.pushbadge".equals(intent.getAction()));
    }

    private void clearShownAndBadge() {
        // Resets what shown() and badged() see so the next step proves its own effect; logged rows
        // are not removed, which is why later steps in a test check only display and badge.
        notifications.cancelAll();
        shadowOf(app).clearBroadcastIntents();
    }

    /** The push log's rows as from, title, day, push_flag. */
    private List<String[]> logged() {
        List<String[]> rows = new ArrayList<>();
        try (PushDbHelper helper = new PushDbHelper(app);
             Cursor cursor = helper.getReadableDatabase().rawQuery(
                     "SELECT \"from\", title, day, push_flag FROM " + PushDbHelper.TABLE, null)) {
            while (cursor.moveToNext()) {
                rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)});
            }
        }
        return rows;
    }

    @Test
    public void newTokenIsHandedToDot() {
        service.onNewToken("token-1");
        // The token reaches the DOT class, whose log under the tag DOT is the only place it can be
        // observed.
        assertTrue(ShadowLog.getLogsForTag("DOT").stream().anyMatch(item -> item.msg.contains("token-1")));
    }

    @Test
    public void keywordFreePushIsDecodedLoggedShownAndBadged() {
        // Title and text arrive percent-encoded and are expected decoded in both the log and the
        // notification. The from column holds the decoded text, not a sender; without keywords the
        // day keeps its time of day and push_flag is N.
        push("%BF%A9%B8%A7 %BC%BC%C0%CF", "%C7%D8%C1%A6", "", "");

        String[] row = logged().get(0);
        assertEquals("해제", row[0]);
        assertEquals("여름 세일", row[1]);
        assertTrue(row[2].matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        assertEquals("N", row[3]);
        assertEquals("여름 세일", title());
        assertEquals("해제", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(badged());
    }

    @Test
    public void numericKeyIsKeptForTheBadge() {
        // A numeric CK value is stored as PREF_BADGE_PUSH_LOG.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("RW_push_payload_WP", "{\"RW_push_payload_TT\":\"t\",\"RW_push_payload_BD\":\"b\",\"RW_push_payload_CK\":\"15\"}"));
        assertEquals("15", pref.getString("PREF_BADGE_PUSH_LOG", null));

        shadowOf(app).clearBroadcastIntents();
        // The second push has no CK key; the stored 15 stays and the badge is still sent.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("RW_push_payload_WP", "{\"RW_push_payload_TT\":\"t\",\"RW_push_payload_BD\":\"b\"}"));
        assertEquals("15", pref.getString("PREF_BADGE_PUSH_LOG", null));
        assertTrue(badged());
    }

    @Test
    public void withoutPayloadNothingHappens() {
        // An intent without RW_push_payload_WP leaves no row, no notification and no badge.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "x"));
        assertTrue(logged().isEmpty());
        assertNull(shown());
        assertFalse(badged());
    }

    @Test
    public void alertsOffLogsAndBadgesWithoutShowing() {
        // With alerts off the push is still logged and badged, only not displayed.
        pref.putString("PREF_ALIM_VALUE", "N");
        push("제목", "내용", "", "");
        assertEquals(1, logged().size());
        assertNull(shown());
        assertTrue(badged());
    }

    @Test
    public void quietWindowHoldsNotificationsOnlyWhenManagerIsOn() {
        // A window from 00:00 to 23:59 covers any test run, so the first push is held;
        // PREF_MANAGER_VALUE is unset at that point, and setting it to N lets the next push
        // through.
        pref.putString("PREF_MANAGER_START_VALUE", "00:00");
        pref.putString("PREF_MANAGER_END_VALUE", "23:59");
        push("제목", "내용", "", "");
        assertNull(shown());

        pref.putString("PREF_MANAGER_VALUE", "N");
        push("제목", "내용", "", "");
        assertNotNull(shown());
    }

    @Test
    public void keywordsDecideWhatShowsAndWhatOnlyBadges() {
        // Keywords are comma-separated. A title containing one shows, is logged with a date only
        // and gets push_flag Y; a title without one is only badged.
        pref.putString("PREF_ALIM_KEYWORD", "세일,쿠폰");
        push("쿠폰 도착", "내용", "", "");
        assertEquals("쿠폰 도착", title());
        assertTrue(badged());
        String[] row = logged().get(0);
        assertTrue(row[2].matches("\\d{4}/\\d{2}/\\d{2}"));
        assertEquals("Y", row[3]);

        // Clearing here keeps the badge from the first push from satisfying badged() in this step.
        clearShownAndBadge();
        push("새 상품", "내용", "", "");
        assertNull(shown());
        assertTrue(badged());

        clearShownAndBadge();
        // With alerts off, a keyword match neither shows nor badges until PREF_ALIM_KEYWORD_TOGGLE
        // is on; after that it badges but still does not show.
        pref.putString("PREF_ALIM_VALUE", "N");
        push("쿠폰 도착", "내용", "", "");
        assertNull(shown());
        assertFalse(badged());

        pref.putString("PREF_ALIM_KEYWORD_TOGGLE", "on");
        push("쿠폰 도착", "내용", "", "");
        assertNull(shown());
        assertTrue(badged());
    }

    @Test
    public void placeholdersAndEmptyTitleAreReplaced() {
        // Without PREF_USER_NAME, [NAME] becomes a generic form of address; a [COUPON] placeholder
        // in the text replaces the whole text with a fixed prompt.
        push("[NAME]님 쿠폰", "[COUPON] 도착", "", "");
        assertEquals("고객님 쿠폰", title());
        assertEquals("알림내용보기에서 내용을 확인하세요!", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        pref.putString("PREF_USER_NAME", "민수");
        push("[NAME]님 쿠폰", "내용", "", "");
        assertEquals("민수님 쿠폰", title());

        // An empty title falls back to app_name.
        push("", "내용", "", "");
        assertEquals(app.getString(R.string.app_name), title());

        // The text key is absent here, and the notification still shows with its title.
        push("제목", null, "", "");
        assertEquals("제목", title());
    }

    @Test
    public void imageThatLoadsIsShownAsLargeIconAndPicture() throws Exception {
        // Stopping the server in finally frees its port even when an assertion fails.
        HttpServer server = Host.imageServer(new ArrayList<>());
        try {
            // An image URL that fails to load still posts the notification, without a picture.
            push("제목", "내용", Host.address(server) + "missing", "https://shop.example/event");
            assertNull(shown().extras.get(Notification.EXTRA_PICTURE));

            push("제목", "내용", Host.address(server) + "event.png", "https://shop.example/event");
            // The loaded image is both the big picture and the large icon; 40 is the width of the
            // served image.
            assertEquals(40, ((Bitmap) shown().extras.get(Notification.EXTRA_PICTURE)).getWidth());
            assertEquals(40, shown().getLargeIcon().loadDrawable(app).getIntrinsicWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void belowSdk31ImagePushWithDeeplinkUsesTheCustomLayouts() throws Exception {
        // Android 11 played on SDK 35: the push log's native SQLite has no SDK 28 build for Arm.
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT 30 takes the below-31 path; the finally block restores the real value so later
        // tests see it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        HttpServer server = Host.imageServer(new ArrayList<>());
        try {
            push("제목", "내용", Host.address(server) + "event.png", "https://shop.example/event");
            assertEquals(R.layout.push_notification_layout2, shown().contentView.getLayoutId());
            assertEquals(R.layout.push_notification_big_layout1_1, shown().bigContentView.getLayoutId());
        } finally {
            server.stop(0);
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void notificationFlagsAreRemovedSoTheMessageReachesTheServiceInBackground() {
        // With an empty process list the app has no running process, so it does not look like it
        // is in the foreground.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(new ArrayList<>());
        // gcm.n.e and gcm.notification.* mark a notification message; the payload must still be
        // logged, as the single row shows.
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("gcm.n.e", "1")
                .putExtra("gcm.notification.title", "제목")
                .putExtra("RW_push_payload_WP", "{\"RW_push_payload_TT\":\"제목\",\"RW_push_payload_BD\":\"내용\",\"RW_push_payload_CK\":\"00\"}"));
        assertEquals(1, logged().size());
        assertFalse(badged());
    }

    @Test
    public void notificationOptionsApplyWhatTheirFlagsSay() {
        // A builder without a channel, as the service hands it; with a channel the channel owns these.
        MyFirebaseMessagingService.NotificationOptions options = new MyFirebaseMessagingService.NotificationOptions();
        // With all four flags on, the build gets the 0xFFFF4500 LED colour, the default vibrate
        // bit and the default notification sound, and applyTo acquires one wake lock tagged
        // powerapp:notification.
        options.led = options.vibration = options.sound = options.screenOn = true;
        Notification all = options.applyTo(app, new NotificationCompat.Builder(app)).build();
        assertEquals(0xFFFF4500, all.ledARGB);
        assertEquals(Notification.DEFAULT_VIBRATE, all.defaults & Notification.DEFAULT_VIBRATE);
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), all.sound);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("powerapp:notification", shadowOf(lock).getTag());
        assertEquals(1, shadowOf(lock).getTimesHeld());

        // With all four flags off there is no LED colour, no vibrate bit and no sound, and no new
        // wake lock is taken, so the latest lock is still the earlier one.
        options.led = options.vibration = options.sound = options.screenOn = false;
        Notification none = options.applyTo(app, new NotificationCompat.Builder(app)).build();
        assertEquals(0, none.ledARGB);
        assertEquals(0, none.defaults & Notification.DEFAULT_VIBRATE);
        assertNull(none.sound);
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
    }
}
