package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Registered by bfgActivity while it is started. Turning the screen off sends the application to
 * the background even when its activity is only paused, not stopped; the resume that follows comes
 * through onResume, or through bfgUserPresentReceiver once the keyguard is unlocked.
 */
public class bfgScreenReceiver extends BroadcastReceiver {
    private static final String TAG = "bfgScreenReceiver";

    /**
     * Other actions, or a manager not yet initialized, are ignored. ACTION_SCREEN_OFF reaches only
     * receivers registered in code, hence registration by bfgActivity.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a resumed application is resigned, so the stop that follows does not send a second
        // bfg_app_pause.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                && bfgManager.isInitialized() && bfgManager.activitiesStateResumed()) {
            bfgLog.debug(TAG, "Screen off, resigning the application");
            ((bfgManagerInternal) bfgManager.sharedInstance()).attemptToResignApplication();
        }
    }
}
