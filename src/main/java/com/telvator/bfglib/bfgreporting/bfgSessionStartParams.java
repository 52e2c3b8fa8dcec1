package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data of the sessionStart KPI event. Times are RFC 3339 text, timestamps are in seconds, and the
 * online and wifiConnection flags are 0 or 1.
 */
public class bfgSessionStartParams extends bfgStandardParams {

    @Expose
    @SerializedName("retentionDay")
    public int retentionDay;

    @Expose
    @SerializedName("sessionStartedType")
    public String sessionStartedType;

    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;

    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;

    @Expose
    @SerializedName("channelSource")
    public String channelSource;

    @Expose
    @SerializedName("channelSourceId")
    public String channelSourceId;

    /**
     * Kept as int so the JSON holds 0 or 1; a boolean field would be written as true or false.
     */
    @Expose
    @SerializedName("online")
    public int online;

    @Expose
    @SerializedName("wifiConnection")
    public int wifiConnection;
}
