package com.telvator.bfglib.bfgPush;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgreporting.bfgPushTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push notifications sent through the SDK: reports the ones the player opened, and tells whether
 * the player allows notifications at all.
 */
public class bfgPushManager {
    private static final String TAG = bfgPushManager.class.getSimpleName();

    private static Context sContext;

    /**
     * Keeps the application context, so areNotificationsEnabled still answers after the game's
     * activity is gone.
     */
    public static void initialize() {
        // Must run after bfgManager has its base context; the application context outlives the
        // game's activities.
        sContext = bfgManager.getBaseContext().getApplicationContext();
    }

    /**
     * True for the extras of an SDK push the player opened (opened_from_push); extras may be null.
     */
    public static boolean shouldReportPush(Bundle extras) {
        return extras != null && extras.getBoolean(bfgConsts.BFG_CONST_PUSH_OPENED_FROM_PUSH_KEY, false);
    }

    /**
     * Reports an opened SDK push as a click tracking event of channel "BFpush". Its id is the
     * integer "id" of the JSON text "tracking" in the push's "payload" bundle. Other extras are
     * ignored.
     */
    public static void reportPush(Activity activity, Bundle extras) {
        // Extras that are not from an opened SDK push are not reported.
        if (!shouldReportPush(extras)) {
            return;
        }

        String pushId = null;
        Bundle payload = extras.getBundle(bfgConsts.BFG_CONST_PUSH_PAYLOAD_KEY);
        // A missing payload or tracking text leaves pushId null, and the click is still reported.
        String tracking = payload != null ? payload.getString(bfgConsts.BFG_CONST_PUSH_TRACKING_KEY) : null;
        if (tracking != null) {
            try {
                // For example, tracking {"id": 42} gives pushId "42". Bad JSON or a missing id is
                // logged, and the push is reported with a null id.
                pushId = String.valueOf(new JSONObject(tracking).getInt(bfgConsts.BFG_CONST_PUSH_TRACKING_ID_KEY));
            } catch (JSONException e) {
                bfgLog.e(TAG, "Got invalid JSON as tracking payload: " + tracking, e);
            }
        }

        bfgLog.debug(TAG, "Reporting push " + pushId + " opened in " + activity);
        bfgPushTrackingParams params = new bfgPushTrackingParams(pushId);
        // An opened push always counts as a click.
        params.clicked = 1;
        bfgReporting.sharedInstance().logTracking(params);
    }

    /**
     * Whether the player allows this app's notifications; false before initialize.
     */
    public static boolean areNotificationsEnabled() {
        // Answers false before initialize instead of failing.
        return sContext != null && NotificationManagerCompat.from(sContext).areNotificationsEnabled();
    }
}
