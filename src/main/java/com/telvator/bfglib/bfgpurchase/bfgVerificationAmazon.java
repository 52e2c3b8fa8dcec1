package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * The verification settings for Amazon Appstore builds. It holds the server's verification mode,
 * read from the "vmode" setting.
 */
public class bfgVerificationAmazon
{
    private static final String TAG = "bfgVerificationAmazon";

    private static bfgVerificationAmazon sSharedInstance = null;

    /** The server's verification mode (setting "vmode"), null when none is set. */
    private String mVMode;

    private bfgVerificationAmazon()
    {
        // The mode is read once here; later changes to the setting are seen only after setVMode is
        // called again.
        setVMode();
    }

    public static synchronized bfgVerificationAmazon sharedInstance()
    {
        // Synchronized so that concurrent first calls make only one instance.
        if (sSharedInstance == null)
        {
            sSharedInstance = new bfgVerificationAmazon();
        }
        return sSharedInstance;
    }

    /**
     * Reads the verification mode again from the "vmode" setting.
     */
    public void setVMode()
    {
        mVMode = bfgSettings.getString(bfgSettings.BFG_SETTING_VMODE, null);
        bfgLog.d(TAG, "Verification mode: " + mVMode);
    }
}
