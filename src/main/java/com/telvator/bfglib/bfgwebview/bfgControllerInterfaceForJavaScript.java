package com.telvator.bfglib.bfgwebview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The object a GDN page reaches as bfgWebGDNViewControllerInterface, to report whether the page
 * loaded in its web view is a valid GDN page. Called on a JavaScript thread.
 */
public class bfgControllerInterfaceForJavaScript {
    private final bfgWebGDNViewController mController;
    private final WebView mWebView;

    public bfgControllerInterfaceForJavaScript(bfgWebGDNViewController controller, WebView webView) {
        mController = controller;
        mWebView = webView;
    }

    /**
     * The page calls these methods by name, so renaming them breaks the pages. They run on the
     * JavaScript thread, not the UI thread.
     */
    @JavascriptInterface
    public void ReportPageValid() {
        mController.ReportPageVerification(true, mWebView);
    }

    @JavascriptInterface
    public void ReportPageInvalid() {
        mController.ReportPageVerification(false, mWebView);
    }
}
