package com.telvator.bfglib.bfgwebview;

import android.os.AsyncTask;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Web client of the hidden web view that preloads the dynamic GDN page. The GDN view opens only
 * when that page is in the installed HttpResponseCache, which a web view does not fill, so once
 * the preload has finished the page is fetched once more through HttpURLConnection, which stores
 * it there (when the server allows caching it).
 */
public class bfgCacheWebViewClient extends WebViewClient {
    private static final String TAG = "bfgCacheWebViewClient";

    private String mGDNDynamicUrl;

    public void setGDNDynamicUrl(String url) {
        mGDNDynamicUrl = url;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (mGDNDynamicUrl != null) {
            final String dynamicUrl = mGDNDynamicUrl;
            // Cleared before the fetch, so later page finishes, such as redirects or reloads, do
            // not fetch again. There is one fetch per URL set.
            mGDNDynamicUrl = null;
            // The network call runs off the main thread, where onPageFinished is called.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    cachePage(dynamicUrl);
                }
            });
        }
    }

    private static void cachePage(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Sends the response through the installed HttpResponseCache.
            connection.setUseCaches(true);
            InputStream in = connection.getInputStream();
            // The cache keeps the response only once its body has been read to the end.
            bfgFileUtils.readStreamToString(in);
            in.close();
            bfgLog.debug(TAG, "Cached GDN page " + url);
        } catch (IOException e) {
            bfgLog.debug(TAG, "GDN page not cached: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
