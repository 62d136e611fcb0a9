/*
 * Runs one launch of the app under Robolectric, shaped by system properties, and prints what each
 * screen shows. start resets the process through Host.startApp and applies the network and
 * permission conditions. It then launches IntroActivity, refuses the permission prompt if the
 * panel appears, and lets follow start every activity the app asks for. An optional push goes
 * through MyFirebaseMessagingService, and its notification is tapped. print writes each screen's
 * texts, dialog, toast and WebView address, plus a numbered PNG under target.
 */
package com.quavalio.powerapp.xexymix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import db.PushDbHelper;

/**
 * The app's start with Robolectric as its host, as the platform would start it; not one of the
 * tests. Input as -D properties: base (the shop's address, on this machine), link (a deep link),
 * network=off, phone=denied (the user refuses the permission prompt), push (the JSON of
 * RW_push_payload_WP). See the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts written pictures so file names sort in the order of the screens: screen-1-...,
     * screen-2-... and so on.
     */
    private int screens = 0;

    @Test
    public void start() throws Exception {
        // Set before the launch so that MainActivity and the splash fetch use this address.
        common.AppConfig.BASE_URL = System.getProperty("base", "http://127.0.0.1:8080/");
        Host.startApp();
        if ("off".equals(System.getProperty("network"))) {
            // A null active network makes Utils.isNetworkConnected false, taking the offline path
            // with its network dialog.
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        boolean denied = "denied".equals(System.getProperty("phone"));
        if (!denied) {
            // Only when both permissions are granted can the launch skip the permission panel;
            // otherwise the panel check below runs.
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS);
        }
        String link = System.getProperty("link", "");
        // An empty link gives the same Intent as the home-screen icon. Any other link arrives as a
        // VIEW Intent with that link as its data.
        Intent launch = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The component is set explicitly, so no manifest resolution is needed.
        launch.setClass(app, IntroActivity.class);
        System.out.println("== start: " + launch);
        Activity intro = show(launch);
        // When the panel shows, the run taps its button and then refuses everything that is asked
        // for.
        if (intro.findViewById(R.id.permission_layout).getVisibility() == View.VISIBLE) {
            intro.findViewById(R.id.permission_button).performClick();
            Host.settle();
            // These are the permissions actually requested, as recorded by the shadow, so the
            // refusal matches them in number and order.
            String[] asked = shadowOf(intro).getLastRequestedPermission().requestedPermissions;
            System.out.println("== the app asks for " + String.join(", ", asked) + "; the user refuses");
            int[] results = new int[asked.length];
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            // No system prompt runs under Robolectric, so the result is delivered directly. 128 is
            // the same request code LauncherTest passes.
            intro.onRequestPermissionsResult(128, asked, results);
            Host.settle();
            // Printed again to show the screen after the refusal, such as a toast or the finishing
            // mark.
            print(intro);
        }
        follow();

        String push = System.getProperty("push");
        if (push != null) {
            deliver(push);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only these two tags are printed; other log output is ignored.
            if (item.tag.equals("DOT") || item.tag.equals("FCM")) {
                System.out.println("log " + item.tag + ": " + item.msg + (item.throwable == null ? "" : " (" + item.throwable.getMessage() + ")"));
            }
        }
    }

    private void deliver(String payload) throws Exception {
        // Broadcasts sent before the push are counted, so that only the new ones are printed. With
        // two earlier entries, printing starts at index 2.
        int sent = shadowOf(app).getBroadcastIntents().size();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("RW_push_payload_WP", payload);
        System.out.println("== push: " + payload);
        // setupService creates the service, and handleIntent hands it the message as if it had
        // arrived from FCM.
        Robolectric.setupService(MyFirebaseMessagingService.class).handleIntent(message);

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (Notification n : posted) {
            System.out.println("notification: title \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\", text \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\", picture " + (n.extras.get(Notification.EXTRA_PICTURE) != null || n.bigContentView != null));
        }
        if (posted.isEmpty()) {
            System.out.println("notification: none");
        }
        // Both the helper and the cursor are closed after the rows are printed.
        try (PushDbHelper helper = new PushDbHelper(app);
             Cursor rows = helper.getReadableDatabase().query(PushDbHelper.TABLE, null, null, null, null, null, null)) {
            while (rows.moveToNext()) {
                StringBuilder row = new StringBuilder("push log:");
                // Starts at column 1 to leave out _id.
                for (int i = 1; i < rows.getColumnCount(); i++) {
                    row.append(' ').append(rows.getColumnName(i)).append('=').append(rows.getString(i));
                }
                System.out.println(row);
            }
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        for (Intent broadcast : broadcasts.subList(sent, broadcasts.size())) {
            System.out.println("broadcast: " + broadcast.getAction());
        }
        if (!posted.isEmpty()) {
            System.out.println("== the user taps the notification");
            // Firing the PendingIntent records the activity start in the shadow, and follow then
            // starts that activity.
            posted.get(0).contentIntent.send();
            follow();
        }
    }

    /** Starts each activity that the app started, as the platform would, and prints it. */
    private void follow() throws Exception {
        Intent next;
        // Keeps going until the queue is empty, because a shown activity can start another, as
        // NotificationReceiveActivity starts IntroActivity.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getComponent() + " " + next.getAction() + " " + next.getData() + " " + extras(next.getExtras()));
            // Intents for other packages, or with no component such as the settings page, are
            // printed but not started.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                show(next);
            }
        }
    }

    private Activity show(Intent intent) throws Exception {
        // The class is found from the component name, so any activity of this app can be shown.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        Host.settle();
        print(activity);
        return activity;
    }

    private void print(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        // The finishing mark flags trampolines like NotificationReceiveActivity and screens that
        // ended after a refusal.
        System.out.println("-- " + name + (activity.isFinishing() ? " (finishing)" : ""));
        texts(activity.getWindow().getDecorView(), "screen");
        // The latest dialog is shared across screens, so it is printed only while it is still
        // showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts(dialog.getWindow().getDecorView(), "dialog");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            // Reset so that the next screen does not print the same toast again.
            ShadowToast.reset();
        }
        View web = activity.findViewById(android.R.id.content);
        // MainActivity sets the WebView as its whole content, which makes it the first child of
        // the content frame.
        if (web instanceof ViewGroup && ((ViewGroup) web).getChildAt(0) instanceof WebView) {
            WebView view = (WebView) ((ViewGroup) web).getChildAt(0);
            System.out.println("loads: " + shadowOf(view).getLastLoadedUrl() + "\nuser agent: " + view.getSettings().getUserAgentString());
        }
        View decor = activity.getWindow().getDecorView();
        // A screen that was never laid out has zero size and gets no picture.
        if (decor.getWidth() > 0 && decor.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            decor.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View box = dialog.getWindow().getDecorView();
                // The dialog is drawn centred. With a 1080x1920 screen and an 800x400 box, the
                // canvas moves by 140 and 760.
                canvas.translate((decor.getWidth() - box.getWidth()) / 2f, (decor.getHeight() - box.getHeight()) / 2f);
                box.draw(canvas);
            }
            String file = "target/screen-" + (++screens) + "-" + name + ".png";
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + file);
        }
    }

    private static void texts(View view, String where) {
        // A hidden or gone view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(where + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), where);
            }
        }
    }

    private static String extras(Bundle extras) {
        StringBuilder text = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                // After "{" the length is 1, so the separator is added only from the second entry
                // on.
                text.append(text.length() > 1 ? ", " : "").append(key).append('=');
                Object value = extras.get(key);
                // String arrays are spelled out element by element. Any other value uses its own
                // toString.
                text.append(value instanceof String[] ? Arrays.toString((String[]) value) : value);
            }
        }
        return text.append('}').toString();
    }
}
