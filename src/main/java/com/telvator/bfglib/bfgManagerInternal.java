/*
 * Keeps the SDK manager's view of the whole application by tracking every activity's lifecycle
 * state and a stack of live activities, then turns those per-activity events into app-level resume
 * and pause notifications sent through NSNotificationCenter. setup must run first: it starts the
 * subsystems and subscribes this object's notification_* methods, which drive the session flow.
 * Resume starts a session, may refresh startup settings from the server, and either shows the
 * dashboard web view or sends a continue message. Pause ends the session and stores its timing in
 * bfgSettings. The purchase state and the non-SDK-activity flag suppress app-level pause and
 * resume while another screen covers the game. Download receivers, a reference-counted download
 * database, URL navigation with referral redirects, and the help and legal pages are handled here
 * too.
 */
package com.telvator.bfglib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.ui.RaveSceneViewManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgCcs.manager.bfgCcsManager;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgHelpCenter.bfgHelpCenter;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseInternal;
import com.telvator.bfglib.bfgpurchase.bfgVerificationAmazon;
import com.telvator.bfglib.bfgpurchase.bfgVerificationGoogle;
import com.telvator.bfglib.bfgreporting.bfgCrashlytics;
import com.telvator.bfglib.bfgreporting.bfgHasOffers;
import com.telvator.bfglib.bfgreporting.bfgKTCustomEventManager;
import com.telvator.bfglib.bfgreporting.bfgKontagent;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgreporting.bfgReportingInternal;
import com.telvator.bfglib.bfgreporting.bfgUAReporting;
import com.telvator.bfglib.bfgreporting.gdprReporting;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUrlUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgwebview.bfgCacheWebViewClient;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgManagerInternal extends bfgManager {

    public static final String DEBUG                           = "debug";

    /**
     * Values returned by currentUIType: 0 when no dashboard activity is resumed, 1 for a
     * full-screen dashboard and 2 for a windowed one; currentUITypeAsString maps them to the
     * two-letter codes below.
     */
    public static final int BFGDASH_UI_TYPE_NONE     = 0;
    public static final int BFGDASH_UI_TYPE_DASHFULL = 1;
    public static final int BFGDASH_UI_TYPE_DASHWIN  = 2;

    /**
     * Two-letter UI codes that navigateToURL passes to the link keyword replacement, so a link
     * opened while the full-screen dashboard is resumed is tagged with "fs".
     */
    public static final String BFGDASH_UI_TYPE_NONE_STRING     = "no";
    public static final String BFGDASH_UI_TYPE_ADS_STRING      = "ad";
    public static final String BFGDASH_UI_TYPE_DASHWIN_STRING  = "pm";
    public static final String BFGDASH_UI_TYPE_DASHFULL_STRING = "fs";

    /**
     * Purchase state machine: NONE becomes IN_PROGRESS on the purchase-started notification, and
     * any end notification turns it into COMPLETED only if it was not NONE. Resign or resume later
     * consumes COMPLETED back to NONE.
     */
    public static final int BFG_IAP_STATE_NONE        = 0;
    public static final int BFG_IAP_STATE_IN_PROGRESS = 1;
    public static final int BFG_IAP_STATE_COMPLETED   = 2;

    private static final String TAG                      = "bfgManager";

    private static final boolean SHOW_ACTIVITY_TRACKING = false;

    /**
     * Resource string keys, looked up through bfgUtils.getStringFromRes, for the dialog that
     * offers to download the game finder app.
     */
    public static final String BFGMANAGER_MOREGAMES_MESSAGE
            = "download_bfg_app_strategy_guide_message";

    public static final String BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE
            = "download";

    public static final String BFGMANAGER_MOREGAMES_CANCEL_MESSAGE
            = "cancel";

    /**
     * True from the app-level resume notification until the resign notification or a non-SDK
     * activity clears it; _resume and _stop use it to avoid sending duplicate app-level resume or
     * pause notifications.
     */
    boolean mActivityStateResumed;
    protected boolean mDisplayBranding;
    /**
     * Open only while at least one activity is resumed; mDownloadDbOpenCount counts the opens that
     * have not yet been closed.
     */
    private bfgDownloadDb mDownloadDb;
    private int mDownloadDbOpenCount = 0;
    /**
     * Both receiver maps are keyed by Activity.toString(), which by default is the class name plus
     * identity hash, so each activity instance holds at most one receiver of each kind.
     */
    private HashMap<String, DownloadReceiver> mDownloadReceiverByActivity = new HashMap<String, DownloadReceiver>();
    private HashMap<String, bfgUserPresentReceiver> mBfgUserPresentByActivity = new HashMap<String, bfgUserPresentReceiver>();

    /**
     * Captured on the first app resume and compared on later warm resumes; a change makes the code
     * fetch startup settings again.
     */
    private CharSequence           mDisplayLanguage;
    /**
     * Set by sendContinueMessage when the parent is not the dashboard, and cleared at the start of
     * preLoadGDN, so a pending preload runs once, either right away or after the UDID update.
     */
    private boolean               mShouldPreloadWebGDN;
    /**
     * Created in setup, so _post and _postDelayed run their work on the looper of the thread that
     * called setup.
     */
    private Handler                mEventHandler;
    private boolean                mWindowed;
    private int                    mPurchaseState;
    /**
     * Push id taken from the integer "id" field of a push tracking payload in sessionStart; it
     * stays unchanged when the payload is missing or not valid.
     */
    private String                 mPushId;
    /**
     * Makes sure the session-start report goes out only once per session, even if several UDID
     * updates arrive; sessionEnd sets it back to false.
     */
    private boolean                mSessionStartEventAlreadySent;

    /**
     * Set to "FAS" at each sessionStart and after each failed navigateToURL, and to "gamefinder"
     * when the game finder app or its download dialog is shown.
     */
    public String sessionEndEvent;
    /**
     * Filled by sessionStart with deep_link, push_notification, local_notification, launch or
     * resume.
     */
    public String sessionStartType;
    /**
     * Long-lived play session id. Unlike the per-session session_id, it is renewed only on cold
     * start, after a long enough gap since the last session end, or when no id exists yet.
     */
    public String playSessionId;
    /**
     * Computed in setup from the launching intent's extras and consumed on the first app resume,
     * which reports the push once using the parent activity's intent.
     */
    private boolean mPushReportingIsQueued;

    boolean mInitialized;

    /**
     * Static so that callers can ask, without the instance, whether the current session was opened
     * from one of this SDK's own push notifications; sessionStart sets it every session.
     */
    private static boolean sFromBFPush = false;
    /**
     * Intent whose push or deep-link extras were already counted. Later resumes that deliver the
     * very same Intent object are then treated as ordinary resumes and are not counted again.
     */
    private static Intent sIgnorePushDeepLinkForIntent;

    public static boolean isFromBFPush() {
        return sFromBFPush;
    }

    public static void setFromBFPush(boolean fromBFPushFlag) {
        sFromBFPush = fromBFPushFlag;
    }

    protected static void ignorePushDataOnResume(Intent intent) {
        sIgnorePushDeepLinkForIntent = intent;

    }

    /**
     * Compares by identity, not equals, so a new intent with the same extras still counts; a null
     * intent never matches.
     */
    protected static boolean shouldIgnorePushDataOnResume(Intent intent) {
        if (intent != null && intent == sIgnorePushDeepLinkForIntent) {
            return true;
        }

        return false;
    }

    /**
     * Number of sessionStart calls since setup; while it is still 0 a session without push,
     * deep-link or local-notification data counts as a launch rather than a resume.
     */
    private int mSessionCount;

    /**
     * Links the consent-policy UI to placements: placements are suppressed while policies show,
     * and onPoliciesCompleted lifts the suppression only if willShowPolicies had set the consent
     * flag, so it never cancels a suppression made by someone else.
     */
    private static bfgPolicyListener sPolicyListener = new bfgPolicyListener() {
        @Override
        public void willShowPolicies() {
            bfgLog.debug(TAG, "GDPR - willShowPolicies called");
            bfgManagerInternal internal = (bfgManagerInternal)bfgManager.sharedInstance();
            // While this flag is true, showGdnDashboard sends a continue message instead of
            // showing the dashboard, and sendContinueMessage skips the preload.
            internal.setRequiresGdprConsent(true);
            bfgPlacements.sharedInstance().setSuppressPlacement(true);
        }

        @Override
        public void onPoliciesCompleted() {
            bfgLog.debug(TAG, "GDPR - onPoliciesCompleted called");
            bfgManagerInternal internal = (bfgManagerInternal)bfgManager.sharedInstance();
            // Only lift the placement suppression if willShowPolicies set the consent flag
            if (internal.mRequiresGdprConsent) {
                bfgPlacements.sharedInstance().setSuppressPlacement(false);
            }
            internal.setRequiresGdprConsent(false);
        }
    };


    /**
     * Once the activity is really created, its class name leaves the pending-launch set, so
     * allActivitiesStopped stops waiting on it.
     */
    void _activityCreated(Activity activity) {
        removePendingActivityLaunch(activity);
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_CREATE);
    }

    public void _start(Activity activity) {
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_START);
    }

    /**
     * ActivityNotFoundException is passed on to the caller so that navigateToURL can fall back to
     * a retail store link.
     */
    public void _startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        getParentViewController().startActivity(intent);
    }

    /**
     * Marks the class as launching. Between startActivity and the new activity's creation, the old
     * activity may stop; the pending entry keeps allActivitiesStopped false so that stop is not
     * taken as the app going to the background.
     */
    void _activityStarted(String activityClassName) {
        addPendingActivityLaunch(activityClassName);
    }

    void _resume(Activity activity) {
        if (activity instanceof bfgActivity
                && ((bfgActivity)activity).raveScenesEnabled()) {
            // Scene manager is restarted only if _pause stopped it, keeping onStart and onStop
            // paired for activities with scenes enabled.
            if (MidaLor.getManager().getSceneViewManager().getState() == RaveSceneViewManager.ViewManagerState.STOPPED) {
                MidaLor.onStart(activity);
            }
        }
        // Receiver and database are set up before checkDownloads, which does nothing while the
        // database is null; _pause undoes both steps in reverse.
        registerDownloadReceiver(activity);

        openDownloadDatabase(getParentViewController());
        checkDownloads();

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_RESUME);

        // App-level resume is attempted only when the app is not already resumed, for example on
        // the first activity resume after all activities stopped, not when moving between two SDK
        // activities.
        if(!mActivityStateResumed) {
            Activity parentActivity = getParentViewController();
            // When the device is locked the activity can be resumed behind the lock screen; app
            // resume is then put off, a user-present receiver is registered on the parent
            // activity, and the early return also skips placements and the activity resume
            // notification.
            KeyguardManager myKM = (KeyguardManager)getBaseContext().getSystemService(Context.KEYGUARD_SERVICE);
            if(myKM.inKeyguardRestrictedInputMode()) {
                if (!isUserPresentReceiverRegistered(parentActivity)) {
                    registerUserPresentReceiver(parentActivity);
                    bfgLog.debug(TAG, "ACTIVITY! - Keyguard Unlocked, Broadcast Receiver registered " + activity.toString());
                }
                bfgLog.debug(TAG, "ACTIVITY! - Keyguard is locked! " + activity.toString());
                return;
            } else {
                // Unlocked at resume time, so any user-present receiver left from a locked resume
                // is no longer needed.
                if (isUserPresentReceiverRegistered(parentActivity))
                    unregisterUserPresentReceiver(parentActivity);
            }

            attemptToResumeApplication(activity);
            bfgLog.debug(TAG, "ACTIVITY! - BFG_NOTIFICATION_APP_RESUME Sent " + activity.toString());
        }
        // Placements follow only the parent activity's lifecycle, not that of other SDK screens.
        if (isParentViewController(activity)) {
            bfgPlacementsInternal.onResume(activity);
        }

        // Activity-level notification sent on each full resume, separate from the app-level
        // bfg_app_resume sent only when the whole app comes back.
        NSNotification notification = NSNotification.notificationWithName("bfg_activity_resume", activity);
        NSNotificationCenter.dispatchNotification(notification);
    }

    void _pause(Activity activity) {
        bfgLog.debug(TAG, "ACTIVITY! - Pause activity called " + simpleObjectId(activity));
        _hideSoftKeyboard( activity );

        // Undoes _resume's receiver registration and drops one database reference; the database
        // closes only when this was the last open reference.
        unregisterDownloadReceiver(activity);

        closeDownloadDatabase();

        // Removes the receiver that a locked-screen resume left, so it does not outlive the pause.
        Activity parentActivity = getParentViewController();
        if (isUserPresentReceiverRegistered(parentActivity))
            unregisterUserPresentReceiver(parentActivity);

        updateActivityStatus(activity, BFG_ACTIVITY_STATE_PAUSE);

        bfgPlacementsInternal.onPause(activity);

        if (activity instanceof bfgActivity
                && ((bfgActivity)activity).raveScenesEnabled()) {
            // Matches the MidaLor.onStart in _resume, whose stopped-state check lets the next
            // resume restart the scene manager.
            MidaLor.onStop(activity);
        }

        NSNotification notification = NSNotification.notificationWithName("bfg_activity_pause", activity);
        NSNotificationCenter.dispatchNotification(notification);
    }

    /**
     * App-level resign needs every tracked activity stopped or finished, no pending launch, an app
     * still marked resumed, and no configuration change. A rotation stops and recreates the
     * activity and must not count as leaving the app.
     */
    @SuppressLint("NewApi")
    void _stop(Activity activity) {
        bfgLog.debug(TAG, "ACTIVITY! - Stop activity called " + simpleObjectId(activity));
        _hideSoftKeyboard(activity);
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_STOP);
        // If all activities are stopped, then the application has truly been backgrounded or exited
        if(allActivitiesStopped() && mActivityStateResumed && !activity.isChangingConfigurations()) {
            attemptToResignApplication();
        }
    }

    void _activityFinished(String activityClassName) {
    }

    /**
     * Removes the activity from both the state map and the stack, so later top-most lookups and
     * stop checks no longer see it.
     */
    void _activityFinished(Activity activity) {
        updateActivityStatus(activity, BFG_ACTIVITY_STATE_FINISHED);

		// Remove from table if it was ever added.  If not found then this operation does nothing and doesn't throw
        mNoKeyboardClosingActivityTable.remove(activity.hashCode());
    }

    @Override
    public void setSessionEndEvent(String strValue) {
        sessionEndEvent = strValue;
    }

    /**
     * Order matters here. Crash reporting starts first so failures in the rest of setup are
     * recorded. Observers are subscribed before subsystems start posting. bfgSettings is
     * initialized before getSettingsFilename reads and writes app_version in it. The parent
     * activity must already be set, because the push check at the end reads its intent.
     */
    protected void setup(Bundle savedInstanceState) {
        Fabric.with(bfgManager.getBaseContext(), new Crashlytics());

        bfgLog.d(TAG, "BFG SDK - Initialization starting.");

        NSNotificationCenter.initialize();

        mEventHandler = new Handler();

        mActivityStateResumed = false;

        // Activity tracking, the keyboard table and the session count start empty on each setup.
        mActivityStates.clear();

        mNoKeyboardClosingActivityTable.clear();
        mSessionCount = 0;

        // App-level resume and pause reach notification_application_resumed and
        // notification_application_resigned through the notification center, by method name.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resigned", "bfg_app_pause", null);

        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_started", "NOTIFICATION_PURCHASE_STARTED", null);

        // Verification start, success, failure, both restore results and revocation all end the
        // in-progress purchase state through the same handler.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_VERIFICATION_STARTED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_SUCCEEDED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_RESTORE_FAILED", null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_purchase_ended", "NOTIFICATION_PURCHASE_REVOKED", null);

        // A UDID update drives the session-start report, the install event and the dashboard
        // preload; see notification_bfgudid_updated.
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);

        bfgUtils.initialize();

        bfgSettings.initialize();

        Context context = bfgManager.getBaseContext();

        bfgKTCustomEventManager.startService(context);
        bfgConnectivity.startMonitoringConnectivity(context.getApplicationContext());

        bfgSettings.loadSettingsFromFile(getSettingsFilename());

        bfgRave.sharedInstance();

        // generate the bfgudid if it needs to be created
        bfgUDIDManager.sharedInstance().generateBFGUDID();

        bfgTimeManager.initialize();

        // Store name from settings, defaulting to "google", picks the purchase backend.
        String store = bfgSettings.getString("app_store", "google");
        bfgSettings.getBoolean("purchaseDebugMode", false);

        bfgPurchaseInternal.initialize(store);

        mInitialized = true;

        MockVolley.initialize();

        gdprReporting.initialize();

        bfgGdprManager.addPolicyListener(sPolicyListener);

        // Consent flag is seeded from the policy manager after it initializes; sPolicyListener
        // keeps it up to date from then on.
        bfgGdprManager.initialize(bfgManager.getWorkingContext());
        mRequiresGdprConsent = bfgGdprManager.getInstance().isConsentRequired();
        bfgLocalNotificationManager.initializeWithContext(bfgManager.getWorkingContext());
        bfgRating.initialize();
        bfgReporting.initialize();

        bfgNotificationUI.initialize();
        bfgKontagent.initialize();
        bfgHasOffers.initialize();
        bfgPushManager.initialize();
        bfgGameTokenManager.initialize();
        bfgPlacementsInternal.initialize();
        bfgCrashlytics.initialize();
        bfgCcsManager.initialize();

        mPurchaseState = BFG_IAP_STATE_NONE;

        // Store key is fetched once per instance, because isColdStart uses up its event name. When
        // offline, a connectivity observer retries in notification_network_changed and removes
        // itself once it succeeds.
        if( bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle
            && isColdStart( ONETIME_GET_PLAYSTORE_KEY )
            )
        {

            if( checkForInternetConnection(false) )
            {
                bfgUtils.getAndroidStoreKey();
            }
            else
            {
                NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            }

        }

        // Reads the parent activity's launch intent, so setup needs a parent view controller; the
        // result is used on the first app resume.
        mPushReportingIsQueued = bfgPushManager.shouldReportPush(getParentViewController().getIntent().getExtras());

        bfgLog.d(TAG, "BFG SDK - Initialization complete.");
        bfgNotification.buildNotificationChannels(context);
    } // setup()

    /**
     * One hour, in seconds; the "dashboard_timeout" setting can override it.
     */
    final static private int BFGPROMODASHBOARD_TIMEOUT_SECS    = 1 * 60 * 60; // 1 hour
    // function to handle getting the dashtimeout setting
    private int getDashTimeout() {
        return bfgSettings.getInteger("dashboard_timeout", BFGPROMODASHBOARD_TIMEOUT_SECS );
    }

    public void notification_purchase_started(NSNotification notification) {
        bfgLog.debug(TAG, "bfgManager notification_purchase_started");
        mPurchaseState = BFG_IAP_STATE_IN_PROGRESS;
    }

    /**
     * Only moves on from IN_PROGRESS or COMPLETED, so an end notification without a matching start
     * leaves the state at NONE.
     */
    public void notification_purchase_ended(NSNotification notification) {
        bfgLog.debug(TAG, "bfgManager notification_purchase_ended");
        if (mPurchaseState != BFG_IAP_STATE_NONE) {
            mPurchaseState = BFG_IAP_STATE_COMPLETED;
        }
    }

    //BFGUDID update triggers this
    public void notification_bfgudid_updated(NSNotification notification) {
        // A preload postponed by sendContinueMessage because the UDID was not yet valid runs here.
        bfgLog.debug(TAG, "bfgManager notification_bfgudid_updated");
        if (mShouldPreloadWebGDN) {
            preLoadGDN();
        }

        if (!mSessionStartEventAlreadySent) {
            bfgLog.d(TAG, "BFG SDK - Session start event.");
            bfgReporting.sharedInstance().sendSessionStartEvent();
            mSessionStartEventAlreadySent = true;
        }

        // Log session begins on each UDID update, while the session-start report above is sent
        // once per session.
        bfgReportingInternal.beginLogSession();

        if(bfgAppUtils.isFirstLaunchSession()) {
            bfgReporting.sharedInstance().logInstallEvent();
        }

        // Tags crash reports with the current player id and the UDID, falling back to the
        // invalid-UDID constant when none is stored.
        if (Crashlytics.getInstance() != null) {
            Crashlytics.setUserIdentifier(bfgRave.sharedInstance().currentRaveId());
        }

        bfgCrashlytics.sharedInstance().setString("BFGUDID", bfgSettings.getString("BFGUDID", bfgConsts.INVALID_BFGUDID));
    }

    /**
     * Three cases. An in-progress purchase blocks pausing, and mActivityStateResumed stays true. A
     * non-SDK activity only clears mActivityStateResumed, so its return triggers
     * attemptToResumeApplication without any pause notification. Otherwise a COMPLETED state is
     * reset and bfg_app_pause is sent.
     */
    public void attemptToResignApplication() {
        // Don't resign while a purchase is in progress
        if (mPurchaseState == BFG_IAP_STATE_IN_PROGRESS) {
            // no-op
        }
        else if (isShowingNonBfgActivity()) {
            // the resume cycle is restarted in attemptToResumeApplication
            mActivityStateResumed = false;
        }
        else if (mPurchaseState == BFG_IAP_STATE_COMPLETED || mPurchaseState == BFG_IAP_STATE_NONE) {
            mPurchaseState = BFG_IAP_STATE_NONE;
            NSNotification notification = NSNotification.notificationWithName("bfg_app_pause", null);
            NSNotificationCenter.dispatchNotification(notification);
            bfgLog.d(TAG, "BFG SDK - Application paused.");
        }
    }

    public void attemptToResumeApplication() {
        attemptToResumeApplication(null);
    }

    /**
     * Returning from a purchase sends no resume: COMPLETED is reset to NONE, and IN_PROGRESS is
     * left unchanged. Returning from a non-SDK activity sets the resumed flag and clears the
     * non-SDK flag, again with no notification. Only the remaining case sends bfg_app_resume
     * carrying the resumed activity.
     */
    public void attemptToResumeApplication(Activity activityResumed) {
        // Don't resume while returning from a purchase
        if ((mPurchaseState == BFG_IAP_STATE_IN_PROGRESS)
                || (mPurchaseState == BFG_IAP_STATE_COMPLETED)) {
            bfgLog.debug(TAG, "bfgManager Resume mPurchaseState = " + mPurchaseState);
            if (mPurchaseState == BFG_IAP_STATE_COMPLETED) {
                mPurchaseState = BFG_IAP_STATE_NONE;
            }
        }
        else if (isShowingNonBfgActivity()) {
            mActivityStateResumed = true;

            setIsShowingNonBfgActivity(false);
        }
        else {
            NSNotification notification = NSNotification.notificationWithName("bfg_app_resume", activityResumed);
            NSNotificationCenter.dispatchNotification(notification);
        }
    }

    /**
     * Hidden WebView that preloads the dashboard page; notification_application_resigned stops and
     * destroys it.
     */
    private static WebView sGdnLoader = null;

    // Loads the GDN page into a hidden WebView ahead of time
    private synchronized void preLoadGDN() {
        mShouldPreloadWebGDN = false;

        int runAfterCount = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);

        if( bfgSettings.getInteger("dashboard_active", 0) != 0
            && runAfterCount <= 0
           )

        {
            try {
                // Installs a shared HTTP response cache in an "http" folder under the app cache
                // directory; if that fails, only a debug line is logged and the preload goes
                // ahead.
                File httpCacheDir = new File(bfgManager.getBaseContext().getCacheDir(), "http");
                HttpResponseCache.install(httpCacheDir, bfgConsts.BFGCONST_HTTP_RESPONSE_CACHE_SIZE);
            } catch (IOException e) {
                bfgLog.debug(TAG, "HttpResponseCache not available.");
            }

            String gdnBaseUrl = bfgSettings.getString("bfg_gdn_service", "https://gdn.publisher.example/");
            // Base service URL from settings is expanded into the full dynamic URL, and the same
            // string goes both to the cache client and to loadUrl.
            String completeGdnDynamicUrl = bfgWebGDNViewController.buildFullUrl(gdnBaseUrl);

            sGdnLoader = new WebView(bfgManager.getBaseContext());

            sGdnLoader.getSettings().setJavaScriptEnabled(true);
            // WebView is invisible and is never added to a layout here; it exists only to fetch
            // the page, with JavaScript enabled and its own cache mode set to LOAD_NO_CACHE.
            sGdnLoader.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            sGdnLoader.setVisibility(View.INVISIBLE);

            bfgCacheWebViewClient cacheWebViewClient = new bfgCacheWebViewClient();
            cacheWebViewClient.setGDNDynamicUrl(completeGdnDynamicUrl);
            sGdnLoader.setWebViewClient(cacheWebViewClient);
            sGdnLoader.loadUrl(completeGdnDynamicUrl);
        }
    }

    /**
     * A receiver to alert us when a download has been completed.
     */
    private static class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the download service's notify action, then looks up the shared
            // manager and rescans the download database; an instance is registered for each
            // resumed activity.
            String sAction = intent.getAction();
            if ((sAction != null) && (sAction.equals("com.telvator.bfglib.bfgDownloadService.NOTIFY"))) {
                bfgManagerInternal bfgManagerInternal = (bfgManagerInternal) bfgManager.sharedInstance();
                bfgManagerInternal.checkDownloads();
            }
        }
    }

    @SuppressLint("NewApi")
    public void notification_application_resigned(NSNotification notification) {
        // Runs after attemptToResignApplication sends bfg_app_pause. The preloader is torn down
        // before sessionEnd stores the end time, and the HTTP cache is flushed last so cached
        // responses are written to storage while the app is in the background.
        mActivityStateResumed = false;

        if( sGdnLoader != null )
        {
            sGdnLoader.stopLoading();
            sGdnLoader.removeAllViews();
            sGdnLoader.destroy();
            sGdnLoader = null;
        }

        sessionEnd();

        bfgLog.debug(TAG, "bfgManager Resign mPurchaseState = " + mPurchaseState);

        // HttpResponseCache.getInstalled is used only on API 14 and later; it returns null when
        // preLoadGDN never installed a cache.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ) {
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            } // if cache
        } // if sdk 14
    }


    /**
     * App-level resume: decides whether a new play session starts, opens a session, shows the
     * welcome toast once, reports a queued push, and finally shows the dashboard or sends the
     * continue message.
     */
    public void notification_application_resumed(NSNotification notification)
    {
        if (null == mDisplayLanguage)
        {
            mDisplayLanguage = bfgUtils.userPreferredLanguage();
        }

        // Activity passed with bfg_app_resume; it may be null when attemptToResumeApplication was
        // called without an argument.
        Activity activityResumed = notification.getObject() != null ? (Activity)notification.getObject() : null;
        mActivityStateResumed = true;

        // isColdStart uses up the event name, so this is true only on the first app resume after
        // setup.
        boolean isColdStart = isColdStart(ONETIME_APPLICATION_RESUMED);
        long deltaTime = 0L;

        if (!isColdStart && !sessionStartType.isEmpty()) {
            sessionStartType = "resume";
        }

        // session_endtime is the adjusted time in milliseconds that sessionEnd stored; deltaTime
        // is in seconds. For example, an end at 1,000,000 ms and a start at 1,090,000 ms give 90.
        if(bfgSettings.get("session_endtime") != null) {
            Long endTime = (Long)bfgSettings.get("session_endtime");

            Date startTime = bfgTimeManager.sharedInstance().adjustedDate(new Date().getTime());
            deltaTime = (startTime.getTime() - endTime) / bfgConsts.MILLISECONDS_PER_SECOND;
        }

        bfgLog.debug(TAG, String.format("It's been %d seconds since last session", deltaTime));

        // A new play session begins on cold start, when the gap reaches
        // BFGCONST_RESET_PLAY_SESSION_DELTA seconds, or when there is no id yet. Otherwise startup
        // settings are fetched again only if the preferred language changed, because
        // startNewPlaySession already fetches them.
        if (isColdStart || deltaTime >= bfgConsts.BFGCONST_RESET_PLAY_SESSION_DELTA || playSessionId == null) {
            startNewPlaySession();
            bfgUAReporting.sessionStarted(activityResumed);

        } else if(!mDisplayLanguage.toString().equalsIgnoreCase(bfgUtils.userPreferredLanguage()))
        {
            mDisplayLanguage = bfgUtils.userPreferredLanguage();
            requestStartupSettings();
        }

        bfgUDIDManager.sharedInstance().sendDeviceInfoParameters();

        // sessionStart runs after the play-session decision, setting a new session_id and start
        // time and choosing the session start type.
        sessionStart(activityResumed);

        bfgLog.d(TAG, String.format("BFG SDK - Application resumed: %s start", isColdStart ? "cold" : "warm"));

        // Welcome toast is tried only on the first resume per instance, even though a fresh
        // session starts on each resume.
        if(isColdStart(ONETIME_SHOW_WELCOME_TOAST)) {
            WelcomeToast.showIfLoggedIn(activityResumed);
        }

        // Push reported once, from the parent activity's launch intent, then the queue flag is
        // cleared so later resumes do not report it again.
        if( mPushReportingIsQueued )
        {
            Activity parentActivity = getParentViewController();
            if ((parentActivity != null) && (parentActivity.getIntent() != null)) {
                bfgPushManager.reportPush(parentActivity, parentActivity.getIntent().getExtras());
            }

            mPushReportingIsQueued = false;
        }

        // show GDN or send the continue message
        showGdnDashboard(activityResumed);

        // Version constant as eight zero-padded lowercase hex digits; for example, 0x1A2B becomes
        // "00001a2b".
        bfgCrashlytics.sharedInstance().setString("bfgSdkVersion", String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT));
    }

    /**
     * Each new play session gets a random UUID, triggers a fresh startup-settings request and
     * announces itself with bfg_new_play_session.
     */
    private void startNewPlaySession() {
        playSessionId = UUID.randomUUID().toString();
        bfgLog.debug(TAG, String.format("Setting new playSessionId to %s", playSessionId));

        requestStartupSettings();

        NSNotification notification = NSNotification.notificationWithName("bfg_new_play_session", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public void showView(Class<?> theClass)
    {
        showView(theClass, null);
    }

    /**
     * Only Activity subclasses are launched, started from the current top-most activity. The class
     * name is then passed to activityStarted; nothing happens if the stack is empty or the class
     * is not an activity.
     */
    @Override
    public void showView(Class<?> theClass, @Nullable Bundle extras)
    {
        if (theClass != null && Activity.class.isAssignableFrom(theClass))
        {
            Activity topActivity = getTopMostViewController();

            if( topActivity != null )
            {
                Intent intent = new Intent(topActivity, theClass);
                if (extras != null) {
                    intent.putExtras(extras);
                }
                topActivity.startActivity(intent);
                bfgLog.debug(TAG, "showView topActivity " + topActivity.toString());
                activityStarted(theClass.getName());
            }
        }
    }

    /**
     * One-time event names for isColdStart; each yields true only on its first query per instance.
     */
    private static final String ONETIME_APPLICATION_RESUMED = "onetimeApplicationResumed";
    private static final String ONETIME_SHOW_WELCOME_TOAST = "onetimeShowWelcomeToast";

    /**
     * Acts only when the parent activity resumes. The checks run in order: consent pending,
     * dashboard already up, dashboard disabled, a modal showing, a skip-run count left, too little
     * time since the dashboard was last shown, and being offline. All but the dashboard-up and
     * modal cases send the continue message; only when every check passes is the dashboard shown.
     */
    private void showGdnDashboard(Activity resumedActivity) {
        if (isParentViewController(resumedActivity)) {

            if (mRequiresGdprConsent) {
                sendContinueMessage();
            }
            else if (currentUIType() == BFGDASH_UI_TYPE_DASHWIN || currentUIType() == BFGDASH_UI_TYPE_DASHFULL) {
                // The dashboard is already showing, nothing to do
            }
            else
            {
                // don't attempt to interact if game has disabled GDN
                if (bfgSettings.getInteger("dashboard_active", 0) == 0) {
                    bfgLog.debug(TAG, "sendContinueMessage Dashboard disabled");
                    sendContinueMessage();
                }
                // don't interact while a Rave modal is showing
                else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
                    //NO-OP
                }
                // handle if the dashboard is set to hide for however many runs
                else if (bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0) > 0) {
                    // Counts down one skip per resume. For example, a setting of 3 stores 2 and
                    // continues, and after three such resumes it reaches 0 and the time check
                    // applies.
                    int dashShowAfterRuns = bfgSettings.getInteger("dashboard_show_after_this_many_runs", 0);
                    // decrement the count variable
                    bfgSettings.set("dashboard_show_after_this_many_runs", --dashShowAfterRuns);
                    bfgLog.debug(TAG, "sendContinueMessage dashboard_show_after_this_many_runs not met");
                    sendContinueMessage();
                }
                // don't send if not enough time has elapsed since we last saw the ui
                else {
                    // Both values are in wall-clock seconds. For example, last shown at 10,000 and
                    // now 12,000 gives 2,000, which is under the default 3,600, so the game
                    // continues.
                    long lastShown = bfgSettings.getLong("dashboard_last_shown_dtm", 0);
                    long dtm_now = new Date().getTime() / bfgConsts.MILLISECONDS_PER_SECOND;
                    long elapsed = dtm_now - lastShown;
                    if (elapsed < getDashTimeout()) {
                        bfgLog.debug(TAG, "sendContinueMessage not enough time = dashboard_timeout");
                        sendContinueMessage();
                    }
                    else {
                        // 0 means no internet connection
                        if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {
                            bfgLog.debug(TAG, "sendContinueMessage, we are offline");
                            bfgReporting.sharedInstance().recordGDNNoInternet();
                            sendContinueMessage();
                        }
                        else {
                            // Placements are suppressed while the dashboard is up, and its show
                            // time is stored at launch, before the view closes.
                            bfgPlacements.sharedInstance().setSuppressPlacement(true);

                            showView(bfgWebGDNViewController.class, null);
                            bfgSettings.set("dashboard_last_shown_dtm", dtm_now);
                        }
                    }
                }
            }
        }
    }

    /**
     * Store setting picks the game finder app's custom scheme. If an installed app handles it,
     * that app opens; otherwise, or for any other store name, a dialog offers to install it.
     * Either way the session end event becomes "gamefinder".
     */
    protected void selectMoreGamesDisplay()
    {
        Activity topMostActivity = getTopMostViewController();
        if( topMostActivity != null )
        {
            String schemeFetch = null;
            String appStore = bfgSettings.getString("app_store", "google");
            if( appStore.equalsIgnoreCase("google") )
            {
                schemeFetch = "com.telvator.gamesappandroidgooglefree://";
            }
            else if( appStore.equalsIgnoreCase("amazon") )
            {
                schemeFetch = "com.telvator.gamesappandroidamazonfree://";
            }

            if (null != schemeFetch)
            {
                Intent gameFinderAppIntent = new Intent();
                gameFinderAppIntent.setAction(Intent.ACTION_VIEW);
                gameFinderAppIntent.setData(Uri.parse(schemeFetch));

                boolean resolved = gameFinderAppIntent.resolveActivity(topMostActivity.getPackageManager()) != null;
                if(resolved)
                {
                    topMostActivity.startActivity(gameFinderAppIntent);

                    setSessionEndEvent("gamefinder");

                    return;
                }
            }

            // The game finder app isn't installed, offer to download it
            topMostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Activity topMostActivity = bfgManager.sharedInstance().getTopMostViewController();
                    if(topMostActivity != null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(topMostActivity);

                        builder.setMessage(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_MESSAGE));

                        // Download button opens the store page for the store setting, treating
                        // every store name other than amazon as google, and only when some app can
                        // handle the link.
                        builder.setPositiveButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_DOWNLOAD_MESSAGE), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Activity topMostActivity = bfgManager.sharedInstance().getTopMostViewController();
                                if (topMostActivity != null)
                                {
                                    String appStore = bfgSettings.getString("app_store", "google");
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    if( appStore.equalsIgnoreCase("amazon") )
                                    {
                                        intent.setData(Uri.parse("amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree"));
                                    }
                                    else
                                    {
                                        intent.setData(Uri.parse("market://details?id=com.telvator.gamesappAndroidGoogleFree"));
                                    }

                                    boolean resolved = intent.resolveActivity(topMostActivity.getPackageManager()) != null;

                                    if( resolved )
                                    {
                                        topMostActivity.startActivity(intent);
                                    }
                                } // if activity
                            } // onclick func
                        }); // deploy intent

                        // Cancel does nothing beyond the dialog closing itself.
                        builder.setNegativeButton(bfgUtils.getStringFromRes(BFGMANAGER_MOREGAMES_CANCEL_MESSAGE), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                        // Set before the user picks a button, so cancelling the dialog still
                        // records the game finder as the end event.
                        setSessionEndEvent("gamefinder");

                        AlertDialog dialog = builder.create();
                        dialog.show();

                    } // if activity

                } // run
            });

        } // if topmost
    } // method

    @Override
    public void showMoreGames() {
        selectMoreGamesDisplay();
    }

    @Override
    public void sendMoreGamesClosedMessage() {
        NSNotification notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
        bfgPlacements.sharedInstance().logPlacement("moregames_closed");
    }

    /**
     * First call per instance sends the CONTINUE notification and later calls send
     * APPLICATION_RESUMED. It then plans a preload unless the parent is the dashboard itself, and
     * runs it now only with a valid UDID and no pending consent; if the UDID is not yet valid,
     * notification_bfgudid_updated runs it later.
     */
    public void sendContinueMessage() {
        NSNotification msg;
        if (isColdStart(ONETIME_GDN_SHOWN)) {
            msg = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        }
        else {
            msg = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
        }
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);

        // don't preload GDN while the GDN view controller is the parent
        if(bfgManager.getParentViewController()!=null) {
            // Compares the parent's short component name with the dashboard class's simple name;
            // with no parent activity the flag keeps its earlier value.
            mShouldPreloadWebGDN = !bfgManager.getParentViewController().getComponentName().toShortString().contains(bfgWebGDNViewController.class.getSimpleName());
        }

        if (!bfgUtils.bfgUDID().equals(bfgConsts.INVALID_BFGUDID) && mShouldPreloadWebGDN && !mRequiresGdprConsent) {
            preLoadGDN();
        }
    }

    public void sendMainMenuMessage() {
        NSNotification msg = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_MAINMENU", null);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);
    }

    /**
     * Stored in settings under "UID"; 0 means none has been set.
     */
    @Override
    public long userID()
    {
        return bfgSettings.getLong("UID", 0);
    }

    @Override
    public void setUserID(long userID)
    {
        bfgSettings.set("UID", userID);
    }

    @Override
    public boolean isWindowed() {
        return mWindowed;
    }

    @Override
    public void setWindowed(boolean bWindowed) {
        mWindowed = bWindowed;
    }

    /**
     * Always returns true. Placements are suppressed before any check, and the branding screen
     * opens only when the branding resource exists, no modal is showing and its "images" path
     * yields a list, which is handed over in the bundle.
     */
    @Override
    public boolean startBranding() {
        bfgPlacements.sharedInstance().setSuppressPlacement(true);
        Hashtable<String, Object> branding = bfgUtils.getJSONObjectFromRes("branding");
        if (branding == null) {
            return true;
        }

        if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
            return true;
        }

        NSObjectPathWalker searcher = NSObjectPathWalker.initWithDictionary(branding);
        Vector<String> brandinglist = (Vector<String>) searcher.objectFromPath("images");
        if (brandinglist == null) {
            return true;
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("brandingList", brandinglist);

        showView(bfgBrandingViewController.class, bundle);

        return true;
    }

    /**
     * Scans a snapshot of the tracked activities and stops at the first resumed dashboard, whose
     * windowed flag picks DASHWIN or DASHFULL; without one it returns NONE.
     */
    public int currentUIType() {
        int uiType = BFGDASH_UI_TYPE_NONE;
        Activity[] activityList = mActivityStates.keySet().toArray(new Activity[0]);
        for (Activity activity : activityList) {
            int state = mActivityStates.get(activity);
            // 3 = resumed
            if(state == BFG_ACTIVITY_STATE_RESUME) {
                if (activity instanceof bfgWebGDNViewController) {
                    if (mWindowed) {
                        uiType = BFGDASH_UI_TYPE_DASHWIN;
                    } else {
                        uiType = BFGDASH_UI_TYPE_DASHFULL;
                    }
                    break;
                }
            }
        }


        return uiType;
    }

    /**
     * Maps the UI type to its two-letter code, for example BFGDASH_UI_TYPE_DASHWIN to "pm".
     */
    public String currentUITypeAsString() {
        String sUIType = null;

        switch (currentUIType()) {
            case BFGDASH_UI_TYPE_NONE :
                sUIType = BFGDASH_UI_TYPE_NONE_STRING;
                break;
            case BFGDASH_UI_TYPE_DASHFULL :
                sUIType = BFGDASH_UI_TYPE_DASHFULL_STRING;
                break;
            case BFGDASH_UI_TYPE_DASHWIN:
                sUIType = BFGDASH_UI_TYPE_DASHWIN_STRING;
                break;
            default:
                sUIType = BFGDASH_UI_TYPE_ADS_STRING;
        }

        return sUIType;
    }

    /**
     * Returns false when the connectivity check reports unreachable, and then only logs a message,
     * showing no dialog; showStore picks a store-specific wording.
     */
    @Override
    public boolean checkForInternetConnection(boolean showStore)
    {
        boolean result = false;

        // 0 means no internet connection
        if( bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE )
            LogNoInternetConnection(showStore);
        else
            result = true;

        return result;
    }

    private void LogNoInternetConnection( boolean showStore )
    {
        // Same message choice as showAlert, written only to the log.
        String title = bfgUtils.getStringFromRes("no_connection_title");
        String message;

        if( showStore ) {
            if( bfgPurchase.sharedInstance().getAppstoreName() == "Amazon" )
                message = bfgUtils.getStringFromRes("no_connection_store_amazon");
            else
                message = bfgUtils.getStringFromRes("no_connection_store_google");
        } else
            message = bfgUtils.getStringFromRes("no_connection");

        bfgLog.d(TAG, title + ": " + message);
    }

    /**
     * Same message choice as LogNoInternetConnection, but shown to the user as an alert with no
     * callback.
     */
    @Override
    public void showAlert( boolean showStore )
    {
        String title = bfgUtils.getStringFromRes("no_connection_title");
        String message;

        if( showStore ) {
            if( bfgPurchase.sharedInstance().getAppstoreName() == "Amazon" )
                message = bfgUtils.getStringFromRes("no_connection_store_amazon");
            else
                message = bfgUtils.getStringFromRes("no_connection_store_google");
        } else
            message = bfgUtils.getStringFromRes("no_connection");

        bfgAlertUtils.showCustomAlert(title, message, null);
    }


    /**
     * Help center needs the parent activity to launch from; without one the call is only logged.
     */
    @Override
    public void showSupport() {
        // If the parent context is null, don't launch support
        if(bfgManager.getParentViewController() == null) {
            bfgLog.e(TAG, "ParentViewController is null, cannot launch support");
            return;
        }

        bfgHelpCenter.getInstance().showHelpCenterLandingPage(bfgManager.getParentViewController());
    }

    /**
     * URL comes from settings, with a built-in default, and goes through showWebBrowser so its
     * placeholders are filled in.
     */
    @Override
    public void showPrivacy() {
        String uriString = bfgSettings.getString("bfg_privacy_url", "http://www.publisher.example/company/privacy.html");
        showWebBrowser(uriString);
    }

    @Override
    public void showTerms() {
        String uriString = bfgSettings.getString("bfg_terms_url", "http://www.publisher.example/company/terms.html");
        showWebBrowser(uriString);
    }

    /**
     * Placeholders are filled in order: VAR_COUNTRY_CODE with the country suffix resource, link
     * keywords with "web" as the UI code, then the general URL keywords; the result opens in the
     * SDK's own browser activity.
     */
    @Override
    public void showWebBrowser(String startPage) {
        String suffix = bfgUtils.getStringFromRes("country_domain_suffix_codes");
        startPage = bfgUtils.replaceString(startPage, "VAR_COUNTRY_CODE", suffix);
        startPage = bfgUtils.replace_U1LINK_Keywords(startPage, "web");
        startPage = bfgUtils.replaceURLKeywords(null, null, startPage, null);

        startWebBrowser(startPage);
    }
    public void removeWebBrowser() {
        NSNotification notification = NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED", null);
        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
    }

    @Override
    public boolean navigateToURL( String urlString ) {
        return navigateToURL(urlString, false);
    }

    /**
     * Returns true once a handler was launched or a redirect lookup started, and false when
     * offline, when the URL is null, when no handler exists, or on any other error, each of which
     * sets the end event to "FAS". A referral URL is resolved in the background and this method is
     * called again with ignoreRedirect set, so the resolved link is never treated as a referral a
     * second time.
     */
    public boolean navigateToURL( String urlString, boolean ignoreRedirect )
    {
        boolean retval = false;
        String url = null;
        if (checkForInternetConnection(true))
        {
            if( urlString != null )
            {
                retval = true;

                // UI code of the dashboard state at the moment of the call goes into the link
                // keywords, for example "fs" while the full-screen dashboard is resumed.
                url = bfgUtils.replace_U1LINK_Keywords( urlString, currentUITypeAsString() );
                url = bfgUtils.replaceURLKeywords( null, null, url, null );

                Uri uri = Uri.parse( url );
                String scheme = uri.getScheme();
                String host = uri.getHost();
                // Host and the "bfg_nav_tag" query parameter decide, through bfgUrlUtils, whether
                // this is a referral link.
                String trackingParam = uri.getQueryParameter("bfg_nav_tag");

                try
                {
                    if (!ignoreRedirect && bfgUrlUtils.isReferralUrl(host, trackingParam)) {
                        // Add an identifying query parameter to the referral url.
                        if (bfgUtils.googleAid() != null) {
                            url = uri.buildUpon().appendQueryParameter("google_aid", bfgUtils.googleAid()).toString();
                        } else if (bfgUtils.getUniqueIdentifier() != null) {
                            url = uri.buildUpon().appendQueryParameter("android_id", bfgUtils.getUniqueIdentifier()).toString();
                        } else {
                            bfgLog.e("bfgManager", "Unable to add identifying query parameter to referral url.");
                        }
                        // getRedirect calls back into this method with ignoreRedirect set
                        getRedirect(url);
                    }
                    else {
                        startActivityWithDataUri(uri);
                    }
                }
                catch( ActivityNotFoundException e )
                {
                    // With no app for a store deep link, it is rewritten as a retail link and
                    // launched again; any other scheme makes the call fail.
                    if( "market".equals( scheme ) || "amzn".equals( scheme ) )
                    {
                        String deepLink = transformDeepLinkToRetailLink(uri);

                        Uri adjustedUri = Uri.parse(deepLink);

                        startActivityWithDataUri(adjustedUri);
                    }
                    else
                    {
                        bfgLog.debug(TAG, "Activity not found for scheme: " + scheme);
                        retval = false;
                    }
                }
                catch( Exception e )
                {
                    bfgLog.e(TAG, "Invalid URL supplied to navigateToURL: " + url);
                    sessionEndEvent = "FAS";

                    retval = false;
                }
            }
        } // end check for internet connectivity

        if( !retval )
        {
            sessionEndEvent = "FAS";
        }

        return retval;
    }


    /**
     * Opens the SDK browser activity with the URL under the "startURL" extra.
     */
    public void startWebBrowser(String startURL)
    {
        Bundle bundle = new Bundle();

        bundle.putString("startURL", startURL);

        showView(bfgWebBrowser.class, bundle);
    }

    /**
     * Resolves a referral link off the main thread, then calls navigateToURL on the UI thread with
     * ignoreRedirect set to true.
     */
    public void getRedirect(final String preredirect){

        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>(){

            @Override
            protected String doInBackground(String... params) {

                String redirect;
                HttpURLConnection conn = null;

                try {

                    URL url = new URL(params[0]);
                    conn = (HttpURLConnection) url.openConnection();
                    // Reading the response code forces the request to finish. The Location header
                    // holds a redirect that was not followed; if HttpURLConnection followed it,
                    // getURL gives the final address; failing both, the original URL is used.
                    conn.connect();
                    conn.getResponseCode();

                    redirect = conn.getHeaderField("Location");  // 'Location' holds the redirected url

                    if (TextUtils.isEmpty(redirect)) redirect = conn.getURL().toString();

                    if (TextUtils.isEmpty(redirect)) redirect = params[0];

                    return redirect;

                } catch (MalformedURLException e) {

                    // On a bad URL the connection is still null at this point, so the result falls
                    // back to the original string.
                    redirect = conn != null ? conn.getHeaderField("Location") : null;

                    if (TextUtils.isEmpty(redirect)) redirect = params[0];

                } catch (Exception e) {

                    e.printStackTrace();
                    redirect = params[0];

                } finally {

                    if (conn != null) conn.disconnect();  // always disconnect

                }

                return redirect;

            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the UI thread with the resolved URL, or the original one if resolving
                // failed, and opens it directly.
                bfgManagerInternal.this.navigateToURL( result, true );
            }

        }.execute(preredirect);
    }

    /**
     * On first launch it stores the app version code and returns the first-launch settings file.
     * When the stored code is numerically lower than the current one, for example "41" against
     * "42", it stores the new code and returns the upgrade file. An equal code also returns the
     * first-launch name.
     */
    private String getSettingsFilename() {
        String strSettingsFileToOpen = "bfg_first_launch_settings";
        if ( bfgSettings.get("app_version", null) == null) {
            if (null != bfgUtils.getAppVersionCode()) {
                bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
            }
        } else if (null != bfgUtils.getAppVersionCode()  && Integer.parseInt((String)bfgSettings.get("app_version")) < Integer.parseInt(bfgUtils.getAppVersionCode())) {
            bfgSettings.set("app_version", bfgUtils.getAppVersionCode());
            strSettingsFileToOpen =  "bfg_upgrade_settings";
            bfgLog.debug(TAG, String.format("This is an app update, loading from %s.", strSettingsFileToOpen));
        }
        return strSettingsFileToOpen;
    }

    private void requestStartupSettings() {
        // Server domain comes from the "mts_serverdomain" setting with a default; VAR_LANGUAGE,
        // VAR_BUNDLE_ID and VAR_APP_VERSION are filled in by standardizeGetURL.
        String requestUrl = bfgUtils.standardizeGetURL("mts_serverdomain", "https://mobile.publisher.example", "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION");

        MockableStringRequest stringRequest = new MockableStringRequest(com.android.volley.Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Gson maps the body onto the response class, and each non-null field
                        // overwrites its setting. JSON that fails jsonIsValid returns early,
                        // skipping both the settings write and the update notification.
                        try {
                            bfgLog.d(TAG, "BFG SDK - Received startup settings: " + response);
                            Gson gson = new Gson();

                            bfgStartupResponseParams params = gson.fromJson(response, bfgStartupResponseParams.class);

                            if (!params.jsonIsValid()) {
                                bfgLog.e(TAG, "Discarding JSON because it doesn't meet business rules: " + response);
                                return;
                            }

                            if (null != params.getAppStoreId()) {
                                bfgSettings.set("app_store_id", params.getAppStoreId());
                            }
                            if (null != params.getRatingUrl()) {
                                bfgSettings.set("rating_url", params.getRatingUrl());
                            }
                            // Review URL, when present, also replaces rating_url, overriding the
                            // value set from the rating URL just above.
                            if (null != params.getReviewUrl()) {
                                bfgSettings.set("rating_url", params.getReviewUrl());
                                bfgSettings.set("review_url", params.getReviewUrl());
                            }
                            if (null != params.getRatingsPrompt()) {
                                bfgSettings.set("ratings_prompt", params.getRatingsPrompt());
                                // A stored value of 1, which is also the default, enables the
                                // ratings prompt; any other value disables it.
                                if (bfgSettings.getInteger("ratings_prompt", 1) == 1) {
                                    bfgRating.sharedInstance().enableRatingsPrompt();
                                }
                                else {
                                    bfgRating.sharedInstance().disableRatingsPrompt();
                                }
                            }
                            if(null != params.getCrashAnalytics()){
                                bfgSettings.set("crashanalytics", params.getCrashAnalytics());
                            }
                            if(null != params.getReportingPercentage()){
                                bfgSettings.set("reportingPercentage", params.getReportingPercentage());
                            }

                            List<bfgStartupNotificationParams> notificationList = params.getNotifications();
                            if ((null != notificationList) && notificationList.size() > 0)
                            {
                                bfgSettings.set("notification", params.getNotifications());
                            }

                            List<bfgStartupTrackingParams> trackingParamsList = params.getVendors();

                            if ((null != trackingParamsList) && trackingParamsList.size() > 0)
                            {
                                // Entries without a vendor name or settings are skipped. Each of
                                // the three recognized vendors is saved as a table holding only
                                // its non-null fields, and unknown vendors are only logged.
                                for (bfgStartupTrackingParams trackingParams : trackingParamsList)
                                {
                                    String vendor = trackingParams.getVendor();

                                    if (null == vendor) {
                                        bfgLog.d(TAG, "WARNING: No vendor name for params");
                                        continue;
                                    }

                                    bfgVendorSettings vendorSettings = trackingParams.getSetting();
                                    if (null == vendorSettings) {
                                        bfgLog.d(TAG, "WARNING: no settings at all for vendor: " + vendor);
                                        continue;
                                    }

                                    if (vendor.equalsIgnoreCase("playhaven")) {
                                        Hashtable<String, Object> playhavenParams = new Hashtable<String, Object>();
                                        if (vendorSettings.getStartDatetime() != null) {
                                            playhavenParams.put("start_datetime", vendorSettings.getStartDatetime());
                                        }
                                        if (vendorSettings.getEndDatetime() != null) {
                                            playhavenParams.put("end_datetime", vendorSettings.getEndDatetime());
                                        }

                                        bfgSettings.set("playhaven", playhavenParams);
                                    } else if (vendor.equalsIgnoreCase("hasoffers")) {
                                        Hashtable<String, Object> hasofferParams = new Hashtable<String, Object>();
                                        if (vendorSettings.getStartDatetime() != null) {
                                            hasofferParams.put("start_datetime", vendorSettings.getStartDatetime());
                                        }
                                        if (vendorSettings.getEndDatetime() != null) {
                                            hasofferParams.put("end_datetime", vendorSettings.getEndDatetime());
                                        }

                                        bfgSettings.set("hasoffers", hasofferParams);
                                    } else if (vendor.equalsIgnoreCase("kontagent")) {
                                        Hashtable<String, Object> ktParams = new Hashtable<String, Object>();
                                        if (vendorSettings.getStartDatetime() != null) {
                                            ktParams.put("start_datetime", vendorSettings.getStartDatetime());
                                        }
                                        if (vendorSettings.getEndDatetime() != null) {
                                            ktParams.put("end_datetime", vendorSettings.getEndDatetime());
                                        }
                                        if (vendorSettings.getAppVersion() != null) {
                                            ktParams.put("appVersion", vendorSettings.getAppVersion());
                                        }
                                        if (vendorSettings.getApiKey1() != null) {
                                            ktParams.put("api_key1", vendorSettings.getApiKey1());
                                        }
                                        if (vendorSettings.getApiKey2() != null) {
                                            ktParams.put("api_key2", vendorSettings.getApiKey2());
                                        }

                                        bfgSettings.set("kontagent", ktParams);
                                    } else {
                                        bfgLog.d(TAG, "WARNING: Unknown vendor" + vendor);

                                    }
                                }
                            }

                            // Verification mode override goes to the verifier of the current
                            // store, matched case-insensitively; other store names only store the
                            // setting.
                            if (null != params.getVModeOverride()) {
                                bfgSettings.set("vmode", params.getVModeOverride());

                                if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Amazon"))
                                {
                                    bfgVerificationAmazon.sharedInstance().setVMode();
                                }
                                else if (bfgPurchase.sharedInstance().getAppstoreName().equalsIgnoreCase("Google"))
                                {
                                    bfgVerificationGoogle.sharedInstance().setVMode();
                                }
                            }

                            // Server flag that turns the dashboard on or off, read later by
                            // preLoadGDN and showGdnDashboard.
                            if (null != params.getGdnEnabled()) {
                                bfgSettings.set("dashboard_active", params.getGdnEnabled());
                            }
                        } catch (Exception e) {
                            // After an exception, fields set before the failure are kept, and the
                            // code below still writes settings and posts the update notification.
                            bfgLog.e(TAG, "onResponse: EXCEPTION", e);
                        }

                        bfgSettings.write();

                        NSNotificationCenter baseCenter = NSNotificationCenter.defaultCenter();

                        if (null != baseCenter) {
                            NSNotification notification = NSNotification.notificationWithName("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED", null);
                            baseCenter.postNotification(notification, 0);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        bfgLog.e(TAG, "Error connecting to startup: " + error.toString());
                    }
                }
        );

        // Goes on the shared Volley queue; the error listener only logs, so settings stay
        // unchanged on failure.
        bfgVolley.getInstance(getBaseContext()).addToRequestQueue(stringRequest);
    }

    /**
     * Stores a fresh random session_id and the adjusted start time at once, then picks the start
     * type by precedence: deep link, then push, then local notification, then launch for the first
     * session, else resume. The intent is remembered after a deep link or push, so the same intent
     * on later resumes is classed by the remaining rules.
     */
    private void sessionStart(Activity activity)
    {
        UUID uuid = UUID.randomUUID();
        String uuidStr = uuid.toString();

        bfgSettings.set("session_id", uuidStr);

        long timenow = bfgTimeManager.adjustedNowMs();

        bfgSettings.set("session_starttime", timenow);
        bfgSettings.write();

        bfgCrashlytics.sharedInstance().setString("session_id", uuidStr);

        boolean openedFromPush = false;
        boolean openedFromBFPush = false;
        boolean openedFromUpsightPush = false;
        boolean openedFromLocal = false;

        Bundle bundle = null;
        // With a null activity there are no extras, so the session is classed only as launch or
        // resume.
        Intent intent = activity != null ? activity.getIntent() : null;

        if (intent != null)
        {
            bundle = intent.getExtras();
            if( null != bundle && !shouldIgnorePushDataOnResume(intent) ) {
                openedFromBFPush = bundle.getBoolean("opened_from_push", false);
                openedFromUpsightPush = bundle.getBoolean("pushMessage", false);
                openedFromLocal = bundle.getBoolean("openedFromLocal", false);
                openedFromPush = openedFromBFPush || openedFromUpsightPush;
            }
            else {
                openedFromPush = false;
                openedFromBFPush = false;
            }
        }

        // Set every session, so a later session without push data resets it to false.
        setFromBFPush(openedFromBFPush);

        if( !shouldIgnorePushDataOnResume(intent) && bfgUtils.isIntentFromDeepLink( intent ) )
        {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_DEEP_LINK");
            sessionStartType = "deep_link";
            bfgSettings.set("referrerUrl", bfgUtils.getDeepLinkUrl(intent));
            ignorePushDataOnResume(intent);
        }
        else if (openedFromPush)
        {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_PUSH");
            sessionStartType = "push_notification";
            ignorePushDataOnResume(intent);

            if (openedFromBFPush && null != bundle) {
                // Push payload is the "payload" bundle, whose "tracking" string is JSON with an
                // integer "id"; for example {"id": 17} stores "17" as the push id.
                Bundle payloadBundle = bundle.getBundle("payload");
                String pushDataJsonPayload = null;
                if (null != payloadBundle) {
                    pushDataJsonPayload = payloadBundle.getString("tracking");
                }
                else {
                    bfgLog.e(TAG, "Failed to read payload from notification data");
                }

                if (null != pushDataJsonPayload) {
                    try {
                        JSONObject pushDataObject = new JSONObject(pushDataJsonPayload);
                        int pushId = pushDataObject.getInt("id");
                        mPushId = String.valueOf(pushId);
                    } catch (JSONException exception) {
                        bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + pushDataJsonPayload, exception);
                    }
                }
                else {
                    bfgLog.e(TAG, "Failed to read tracking payload from notification data");
                }

                // BFG_OPENED_VIA_PUSH is posted even when the payload bundle is missing, in which
                // case it carries null.
                NSNotificationCenter baseCenter = NSNotificationCenter.defaultCenter();

                if (null != baseCenter) {
                    NSNotification notification = NSNotification.notificationWithName("BFG_OPENED_VIA_PUSH", payloadBundle);
                    baseCenter.postNotification(notification, 0);
                }
            }
        }
        else if( openedFromLocal )
        {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LOCAL");
            sessionStartType = "local_notification";
        }
        else if (mSessionCount == 0)
        {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_LAUNCH");
            sessionStartType = "launch";
        }
        else
        {
            bfgLog.debug(TAG, "bfgManager assigning session start type: BFG_SESSION_STARTED_TYPE_RESUME");
            sessionStartType = "resume";
        }

        // Incremented after classification, so only the first session since setup can be a launch.
        mSessionCount++;

        bfgLog.debug(TAG, "sessionStart execution number: " + Integer.toString(mSessionCount));

        // Each session starts with "FAS" as its end event; game finder or navigation may change it
        // before sessionEnd reports it.
        sessionEndEvent = "FAS";
    }

    /**
     * Total playtime is computed from session_starttime before the end values are written;
     * duration is stored in milliseconds. Resetting the session-start flag lets the next UDID
     * update report a new start.
     */
    private void sessionEnd()
    {
        bfgAppUtils.firstLaunchSessionEnded();

        long playtime = currentPlaytime();
        long timenow = bfgTimeManager.adjustedNowMs();
        long sessionStartTimeMs = bfgSettings.getLong("session_starttime", 0);

        bfgSettings.set("game_playtime", playtime);
        bfgSettings.set("session_endtime", timenow);
        bfgSettings.set("session_duration", (timenow - sessionStartTimeMs));
        bfgSettings.write();

        bfgReporting.sharedInstance().sendSessionEnd();
        mSessionStartEventAlreadySent = false;

        bfgReportingInternal.updateGDNStats();
        bfgReportingInternal.sendSDKStats();
    }

    /**
     * Stored playtime in seconds plus the seconds since session start. For example, 300 stored and
     * a session started 60,000 ms ago give 360.
     */
    @Override
    public long currentPlaytime()
    {
        long playtime = bfgSettings.getLong("game_playtime", 0);
        long timeNow = bfgTimeManager.adjustedNowMs();
        long sessionStartTime = bfgSettings.getLong("session_starttime", 0);

        return playtime + (timeNow - sessionStartTime) / bfgConsts.MILLISECONDS_PER_SECOND;
    }

    /**
     * True only when no tracked activity is in the created, started, resumed or paused state and
     * no launched activity is still waiting to be created; finished activities have already left
     * the map.
     */
    private boolean allActivitiesStopped() {
        // 2 started, 1 created, 3 resumed, 4 paused
        return !mActivityStates.contains(BFG_ACTIVITY_STATE_START) &&
               !mActivityStates.contains(BFG_ACTIVITY_STATE_CREATE) &&
               !mActivityStates.contains(BFG_ACTIVITY_STATE_RESUME) &&
               !mActivityStates.contains(BFG_ACTIVITY_STATE_PAUSE) &&
               !isWaitingToLaunchPendingActivity();
    }

    /**
     * Refuses a second registration for the same activity key, logging a warning, and still
     * returns the new, unregistered receiver.
     */
    private DownloadReceiver registerDownloadReceiver(Activity activity) {
        String activityID = activity.toString();

        IntentFilter intent = new IntentFilter("com.telvator.bfglib.bfgDownloadService.NOTIFY");
        DownloadReceiver receiver = new DownloadReceiver();

        bfgLog.debug(TAG, String.format("RECEIVER! - Registering %s to %s",receiver.toString(),activityID));

        if(!mDownloadReceiverByActivity.containsKey(activityID)) {
            activity.registerReceiver(receiver, intent);
            mDownloadReceiverByActivity.put(activityID, receiver);
        } else {
            bfgLog.w(TAG, String.format("Attempt to add Download receiver to activity [%s] that already has a receiver [%s]", activityID, mDownloadReceiverByActivity.get(activityID).toString()));
        }

        return receiver;
    }

    /**
     * Map entry is removed before unregistering, so a failed unregister still leaves the map
     * without it; the return value is null when nothing was registered.
     */
    private DownloadReceiver unregisterDownloadReceiver(Activity activity) {
        String activityID = activity.toString();
        DownloadReceiver receiver = mDownloadReceiverByActivity.get(activityID);

        if(receiver != null) {
            try {
                bfgLog.debug(TAG, String.format("RECEIVER! - Unregistering %s from %s",receiver.toString(),activityID));
                mDownloadReceiverByActivity.remove(activityID);
                activity.unregisterReceiver(receiver);
            } catch(Exception e) {
                bfgLog.debug(TAG, "Unregistering a unregistered Download receiver");
            }
        } else {
            bfgLog.w(TAG, String.format("Attempt to remove unregistered Download receiver from activity %s",activityID));
        }

        return receiver;
    }

    private boolean isUserPresentReceiverRegistered(Activity activity) {
        return mBfgUserPresentByActivity.containsKey(activity.toString());
    }

    /**
     * Listens for ACTION_USER_PRESENT, which the system sends when the user gets past the lock
     * screen; _resume registers it on the parent while locked, and _resume and _pause unregister
     * it.
     */
    private bfgUserPresentReceiver registerUserPresentReceiver(Activity activity) {
        bfgUserPresentReceiver receiver = new bfgUserPresentReceiver();
        IntentFilter intent = new IntentFilter(Intent.ACTION_USER_PRESENT);
        String activityID = activity.toString();

        bfgLog.debug(TAG, String.format("RECEIVER! - Registering %s to %s",receiver.toString(),activityID));

        if(!mBfgUserPresentByActivity.containsKey(activityID)) {
            activity.registerReceiver(receiver, intent);
            mBfgUserPresentByActivity.put(activityID, receiver);
        } else {
            bfgLog.w(TAG, String.format("Attempt to add UserPresent receiver to activity [%s] that already has a receiver [%s]", activityID, mBfgUserPresentByActivity.get(activityID).toString()));
        }

        return receiver;
    }

    private bfgUserPresentReceiver unregisterUserPresentReceiver(Activity activity) {
        String activityID = activity.toString();
        bfgUserPresentReceiver receiver = mBfgUserPresentByActivity.get(activityID);

        if(receiver != null) {
            try {
                bfgLog.debug(TAG, String.format("RECEIVER! - Unregistering %s from %s",receiver.toString(),activityID));
                activity.unregisterReceiver(receiver);
            } catch(Exception e) {
                bfgLog.debug(TAG, "Unregistering a unregistered download receiver");
            }

            // Entry is removed whether or not unregistering succeeded, so the next locked resume
            // can register again.
            mBfgUserPresentByActivity.remove(activityID);
        } else {
            bfgLog.w(TAG, String.format("Attempt to remove unregistered UserPresent receiver from activity %s",activityID));
        }

        return receiver;
    }

    /**
     * Opens the download database.  This is reference counted so that
     * the database can be opened by multiple activities, and it will only remain
     * open until all of the activities which opened it have closed it.  This should
     * be balanced with a call to closeDownloadDatabase.
     *
     * @param activity The activity which will use the download database.
     */
    private void openDownloadDatabase(Activity activity) {
        if(mDownloadDbOpenCount == 0) {
            if(mDownloadDb != null) {
                bfgLog.w(TAG, "Attempt to open Download database that was unexpectedly already open");
                mDownloadDb.close();
            }

            // Uses the application context, so the database does not hold on to the activity that
            // opened it.
            mDownloadDb = new bfgDownloadDb(activity.getApplicationContext());
            mDownloadDb.open();
        }
        // For example, two opens without a close leave the count at 2 and a single open database.
        mDownloadDbOpenCount++;
    }

    /**
     * Closes the download database.  See openDownloadDatabase
     *
     * @see bfgManagerInternal#openDownloadDatabase
     */
    private void closeDownloadDatabase() {
        // Only the close that takes the count from 1 to 0 closes the database: with a count of 2,
        // the first close leaves it open and the second closes it.
        if(mDownloadDbOpenCount == 1) {
            if(mDownloadDb != null) {
                mDownloadDb.close();
                mDownloadDb = null;
            } else {
                bfgLog.w(TAG, "Attempt to close download database that wasn't open");
            }
        }
        mDownloadDbOpenCount--;
    }

    /**
     * Executes Runnable r from the main event loop of the activity
     *
     * @param r  The runnable.
     */
    void _post(Runnable r) {
        mEventHandler.post(r);
    }

    /**
     * Executes Runnable r from the main event loop of the activity after "delay" milliseconds
     *
     * @param r The runnable.
     * @param delay The delay (in milliseconds) to wait before running it
     */
    void _postDelayed(Runnable r, int delay) {
        mEventHandler.postDelayed(r, delay);
    }

    /**
     * Use this method to post a runnable to the parent activity so it runs in the UIThread
     *
     * @param r  The runnable.
     */
    void _postRunnable(Runnable r) {
        // Runnable is dropped silently when there is no parent activity.
        Activity activity = getParentViewController();
        if(activity != null) {
            activity.runOnUiThread(r);
        }
    }

    /**
     * Launches the bfgDownloadService to do a single asset download.
     *
     * @param sUrl The URL to download
     * @param sFilename The filename to download it to
     * @param bResume Whether we should resume an interrupted download or not
     * @param sComponent Short string identifying the kind of asset being downloaded
     *
     * @return Returns true if the service was actually launched, or false if the download couldn't take place
     */
    protected boolean beginDownload(String sUrl, String sFilename, boolean bResume, String sComponent) {
        boolean bResult = false;

        // 0 means no internet connection
        if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE) {

            Intent i = new Intent(getParentViewController(), bfgDownloadService.class); {
                i.putExtra("url", sUrl);
                i.putExtra("filename", sFilename);
                i.putExtra("component", sComponent);
                i.putExtra("resume", bResume ? "yes" : "no");
                getParentViewController().startService(i);
            }

            bResult = true;
        }
        return bResult;
    }

    /**
     * Returns the bfgDownloadDb object associated with this object.
     *
     * @return Returns the bfgDownloadDb object, or null if it isn't open.
     */
    public bfgDownloadDb getDownloadDb() {
        return mDownloadDb;
    }

    /**
     * Checks against the Download database for any completed downloads since the last time
     * we checked.
     */
    private void checkDownloads() {
        if(mDownloadDb != null) {
            ArrayList<String> asUrls = mDownloadDb.getDownloads();
            int nDownloads = asUrls.size();
            for (int i = 0; i < nDownloads; i++) {
                String sUrl = asUrls.get(i);
                int nStatus = mDownloadDb.getDownloadStatus(sUrl);
                if (nStatus != bfgDownloadDb.STATUS_UNKNOWN) {
                    // Notify about status changes of game downloads
                    if (mDownloadDb.getDownloadComponent(sUrl).equals("game")) {
                        bfgDownload.downloadStatusChanged();
                    }

                    if(nStatus != bfgDownloadDb.STATUS_IN_PROGRESS) {
                        mDownloadDb.removeDownload(sUrl);
                    }
                }
            }
        }
    }

    /**
     * Last element of the stack is the activity most recently created, started or resumed; null
     * when the stack is empty.
     */
    @Override
    public Activity getTopMostViewController() {
        Activity activity = null;

        synchronized(mActivityStack) {
            int stackPos = mActivityStack.size() - 1;
            if(stackPos >= 0) {
                activity = mActivityStack.get(stackPos);
            }
        }

        return activity;
    }

    @Override
    public void setParentViewController(Activity activity) {
        this.mRootController = activity;
    }

    public String getPushId() {
        return mPushId;
    }

    /**
     * Retries the one-time store key fetch that setup put off while offline, and stops observing
     * connectivity once that succeeds.
     */
    public void notification_network_changed(NSNotification notification) {
        if( bfgPurchase.sharedInstance() instanceof bfgPurchaseGoogle
                && checkForInternetConnection(false)
                ) {
            bfgUtils.getAndroidStoreKey();
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    // Activity states: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped, 6 destroyed
    private void updateActivityStatus(Activity activity, int newActivityState) {
        synchronized(mActivityStates) {
            switch(newActivityState) {
                case BFG_ACTIVITY_STATE_CREATE:
                case BFG_ACTIVITY_STATE_START:
                case BFG_ACTIVITY_STATE_RESUME:
                    mActivityStates.put(activity, newActivityState);
                    break;
                case BFG_ACTIVITY_STATE_PAUSE:
                case BFG_ACTIVITY_STATE_STOP:
                    if(mActivityStates.containsKey(activity)) {
                        mActivityStates.put(activity, newActivityState);
                    }
                    break;
                case BFG_ACTIVITY_STATE_FINISHED:
                    mActivityStates.remove(activity);
                    break;
                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + newActivityState);
                    break;
            }
        }

        updateActivityStack(activity, newActivityState);
    }

    /**
     * Created, started and resumed move the activity to the top, finished removes it, and paused
     * or stopped keep its place. For example, with [A, B], resuming A gives [B, A].
     */
    private void updateActivityStack(Activity activity, int newActivityState) {
        synchronized(mActivityStack) {
            int stackIndex = -1;

            for(int i = 0; i < mActivityStack.size(); i++) {
                if(mActivityStack.get(i) == activity) {
                    stackIndex = i;
                    break;
                }
            }

            switch(newActivityState) {
                case BFG_ACTIVITY_STATE_CREATE:
                case BFG_ACTIVITY_STATE_START:
                case BFG_ACTIVITY_STATE_RESUME:
                case BFG_ACTIVITY_STATE_FINISHED:
                    if (stackIndex >= 0) {
                        mActivityStack.remove(stackIndex);
                    }
                    break;
                case BFG_ACTIVITY_STATE_PAUSE:
                case BFG_ACTIVITY_STATE_STOP:
                    // no-op
                    break;
                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + newActivityState);
                    break;
            }

            switch (newActivityState) {
                case BFG_ACTIVITY_STATE_CREATE:
                case BFG_ACTIVITY_STATE_START:
                case BFG_ACTIVITY_STATE_RESUME:
                    mActivityStack.add(activity);
                    break;
                case BFG_ACTIVITY_STATE_PAUSE:
                case BFG_ACTIVITY_STATE_STOP:
                case BFG_ACTIVITY_STATE_FINISHED:
                    // no-op
                    break;
                default:
                    bfgLog.debug(TAG, "Unsupported Activity state found: " + newActivityState);
                    break;
            }
        }
    }


    /**
     * Finishes every other tracked instance of the same class as nowActive, going on after any
     * that fail, and reports whether at least one was found.
     */
    protected boolean removeDuplicateActivityInternal( Activity nowActive )
    {
        boolean foundDups = false;

        Activity [] activeSet = mActivityStates.keySet().toArray(new Activity[]{});
        for( Activity existing : activeSet )
        {
            if( existing.getClass().equals(nowActive.getClass()) && existing != nowActive   )
            {
                try
                {
                    bfgAppUtils.finishActivity(existing);
                }
                catch( Exception e )
                {
                    bfgLog.e(TAG, "Error while attempting to finish an orphaned activity", e);
                }

                foundDups = true;
            }
        }

        return foundDups;
    }

    /**
     * Identity comparison, false when either activity is null.
     */
    private boolean isParentViewController( Activity activity ){
        Activity activeBFGManagerParent=getParentViewController();
        return activeBFGManagerParent != null && activity != null && activeBFGManagerParent == activity;
    }

    /**
     * Short log label made of the simple class name and the hex hash code, for example
     * "MainActivity@1b6d3586", or "NULL" for null.
     */
    private String simpleObjectId(Object o)
    {
        if(o != null) {
            return String.format("%s@%s", o.getClass().getSimpleName(), Integer.toHexString(o.hashCode()));
        }
        else {
            return "NULL";
        }
    }

    /**
     * Marks the activity, by hash code, as one whose soft keyboard must stay open on pause and
     * stop; does nothing before the shared instance exists.
     */
    public static void disableAutoKeyboardClosing( Activity activity )
    {
        if( sSharedInstance != null )
        {
            sSharedInstance.mNoKeyboardClosingActivityTable.put( activity.hashCode(), true );
        }
    }

    /**
     * Keyboard stays open when there is no shared instance or the activity opted out.
     */
    private static void _hideSoftKeyboard( Activity activity )
    {
        if( sSharedInstance == null || sSharedInstance.mNoKeyboardClosingActivityTable.containsKey(activity.hashCode()) )
        {
            // If keyboard autoClose behavior was turned OFF for this activity then do NOT close the keyboard.
            // (This table removal is done in the _activityFinished method)
        }
        else
        {
            // If the given activity is NOT set to keep the keyboard open then close it
            bfgKeyboardUtils.hideSoftKeyboard(activity);
        }
    }

    /**
     * Static flag set from outside before a non-SDK screen opens; resign and resume use it to skip
     * app-level pause and resume notifications around that screen, and resume clears it.
     */
    private static boolean sIsShowingNonBfgActivity = false;
    public static void setIsShowingNonBfgActivity(boolean isShowingNonBfgActivity){
        sIsShowingNonBfgActivity = isShowingNonBfgActivity;
    }

    @Override
    public void showCcsButton(Activity activity, bfgRect buttonBounds) {
        // Button display is handed to the CCS manager; the overloads differ only in passing a game
        // location.
        bfgCcsManager.sharedInstance().showButton(activity, buttonBounds);
    }

    @Override
    public void showCcsButton(Activity activity, bfgRect buttonBounds, String gameLocation) {
        bfgCcsManager.sharedInstance().showButton(activity, buttonBounds, gameLocation);
    }

    @Override
    public void hideCcsButton(Activity activity) {
        bfgCcsManager.sharedInstance().hideButton(activity);
    }

    @Override
    public boolean isShowingCcsButton() {
        return bfgCcsManager.sharedInstance().isShowing();
    }

    /**
     * Button bounds are computed by the CCS manager from a width fraction and two anchor
     * positions.
     */
    @Override
    public bfgRect createCcsButtonBounds(Activity activity, float widthFracion, bfgAnchorLocation horizontalAnchor, bfgAnchorLocation verticalAnchor) {
        return bfgCcsManager.createCcsButtonBounds(activity, widthFracion, horizontalAnchor, verticalAnchor);

    }

    /**
     * Seeded in setup from the policy manager and changed by sPolicyListener.
     */
    private boolean mRequiresGdprConsent = false;
    private void setRequiresGdprConsent(boolean requiresConsent) {
        mRequiresGdprConsent = requiresConsent;
    }
    private boolean isShowingNonBfgActivity() {
        return sIsShowingNonBfgActivity;
    }

    /**
     * Names already used by isColdStart; it belongs to this instance, so cold-start answers
     * restart with a new manager.
     */
    private ArrayList<String> mOneTimeEventsUsed = new ArrayList<String>();

    private static final String ONETIME_GDN_SHOWN = "onetimeGdnWasShown";
    private static final String ONETIME_GET_PLAYSTORE_KEY = "onetimeGetPlaystoreKey";

    @Override
    public synchronized boolean isColdStart(@NonNull String oneTimeEventName) {
        if(mOneTimeEventsUsed.contains(oneTimeEventName)) {
            return false;
        } else {
            mOneTimeEventsUsed.add(oneTimeEventName);
            return true;
        }
    }

    private void addPendingActivityLaunch(String activityClassName) {
        synchronized(sActivitiesWaitingToLaunch) {
            // HashMap used as a set of class names; the null values carry no meaning.
            sActivitiesWaitingToLaunch.put(activityClassName, null);
        }
    }

    private void removePendingActivityLaunch(Activity activity) {
        synchronized(sActivitiesWaitingToLaunch) {
            sActivitiesWaitingToLaunch.remove(activity.getClass().getName());
        }
    }

    private boolean isWaitingToLaunchPendingActivity() {
        // Any class launched but not yet created keeps the app counted as active.
        return !sActivitiesWaitingToLaunch.isEmpty();
    }

    // Activities that were started but haven't been created yet
    private static HashMap<String, Object> sActivitiesWaitingToLaunch = new HashMap<String, Object>();
}
