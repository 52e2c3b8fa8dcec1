package com.telvator.bfglib;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The "settings" object of a startup tracking entry. The JSON names are the setting keys the
 * values are stored under.
 */
public class bfgVendorSettings {

    /**
     * All values stay the strings the JSON carries, dates included. A key absent from the response
     * leaves its field null.
     */
    @Expose @SerializedName("start_datetime") private String startDatetime;
    @Expose @SerializedName("end_datetime") private String endDatetime;
    @Expose @SerializedName("appVersion") private String appVersion;
    @Expose @SerializedName("api_key1") private String apiKey1;
    @Expose @SerializedName("api_key2") private String apiKey2;

    public String getStartDatetime() {
        return startDatetime;
    }

    public String getEndDatetime() {
        return endDatetime;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getApiKey1() {
        return apiKey1;
    }

    public String getApiKey2() {
        return apiKey2;
    }
}
