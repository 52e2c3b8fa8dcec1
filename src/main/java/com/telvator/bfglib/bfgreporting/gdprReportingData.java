package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.UUID;

/**
 * This is the representation of a single event passed to the GDPR reporting service (gdpr_serverdomain).
 */

public class gdprReportingData implements JsonSerializer<Collection<?>> {

    public static final String ACTION_ACCEPTED = "accepted";
    public static final String ACTION_SHOWN = "shown";
    public static final String ACTION_DECLINED = "declined";

    @StringDef({ACTION_ACCEPTED, ACTION_SHOWN, ACTION_DECLINED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Actions {}


    public String action;
    public String bfgudid;
    public String raveId;
    public String bundleId;
    public String environment;
    public long timestampClient;
    public String policyId;
    public String sessionId;

    // Unique id used to identify this event in the queue.
    public String clientEventId;

    // Internal reporting state. Marked 'transient' so it is not serialized.
    private transient boolean mInFlight;


    /**
     * Interface for constructing a GDPR reporting data object for a particular event.
     *
     * @param policyId  Specifies a policy string
     * @param action    Specifies a valid action that is a response to the specified policy.
     *                  Is one of ACTION_SHOWN, ACTION_ACCEPTED, or ACTION_DECLINED.
     */
    public gdprReportingData(@NonNull String policyId, @NonNull String action) {
        this.policyId = policyId;
        this.action = action;
        bfgudid = bfgUtils.bfgUDID();
        raveId = bfgRaveInternal.sharedInstance().raveId();
        if (raveId == null) {
            // A null Rave id is replaced with a fixed placeholder string so the field is never
            // null in the payload.
            raveId = bfgRaveInternal.DEFAULT_RAVE_ID;
        }
        bundleId = bfgUtils.getAppIdentifier();
        environment = bfgReporting.sharedInstance().getMTSEnvironment();
        // If no session has been stored, the session id is sent as an empty string.
        sessionId = bfgSettings.getString("session_id", "");

        // A unique ID for this event.
        clientEventId = UUID.randomUUID().toString();

        // Timestamp in seconds since epoch
        timestampClient = bfgTimeManager.adjustedNowMs() / 1000;
    }


    /**
     * Convert this event to its JSON representation
     */
    public String toJsonString() {
        // Uses a plain Gson, so every public field is written out, including clientEventId, and
        // the transient mInFlight is left out.
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public boolean isInFlight() {
        return mInFlight;
    }

    public void setInFlight(boolean inFlight) {
        mInFlight = inFlight;
    }

    /** Serializes a collection as a JSON array, or as null when it is null or empty.
     */
    @Override
    public JsonElement serialize(Collection<?> src,
                                 Type typeOfSrc,
                                 JsonSerializationContext context) {
        // A null or empty collection both give a null element, so empty lists are written the same
        // way as missing ones.
        JsonArray array = null;
        if ((src != null) && !src.isEmpty()) {
            array = new JsonArray();
            for (Object child : src) {
                JsonElement element = context.serialize(child);
                array.add(element);
            }
        }
        return array;
    }

}
