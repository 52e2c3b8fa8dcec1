package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The body of every telemetry event: its type, its data, and who and when it was sent for.
 */
public class bfgMTSWrapperParams {

    @Expose
    @SerializedName("eventType")
    public String eventType;

    /**
     * Holds any bfgStandardParams subclass. Loading from disk returns that subclass only if it is
     * registered with the event queue.
     */
    @Expose
    @SerializedName("data")
    public bfgStandardParams data;

    @Expose
    @SerializedName("raveId")
    public String raveId;

    @Expose
    @SerializedName("sessionId")
    public String sessionId;

    @Expose
    @SerializedName("playSessionId")
    public String playSessionId;

    @Expose
    @SerializedName("environment")
    public String environment;

    @Expose
    @SerializedName("timestampClient")
    public long timestampClient;

    /**
     * Fills the envelope from the current state: the Rave id (32 zeros when there is none), the
     * session and play session ids, the environment (prod or test) and the time in seconds.
     */
    public void populateWithDefaultValues() {
        raveId = bfgRaveInternal.sharedInstance().raveId();
        if (raveId == null) {
            // Events created before Rave has an id still carry a raveId.
            raveId = bfgRaveInternal.DEFAULT_RAVE_ID;
        }
        // An empty string, not null, so the sessionId key is always written.
        sessionId = bfgSettings.getString(bfgSettings.BFG_SETTING_SESSION_ID, "");
        // When playSessionId is null, Gson leaves the key out.
        playSessionId = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;
        environment = bfgReporting.sharedInstance().getMTSEnvironment();
        // Whole seconds, truncated: 1700000000999 ms gives 1700000000.
        timestampClient = bfgTimeManager.adjustedNowMs() / 1000;
    }
}
