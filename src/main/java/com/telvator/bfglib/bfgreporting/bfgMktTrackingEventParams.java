package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Data of a marketing tracking event: where the player met the promotion (channelSource and
 * channelSourceId), whether it was shown or clicked (0 or 1), and an optional name and table of
 * details.
 */
public class bfgMktTrackingEventParams extends bfgStandardParams {

    @Expose
    @SerializedName("channelSourceId")
    public String channelSourceId;

    @Expose
    @SerializedName("channelSource")
    public String channelSource;

    @Expose
    @SerializedName("eventName")
    public String eventName;

    @Expose
    @SerializedName("eventData")
    public Hashtable<String, Object> eventData;

    /**
     * clicked and shown start at 0. As primitives they are always written, unlike a null name or
     * table.
     */
    @Expose
    @SerializedName("clicked")
    public int clicked;

    @Expose
    @SerializedName("shown")
    public int shown;

    /**
     * @param channelSourceId Id of the promotion; null when it is not known yet.
     */
    public bfgMktTrackingEventParams(String channelSourceId) {
        // channelSource is not set here; subclasses set it. Left null, it is absent from the JSON.
        this.channelSourceId = channelSourceId;
    }
}
