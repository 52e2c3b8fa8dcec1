package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One entry of the startup response's "tracking" array: a vendor name ("playhaven", "hasoffers",
 * "kontagent") and the settings for it.
 */
public class bfgStartupTrackingParams implements JsonValidator {

    @Expose @SerializedName("vendor") private String vendor;
    /**
     * JSON key "settings" but field named setting. Gson leaves either field null when the entry
     * omits its key.
     */
    @Expose @SerializedName("settings") private bfgVendorSettings setting;

    public String getVendor() {
        return vendor;
    }

    public bfgVendorSettings getSetting() {
        return setting;
    }

    /**
     * Every entry counts as valid: an entry with no vendor or no settings is skipped where the
     * response is applied, rather than rejecting the whole response.
     */
    public boolean jsonIsValid() {
        return true;
    }
}
