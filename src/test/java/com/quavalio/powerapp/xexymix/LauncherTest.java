/*
 * Robolectric tests of the launch flow. Each test starts from Host.startApp and launches
 * IntroActivity under a chosen Intent, permission state or network state. It then checks what the
 * screen shows, what it stores in the app preferences, and the MainActivity Intent it starts.
 * Started activities are read from the shadow application's queue, and background work gets time
 * through Host.settle and Host.await. Some tests then build MainActivity or
 * NotificationReceiveActivity from those Intents to follow the chain.
 */
package com.quavalio.powerapp.xexymix;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_NUMBERS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import common.AppConfig;
import common.PreferenceStore;

/** The launcher's jobs: IntroActivity, and MainActivity and NotificationReceiveActivity as it joins them. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Reads the same preferences file the app writes, so stored values can be asserted.
     */
    private final PreferenceStore prefs = new PreferenceStore(app);

    @Before
    public void setUp() {
        // Every test begins as a fresh process, with static settings reset and Firebase set up
        // again.
        Host.startApp();
    }

    private ActivityController<IntroActivity> launch(Intent intent) {
        // setup takes the activity through create, start and resume, so onCreate has run and its
        // posts are queued.
        return Robolectric.buildActivity(IntroActivity.class, intent.setClass(app, IntroActivity.class)).setup();
    }

    private void grantPermissions() {
        // These are the two permissions IntroActivity asks for on the default SDK. When they are
        // granted beforehand, the launch goes on to MainActivity without the prompt.
        shadowOf(app).grantPermissions(READ_PHONE_NUMBERS, POST_NOTIFICATIONS);
    }

    /** The intent of the MainActivity that the app started, after what it posted has run. */
    private Intent startedMain() throws InterruptedException {
        // The start of MainActivity may be posted or may follow background work, so the looper is
        // settled first.
        Host.settle();
        // Drains the queue, skips other started activities and returns the first MainActivity. The
        // queue is consumed, so a second call sees only later starts.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) {
                return next;
            }
        }
        fail("MainActivity was not started");
        // Never reached, because fail throws.
        return null;
    }

    private Bundle linkExtras(String link) throws InterruptedException {
        grantPermissions();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        return startedMain().getExtras();
    }

    private static boolean logged(String tag, String text) {
        // A substring match over every message logged under the tag.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void launchOpensIntroInitialisesDotAndAsksForToken() throws Exception {
        IntroActivity intro = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertTrue(intro.findViewById(R.id.splash_image) instanceof ImageView);
        assertTrue(logged("DOT", "initialization"));
        // The test waits for the failure log of the token request as proof that the request was
        // made.
        assertTrue(Host.await(() -> logged("FCM", "Fetching FCM registration token failed")));
    }

    @Test
    public void permissionGateAsksAndGrantedGoesOnToMain() throws Exception {
        IntroActivity intro = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Without permissions, all three panels show at once.
        for (int panel : new int[]{R.id.permission_layout, R.id.notification_layout, R.id.action_layout}) {
            assertEquals(View.VISIBLE, intro.findViewById(panel).getVisibility());
        }
        assertTrue(((TextView) intro.findViewById(R.id.permission_message)).getText().toString()
                .startsWith(intro.getString(R.string.app_name_placeholder) + " 앱"));

        intro.findViewById(R.id.permission_button).performClick();
        Host.settle();
        String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
        // Order matters, because the result arrays passed below are read by position.
        assertArrayEquals(new String[]{READ_PHONE_NUMBERS, POST_NOTIFICATIONS}, asked);

        // Granting in the shadow makes the real permission state agree with the results passed in.
        grantPermissions();
        // No system prompt runs, so the result is delivered directly, with the same request code
        // AppStart uses.
        intro.onRequestPermissionsResult(128, asked, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals(intro.getString(R.string.msg_acceptPermission), ShadowToast.getTextOfLatestToast());
        // A grant fills USER_AGENT with a value that contains the package name, and stores a
        // 14-digit launch time.
        assertTrue(AppConfig.USER_AGENT.contains(app.getPackageName()));
        assertTrue(prefs.getString("PREF_LAUNCH_TIME", "").matches("\\d{14}"));
        startedMain();
    }

    @Test
    public void refusedPhonePermissionEndsTheScreen() throws Exception {
        IntroActivity intro = launch(new Intent(Intent.ACTION_MAIN)).get();
        // The phone refusal outweighs the granted notifications: a toast, the screen finishing,
        // and no activity started.
        intro.onRequestPermissionsResult(128, new String[]{READ_PHONE_NUMBERS, POST_NOTIFICATIONS},
                new int[]{PERMISSION_DENIED, PERMISSION_GRANTED});
        Host.settle();

        assertEquals(intro.getString(R.string.msg_tell_phone_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void refusedNotificationsAloneGoesOnAndIsRemembered() throws Exception {
        IntroActivity intro = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Only the phone permission is granted, matching the results passed below.
        shadowOf(app).grantPermissions(READ_PHONE_NUMBERS);
        intro.onRequestPermissionsResult(128, new String[]{READ_PHONE_NUMBERS, POST_NOTIFICATIONS},
                new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});

        // The notification refusal is remembered, and MainActivity still starts.
        assertTrue(prefs.getBoolean("PREF_IS_CHECK_PERMISSION", false));
        startedMain();
    }

    @Test
    public void settingsButtonOpensTheAppsDetails() {
        IntroActivity intro = launch(new Intent(Intent.ACTION_MAIN)).get();
        intro.findViewById(R.id.settings_button).performClick();

        Intent settings = shadowOf(app).getNextStartedActivity();
        // The settings button opens the system page of app details for this package, not a
        // permission prompt.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), settings.getData());
    }

    @Test
    @Config(sdk = 28)
    public void upToSdk29AsksForPhoneStateAndStorage() throws Exception {
        IntroActivity intro = launch(new Intent(Intent.ACTION_MAIN)).get();
        // On SDK 28 the base_layout panel is shown, and the older pair of permissions is
        // requested.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.base_layout).getVisibility());

        intro.findViewById(R.id.permission_button).performClick();
        Host.settle();
        assertArrayEquals(new String[]{READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
    }

    private ActivityController<IntroActivity> launchOffline(HttpServer server) throws Exception {
        // The splash image address is built from BASE_URL, so pointing it at the local server lets
        // the test see each fetch.
        AppConfig.BASE_URL = Host.address(server);
        // A null active network makes Utils.isNetworkConnected false, which takes the offline
        // path.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<IntroActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        ImageView splash = controller.get().findViewById(R.id.splash_image);
        // The served image is 40 pixels wide; the placeholder is not.
        assertTrue(Host.await(() -> ((BitmapDrawable) splash.getDrawable()).getBitmap().getWidth() == 40));
        return controller;
    }

    @Test
    public void offlineShowsSplashAndNetworkDialogThatEndsTheApp() throws Exception {
        List<String> fetched = new ArrayList<>();
        HttpServer server = Host.imageServer(fetched);
        try {
            ActivityController<IntroActivity> controller = launchOffline(server);
            // Exactly one fetch is made, at the default intro image path under shopimages and
            // SHOP_ID.
            assertEquals(List.of("/shopimages/" + AppConfig.SHOP_ID + "/powerapp_intro_android.png"), fetched);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(R.string.message_check_network),
                    ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());

            Configuration turned = new Configuration(app.getResources().getConfiguration());
            turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
            // Rotating recreates the activity. The new one shows a fresh dialog, and the old
            // dialog is no longer showing.
            controller.configurationChange(turned);
            Dialog again = ShadowDialog.getLatestDialog();
            assertNotSame(dialog, again);
            assertTrue(again.isShowing());
            assertFalse(dialog.isShowing());

            // The dialog's only button ends the screen.
            again.findViewById(R.id.positiveItem).performClick();
            assertTrue(controller.get().isFinishing());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void offlineSplashComesFromTheStoredImage() throws Exception {
        List<String> fetched = new ArrayList<>();
        HttpServer server = Host.imageServer(fetched);
        try {
            // A stored PREF_INTRO_RANDOM_IMG address replaces the default path. The fetch list
            // proves the default image is never requested.
            prefs.putString("PREF_INTRO_RANDOM_IMG", Host.address(server) + "intro/random.png");
            launchOffline(server);
            assertEquals(List.of("/intro/random.png"), fetched);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shopLinkGoesToMainAsDirectLinkAndNoLinkGivesStatusFalse() throws Exception {
        Bundle extras = linkExtras("https://www.shop.example/goods/7?c=1");
        // A web link passes through unchanged as direct_link, with status true.
        assertEquals("https://www.shop.example/goods/7?c=1", extras.getString("direct_link"));
        assertTrue(extras.getBoolean("status"));

        launch(new Intent(Intent.ACTION_MAIN));
        extras = startedMain().getExtras();
        assertNull(extras.getString("direct_link"));
        // The default of true makes the test fail if status is missing, so a launcher start must
        // store status false explicitly.
        assertFalse(extras.getBoolean("status", true));
    }

    @Test
    public void schemeLinkJoinsDirectLinkUpToDplinkAndDecodesParam() throws Exception {
        Bundle extras = linkExtras("shopapp://open?direct_link=https://shop.example/list?cate=1&sort=2"
                + "&dplink=deeplink&param=JUJGJUE5JUI4JUE3JTIwJUJDJUJDJUMwJUNG");
        // The direct_link value runs on up to &dplink, so the inner &sort=2 stays part of it
        // instead of being split off. param comes back decoded as keywordParam.
        assertEquals("https://shop.example/list?cate=1&sort=2", extras.getString("direct_link"));
        assertEquals("여름 세일", extras.getString("keywordParam"));
        assertTrue(extras.getBoolean("status"));
    }

    @Test
    public void referrerLinkIsRecordedAsNotFromInstall() throws Exception {
        linkExtras("https://shop.example/?referrer_event1");
        // The referrer is saved on InstallReferrerSetup's own thread, so the test waits for it.
        assertTrue(Host.await(() -> prefs.getString("PREF_REFERRER_VALUE", null) != null));
        // The referrer_ prefix is dropped, so the query referrer_event1 is saved as event1. The
        // source is recorded as false, meaning a deep link.
        assertEquals("https://shop.example/?event1", prefs.getString("PREF_REFERRER_VALUE", null));
        assertFalse(prefs.getBoolean("PREF_REFERRER_FROM_INSTALL", true));
    }

    @Test
    public void playInstallReferrerWithPowerappIsRecorded() throws Exception {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.versionCode = 80837300;
        // Together with the service and binding below, this stands in for the Play Store, so the
        // install referrer request gets an answer.
        shadowOf(app.getPackageManager()).installPackage(vending);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ServiceInfo info = new ServiceInfo();
        info.packageName = service.getPackageName();
        info.name = service.getClassName();
        shadowOf(app.getPackageManager()).addOrUpdateService(info);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle answer = new Bundle();
                        // The stub answers every referrer request with this one value.
                        answer.putString("install_referrer", "powerapp_campaign7");
                        return answer;
                    }
                });

        grantPermissions();
        launch(new Intent(Intent.ACTION_MAIN));
        startedMain();

        assertTrue(Host.await(() -> prefs.getString("PREF_REFERRER_VALUE", null) != null));
        // The powerapp_ prefix is dropped, leaving campaign7. The source is recorded as install,
        // and PREF_IS_INSTALLREFERRERSETUP_FINISH marks the work as done.
        assertEquals("campaign7", prefs.getString("PREF_REFERRER_VALUE", null));
        assertTrue(prefs.getBoolean("PREF_REFERRER_FROM_INSTALL", false));
        assertTrue(prefs.getBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", false));
    }

    private WebView shop(Intent main) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // MainActivity's WebView is the only child of the content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void mainShowsTheLinkOrTheShopWithTheUserAgent() throws Exception {
        grantPermissions();
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/goods/3")));
        WebView web = shop(startedMain());
        assertEquals("https://shop.example/goods/3", shadowOf(web).getLastLoadedUrl());
        // The link from IntroActivity is loaded with the shared USER_AGENT value and JavaScript
        // on.
        assertEquals(AppConfig.USER_AGENT, web.getSettings().getUserAgentString());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        launch(new Intent(Intent.ACTION_MAIN));
        // Without a link, BASE_URL is loaded.
        assertEquals(AppConfig.BASE_URL, shadowOf(shop(startedMain())).getLastLoadedUrl());
    }

    @Test
    public void notificationTapOpensThePushLinkAndStoresTheTapTime() throws Exception {
        Intent tap = new Intent(app, NotificationReceiveActivity.class)
                .putExtra("RW_push_payload_WP", "{\"RW_push_payload_deeplink\":\"https://shop.example/event/3\"}")
                .putExtra("push_key", "00|makepowerapp");
        // The trampoline finishes in onCreate, having already queued IntroActivity.
        assertTrue(Robolectric.buildActivity(NotificationReceiveActivity.class, tap).setup().get().isFinishing());
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertTrue(intro.getStringExtra("noticlick").matches("\\d{14}"));

        // An earlier tap time, so that it can't be taken for the launch time that IntroActivity saves first.
        intro.putExtra("noticlick", "20260101090000");
        grantPermissions();
        launch(intro);
        Bundle extras = startedMain().getExtras();
        assertEquals("https://shop.example/event/3", extras.getString("direct_link"));
        assertTrue(extras.getBoolean("status"));
        assertEquals("20260101090000", extras.getString("noticlick"));
        // The tap time is passed on to MainActivity and replaces the launch time stored in
        // PREF_LAUNCH_TIME.
        assertEquals("20260101090000", prefs.getString("PREF_LAUNCH_TIME", null));
    }
}
