package com.telvator.bfglib;

import android.os.Bundle;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The in-app browser opened by bfgManager.showWebBrowser with the page in the extra "startURL".
 * Web links stay in it; other links (store, mail) go to the app that handles them. Back goes back
 * through the pages, then closes it, which posts
 * BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED.
 */
public class bfgWebBrowser extends bfgActivity {
    public static final String START_URL_EXTRA_KEY = "startURL";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // http and https links load here. Returning true stops the WebView from loading
                // any other link itself.
                if (URLUtil.isNetworkUrl(url)) {
                    return false;
                }
                bfgManager.sharedInstance().navigateToURL(url);
                return true;
            }
        });
        setContentView(mWebView);

        mWebView.loadUrl(getIntent().getStringExtra(START_URL_EXTRA_KEY));
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first, so closing takes one press per page visited plus
        // one.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is not used again after this; destroy releases what it holds.
        mWebView.destroy();
        // Not when the activity is only recreated, for example on rotation
        if (isFinishing()) {
            ((bfgManagerInternal) bfgManager.sharedInstance()).removeWebBrowser();
        }
    }
}
