/*
 * Runs the launch screen. On start it registers with the DOT tracker and passes it the FCM token.
 * It then either shows a network-failure dialog that exits the app, or checks the runtime
 * permissions required for the device's Android version. Once those permissions are held, it
 * builds the user agent, stores the launch time, and handleIntent reads the deep link or extras
 * and starts one-time install-referrer processing. handleIntent fills the instance fields
 * directLink, dpLink, keywordParam, notiClick and hasDeepLink, and launchMain hands them to
 * MainActivity before finishing this activity.
 */
package com.quavalio.powerapp.xexymix;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sdk.wisetracker.new_dot.open.DOT;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import common.AppConfig;
import common.Callbacks;
import common.InstallReferrerSetup;
import common.PreferenceStore;
import common.Utils;

import imaging.ImageFetcher;

public class IntroActivity extends Activity {

    /**
     * Final with a constant initializer, so it can serve as the case label in
     * onRequestPermissionsResult; the same value is passed to every requestPermissions call below.
     */
    private final int permissionRequestCode = 128;
    /**
     * Set only in onRequestPermissionsResult, so it is true only when launch follows a permission
     * dialog; launchMain then delays the start of MainActivity.
     */
    private boolean permissionsGranted = false;
    /**
     * Sent to MainActivity as the "status" extra; true when the intent carried URI data or a
     * "direct_link" extra.
     */
    private boolean hasDeepLink = false;
    /**
     * handleIntent declares a local prefs that shadows this field, so of the shown code only the
     * install-referrer callback, through IntroActivity.this.prefs, writes to this instance.
     */
    private PreferenceStore prefs = null;

    private LinearLayout permissionLayout;
    private LinearLayout notificationLayout;
    private LinearLayout extraLayout;
    private LinearLayout actionLayout;
    private LinearLayout contentLayout;

    private View firstDivider;
    private View secondDivider;
    private View thirdDivider;

    private TextView permissionDescription;
    private TextView permissionMessage;
    private TextView settingsButton;
    private TextView extraText;
    private TextView permissionButton;


    public IntroActivity() {
        prefs = new PreferenceStore(this);
    }

    /**
     * Loaded from PREF_IS_INSTALLREFERRERSETUP_FINISH; once stored as true, later launches skip
     * the referrer query entirely.
     */
    private boolean installReferrerDone = false;
    /**
     * Set only on the offline path in onCreate; onConfigurationChanged rebuilds the dialog while
     * it is true, and the dialog's positive button clears it.
     */
    private boolean dialogShowing = false;
    private Dialog dialog = null;
    private String dialogMessage = null;
    private View.OnClickListener dialogClickListener = null;

    /**
     * Runs only after the permission checks pass, and always ends in finish() or launchMain().
     * While AppConfig.INITVALUE is false it rechecks the phone permission first, finishing with a
     * message if it is missing. It then starts the referrer query, collects link data from the
     * intent, and launches MainActivity.
     */
    private void handleIntent() {
        PreferenceStore prefs = new PreferenceStore(this);

        Utils.log(Utils.LogLevel.ERROR, "AppConfig.INITVALUE  : " + AppConfig.INITVALUE);
        // AppConfig.INITVALUE is static, so once set below the phone-permission recheck is skipped
        // for the rest of the process.
        if (!AppConfig.INITVALUE)
        {
            try {

                // Android Q and below need READ_PHONE_STATE; later versions need
                // READ_PHONE_NUMBERS, the same split that checkPermissions uses.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    int permissionCheck = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            Snackbar.make(findViewById(R.id.permission_layout), Utils.getString(getApplicationContext(), R.string.msg_tell_phone_permission), Snackbar.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_tell_phone_permission), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                        return;
                    }
                } else { // Android API level 30 이상에서는 READ_PHONE_NUMBERS 사용
                    int permissionCheck = checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            Snackbar.make(findViewById(R.id.permission_layout), Utils.getString(getApplicationContext(), R.string.msg_tell_phone_permission), Snackbar.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_tell_phone_permission), Toast.LENGTH_SHORT).show();
                        }
                        finish();
                        return;
                    }
                }
                AppConfig.INITVALUE = true;
            }
            catch (SecurityException e) {
                e.printStackTrace();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Snackbar.make(findViewById(R.id.permission_layout), Utils.getString(getApplicationContext(), R.string.msg_tell_phone_permission), Snackbar.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_tell_phone_permission), Toast.LENGTH_SHORT).show();
                }
                finish();
                return;
            }
        }

        Intent intent = getIntent();

        // The referrer query runs once per install: the flag is persisted only after an OK
        // response is handled without an exception.
        installReferrerDone = prefs.getBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", false);

        if (!installReferrerDone){
            InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
            // The listener is called asynchronously, so the launchMain call at the end of this
            // method does not wait for the referrer result.
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            try {
                                ReferrerDetails response = referrerClient.getInstallReferrer();
                                final String referrerUrl = response.getInstallReferrer();

                                if (referrerUrl != null) {
                                    // Only referrers containing "powerapp_" are acted on; the
                                    // marker is stripped and the rest is passed to
                                    // InstallReferrerSetup with true, unlike the "referrer_" deep
                                    // link below, which passes false.
                                    if (referrerUrl.contains("powerapp_")) {

                                        String referParam = referrerUrl.replace("powerapp_", "");
                                        Utils.log(Utils.LogLevel.ERROR, referParam);
                                        InstallReferrerSetup installReferrerSetup = new InstallReferrerSetup(IntroActivity.this, referParam, true);
                                        installReferrerSetup.start();
                                    }
                                }
                                // Reached for any OK response, even when the referrer is null or
                                // lacks the marker, so such installs are also marked done; other
                                // response codes leave the flag false and the query is retried on
                                // the next launch.
                                installReferrerDone = true;
                                IntroActivity.this.prefs.putBoolean("PREF_IS_INSTALLREFERRERSETUP_FINISH", installReferrerDone);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;

                    }
                    // Called for every response code, including non-OK ones that fall through the
                    // switch.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }

            });
        }
        if (intent != null) {
            Uri data = getIntent().getData();
            DOT.setDeepLink(getApplicationContext(), getIntent());
            String param = null;

            if (data != null) {
                hasDeepLink = true; // 딥링크 사용

                // A web link to the shop's own host is forwarded whole as directLink; any other
                // URI is treated as a scheme link whose target sits in the direct_link and dplink
                // query parameters.
                if ((data.getScheme().equals("https") || data.getScheme().equals("http")) && (data.getHost().equals("shop.example") || data.getHost().equals("www.shop.example"))) {
                    directLink = data.toString();
                } else {
                    directLink = data.getQueryParameter("direct_link");
                    dpLink = data.getQueryParameter("dplink");
                }

                if (directLink != null && dpLink != null) {  // 스키마 형태의 URL에서 param 값이 포함된 경우를 고려하여, param값을 추출합니다.
                    String[] dp = data.toString().split("&");
                    for (int i = 0; i < dp.length; i++) {
                        if (dp[i].equals("dplink=deeplink")) {
                            break;
                        } else {
                            if (i > 0) {
                                directLink = directLink + "&" + dp[i];
                            }
                        }
                    }
                }

                // param is Base64-decoded, read as UTF-8, then URL-decoded as EUC-KR. keywordParam
                // is assigned the raw value first, so if decoding throws it keeps that raw value,
                // and it stays null when there is no param.
                try {
                    param = data.getQueryParameter("param");
                    keywordParam = param;
                    byte[] paramByte= Base64.decode(param, 0);
                    keywordParam = new String(paramByte, "UTF-8");
                    keywordParam = URLDecoder.decode(keywordParam, "EUC-KR");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }catch (NullPointerException e){
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // A direct link that contains "referrer_" is also handed to InstallReferrerSetup
                // after the marker is removed; the unchanged directLink is still passed to
                // MainActivity.
                if (directLink != null && directLink.contains("referrer_")) {
                    String referParam = directLink.replace("referrer_", "");
                    InstallReferrerSetup installReferrerSetup = new InstallReferrerSetup(IntroActivity.this, referParam, false);
                    installReferrerSetup.start();
                }
            } else {
                // Without URI data, a "direct_link" string extra (for example from another launch
                // path) still counts as a deep link.
                if (intent.getStringExtra("direct_link") != null) {
                    hasDeepLink = true;
                    directLink = intent.getStringExtra("direct_link");
                } else {
                    hasDeepLink = false;
                }
            }
        }

        // saveLaunchTime ran before this method, so a noticlick value overwrites the launch time
        // it just stored under PREF_LAUNCH_TIME.
        if (intent.getStringExtra("noticlick") != null) {
            notiClick = intent.getStringExtra("noticlick");
            prefs.putString("PREF_LAUNCH_TIME", notiClick);
        }

        launchMain();
    }


    /**
     * Chooses the required permission set by SDK band: Q and below need READ_PHONE_STATE plus
     * WRITE_EXTERNAL_STORAGE, R through S_V2 need READ_PHONE_NUMBERS, and Tiramisu and above need
     * READ_PHONE_NUMBERS plus POST_NOTIFICATIONS. If they are already held it continues straight
     * to setUserAgent, saveLaunchTime and handleIntent. Otherwise it shows the permission panel
     * and waits for the button, and onRequestPermissionsResult takes over from there.
     */
    private void checkPermissions() { /* 권한 허용 체크 */

        // Becomes true once POST_NOTIFICATIONS has appeared in a permission result, so on Tiramisu
        // and above an earlier notification denial no longer blocks launch or triggers a new
        // request for it.
        boolean isCheckPermission = new PreferenceStore(this).getBoolean("PREF_IS_CHECK_PERMISSION", false);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) { // Android Q and below
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

                setUserAgent();
                saveLaunchTime();
                handleIntent();
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // clickEnabled is set back to true nowhere, so only the first tap requests
                        // permissions; the result handler then either continues or finishes the
                        // activity. The request itself is posted 100 ms later.
                        if (clickEnabled) {
                            clickEnabled = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestPermissions(
                                            new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode
                                    );
                                }
                            }, 100);
                        }
                    }
                });
            }
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) { // Android R to S_V2
            // Unlike the other bands, this one reveals only permissionLayout.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionLayout.setVisibility(View.VISIBLE);

                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickEnabled) {
                            clickEnabled = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestPermissions(
                                            new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                                            permissionRequestCode
                                    );
                                }
                            }, 100);
                        }
                    }
                });
            } else {
                setUserAgent();
                saveLaunchTime();
                handleIntent();
            }
        } else { // Android Tiramisu and above
            if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                    == PackageManager.PERMISSION_GRANTED && (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED || isCheckPermission)) {

                setUserAgent();
                saveLaunchTime();
                handleIntent();
            } else {
                permissionLayout.setVisibility(View.VISIBLE);
                notificationLayout.setVisibility(View.VISIBLE);
                actionLayout.setVisibility(View.VISIBLE);
                permissionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (clickEnabled) {
                            clickEnabled = false;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Uses the flag captured when checkPermissions ran: if
                                    // notifications were asked about before, only
                                    // READ_PHONE_NUMBERS is requested again.
                                    if (isCheckPermission) {
                                        requestPermissions(
                                                new String[]{Manifest.permission.READ_PHONE_NUMBERS},
                                                permissionRequestCode
                                        );
                                    } else {
                                        requestPermissions(
                                                new String[]{Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.POST_NOTIFICATIONS},
                                                permissionRequestCode
                                        );
                                    }
                                }
                            }, 100);
                        }
                    }
                });
            }
        }
    }

    /**
     * Copies the fields filled by handleIntent into extras; null fields are put as null extras.
     * NEW_TASK|CLEAR_TOP is set on the intent. When arriving from a permission result, the start
     * and finish are posted 200 ms later, so the toast shown after handleIntent returns is issued
     * first.
     */
    private void launchMain() {
        Utils.log(Utils.LogLevel.ERROR, "intro onIntent()");
        final Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("direct_link", directLink);
        intent.putExtra("keywordParam", keywordParam);
        intent.putExtra("status", hasDeepLink);
        intent.putExtra("noticlick", notiClick);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (permissionsGranted) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(intent);
                    finish();
                }
            }, 200);
        } else {
            startActivity(intent);
            finish();
        }
    }


    private String keywordParam = null;
    private String directLink = null; /* 전달받은 딥링크*/
    private String dpLink = null;
    private String notiClick = null;
    private boolean clickEnabled = true;


    /**
     * Builds AppConfig.USER_AGENT as SHOP_ID/versionName (package; Android release; versionCode;
     * model). For example, with shop S, version 1.2 (code 45), package p, release 13 and model M,
     * the result is "S/1.2 (p; Android 13; 45; M)". If the package lookup fails, both version
     * parts stay empty strings.
     */
    private void setUserAgent() {
        String appVersionName = "";
        String appVersionCode = "";

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = info.versionName;
            appVersionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // 1. package name
        String packageName = getPackageName();

        // 3. OS number
        String OSNumber = Build.VERSION.RELEASE;

        // 4. MODEL
        String deviceModel = Build.MODEL;
        AppConfig.USER_AGENT = AppConfig.SHOP_ID + "/" + appVersionName + " (" + packageName + "; Android " + OSNumber + "; " + appVersionCode + "; " + deviceModel + ")";
    }

    private void saveLaunchTime() {
        PreferenceStore prefs = new PreferenceStore(this);
        // Fourteen digits, year through second, in the device's current time.
        String currentTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date());
        Utils.log(Utils.LogLevel.ERROR, "launch Time  : " + currentTime);
        prefs.putString("PREF_LAUNCH_TIME", currentTime);    // 인트로 접속 시간 저장.
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { // 화면 회전 시 다이얼로그를 다시 띄움.
        if (dialogShowing) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }

            dialog = Utils.createAlertDialog(this, dialogMessage, dialogClickListener, false);
            dialogShowing = true;
            dialog.show();
        }

        super.onConfigurationChanged(newConfig);
    }

    private Callbacks.Listener finishCallback = new Callbacks.Listener() {
        @Override
        public void onFinish() {
            launchMain();
        }


    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_intro_view);

        DOT.initialization(this);
        // The token is fetched asynchronously and only forwarded to DOT; a failure is logged and
        // does not stop startup.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {

            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("FCM", "Fetching FCM registration token failed", task.getException());

                } else {
                    String token = task.getResult();
                    DOT.setPushToken(token);
                }
            }

        });

        permissionLayout = findViewById(R.id.permission_layout);
        notificationLayout = findViewById(R.id.notification_layout);
        actionLayout = findViewById(R.id.action_layout);
        extraLayout = findViewById(R.id.extra_layout);
        contentLayout = findViewById(R.id.base_layout);

        permissionButton = findViewById(R.id.permission_button);
        permissionMessage = findViewById(R.id.permission_message);
        permissionDescription = findViewById(R.id.permission_description);
        settingsButton = findViewById(R.id.settings_button);

        extraText = findViewById(R.id.extra_text);

        firstDivider = findViewById(R.id.first_divider);
        secondDivider = findViewById(R.id.second_divider);
        thirdDivider = findViewById(R.id.third_divider);


        // Both permission texts are built by inserting the app_name_placeholder string into fixed
        // Korean sentences.
        permissionMessage.setText(getResources().getString(R.string.app_name_placeholder) + " 앱을 실행하기 위해서는 다음의 권한을 허용해 주셔야 합니다.");


        permissionDescription.setText("‘필수 접근권한’은 " + getResources().getString(R.string.app_name_placeholder) + " 앱 실행을 위해 반드시 필요합니다.\n" + "권한을 허용하지 않은 경우 앱 실행이 종료됩니다.");


        // Opens this app's system details screen so the user can change permissions there; it does
        // not return a result to this activity.
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())
                );
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


        Utils.log(Utils.LogLevel.INFO, "onCreate++");

        Utils.initialize(getApplicationContext());

        PreferenceStore prefs = new PreferenceStore(this);
        String tokenValue = prefs.getString("PREF_TOKEN_VALUE", "");
        Utils.log(Utils.LogLevel.DEBUG, "@@@ Intro pref pushToken : " + tokenValue);

        // Offline, the app never reaches the permission checks: it shows a splash image (the
        // cached PREF_INTRO_RANDOM_IMG source if present, otherwise the shop's default intro image
        // under BASE_URL) and a dialog whose positive button exits the app.
        if (!Utils.isNetworkConnected(this)) {
            ImageView splash = findViewById(R.id.splash_image);

            String splashSource = prefs.getString("PREF_INTRO_RANDOM_IMG", null);
            if (splashSource != null) {
                ImageFetcher.getInstance().display(splashSource, splash, Utils.getImageOptions());
            } else {
                ImageFetcher.getInstance().display(AppConfig.BASE_URL + "shopimages/" + AppConfig.SHOP_ID + "/powerapp_intro_android.png", splash, Utils.getImageOptions());
            }


            // The listener is kept in a field so that onConfigurationChanged can attach it to a
            // rebuilt dialog.
            dialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {

                        case R.id.positiveItem:
                            Utils.exitApp();
                            finish();
                            dialogShowing = false;

                            break;

                    }
                }
            };

            dialogMessage = Utils.getString(this, R.string.message_check_network);
            dialog = Utils.createAlertDialog(this, dialogMessage, dialogClickListener, false);
            dialogShowing = true;
            dialog.show();

        } else {
            checkPermissions();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case permissionRequestCode:
                permissionsGranted = grantResults.length > 0; // empty when the request was interrupted
                for (int i = 0; i < grantResults.length; i++) {
                    // Records that notifications have been asked about, whatever the answer, which
                    // relaxes the Tiramisu check in checkPermissions on later launches.
                    if (Objects.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
                        new PreferenceStore(this).putBoolean("PREF_IS_CHECK_PERMISSION", true);
                    }
                    // A denied notification permission sets the flag back to true and the loop
                    // continues. The first other denial sets it false and breaks, so later entries
                    // cannot reset it.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED && Objects.equals(permissions[i], Manifest.permission.POST_NOTIFICATIONS)) {
                        permissionsGranted = true;
                    } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                        break;
                    }
                }
                if (permissionsGranted) {
                    setUserAgent();
                    saveLaunchTime();
                    handleIntent();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_acceptPermission), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.msg_tell_phone_permission), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
