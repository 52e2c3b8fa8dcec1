package com.telvator.bfglib.bfgCcs.manager;

import android.text.TextUtils;

import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonParam;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONObject;

/**
 * One CCS placement of the configuration: its name (also the interstitial placement shown on a
 * tap), its button and its position in the config. A placement whose button image or
 * interstitial failed to load is marked and skipped by the rotation.
 */
public class bfgCcsPlacementParam
{
    private static final String TAG = bfgCcsPlacementParam.class.getName();

    private String            mPlacementName;
    /**
     * 0 until setPlacementIndex is called.
     */
    private int               mPlacementIndex;
    private bfgCcsButtonParam mCcsButtonParam;
    /**
     * False until set; only this flag decides isValidPlacement.
     */
    private boolean           mHasLoadFailed;
    private String            mChannelSourceId;

    public bfgCcsPlacementParam()
    {
    }

    /**
     * A placement known only by its name, such as the "unknown" one of a request made before the
     * config has loaded.
     */
    public bfgCcsPlacementParam(String placementName)
    {
        // The button stays null, so getCcsButtonParam returns null for such a placement.
        mPlacementName = placementName;
    }

    /**
     * Reads "placementName" and the "ccsButton" object. Returns false when either is missing or
     * the button does not parse.
     */
    public boolean setValuesFromJSON(JSONObject json)
    {
        // Read first; when it is missing, the method returns before the button is parsed, leaving
        // the button unchanged.
        mPlacementName = json.optString("placementName", null);
        if (TextUtils.isEmpty(mPlacementName))
        {
            bfgLog.e(TAG, "Invalid CCS placement - no placementName");
            return false;
        }

        JSONObject buttonJson = json.optJSONObject("ccsButton");
        if (buttonJson == null)
        {
            bfgLog.e(TAG, "Invalid CCS placement " + mPlacementName + " - no ccsButton");
            return false;
        }

        // Assigned before parsing, so a false return can still leave a non-null button.
        mCcsButtonParam = new bfgCcsButtonParam();
        return mCcsButtonParam.setValuesFromJSON(buttonJson);
    }

    public String getPlacementName()
    {
        return mPlacementName;
    }

    public int getPlacementIndex()
    {
        return mPlacementIndex;
    }

    public void setPlacementIndex(int placementIndex)
    {
        mPlacementIndex = placementIndex;
    }

    public bfgCcsButtonParam getCcsButtonParam()
    {
        return mCcsButtonParam;
    }

    /**
     * Only a load failure counts; a placement whose setValuesFromJSON returned false is still
     * reported valid.
     */
    public boolean isValidPlacement()
    {
        return !mHasLoadFailed;
    }

    public void setHasLoadFailed(boolean hasLoadFailed)
    {
        mHasLoadFailed = hasLoadFailed;
    }

    /**
     * The id of the cached interstitial's scenario; null until it has loaded.
     */
    public String getChannelSourceId()
    {
        return mChannelSourceId;
    }

    public void setChannelSourceId(String channelSourceId)
    {
        mChannelSourceId = channelSourceId;
    }
}
