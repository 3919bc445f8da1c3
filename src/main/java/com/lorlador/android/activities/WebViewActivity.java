/*
 * Fills the screen with a WebView, built in code rather than from a layout, that loads the URL
 * from the "webview_url" extra with JavaScript turned on.
 */
package com.lorlador.android.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlador.android.utils.TurnkeyConfig;

/**
 * Shows the web page given as "webview_url", such as the account's upgrade page.
 */
public class WebViewActivity extends BaseLorladorUpFinishActivity {

    @Override
    protected void setupTheme() {
        setTheme(TurnkeyConfig.getTitleTheme(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // With a WebViewClient set, links and redirects load inside this view instead of being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        String url = getIntent().getStringExtra("webview_url");
        // Without the extra the view is left blank rather than failing.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
