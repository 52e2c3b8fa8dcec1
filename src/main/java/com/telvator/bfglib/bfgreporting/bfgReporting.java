package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Abstract base of the reporting facade; sharedInstance() always builds a bfgReportingInternal, so
 * new behaviour must live here or in that subclass to be reached through the singleton.
 */
public abstract class bfgReporting
{
    /** Tracker identifiers */
    public static final int BFG_REPORTING_TRACKER_ID_TUNE       = 1;
    public static final int BFG_REPORTING_TRACKER_ID_BIG_FISH   = 2;
    public static final int BFG_REPORTING_TRACKER_ID_ALL        = 3;

    /** Query an event type to determine if the event has succeeded or not */
    public static final String BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION   = "reporting_event_succeeded";
    public static final String BFG_REPORTING_EVENT_FAILED_NOTIFICATION      = "reporting_event_failed";

    public static final String BFG_SESSION_STARTED_TYPE_LAUNCH              = "launch";
    public static final String BFG_SESSION_STARTED_TYPE_RESUME              = "resume";
    public static final String BFG_SESSION_STARTED_TYPE_LOCAL               = "local_notification";
    public static final String BFG_SESSION_STARTED_TYPE_PUSH                = "push_notification";
    public static final String BFG_SESSION_STARTED_TYPE_DEEP_LINK           = "deep_link";

    public static final String BFG_SESSION_END_EVENT_RATE                   = "rate";
    public static final String BFG_SESSION_END_EVENT_FAS                    = "FAS";
    public static final String BFG_SESSION_END_EVENT_NOTIFICATION           = "notification";
    public static final String BFG_SESSION_END_EVENT_GAME_FINDER            = "gamefinder";

    public static final String REFERRER_URL_KEY = "referrerUrl";
    private static final String REFERRER_CLICK_TIMESTAMP_KEY = "referrerClickTimestampUTC";
    private static final String INSTALL_BEGIN_TIMESTAMP_KEY = "installationStartedTimestampUTC";
    private static final String BFG_MTS_ENVIRONMENT_METADATA_KEY = "com.telvator.BFGEnviron";
    private static final String BFG_MTS_ENVIRONMENT_PROD = "prod";
    private static final String BFG_MTS_ENVIRONMENT_TEST = "test";

    private static final String TAG = "bfgReporting";

    /**
     * Singleton implementation of bfgReporting.
     */
    private volatile static bfgReporting sSharedInstance = null;

    private Date mSessionStartDate;
    private InstallReferrerClient mReferrerClient;
    private boolean mHasReportedInstallEvent;
    private String mMtsEnvironment;

    protected static int sGdnTabTapCount;
    protected static int sGdnIconTapCount;
    protected static int sGdnFeatureTapCount;

    protected static boolean sStaticGDNInProgress;
    protected static boolean sDynamicGDNInProgress;

    protected static Vector<String> sGdnStaticResponseCode;
    protected static Vector<String> sGdnDynamicResponseCode;

    protected static boolean sGdnNoInternet;

    protected static boolean sGdnStaticShown;
    protected static boolean sGdnDynamicShown;
    protected static boolean sGdnNotShownWhenNeeded;

    private static final String ERROR_UNKNOWN_DEVELOPER_ERROR = "unknownDeveloperError";
    private static final String ERROR_UNKNOWN_GOOGLE_ERROR = "unknownGoogleError";
    private static final String ERROR_UNKNOWN_CLIENT_CONNECTION = "unknownClientConnection";
    private static final String ERROR_UNKNOWN_DISCONNECTED = "unknownDisconnected";
    private static final String ERROR_UNKNOWN_NOT_SUPPORTED = "unknownNotSupported";
    private static final String ERROR_UNKNOWN_REFERRER_DETAILS = "unknownReferrerDetails";
    private static final String UNDEFINED_TIMESTAMP = "0";
    private static final String ERROR_UNKNOWN = "unknown";

    protected bfgReporting() {
    }

    /**
     * Only the first caller creates and initialises the instance. The method holds the class lock,
     * so other threads wait until setup, environment included, is done; the creating thread
     * itself may call back in during setup and gets the instance.
     */
    public static synchronized bfgReporting sharedInstance() {
        if (sSharedInstance == null) {
            synchronized (bfgReporting.class) {
                if (sSharedInstance == null) {
                    sSharedInstance = new bfgReportingInternal();
                    bfgEventReporter.initialize();
                    sSharedInstance.initLogSession();
                    bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
                    Context context = bfgManager.getBaseContext();
                    // Start from prod so that a missing context, missing package info or missing
                    // metadata bundle all leave the environment as prod.
                    sSharedInstance.mMtsEnvironment = BFG_MTS_ENVIRONMENT_PROD;
                    if (context != null) {
                        try {
                            ApplicationInfo appInfo = context.getPackageManager()
                                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                            Bundle metaData = appInfo.metaData;
                            // Only the exact string "test" switches to the test environment; any
                            // other value, or an absent key, keeps prod.
                            if (metaData.containsKey(BFG_MTS_ENVIRONMENT_METADATA_KEY)
                                && metaData.getString(BFG_MTS_ENVIRONMENT_METADATA_KEY,
                                BFG_MTS_ENVIRONMENT_PROD).equals(BFG_MTS_ENVIRONMENT_TEST)) {
                                sSharedInstance.mMtsEnvironment = BFG_MTS_ENVIRONMENT_TEST;
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // Keep the production environment.
                        } catch (NullPointerException e) {
                            // No metadata available; keep the production environment.
                        }
                        if (bfgAppUtils.isFirstLaunchSession()) {
                            sSharedInstance.startInstallReferrerClient(context);
                        }
                    }
                }
            }
        }
        return sSharedInstance;
    }

    public static void initialize() {
        sharedInstance();
    }

    /**
     * Drops only the reference; the next sharedInstance() call builds a fresh instance, which
     * resets the GDN counters and the install-reported flag.
     */
    public synchronized static void destroy() {
        sSharedInstance = null;
    }

    /**
     * Builds the URL for the given endpoint and API path, suffixed with the app identifier.
     */
    public static String urlForEndpoint(String endpoint, String apiPath) {
        String path = bfgSettings.getString("mts_telemetry_serverdomain", "https://mobile.telemetry.example");
        return String.format("%s%s%s%s", path, endpoint, apiPath, bfgUtils.getAppIdentifier());
    }

    /**
     * The response-code vectors are created only here, so the GDN setters below need this to have
     * run first, which initLogSession does on singleton creation. The counters are static, shared
     * across instances and surviving destroy().
     */
    public static void resetGDNCounters()
    {
        sGdnTabTapCount = 0;
        sGdnIconTapCount = 0;
        sGdnFeatureTapCount = 0;
        sGdnStaticResponseCode = new Vector<String>();
        sGdnDynamicResponseCode = new Vector<String>();
        sGdnNoInternet = false;

        sGdnStaticShown = false;
        sGdnDynamicShown = false;
        sGdnNotShownWhenNeeded = false;
        sDynamicGDNInProgress = false;
        sStaticGDNInProgress = false;
    }

    protected String getMTSEnvironment() {
        return mMtsEnvironment;
    }

    /**
     * Log an event.
     *
     * @param eventName Name of the event to be logged.
     */
    public void logEvent(String eventName) {
        logCustomEvent(eventName, null);
    }

    /**
     * Log an event.
     *
     * @param eventName Name of the event to be logged.
     * @param eventData A list of key value pairs to be logged.
     */
    public void logCustomEvent(String eventName, Hashtable<String, Object> eventData) {
        logCustomEvent(eventName, eventData, "/custom/v1/");
    }

    public void logBfgCustomEvent(String eventName, Hashtable<String, Object> eventData) {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = buildCustomWrapperParams(eventName, eventData, true);
        // Generate endpoint URL
        String endpoint = urlForEndpoint("/telemetry", "/bfgCustom/v1/");
        // Prepare event and send it
        sendEventImmediately(mtsWrapperParams, endpoint, false);
    }

    private void logCustomEvent(String eventName, Hashtable<String, Object> eventData, String path) {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = buildCustomWrapperParams(eventName, eventData, false);
        // Generate endpoint URL
        String endpoint = urlForEndpoint("/telemetry", path);
        // Prepare event and send it
        sendEventImmediately(mtsWrapperParams, endpoint, false);
    }

    /**
     * Public so that getCustomEventSize can measure the same payload that logCustomEvent would
     * send; the flag only picks the eventType, which also selects the throttling rule.
     */
    public bfgMTSWrapperParams buildCustomWrapperParams(String eventName, Hashtable<String, Object> eventData, boolean isBfgCustom) {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
        mtsWrapperParams.populateWithDefaultValues();
        if (isBfgCustom) {
            mtsWrapperParams.eventType = "bfgCustom";
        } else {
            mtsWrapperParams.eventType = "custom";
        }

        bfgCustomEventParams bfgCustomEventParams = new bfgCustomEventParams();
        bfgCustomEventParams.eventData = eventData;
        bfgCustomEventParams.eventName = eventName;

        mtsWrapperParams.data = bfgCustomEventParams;
        return mtsWrapperParams;
    }

    /**
     * Returns the JSON length in characters, not bytes, so multi-byte text is longer on the wire
     * than this value.
     */
    public int getCustomEventSize(String eventName, Hashtable<String, Object> eventData) {
        bfgMTSWrapperParams params = buildCustomWrapperParams(eventName, eventData, false);
        bfgReportableEvent event = new bfgReportableEvent(params, null, false);
        String json = event.toJsonString();
        return json.length();

    }

    /**
     * Log a generic error event. This event type is used to inject specific key-value pairs into the event telemetry.
     *
     * @param errorName Name of the error type to be logged.
     * @param errorData A list of key value pairs to be logged.
     */
    public void logGenericError(String errorName, Hashtable<String, Object> errorData) {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
        mtsWrapperParams.populateWithDefaultValues();
        mtsWrapperParams.eventType = "error";

        bfgCustomEventParams bfgCustomEventParams = new bfgCustomEventParams();
        bfgCustomEventParams.eventData = errorData;
        bfgCustomEventParams.eventName = errorName;

        mtsWrapperParams.data = bfgCustomEventParams;

        // Generate endpoint URL
        String endpoint = urlForEndpoint("/telemetry", "/error/v1/");

        // Prepare event and send it
        sendEventImmediately(mtsWrapperParams, endpoint, false);
    }

    /**
     * Log a tracking event. This event type is used to inject specific key-value pairs into the event telemetry.
     *
     * @param trackingData A object containing key value pairs to be logged.
     */
    public void logTracking(bfgStandardParams trackingData) {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
        mtsWrapperParams.populateWithDefaultValues();
        mtsWrapperParams.eventType = "mktTracking";

        mtsWrapperParams.data = trackingData;

        // Generate endpoint URL
        String endpoint = urlForEndpoint("/msgtracking", "/mkt/v2/");

        // Prepare event and send it
        sendEventImmediately(mtsWrapperParams, endpoint, false);
    }

    /**
     * Report a purchase error.
     *
     * @param errorCode              Purchase error code
     * @param storeError             Store error code
     * @param phase                  Purchase phase in which the error occurred
     * @param productIdOnReceipt     Product SKU from the receipt
     * @param productIdBeforePayment Product id provided to the purchase API
     */
    public void logPurchaseError(int errorCode, int storeError, int phase, String productIdOnReceipt, String productIdBeforePayment) {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
        mtsWrapperParams.populateWithDefaultValues();
        mtsWrapperParams.eventType = "error";

        bfgPurchaseErrorParams purchaseErrorParams = new bfgPurchaseErrorParams(
                errorCode, storeError, phase, productIdOnReceipt, productIdBeforePayment);

        mtsWrapperParams.data = purchaseErrorParams;
        // Generate endpoint URL
        String endpoint = urlForEndpoint("/telemetry", "/error/v1/");

        // Prepare event and send it
        sendEventImmediately(mtsWrapperParams, endpoint, false);
    }

    /**
     * Passing a null referrer sends an install event with standard params only; because of the
     * reported flag, this and the referrer path can together produce at most one install event per
     * instance.
     */
    public void logInstallEvent() {
        sendLogInstallEvent(null, null, null);
    }

    public void sendSessionStartEvent() {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
        mtsWrapperParams.populateWithDefaultValues();
        mtsWrapperParams.eventType = "sessionStart";

        bfgSessionStartParams bfgSessionStartParams = new bfgSessionStartParams();

        // Create session start date and get start time in UTC
        mSessionStartDate = new Date();
        String start = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        Long sessionStartTimestamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();
        bfgTimeManager timeManager = bfgTimeManager.sharedInstance();
        // Retention day is computed from the adjusted (server-corrected) time, the same basis as
        // the timestamps.
        int retentionDay = timeManager.getDaysSinceFirstLaunch(timeManager.adjustedDate(mSessionStartDate.getTime()).getTime());
        bfgSessionStartParams.retentionDay = retentionDay;
        bfgManagerInternal managerInternal = (bfgManagerInternal) bfgManagerInternal.sharedInstance();
        bfgSessionStartParams.sessionStartedType = managerInternal.sessionStartType;
        bfgSessionStartParams.sessionStartTime = start;
        // Adjusted milliseconds divided by 1000 with integer truncation; for example 1700000000999
        // ms becomes 1700000000 s.
        bfgSessionStartParams.sessionStartTimestamp = sessionStartTimestamp / 1000L; //timestamp in seconds
        // sessionStartType is dereferenced directly, so it must be non-null before a session start
        // is sent.
        if (bfgSessionStartParams.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_PUSH)) {
            if (bfgManagerInternal.isFromBFPush()) {
                bfgSessionStartParams.channelSource = "BFpush";
                bfgSessionStartParams.channelSourceId = managerInternal.getPushId();
                // The push flag is cleared once it has been reported, so only the first session
                // after a push is attributed to it.
                bfgManagerInternal.setFromBFPush(false);
            }
        } else if (bfgSessionStartParams.sessionStartedType.equalsIgnoreCase(BFG_SESSION_STARTED_TYPE_DEEP_LINK)) {
            bfgSessionStartParams.channelSource = "referral";
            bfgSessionStartParams.channelSourceId = bfgSettings.getString(REFERRER_URL_KEY, "UNKNOWN");
        }
        // 0: not reachable
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            bfgSessionStartParams.online = 0;
        } else {
            bfgSessionStartParams.online = 1;
        }
        // 1: reachable via WiFi
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_REACHABLE_VIA_WIFI) {
            bfgSessionStartParams.wifiConnection = 1;
        } else {
            bfgSessionStartParams.wifiConnection = 0;
        }
        mtsWrapperParams.data = bfgSessionStartParams;
        // Generate endpoint URL
        String endpoint = urlForEndpoint("/reporting", "/sessionStart/v1/");
        // Prepare event and send it
        sendEventImmediately(mtsWrapperParams, endpoint, true);
    }

    /**
     * Fires when a user's app session ends
     */
    public void sendSessionEnd() {
        // Wrap data params with standard params
        bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
        mtsWrapperParams.populateWithDefaultValues();
        mtsWrapperParams.eventType = "sessionEnd";

        bfgSessionEndParams bfgSessionEndParams = new bfgSessionEndParams();
        final long MILLISECONDS_IN_SECOND = 1000;

        // Create session end date and get end time in UTC
        Date sessionEnd = new Date();
        // The division is on longs and already truncates, so Math.round adds nothing; 5999 ms
        // gives 5 s. The max with 0 guards against the clock moving backwards.
        long sessionDuration = Math.round(Math.max(0.0, (sessionEnd.getTime() - mSessionStartDate.getTime()) / MILLISECONDS_IN_SECOND));
        
        bfgLog.d(TAG, String.format("BFG SDK - Session ended with length of %d seconds", sessionDuration));


        long playTime = (long) bfgSettings.get("game_playtime", 0);

        String end = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(sessionEnd.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");
        String start = bfgTimeManager.sharedInstance().adjustedDateTimeWithFormat(mSessionStartDate.getTime(), "yyyy-MM-dd'T'HH:mm:ssZZZ");

        Long sessionEndTimestamp = bfgTimeManager.sharedInstance().adjustedDate(sessionEnd.getTime()).getTime();
        Long sessionStartTimestamp = bfgTimeManager.sharedInstance().adjustedDate(mSessionStartDate.getTime()).getTime();

        bfgSessionEndParams.playTime = playTime;
        bfgManagerInternal managerInternal = (bfgManagerInternal) bfgManagerInternal.sharedInstance();
        bfgSessionEndParams.sessionEndedType = managerInternal.sessionEndEvent;
        bfgSessionEndParams.sessionEndTime = end;
        bfgSessionEndParams.sessionEndTimestamp = sessionEndTimestamp / MILLISECONDS_IN_SECOND;
        bfgSessionEndParams.sessionStartTime = start;
        bfgSessionEndParams.sessionStartTimestamp = sessionStartTimestamp / MILLISECONDS_IN_SECOND;
        bfgSessionEndParams.sessionDuration = sessionDuration;

        mtsWrapperParams.data = bfgSessionEndParams;

        /** report the volatile rave ID if it differs from the current one, then clear it */
        if (bfgRaveInternal.sharedInstance().isRaveInitialized()
                && (bfgRaveInternal.sharedInstance().getVolatileRaveId() != null)
                && !bfgRaveInternal.sharedInstance().getVolatileRaveId().equalsIgnoreCase(bfgRaveInternal.sharedInstance().currentRaveId())) {
            // The volatile ID is reported once and then cleared; the comparison ignores case.
            mtsWrapperParams.data.deviceInfo.volatileRaveId = bfgRaveInternal.sharedInstance().getVolatileRaveId();
            bfgRaveInternal.sharedInstance().clearVolatileId();
        }

        // The referrer URL is cleared at session end, so only the session that started from a deep
        // link reports it as its channel source.
        if (bfgSettings.get(REFERRER_URL_KEY, null) != null) {
            bfgSettings.set(REFERRER_URL_KEY, null);
        }
        // Generate endpoint URL
        String endpoint = urlForEndpoint("/reporting", "/sessionEnd/v1/");
        // Prepare event and send it
        sendEventImmediately(mtsWrapperParams,endpoint,true);
    }

    /**
     * KPI events bypass throttling; all others go through eventShouldBeThrottled first and are
     * only logged when dropped.
     */
    public void sendEventImmediately(bfgMTSWrapperParams bfgMTSWrapperParams, String endPoint, boolean isKpiEvent) {
        if (eventShouldBeThrottled(isKpiEvent, bfgMTSWrapperParams)) {
            bfgLog.e(TAG, String.format("Non-KPI %s will not be sent due to throttling.", bfgMTSWrapperParams.eventType));
        } else {
            bfgReportableEvent eventToSend = new bfgReportableEvent(bfgMTSWrapperParams, endPoint, isKpiEvent);
            bfgEventReporter.sharedInstance().reportEvent(eventToSend);
        }
    }

    protected boolean eventShouldBeThrottled(boolean isKPIEvent, bfgMTSWrapperParams params) {
        boolean isThrottled;
        if (isKPIEvent) {
            // Always send KPI, regardless of throttle.
            isThrottled = false;
        } else {
            boolean isAuthFlowReportingEvent = false;
            String eventType = params.eventType;
            if ((eventType != null)
                    && eventType.equalsIgnoreCase("bfgCustom")
                    && (params.data instanceof bfgCustomEventParams)) {
                bfgCustomEventParams customEventParams = (bfgCustomEventParams) params.data;
                // eventName is dereferenced without a null check, so a bfgCustom event with a null
                // name throws here.
                isAuthFlowReportingEvent = customEventParams.eventName.equals("raveAuthFlow");
            }
            if (isAuthFlowReportingEvent) {
                // Sample authflow events; default all events to 10%
                double authFlowSamplePercentageFromConfig = bfgSettings.getDouble("authFlowReportingSamplePercentage", 10);
                // clamp pctg to 0.0 - 100.0
                if (authFlowSamplePercentageFromConfig < 0) {
                    authFlowSamplePercentageFromConfig = 0;
                } else if (authFlowSamplePercentageFromConfig > 100) {
                    authFlowSamplePercentageFromConfig = 100;
                }
                // For a configured percentage p, about p% of auth-flow events are sent; at 10, a
                // roll above 10 out of 0–100 throttles the event.
                double authFlowLevel = new Random().nextDouble() * 100;
                // If 0, authFlow throttle level is 0% and authFlow will not send.
                // If 100, authFlow throttle level is 100% and authFlow will send.
                // Else, authFlow throttle level will be calculated and compared to the authFlowLevel.
                isThrottled = ((authFlowSamplePercentageFromConfig == 0) ||
                        (authFlowSamplePercentageFromConfig != 100 && authFlowLevel > authFlowSamplePercentageFromConfig));
                } else {
                    // If not an authflow and not kpi, check if "custom" event and throttle it according to settings.
                    isThrottled = eventType != null
                            && eventType.equalsIgnoreCase("custom")
                            && new Random().nextDouble() * 100 >= bfgSettings.getInteger("reportingPercentage", 100);
                }
            }
        return isThrottled;
    }

    private void initLogSession() {
        resetGDNCounters();
    }

    /**
     * A public function to send custom ratings data.
     */
    public void sendSurveyData(boolean confused, boolean noReward, boolean techIssue, String comments) {
        bfgReportingInternal.updateRatingData(confused ? 1 : 0, noReward ? 1 : 0, techIssue ? 1 : 0, comments);
    }

    // GDN
    public void incrementGDNTabTapCount() { ++sGdnTabTapCount; }
    public void incrementGDNIconTapCount() { ++sGdnIconTapCount; }
    public void incrementGDNFeatureTapCount() { ++sGdnFeatureTapCount; }

    /**
     * The in-progress flag is cleared and the code is appended, not replaced, so each request
     * within a session adds one entry.
     */
    public void setGDNStaticResponseCode(int code) { sStaticGDNInProgress = false; sGdnStaticResponseCode.add(Integer.toString(code)); }
    public void setGDNDynamicResponseCode(int code) { sDynamicGDNInProgress = false; sGdnDynamicResponseCode.add(Integer.toString(code)); }

    public void setDynamicInProgress() { sDynamicGDNInProgress = true; }
    public void setStaticInProgress() { sStaticGDNInProgress = true; }

    public void recordGDNNoInternet() { sGdnNoInternet = true; }

    public void recordGDNStaticShown() { sGdnStaticShown = true; }
    public void recordGDNDynamicShown() { sGdnDynamicShown = true; }
    public void recordGDNNotShown() { sGdnNotShownWhenNeeded = true; }

    /**
     * Asks the store for the install referrer; its answer, or the reason there is none, is sent
     * as the install event.
     */
    private void startInstallReferrerClient(Context context) {
        mReferrerClient = InstallReferrerClient.newBuilder(context).build();
        mReferrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        installReferrerReady();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR:
                        sendLogInstallEventError(ERROR_UNKNOWN_DEVELOPER_ERROR);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        sendLogInstallEventError(ERROR_UNKNOWN_GOOGLE_ERROR);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED:
                        sendLogInstallEventError(ERROR_UNKNOWN_CLIENT_CONNECTION);
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        sendLogInstallEventError(ERROR_UNKNOWN_NOT_SUPPORTED);
                        break;
                    default:
                        sendLogInstallEventError(ERROR_UNKNOWN);
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                sendLogInstallEventError(ERROR_UNKNOWN_DISCONNECTED);
            }
        });
    }

    /**
     * Both referrer timestamps are in seconds and multiplied by 1000 as longs for Date; a 0
     * timestamp is sent as the literal "0" instead of a date.
     */
    private void installReferrerReady() {
        try {
            ReferrerDetails referrerDetails = mReferrerClient.getInstallReferrer();

            // Log when we found out about the install
            String referrerClickTimestampUTC = UNDEFINED_TIMESTAMP;
            if (referrerDetails.getReferrerClickTimestampSeconds() != 0) {
                Date clickDate = new Date(referrerDetails.getReferrerClickTimestampSeconds() * 1000);
                referrerClickTimestampUTC = bfgUtils.toUTCDateTime(clickDate);
            }

            // Log when the install actually started
            String installBeginTimestampUTC = UNDEFINED_TIMESTAMP;
            if (referrerDetails.getInstallBeginTimestampSeconds() != 0) {
                Date beginDate = new Date(referrerDetails.getInstallBeginTimestampSeconds() * 1000);
                installBeginTimestampUTC = bfgUtils.toUTCDateTime(beginDate);
            }
            // Send the install event
            sendLogInstallEvent(referrerDetails.getInstallReferrer(), referrerClickTimestampUTC, installBeginTimestampUTC);
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception while attempting to get InstallReferrer", e);
            sendLogInstallEventError(ERROR_UNKNOWN_REFERRER_DETAILS);
        }
    }

    private void sendLogInstallEvent(String referrerUrl, String referrerClickTimestampUTC, String installBeginTimestampUTC) {
        // The flag is set before sending, so a throttled or failed send will not be retried on
        // this instance.
        if (mHasReportedInstallEvent) {
            bfgLog.debug(TAG, "Ignoring install event - already reported");
            return;
        }
        mHasReportedInstallEvent = true;
        bfgMTSWrapperParams installEventData = new bfgMTSWrapperParams();
        installEventData.populateWithDefaultValues();
        installEventData.eventType = "install";
        if (referrerUrl != null) {
            bfgExtraEventDataParams data = new bfgExtraEventDataParams();
            data.eventName = "googleReferrer";
            data.eventData.put(REFERRER_URL_KEY, referrerUrl);
            data.eventData.put(REFERRER_CLICK_TIMESTAMP_KEY, referrerClickTimestampUTC);
            data.eventData.put(INSTALL_BEGIN_TIMESTAMP_KEY, installBeginTimestampUTC);
            installEventData.data = data;
        } else {
            installEventData.data = new bfgStandardParams();
        }

        // Generate endpoint URL
        String endpoint = urlForEndpoint("/reporting", "/install/v1/");

        // Prepare event and send it
        sharedInstance().sendEventImmediately(installEventData, endpoint, true);

        // Close the install referrer client after logging the event
        if (mReferrerClient != null && mReferrerClient.isReady()) {
            // endConnection is only called on a ready client; the reference is cleared either way
            // so the client is not reused.
            mReferrerClient.endConnection();
        }
        mReferrerClient = null;

        // Called even when the event carried no referrer data.
        bfgAppUtils.installReported();
    }

    private void sendLogInstallEventError(String errorCode) {
        sendLogInstallEvent(errorCode, UNDEFINED_TIMESTAMP, UNDEFINED_TIMESTAMP);
    }

}
