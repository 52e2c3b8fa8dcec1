/*
 * Parses a CCS configuration JSON object into a version, a bundle ID and a list of placement
 * parameters, and records whether parsing succeeded. The JSON constructor runs setValuesFromJSON
 * and stores its result as the validity flag, while the no-argument constructor leaves the object
 * invalid. Checks run in order: a missing version, bundleId or placements array logs an error and
 * stops, and at least one placement must parse.
 */
package com.telvator.bfglib.bfgCcs.manager;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgCcsConfigParam
{
    private static final String TAG = bfgCcsConfigParam.class.getName();

    private String mVersion;
    private String mBundleId;
    /**
     * Placements are only appended here and never cleared before parsing.
     */
    private List<bfgCcsPlacementParam> mPlacements = new ArrayList<>();

    /**
     * Set only by the JSON constructor; calling setValuesFromJSON directly returns a result but
     * leaves this flag unchanged.
     */
    private boolean mIsValid;

    public bfgCcsConfigParam()
    {
    }

    public bfgCcsConfigParam(JSONObject ccsConfig)
    {
        mIsValid = setValuesFromJSON(ccsConfig);
    }

    public boolean isValid()
    {
        return mIsValid;
    }

    public String getVersion()
    {
        return mVersion;
    }

    public String getBundleId()
    {
        return mBundleId;
    }

    public List<bfgCcsPlacementParam> getPlacements()
    {
        return mPlacements;
    }

    public boolean setValuesFromJSON(JSONObject json)
    {
        boolean initializedCorrectly = false;

        if (json == null)
        {
            bfgLog.e(TAG, "Unable to configure CCS: null configuration JSON");
        }
        // Configuration section
        else
        {
            // Globals
            // With a null fallback, optString returns null for a missing key.
            mVersion = json.optString("version", null);
            if (mVersion == null)
            {
                bfgLog.e(TAG, "Unable to configure CCS: invalid configuration JSON - no version");
            }
            else
            {
                mBundleId = json.optString("bundleId", null);
                if (mBundleId == null)
                {
                    bfgLog.e(TAG, "Unable to configure CCS: invalid configuration JSON - no bundleId");
                }
                else
                {
                    JSONArray placements = json.optJSONArray("placements");
                    if (placements == null)
                    {
                        bfgLog.e(TAG, "Unable to configure CCS: invalid configuration JSON - no placements");
                    }
                    else
                    {
                        // Iterate through the list of placements in the configuration, populate the
                        // corresponding mPlacements array
                        int validPlacements = 0;
                        // Entries that are not objects, or whose placement fails to parse, are
                        // skipped rather than failing the whole configuration.
                        for (int i=0; i<placements.length(); i++)
                        {
                            JSONObject placementObj = placements.optJSONObject(i);
                            if (placementObj != null)
                            {
                                bfgCcsPlacementParam param = new bfgCcsPlacementParam();
                                if (param.setValuesFromJSON(placementObj))
                                {
                                    // The index counts only accepted placements, so entries
                                    // [valid, invalid, valid] get indexes 0 and 1, matching their
                                    // positions in mPlacements when the list starts empty.
                                    param.setPlacementIndex(validPlacements);
                                    mPlacements.add(param);
                                    validPlacements++;
                                }
                            }
                        }

                        // An array whose entries are all skipped returns false, though mVersion
                        // and mBundleId stay set.
                        if (validPlacements > 0)
                        {
                            initializedCorrectly = true;
                        }
                    }
                }
            }
        }

        return initializedCorrectly;
    }
}
