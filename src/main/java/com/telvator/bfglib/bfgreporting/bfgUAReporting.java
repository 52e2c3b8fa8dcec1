package com.telvator.bfglib.bfgreporting;

import android.app.Activity;
import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the UA reporting rules at the start of each play session. The work runs on its own
 * thread, one session after another, because sending a Tune event may wait up to a minute for
 * the tracker.
 */
public class bfgUAReporting {
    private static final String TAG = "bfgUAReporting";

    /**
     * Only this thread touches sDatabase, so its lazy creation needs no lock.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static bfgUAReportingDatabase sDatabase = null;

    /**
     * @param activity The resumed activity, or null; then the SDK's base context is used.
     */
    public static void sessionStarted(Activity activity) {
        // The application context is kept, not the activity, because the task runs later on
        // another thread and the database helper holds on to its context.
        final Context context = (activity != null) ? activity.getApplicationContext() : bfgManager.getBaseContext();
        sExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sDatabase == null) {
                        sDatabase = new bfgUAReportingDatabase(context);
                    }
                    bfgUAReportingRuleEngine engine = new bfgUAReportingRuleEngine(context, sDatabase);
                    // The rules are defined first: on a new database that stores the first launch
                    // time, which the period day of this session is counted from.
                    engine.defineRules();
                    // Recorded before processRules so queries on session_days see the current
                    // session's day.
                    sDatabase.insertSpecificSessionDay(sDatabase.getPeriodDay());
                    engine.disableExpiredRules();
                    engine.processRules();
                } catch (Exception e) {
                    bfgLog.e(TAG, "UA reporting failed", e);
                }
            }
        });
    }
}
