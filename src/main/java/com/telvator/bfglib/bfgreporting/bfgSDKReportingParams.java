package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Vector;

/**
 * Per-session SDK statistics, sent once at session end: taps on the promo dashboard (GDN), the
 * response codes of its static and dynamic requests, and whether it was shown. Flags are 0 or 1.
 */
public class bfgSDKReportingParams extends bfgStandardParams {

    /**
     * Every field keeps its default (0 or null) until updateGDNStats copies the counters in, so a
     * session sent without that call reports zeros.
     */
    @Expose
    @SerializedName("gdnTabTapCount")
    public int gdnTabTapCount;

    @Expose
    @SerializedName("gdnIconTapCount")
    public int gdnIconTapCount;

    @Expose
    @SerializedName("gdnFeatureTapCount")
    public int gdnFeatureTapCount;

    @Expose
    @SerializedName("gdnStaticInProgress")
    public int gdnStaticInProgress;

    @Expose
    @SerializedName("gdnDynamicInProgress")
    public int gdnDynamicInProgress;

    /**
     * Holds a copy made by updateGDNStats, not the live list.
     */
    @Expose
    @SerializedName("gdnStaticResponseCodes")
    public Vector<String> gdnStaticResponseCodes;

    @Expose
    @SerializedName("gdnDynamicResponseCodes")
    public Vector<String> gdnDynamicResponseCodes;

    @Expose
    @SerializedName("gdnNoInternet")
    public int gdnNoInternet;

    @Expose
    @SerializedName("gdnStaticShown")
    public int gdnStaticShown;

    @Expose
    @SerializedName("gdnDynamicShown")
    public int gdnDynamicShown;

    @Expose
    @SerializedName("gdnNotShownWhenNeeded")
    public int gdnNotShownWhenNeeded;
}
