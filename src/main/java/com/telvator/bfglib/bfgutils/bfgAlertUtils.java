package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvator.bfglib.bfgManager;

/**
 * One-button alerts shown over the game's top-most activity.
 */
public class bfgAlertUtils {
    private static final String TAG = bfgAlertUtils.class.getSimpleName();

    /**
     * The title may be null; the listener, if any, runs when OK is tapped.
     */
    public static void showCustomAlert(final String title, final String message, final DialogInterface.OnClickListener onOk) {
        // Dialogs must be built on the UI thread; this makes the method callable from any thread.
        bfgUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = bfgManager.isInitialized() ? bfgManager.sharedInstance().getTopMostViewController() : null;
                // Showing a dialog over a finishing activity can fail, so the alert is dropped and
                // logged instead.
                if (activity == null || activity.isFinishing()) {
                    bfgLog.w(TAG, "No activity to show the alert: " + message);
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                if (title != null) {
                    builder.setTitle(title);
                }
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, onOk);
                // Back and outside taps cannot close it, so OK is the only way out; a null
                // listener still dismisses on OK.
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * The generic error text; a title given here is shown above it.
     */
    public static void showGenericErrorAlert(String title, DialogInterface.OnClickListener onOk) {
        showCustomAlert(title, bfgUtils.getStringFromRes("generic_error_message"), onOk);
    }
}
