package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Data of the sessionEnd KPI event. Play time and duration are in seconds, times are RFC 3339
 * text and timestamps are in seconds.
 */
public class bfgSessionEndParams extends bfgStandardParams {

    @Expose
    @SerializedName("playTime")
    public long playTime;

    @Expose
    @SerializedName("sessionEndedType")
    public String sessionEndedType;

    @Expose
    @SerializedName("sessionEndTime")
    public String sessionEndTime;

    /**
     * Seconds, not milliseconds; a millisecond value here would be a thousand times too large.
     */
    @Expose
    @SerializedName("sessionEndTimestamp")
    public long sessionEndTimestamp;

    @Expose
    @SerializedName("sessionStartTime")
    public String sessionStartTime;

    @Expose
    @SerializedName("sessionStartTimestamp")
    public long sessionStartTimestamp;

    @Expose
    @SerializedName("sessionDuration")
    public long sessionDuration;
}
