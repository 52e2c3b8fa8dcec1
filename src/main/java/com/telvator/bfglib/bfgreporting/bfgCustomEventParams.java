package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Data of a custom, bfgCustom or error event: the name the caller chose and the caller's table of
 * values, which may be null.
 */
public class bfgCustomEventParams extends bfgStandardParams {

    @Expose
    @SerializedName("eventName")
    public String eventName;

    /**
     * This is passed through as given. A null table is left out of the JSON, because Gson skips
     * null fields by default.
     */
    @Expose
    @SerializedName("eventData")
    public Hashtable<String, Object> eventData;
}
