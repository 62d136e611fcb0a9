/*
 * Turns a notification tap into a launch of IntroActivity. It reads the push JSON from the tap
 * Intent, passes on its deeplink as direct_link and stamps the tap time as noticlick. It then
 * finishes at once, so nothing of its own stays in the task.
 */
package com.quavalio.powerapp.xexymix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Target of a notification tap: opens the app through IntroActivity on the push's link. */
public class NotificationReceiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, IntroActivity.class);
        // Gson returns null for a missing extra, and the next line handles that case. Malformed
        // JSON throws here instead, and nothing is started.
        Map<String, String> payload = new Gson().fromJson(getIntent().getStringExtra("RW_push_payload_WP"), Map.class);
        String deeplink = payload == null ? null : payload.get("RW_push_payload_deeplink");
        // An empty deeplink is treated like a missing one, so IntroActivity gets no direct_link
        // extra at all.
        if (deeplink != null && !deeplink.isEmpty()) {
            intent.putExtra("direct_link", deeplink);
        }
        // The time is fourteen digits, from year down to second, in the device's time zone.
        // LauncherTest checks only this pattern.
        intent.putExtra("noticlick", new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date()));
        // NEW_TASK lets the start work from outside an existing task. CLEAR_TOP removes the
        // activities that sit above an IntroActivity already in the task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
