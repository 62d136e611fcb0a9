/*
 * Shows the shop in a full-screen WebView with JavaScript on and the app's user agent. The page is
 * either the link carried by the starting Intent or AppConfig.BASE_URL.
 */
package com.quavalio.powerapp.xexymix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import common.AppConfig;

/** The shop in a WebView: the link handed on by IntroActivity, else the shop's home page. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // USER_AGENT is a static that starts null. LauncherTest shows it holding the package name
        // once IntroActivity's permission step has run.
        webView.getSettings().setUserAgentString(AppConfig.USER_AGENT);
        webView.setWebViewClient(new WebViewClient()); // links stay in the view

        Intent intent = getIntent();
        String directLink = intent.getStringExtra("direct_link");
        // Both checks must pass. A status of true with no direct_link falls back to BASE_URL, and
        // so does a link whose status is false or absent.
        if (intent.getBooleanExtra("status", false) && directLink != null) {
            webView.loadUrl(directLink);
        } else {
            webView.loadUrl(AppConfig.BASE_URL);
        }
    }
}
