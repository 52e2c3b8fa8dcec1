package com.telvator.bfglib.bfgwebview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Web client of the GDN views. It tells the controller when a page has loaded or failed, and
 * when the page asks to be closed by navigating to CLOSE_URL. Every other link the page follows
 * is opened outside, through bfgManager.navigateToURL.
 */
public class bfgWebViewClient extends WebViewClient {
    private static final String TAG = "bfgWebViewClient";

    public static final String CLOSE_URL = "bfgsdk://close";

    public interface OnWebClientInteraction {
        void onPageLoadFinishedNotification(WebView view);

        void onReceivedError(WebView view);

        void onWebViewRequestsClose();
    }

    private final OnWebClientInteraction mListener;

    public bfgWebViewClient(OnWebClientInteraction listener) {
        mListener = listener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // mListener is used without a null check in every callback, so it must be non-null.
        mListener.onPageLoadFinishedNotification(view);
    }

    /**
     * Called for the page itself only, not for the images or scripts it loads.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        bfgLog.debug(TAG, "Error " + errorCode + " loading " + failingUrl + ": " + description);
        mListener.onReceivedError(view);
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This is a prefix match, so CLOSE_URL followed by a path or query also closes.
        if (url.startsWith(CLOSE_URL)) {
            mListener.onWebViewRequestsClose();
        } else {
            bfgManager.sharedInstance().navigateToURL(url);
        }
        // Returns true for every URL, so the web view itself never leaves the loaded page.
        return true;
    }
}
