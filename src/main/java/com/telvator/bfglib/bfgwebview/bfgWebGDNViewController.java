package com.telvator.bfglib.bfgwebview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that is used to display GDN data in a web view.
 * <p>
 * The web view is shown with a progress modal dialog until the page is loaded and verified.  The Activity will
 * complete and shut down on error or time-out.
 * </p>
 * If a duplicate Activity is running, the shown GDN is not reported again.
 */
public class bfgWebGDNViewController extends bfgActivity implements bfgWebViewClient.OnWebClientInteraction
{
    /**
     * Front view. It holds the dynamic page when cached, otherwise the static page, and it reads
     * from its cache first.
     */
    protected WebView mWebView;
    /**
     * Created only on the static path. It loads the dynamic page from the network behind the
     * static page and replaces it once verified.
     */
    protected WebView mBackgroundWebView;
    protected WebView mCacheCheckWebView;
    protected Timer mTimer;

    private final static String TAG = "bfgWebGDN";
    private final static String NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT = "bfgWebGDNViewControllerInterface";
    private final static String ONETIME_INIT_GDN_NEEDED = "onetimeInitWithGdnNeeded";
    private final static String ONETIME_SHOW_GDN = "onetimeShowingGdn";

    // Short name key constants
    private final static String BFG_QUERY_PARAM_APP_STORE = "appStore";
    private final static String BFG_QUERY_PARAM_APP_VERSION = "appVersion";
    private final static String BFG_QUERY_PARAM_COUNTRY_CODE = "countryCode";
    private final static String BFG_QUERY_PARAM_BFGLIB = "bfglib";
    private final static String BFG_QUERY_PARAM_BFGUDID = "bfgudid";
    private final static String BFG_QUERY_PARAM_BUNDLE_ID = "bundleID";
    private final static String BFG_QUERY_PARAM_DEVICE_CARRIER = "deviceCarrier";
    private final static String BFG_QUERY_PARAM_LANGUAGE = "language";
    private final static String BFG_QUERY_PARAM_OS_VERSION = "osVersion";
    private final static String BFG_QUERY_PARAM_API_LEVEL = "apiLevel";
    private final static String BFG_QUERY_PARAM_PLATFORM = "platform";
    private final static String BFG_QUERY_PARAM_RESOLUTION = "resolution";
    private final static String BFG_QUERY_PARAM_USER_ID = "userID";
    private final static String BFG_QUERY_PARAM_DEVICE_BRAND = "deviceBrand";
    private final static String BFG_QUERY_PARAM_DEVICE_MODEL = "deviceModel";

    private String mDynamicGdnUrl;
    private ProgressDialog mProgressDialog;
    private String mStaticGdnUrl;
    private boolean mAppPaused;

    /**
     * The constructor for bfgWebGDNViewController.
     */
    public bfgWebGDNViewController() {
        super();
    }

    /**
     * Creates a fully formatted GDN URL with all BFG required query parameters included.
     *
     * @param rawurl
     *            The base URL
     * @return The fully formatted GDN URL
     */
    public static String buildFullUrl(String rawurl)
    {
        // Every parameter is appended, none replaced, so a raw URL that already has one of these
        // keys will end up with the key twice.
        Uri.Builder url = Uri.parse(rawurl).buildUpon();
        url.appendQueryParameter(BFG_QUERY_PARAM_APP_STORE, bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.getDefault()));
        url.appendQueryParameter(BFG_QUERY_PARAM_APP_VERSION, bfgUtils.getAppVersionCode());
        url.appendQueryParameter(BFG_QUERY_PARAM_COUNTRY_CODE, Locale.getDefault().getCountry());
        // The library version is written as 8 zero-padded lowercase hex digits.
        url.appendQueryParameter(BFG_QUERY_PARAM_BFGLIB, String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        url.appendQueryParameter(BFG_QUERY_PARAM_BFGUDID, bfgUtils.bfgUDID());
        url.appendQueryParameter(BFG_QUERY_PARAM_BUNDLE_ID, bfgUtils.getAppIdentifier());
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_CARRIER, bfgUtils.getDeviceCarrier());
        url.appendQueryParameter(BFG_QUERY_PARAM_LANGUAGE, bfgUtils.userPreferredLanguage());
        url.appendQueryParameter(BFG_QUERY_PARAM_OS_VERSION, String.valueOf(Build.VERSION.RELEASE));
        url.appendQueryParameter(BFG_QUERY_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        url.appendQueryParameter(BFG_QUERY_PARAM_PLATFORM, "android");
        url.appendQueryParameter(BFG_QUERY_PARAM_RESOLUTION, bfgUtils.getResolution(true));
        url.appendQueryParameter(BFG_QUERY_PARAM_USER_ID, String.valueOf(bfgManager.sharedInstance().userID()));
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_BRAND, Build.MANUFACTURER);
        url.appendQueryParameter(BFG_QUERY_PARAM_DEVICE_MODEL, Build.MODEL);
        bfgLog.debug(TAG, "Built web GDN URL: " + url.build().toString());
        return url.build().toString();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an initialized manager the later singleton calls cannot be served, so the
        // activity closes before any setup.
        if (!bfgManager.isInitialized()) {
            finish();
            return;
        }
        bfgUtils.initialize();
        // lock orientation
        if (bfgUtils.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            // 10 * 1024 * 1024 = 10,485,760 bytes. isCached relies on this installed cache to
            // answer only-if-cached requests.
            long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
            HttpResponseCache.install(httpCacheDir, httpCacheSize);
        } catch (IOException e) {
            bfgLog.debug(TAG, "HttpResponseCache not available.");
        }

        setContentView(R.layout.web_loading);
        // onInit pauses the app before loading. onDestroy calls resumeApp only after onInit, so
        // these calls stay paired.
        onInit();
        attemptToShowGdn();
    }

    /**
     * Sets the windowed state and pauses the app before attempting to show GDN.
     */
    public void onInit() {
        bfgManager.sharedInstance().setWindowed(!bfgManager.sharedInstance().isColdStart(ONETIME_INIT_GDN_NEEDED));
        bfgManager.pauseApp();
        mAppPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The time is stored in whole seconds since the epoch, not milliseconds.
        bfgSettings.set("dashboard_last_shown_dtm", new Date().getTime() / 1000L);
    }

    /**
     * Shows the layout and starts the time-out countdown.
     */
    public void attemptToShowGdn()
    {

        // When nothing is cached, attemptToLoadWeb has already called finish. The finish in the
        // else branch calls it a second time.
        if (attemptToLoadWeb())
        {

            try {
                int layoutID = bfgUtils.getResourceId(this, "layout", "centered_progress_layout");
                // The dialog cannot be cancelled, so only the timer, page verification or
                // onDestroy dismiss it.
                mProgressDialog = ProgressDialog.show(this, null, null, true, false);
                mProgressDialog.setContentView(layoutID);
            } catch (Exception e) {

            }

            int MAX_GDN_LOAD_DELAY;
            // The time-out is in milliseconds and read from the "gdnt" setting. It falls back to
            // 6000 when that value is not a number.
            String waitString = (String) bfgSettings.get("gdnt", "6000");
            try {
                MAX_GDN_LOAD_DELAY = Integer.parseInt(waitString);
            } catch (NumberFormatException e) {
                MAX_GDN_LOAD_DELAY = 6000;
            }

            mTimer = new Timer();
            // The task runs on the Timer's own thread, not the UI thread. Verification through
            // cancelLoadingState cancels it, which stops it from reporting "not shown" after a
            // successful display.
            mTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    bfgLog.debug(TAG, "Web GDN has timed out.");
                    if (mProgressDialog != null)
                    {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    bfgReporting.sharedInstance().recordGDNNotShown();
                    finish();
                }
            }, MAX_GDN_LOAD_DELAY);

        } else
            finish();
    }

    /**
     * Creates the web views and web client and loads the dynamic GDN page if it is cached, otherwise the cached
     * static page with the dynamic page loading behind it.
     *
     * @return Whether the web load attempt was successful
     */
    @SuppressLint("NewApi")
    public boolean attemptToLoadWeb()
    {
        boolean result = false;
        try
        {
            bfgWebViewClient webViewClient = new bfgWebViewClient(this);

            mWebView = new WebView(this);
            mWebView.setWebViewClient(webViewClient);
            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
            // Software layering is needed so the transparent background actually shows through.
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // isCached finds the page in the app's HTTP cache, which the web view does not read,
            // so the front view takes its own cached copy if it has one, else the network.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this,mWebView),NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);

            //Check if full page is available
            String gdn_url = bfgSettings.getString("bfg_gdn_service", "https://gdn.publisher.example/");
            String gdn_static_url = gdn_url+"static/";
            mStaticGdnUrl = buildFullUrl(gdn_static_url);
            // The dynamic page is checked first. The static page is only a fallback while the
            // dynamic one loads behind it.
            mDynamicGdnUrl = buildFullUrl(gdn_url);

            if( isCached(mDynamicGdnUrl)){
                bfgLog.debug(TAG,"Page is cached");
                mWebView.loadUrl(mDynamicGdnUrl);
                setContentView(mWebView);
            }
            else if(isCached(mStaticGdnUrl)){
                bfgLog.debug(TAG,"We are using the static_gdn");
                //We need to load the static_gdn layout to give users a chance to load the full version
                mWebView.loadUrl(mStaticGdnUrl);
                RelativeLayout rl = new RelativeLayout(this);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Both views share the same params and fill the parent. The background view is
                // added after the front one, so it sits on top once made visible.
                rl.addView(mWebView,params);
                mBackgroundWebView = new WebView(this);
                mBackgroundWebView.setWebViewClient(webViewClient);
                mBackgroundWebView.setVisibility(View.INVISIBLE);
                mBackgroundWebView.setBackgroundColor(bfgUtils.getColorFromRes("transparent"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mBackgroundWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                }
                else {
                    mBackgroundWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                }
                mBackgroundWebView.getSettings().setJavaScriptEnabled(true);
                mBackgroundWebView.addJavascriptInterface(new bfgControllerInterfaceForJavaScript(this,mBackgroundWebView),NAME_CONTROLLER_INTERFACE_FOR_JAVASCRIPT);
                mBackgroundWebView.loadUrl(mDynamicGdnUrl);
                rl.addView(mBackgroundWebView,params);
                setContentView(rl);
            }
            else{
                bfgLog.debug(TAG,"Nothing is cached");
                bfgReporting.sharedInstance().recordGDNNotShown();
                finish();
                return result;
            }

            // True means a page load was started, not that it succeeded. Verification or the timer
            // decides the final outcome.
            result = true;
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "Web GDN could not be loaded: " + e);
            bfgReporting.sharedInstance().recordGDNNotShown();
        }

        return result;
    }

    /**
     * Checks whether a url is currently cached.
     *
     * @param url The url to check
     * @return Whether url is currently cached
     */
    private boolean isCached(String url) {
        bfgLog.debug(TAG, "isCached() called with: url = [" + url + "]");

        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // only load a resource if it is cached (fail if network is required)
            urlConnection.addRequestProperty("Cache-Control", "only-if-cached");
            urlConnection.setUseCaches(true);
            urlConnection.connect();
            final InputStream cached = urlConnection.getInputStream();
            // The stream is opened only to find out whether a cached response exists. Its body is
            // never read.
            cached.close();
        } catch (FileNotFoundException e) {
            // This is thrown if we can't load because it's not in cache
            bfgLog.debug(TAG, "isCached() FileNotFoundException. Not cached.");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            bfgLog.e(TAG, "isCached() Exception: " + e);
            return false;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return true;
    }

    /**
     * Configures the views to match the loaded html.  Opens the main web view.
     */
    protected void createViews(WebView loadedWebView)
    {
        bfgLog.debug(TAG, "GDN page load succeeded.  Web view controller displaying web view.");

        bfgLog.debug(TAG, "Injecting Javascript to select button.");
        // On a cold start the "continue" button is highlighted. Otherwise the "resume" button is
        // highlighted.
        if (bfgManager.sharedInstance().isColdStart(ONETIME_SHOW_GDN)){
            loadedWebView.loadUrl("javascript:$('#btn-resume').removeClass('active');");
            loadedWebView.loadUrl("javascript:$('#btn-continue').addClass('active');");
            loadedWebView.setBackgroundColor(bfgUtils.getColorFromRes("bfgbluegdn"));
        }
        else{
            loadedWebView.loadUrl("javascript:$('#btn-continue').removeClass('active');");
            loadedWebView.loadUrl("javascript:$('#btn-resume').addClass('active');");
        }

        // When the background dynamic page wins, the static view is hidden and stopped and the
        // dynamic display is reported here. The report block below then skips, because mWebView is
        // no longer visible.
        if(loadedWebView == mBackgroundWebView){
            mWebView.setVisibility(View.GONE);
            //Hide the static web view and stop it
            mWebView.stopLoading();
            mWebView.removeAllViews();

            if (!bfgManager.removeDuplicateActivity(this)) {
                bfgReporting.sharedInstance().recordGDNDynamicShown();
            }
        }
        else if (mWebView.getVisibility() == View.GONE)
        {
            // The dynamic page has already replaced the static one, which stays hidden and is not
            // reported.
            return;
        }

        loadedWebView.setVisibility(View.VISIBLE);

        /*
            If the mWebView is displayed log out the correct GDN shown
         */
        if(this.mWebView.getVisibility() == View.VISIBLE){
            String originalUrl = mWebView.getOriginalUrl();
            if(originalUrl != null){
                // The static URL is compared ignoring case but the dynamic URL exactly. A view
                // whose URL matches neither is shown without being reported.
                if(originalUrl.equalsIgnoreCase(mStaticGdnUrl)){
                    // A duplicate running activity suppresses the report, so a single display is
                    // not counted twice.
                    if (!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNStaticShown();
                    }
                    bfgLog.d(TAG,"BFG SDK - Showing static GDN.");
                }
                else if(originalUrl.equals(mDynamicGdnUrl)){
                    if (!bfgManager.removeDuplicateActivity(this)) {
                        bfgReporting.sharedInstance().recordGDNDynamicShown();
                    }
                    bfgLog.d(TAG,"BFG SDK - Showing dynamic GDN.");
                }
            }
            else{
                bfgLog.d(TAG,"BFG SDK - Invalid GDN web view loaded");
            }

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mWebView != null)
        {
            mWebView.stopLoading();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }

        if (mBackgroundWebView != null)
        {
            mBackgroundWebView.stopLoading();
            mBackgroundWebView.removeAllViews();
            mBackgroundWebView.destroy();
            mBackgroundWebView = null;
        }

        if (mCacheCheckWebView != null)
        {
            mCacheCheckWebView.stopLoading();
            mCacheCheckWebView.removeAllViews();
            mCacheCheckWebView.destroy();
            mCacheCheckWebView = null;
        }

        if (mTimer != null)
        {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }
        if (!mAppPaused)
        {
            return;
        }
        bfgManager bfgInst = bfgManager.sharedInstance();
        // The continue message is sent only when some view controller is on top. Resume and
        // clearing placement suppression happen whenever onInit paused the app.
        if (bfgInst != null && null != bfgInst.getTopMostViewController())
        {
            ((bfgManagerInternal)bfgInst).sendContinueMessage();
        }
        bfgManager.resumeApp();
        bfgPlacements.sharedInstance().setSuppressPlacement(false);


    }

    /**
     * Handles a page load or verification time-out by finishing the activity.
     */
    public void onTimerFinishedNotification()
    {
        bfgLog.debug(TAG, "WebView page load or verification timed out.");
        cancelLoadingState();

        bfgReporting.sharedInstance().recordGDNNotShown();

        finish();
    }

    void cancelLoadingState()
    {
        if (mTimer != null)
        {
            mTimer.purge();
            mTimer.cancel();
            mTimer = null;
        }

        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Injects Javascript that verifies the loaded page.
     */
    @Override
    public void onPageLoadFinishedNotification(WebView finishedView)
    {
        bfgLog.debug(TAG, "Page load completed.  Injecting Javascript to verify page.");
        // The page counts as valid only if it contains an element with class "gdn-webview". The
        // answer returns through the JavaScript interface to ReportPageVerification.
        finishedView.loadUrl("javascript:(document.getElementsByClassName('gdn-webview').length != 0) ? bfgWebGDNViewControllerInterface.ReportPageValid(): bfgWebGDNViewControllerInterface.ReportPageInvalid()");
    }

    @Override
    public void onReceivedError(WebView failedWebView)
    {
        onPageLoadFailure(failedWebView);
    }

    @Override
    public void onWebViewRequestsClose()
    {
        bfgLog.debug(TAG, "Web view controller handling web-view-initiated shut down request.");
        finish();
    }

    /**
     * If the background view fails to load, just don't replace the mWebView.
     * If the mWebView fails to load, shut it down.
     */
    void onPageLoadFailure(WebView failedWebView)
    {
        bfgLog.debug(TAG, "Web view controller handling page load failure.");
        // A failing background view is ignored so the static page stays up. Only a failure of the
        // front view ends the activity.
        if(mBackgroundWebView != failedWebView){
            finish();
        }

    }

    void onInvalidPageLoaded(WebView reportedWebView) {
        bfgLog.debug(TAG, "Web view controller handling invalid page loaded.");
        if(mBackgroundWebView != reportedWebView){
                finish();
        }
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        bfgManager.closeAllActivities();
    }

    final void ReportPageVerification(final boolean result, final WebView reportedWebView)
    {
        // The JavaScript interface calls this off the UI thread, so all view work is posted to the
        // UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                bfgLog.debug(TAG, "ReportPageVerification called. " + (result ? "(SUCCESS)" :"(FAILURE)"));

                // The timer is cancelled on success and on failure alike. An invalid background
                // page therefore leaves the static page showing with no time-out.
                cancelLoadingState();
                if (result)
                {
                    createViews(reportedWebView);
                    // sdkReady is called only after the button state has been injected and the
                    // view is visible.
                    reportedWebView.loadUrl("javascript:sdkReady();");
                }
                else
                {
                    onInvalidPageLoaded(reportedWebView);
                }
            }
        });
    }
}
