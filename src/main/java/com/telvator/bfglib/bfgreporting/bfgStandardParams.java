/*
 * Collects device, OS and app-store details into public fields, all filled in by the constructor,
 * so each new instance is a snapshot taken at creation time. Gson serializes the fields marked
 * with Expose under their SerializedName keys. Reporting code sends an instance as event data
 * directly, for example as the install event data when there is no referrer.
 */
package com.telvator.bfglib.bfgreporting;

import android.os.Build;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgStandardParams {
    // Default device and app parameters, populated on construction.
    // Use this class for your custom events data structure in order
    // to have it automatically populated with these default parameters.

    @Expose
    @SerializedName("appStore")
    public String appStore;

    @Expose
    @SerializedName("bundleId")
    public String bundleId;
    
    @Expose
    @SerializedName("deviceBrand")
    public String deviceBrand;
    
	@Expose
    @SerializedName("deviceCarrier")
    public String deviceCarrier;
    
    @Expose
    @SerializedName("deviceIdiom")
    public String deviceIdiom;
    
    @Expose
    @SerializedName("deviceModel")
    public String deviceModel;
    
    @Expose
    @SerializedName("osInfo")
    public String osInfo;
    
    @Expose
    @SerializedName("osVersion")
    public String osVersion;
    
    @Expose
    @SerializedName("processorType")
    public String processorType;
    
    @Expose
    @SerializedName("screenResolution")
    public String screenResolution;

    @Expose
    @SerializedName("deviceInfo")
    public bfgDeviceInfoParams deviceInfo;

    @Expose
    @SerializedName("appStoreId")
    public String appStoreId;

    public bfgStandardParams() {
        // The argument false is passed unchanged to the resolution helper, whose meaning lives
        // there.
        String resolution = bfgUtils.getResolution(false);

        appStore = bfgPurchase.sharedInstance().getAppstoreName();
        bundleId = bfgUtils.getAppIdentifier();
        deviceBrand = Build.MANUFACTURER;
        deviceCarrier = bfgUtils.getDeviceCarrier();
        deviceIdiom = bfgUtils.getDeviceIdiom();
        deviceModel = Build.MODEL;
        osInfo = "android";
        osVersion = String.valueOf(Build.VERSION.RELEASE);
        // Taken from the JVM property, so it can be null where the runtime does not set it.
        processorType = System.getProperty("os.arch");
        screenResolution = resolution;

		// A fresh device-info object per instance, so changing it on one event leaves other events
		// unaffected.
		deviceInfo = new bfgDeviceInfoParams();

        // Read from settings on every construction, so a later change to app_store_id shows up in
        // events built afterwards; the literal is used only when the key is absent.
        appStoreId = bfgSettings.getString("app_store_id", "1goog2");
    }
}
