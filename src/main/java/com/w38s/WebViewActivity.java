package com.w38s;

import android.os.Bundle;
import android.webkit.WebView;

import r8.NavigationHelper;

/**
 * Shows the page of the "url" extra, through the auto-login URL when "autologin" is true.
 */
public class WebViewActivity extends BaseActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        navigationHelper = new NavigationHelper(this);
        app.configureWebView(this, webView, navigationHelper);
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(getIntent().getBooleanExtra("autologin", false) ? app.buildAutoLoginUrl(url) : url);
    }
}
