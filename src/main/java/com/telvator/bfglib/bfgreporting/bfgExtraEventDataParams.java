package com.telvator.bfglib.bfgreporting;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Hashtable;

/**
 * Extra data attached to a KPI event, such as the install referrer. The table starts empty so
 * callers can add to it straight after construction.
 */
public class bfgExtraEventDataParams extends bfgStandardParams {

    @Expose
    @SerializedName("eventName")
    public String eventName;

    /**
     * Never null after construction, unlike bfgCustomEventParams.eventData. An empty table is
     * written as {}.
     */
    @Expose
    @SerializedName("eventData")
    public Hashtable<String, Object> eventData = new Hashtable<String, Object>();
}
