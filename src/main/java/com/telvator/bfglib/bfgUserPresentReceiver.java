package com.telvator.bfglib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Registered on the parent activity when an activity resumed behind the keyguard. Once the player
 * unlocks the device, this does what bfgManagerInternal._resume skipped for that activity: it
 * resumes the application, resumes placements for the parent and sends bfg_activity_resume. The
 * manager unregisters it on the next pause or unlocked resume.
 */
public class bfgUserPresentReceiver extends BroadcastReceiver {
    private static final String TAG = "bfgUserPresentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The resumed-state check skips an unlock after the application has already resumed, so it
        // is not resumed twice.
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())
                && bfgManager.isInitialized() && !bfgManager.activitiesStateResumed()) {
            bfgManagerInternal manager = (bfgManagerInternal) bfgManager.sharedInstance();
            // The activity whose resume was cut short is the last one resumed, so it is on top.
            Activity activity = manager.getTopMostViewController();
            bfgLog.debug(TAG, "User present, resuming the application with " + activity);

            manager.attemptToResumeApplication(activity);

            // Placements follow the parent activity only; any other activity on top does not
            // resume them.
            if (activity == bfgManager.getParentViewController()) {
                bfgPlacementsInternal.onResume(activity);
            }

            NSNotification notification = NSNotification.notificationWithName("bfg_activity_resume", activity);
            NSNotificationCenter.dispatchNotification(notification);
        }
    }
}
