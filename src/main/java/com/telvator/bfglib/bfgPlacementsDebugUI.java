/*
 * Posts the question to the UI thread, where the dialog is built and shown; the answer either
 * passes the name to bfgInterstitialManager.showPlacement or only logs it. Nothing is stored, so
 * each call asks again, even for the same placement.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * Placement debug mode: instead of showing a logged placement at once, the developer is asked on
 * the top-most activity whether to show it or ignore it.
 */
public class bfgPlacementsDebugUI {
    private static final String TAG = "bfgPlacementsDebugUI";

    public static void requestPlacementHandlingUserInput(final String placementName) {
        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = bfgManager.sharedInstance().getTopMostViewController();
                // A finishing activity cannot host the dialog, so with no usable activity the
                // placement is dropped after a warning and is not retried.
                if (activity == null || activity.isFinishing()) {
                    bfgLog.w(TAG, "No activity to ask about placement " + placementName);
                    return;
                }
                // Closing the dialog any other way, such as with back, runs neither listener, so
                // the placement is neither shown nor logged.
                new AlertDialog.Builder(activity)
                        .setTitle("Placement logged")
                        .setMessage(placementName)
                        .setPositiveButton("Show", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bfgInterstitialManager.showPlacement(placementName, null);
                            }
                        })
                        .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bfgLog.debug(TAG, "Placement ignored: " + placementName);
                            }
                        })
                        .show();
            }
        });
    }
}
