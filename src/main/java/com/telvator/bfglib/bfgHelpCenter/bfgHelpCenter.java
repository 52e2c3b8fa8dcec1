package com.telvator.bfglib.bfgHelpCenter;

import android.app.Activity;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

/**
 * The player's help center: the support web pages, shown in the in-app browser.
 */
public class bfgHelpCenter {
    private static final String TAG = bfgHelpCenter.class.getSimpleName();

    /**
     * Setting holding the support page address; VAR_SUPPORT_ID in it becomes the app's bundle id
     * and the other VAR_* keywords are filled as for any page of the in-app browser.
     */
    public static final String BFG_SETTING_SUPPORT_URL = "bfg_support_url";

    private static bfgHelpCenter sInstance;

    private bfgHelpCenter() {
    }

    /**
     * Created on first use; synchronized so that concurrent first calls share one instance.
     */
    public static synchronized bfgHelpCenter getInstance() {
        if (sInstance == null) {
            sInstance = new bfgHelpCenter();
        }
        return sInstance;
    }

    /**
     * Opens the support landing page over the top-most activity, which is the given one while it
     * is in front.
     */
    public void showHelpCenterLandingPage(Activity activity) {
        // Falls back to BFGCONST_SUPPORT_URL when the setting is unset.
        String url = bfgSettings.getString(BFG_SETTING_SUPPORT_URL, bfgConsts.BFGCONST_SUPPORT_URL);
        url = bfgUtils.replaceString(url, bfgConsts.VAR_SUPPORT_ID, bfgUtils.getAppIdentifier());
        bfgLog.debug(TAG, "Showing help center from " + activity + ": " + url);
        // The activity is used only in the log line; the page opens through bfgManager over
        // whatever is top-most.
        bfgManager.sharedInstance().showWebBrowser(url);
    }
}
