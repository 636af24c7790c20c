/*
 * open starts this screen from the top activity with the URL and popup flag. onCreate then sizes
 * the window and loads the page with JavaScript and DOM storage on. Back first walks the page
 * history. The WebView is destroyed with the screen.
 */
package com.dratazo.sdk.core.ui.activity.webview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.ActivityUtils;

/**
 * Shows a web page over the player: full screen, or as a popup covering 90% of the screen. Back
 * goes back in the page's history first.
 */
public class PSCWebViewActivity extends Activity {
    public static final String EXTRA_URL = "EXTRA_WebViewActivityUrl";
    public static final String EXTRA_POPUP = "EXTRA_WebViewActivityPopup";

    public WebView webView;

    /**
     * Started from the top activity; nothing opens without one.
     */
    public static void open(String url, Boolean popup) {
        Activity top = ActivityUtils.getTopActivity();
        // With no top activity or no URL, nothing is opened and no error is raised.
        if (top != null && url != null) {
            Intent intent = new Intent(top, PSCWebViewActivity.class);
            intent.putExtra(EXTRA_URL, url);
            // A null popup counts as false, so full screen is the default.
            intent.putExtra(EXTRA_POPUP, popup != null && popup);
            top.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (getIntent().getBooleanExtra(EXTRA_POPUP, false)) {
            // Multiplying before dividing keeps integer precision: a 1080-pixel-wide screen gives
            // 1080 * 9 / 10 = 972.
            int width = getResources().getDisplayMetrics().widthPixels * 9 / 10;
            int height = getResources().getDisplayMetrics().heightPixels * 9 / 10;
            getWindow().setLayout(width, height);
        } else {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Leaves the screen only when the page has no earlier entry to return to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy so the WebView's resources are released with the
        // screen.
        webView.destroy();
        super.onDestroy();
    }
}
