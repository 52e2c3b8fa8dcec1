package com.telvator.bfglib.bfgAuthFlow;

import android.app.Activity;
import android.text.TextUtils;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.ui.xmlscene.builder.widget.WelcomeBackToastWidget;

import com.gorillagraph.cssengine.CSSEngine;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.IOException;

/**
 * The "welcome back" toast shown on launch to a player signed in to the login library.
 */
public class WelcomeToast {
    private static final String TAG = WelcomeToast.class.getSimpleName();

    /**
     * Time on screen; each of the in and out animations takes ANIMATION_DURATION_MS.
     */
    private static final long PRESENTATION_DURATION_MS = 3000;
    private static final long ANIMATION_DURATION_MS = 500;

    /**
     * Shows the toast with the player's display name when the player is signed in with an account
     * (not as a guest), styled by its style sheet. The setting bfg_toast_enabled turns it off;
     * it is on by default.
     */
    public static void showIfLoggedIn(Activity activity) {
        // The setting is checked first, and initialization is checked before isAuthenticated and
        // getCurrentUser are used.
        if (!bfgSettings.getBoolean(bfgSettings.BFG_TOAST_ENABLED, true)
                || !MidaLor.isInitialized() || !MidaLor.isAuthenticated()) {
            return;
        }

        String displayName = MidaLor.getCurrentUser().getDisplayName();
        // No name, no toast.
        if (TextUtils.isEmpty(displayName)) {
            return;
        }

        bfgLog.debug(TAG, "Welcoming back " + displayName);
        WelcomeBackToastWidget toast = new WelcomeBackToastWidget();
        toast.setMessage(displayName, true);
        toast.setPresentationDuration(PRESENTATION_DURATION_MS);
        toast.setAnimationDuration(ANIMATION_DURATION_MS);
        // If the style sheet cannot be read, the toast is still shown, without a CSS engine.
        try {
            toast.setCssEngine(new CSSEngine(RaveAssetsContext.getInstance().open(activity,
                    WelcomeBackToastWidget.CSS_RESOURCE_NAME)));
        } catch (IOException e) {
            bfgLog.e(TAG, "Unable to read " + WelcomeBackToastWidget.CSS_RESOURCE_NAME, e);
        }
        toast.showWidget(activity);
    }
}
