package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The reporting singleton's class. Adds the per-session SDK statistics: a log session begins once
 * the session start has been reported, collects the promo dashboard (GDN) counters, and is sent
 * as one sdkStats event when the session ends.
 */
public class bfgReportingInternal extends bfgReporting {
    private static final String TAG = "bfgReportingInternal";

    private static final String RATING_SURVEY_EVENT = "ratingSurvey";
    private static final String SDK_STATS_EVENT_TYPE = "sdkStats";
    private static final String SDK_STATS_PATH = "/sdkStats/v1/";

    /**
     * Statistics of the open log session, or null when none is open.
     */
    private static bfgSDKReportingParams sSDKStats = null;

    public bfgReportingInternal() {
        super();
    }

    /**
     * Sends the player's answers to the rating survey (flags 0 or 1) as a bfgCustom event.
     */
    public static void updateRatingData(int confused, int noReward, int techIssue, String comments) {
        Hashtable<String, Object> surveyData = new Hashtable<String, Object>();
        surveyData.put("confused", confused);
        surveyData.put("noReward", noReward);
        surveyData.put("techIssue", techIssue);
        // Hashtable rejects null values with a NullPointerException, so a missing comment is sent
        // as empty text.
        surveyData.put("comments", comments != null ? comments : "");
        sharedInstance().logBfgCustomEvent(RATING_SURVEY_EVENT, surveyData);
    }

    /**
     * Opens the log session of the current app session. Called on every BFGUDID update, so a log
     * session that is already open is kept.
     */
    public static void beginLogSession() {
        if (sSDKStats == null) {
            bfgLog.debug(TAG, "Log session started");
            sSDKStats = new bfgSDKReportingParams();
        }
    }

    /**
     * Copies the GDN counters of this session into the open log session's statistics.
     */
    public static void updateGDNStats() {
        if (sSDKStats == null) {
            bfgLog.debug(TAG, "No log session open; GDN stats not recorded");
            return;
        }
        // These are inherited static counters copied as they stand now; taps after this call reach
        // the report only if it runs again before sendSDKStats.
        sSDKStats.gdnTabTapCount = sGdnTabTapCount;
        sSDKStats.gdnIconTapCount = sGdnIconTapCount;
        sSDKStats.gdnFeatureTapCount = sGdnFeatureTapCount;
        sSDKStats.gdnStaticInProgress = sStaticGDNInProgress ? 1 : 0;
        sSDKStats.gdnDynamicInProgress = sDynamicGDNInProgress ? 1 : 0;
        // Copies of the live lists, so clearing or adding to them later leaves the statistics
        // already taken unchanged.
        sSDKStats.gdnStaticResponseCodes = new Vector<String>(sGdnStaticResponseCode);
        sSDKStats.gdnDynamicResponseCodes = new Vector<String>(sGdnDynamicResponseCode);
        sSDKStats.gdnNoInternet = sGdnNoInternet ? 1 : 0;
        sSDKStats.gdnStaticShown = sGdnStaticShown ? 1 : 0;
        sSDKStats.gdnDynamicShown = sGdnDynamicShown ? 1 : 0;
        sSDKStats.gdnNotShownWhenNeeded = sGdnNotShownWhenNeeded ? 1 : 0;
    }

    /**
     * Sends the open log session's statistics, closes it, and resets the GDN counters for the
     * next session.
     */
    public static void sendSDKStats() {
        if (sSDKStats != null) {
            bfgMTSWrapperParams mtsWrapperParams = new bfgMTSWrapperParams();
            mtsWrapperParams.populateWithDefaultValues();
            mtsWrapperParams.eventType = SDK_STATS_EVENT_TYPE;
            mtsWrapperParams.data = sSDKStats;

            String endpoint = urlForEndpoint(bfgConsts.BFGCONST_SESSION_NON_KPI_REPORTING_BASE_PATH, SDK_STATS_PATH);
            sharedInstance().sendEventImmediately(mtsWrapperParams, endpoint, false);
            // Clearing the field closes the log session, so stats go out once per session and the
            // next beginLogSession opens a fresh one.
            sSDKStats = null;
        }
        // Runs even with no open session, so counters gathered before a session began do not carry
        // into the next.
        resetGDNCounters();
    }
}
