package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Identifiers of this device, read when the object is built. The advertising ids are null when
 * the player has limited ad tracking. volatileRaveId is set only on the one event that reports it.
 */
public class bfgDeviceInfoParams {

    @Expose
    @SerializedName("bfgudid")
    public String bfgudid;

    @Expose
    @SerializedName("GAID")
    public String googleAdvertisingId;

    @Expose
    @SerializedName("AAID")
    public String amazonAdvertisingId;

    /**
     * The constructor does not set this. It stays null, and so absent from the JSON, unless the
     * caller fills it.
     */
    @Expose
    @SerializedName(bfgConsts.BFGCONST_VOLATILE_RAVE_ID)
    public String volatileRaveId;

    /**
     * Gson uses this no-argument constructor when loading, so an event read from disk carries the
     * ids current at load time.
     */
    public bfgDeviceInfoParams() {
        bfgudid = bfgUtils.bfgUDID();
        googleAdvertisingId = bfgUtils.googleAid();
        amazonAdvertisingId = bfgUtils.amazonAid();
    }
}
