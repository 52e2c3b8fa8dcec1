package com.telvator.bfglib.bfgreporting;

import com.crashlytics.android.Crashlytics;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Attaches the SDK's keys (BFGUDID, SDK version, session id) to crash reports. The keys are passed
 * on only while the startup setting crashanalytics is not 0 and the crash reporter is running.
 */
public class bfgCrashlytics {
    private static final String TAG = "bfgCrashlytics";

    private static bfgCrashlytics sInstance = null;

    private bfgCrashlytics() {
    }

    /**
     * Synchronized, so two threads calling at once still share one instance.
     */
    public static synchronized bfgCrashlytics sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgCrashlytics();
        }
        return sInstance;
    }

    public static void initialize() {
        sharedInstance();
    }

    public void setString(String key, String value) {
        // The default is 1, so keys are passed on when the startup settings hold no crashanalytics
        // entry.
        if (bfgSettings.getInteger(bfgSettings.BFG_SETTING_CRASH_ANALYTICS, 1) == 0) {
            bfgLog.debug(TAG, "Crash analytics is off; not setting " + key);
        } else if (Crashlytics.getInstance() != null) {
            Crashlytics.setString(key, value);
        }
    }
}
