package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * One telemetry event waiting to be sent: its body, the URL it goes to, and whether it is a KPI
 * event, which the full queue keeps. The in-flight flag is transient, so an event loaded from
 * disk is never taken as already being sent.
 */
public class bfgReportableEvent {

    private bfgMTSWrapperParams mParams;
    private String mEndpoint;
    private boolean mIsKPI;
    /**
     * Gson skips transient fields, so a stored event loads back with this false.
     */
    private transient boolean mInFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String endpoint, boolean isKPI) {
        mParams = params;
        mEndpoint = endpoint;
        mIsKPI = isKPI;
    }

    /**
     * The request body: only the fields marked @Expose, with each data object written as its own
     * class.
     */
    public String toJsonString() {
        // bfgDeviceInfoExclusionStrat is not applied here, so mParams fields it skips in the
        // stored queue are still sent if marked @Expose.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        return gson.toJson(mParams);
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public String getEventType() {
        // mParams must not be null.
        return mParams.eventType;
    }

    public boolean isKPI() {
        return mIsKPI;
    }

    public boolean isInFlight() {
        return mInFlight;
    }

    public void setInFlight(boolean inFlight) {
        mInFlight = inFlight;
    }
}
