/*
 * Holds startup settings that Gson fills from JSON and checks them with jsonIsValid before they
 * are used. Fields with @Expose come from the keys named in @SerializedName. bundleId has a name
 * mapping but no @Expose, so whether Gson fills it depends on how the Gson instance is configured.
 * jsonIsValid checks that the payload belongs to this app and store, checks the one numeric range,
 * and then asks each notification and tracking entry to validate itself. It also replaces null
 * lists with empty ones as it goes.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class bfgStartupResponseParams implements JsonValidator
{
	/**
	 * Tag used on every log line from jsonIsValid.
	 */
	private static final String TAG = bfgStartupResponseParams.class.getSimpleName();

    @SerializedName("appStoreId")
    @Expose
    private String appStoreId;
    @SerializedName("reportingPercentage")
    @Expose
    private Integer reportingPercentage;
    @SerializedName("rating_url")
    @Expose
    private String ratingUrl;
    @SerializedName("reviewUrl")
    @Expose
    private String reviewUrl;
    @SerializedName("crashAnalytics")
    @Expose
    private Integer crashAnalytics;
    @SerializedName("ratingsPrompt")
    @Expose
    private Integer ratingsPrompt;
    @SerializedName("vModeOverride")
    @Expose
    private String vModeOverride;
    /**
     * The JSON key is "tracking", not "vendors".
     */
    @SerializedName("tracking")
    @Expose
    private java.util.List<bfgStartupTrackingParams> vendors = new java.util.ArrayList<bfgStartupTrackingParams>();
    @SerializedName("notification")
    @Expose
    private java.util.List<bfgStartupNotificationParams> notifications = new java.util.ArrayList<bfgStartupNotificationParams>();
    @SerializedName("gdnEnabled")
    @Expose
    private Integer gdnEnabled;
    /**
     * Has no getter or setter; it is only read by jsonIsValid, which compares it with the purchase
     * module's store name.
     */
    @SerializedName("appStore")
    @Expose
    private String appStore;
    /**
     * Only read by jsonIsValid, which compares it with the running app's package name.
     */
    @SerializedName("bundleId")
    private String bundleId;

    /**
     * 
     * @return
     *     The appStoreId
     */
    public String getAppStoreId() {
        return appStoreId;
    }

    /**
     * 
     * @param appStoreId
     *     The appStoreId
     */
    public void setAppStoreId(String appStoreId) {
        this.appStoreId = appStoreId;
    }

    /**
     * 
     * @return
     *     The reportingPercentage
     */
    public Integer getReportingPercentage() {
        return reportingPercentage;
    }

    /**
     * 
     * @param reportingPercentage
     *     The reportingPercentage
     */
    public void setReportingPercentage(Integer reportingPercentage) {
        this.reportingPercentage = reportingPercentage;
    }

    /**
     * 
     * @return
     *     The ratingUrl
     */
    public String getRatingUrl() {
        return ratingUrl;
    }

    /**
     * 
     * @param ratingUrl
     *     The ratingUrl
     */
    public void setRatingUrl(String ratingUrl) {
        this.ratingUrl = ratingUrl;
    }

    /**
     * 
     * @return
     *     The reviewUrl
     */
    public String getReviewUrl() {
        return reviewUrl;
    }

    /**
     * 
     * @param reviewUrl
     *     The reviewUrl
     */
    public void setReviewUrl(String reviewUrl) {
        this.reviewUrl = reviewUrl;
    }

    /**
     * 
     * @return
     *     The crashAnalytics
     */
    public Integer getCrashAnalytics() {
        return crashAnalytics;
    }

    /**
     * 
     * @param crashAnalytics
     *     The crashAnalytics
     */
    public void setCrashAnalytics(Integer crashAnalytics) {
        this.crashAnalytics = crashAnalytics;
    }

    /**
     * 
     * @return
     *     The ratingsPrompt
     */
    public Integer getRatingsPrompt() {
        return ratingsPrompt;
    }

    /**
     * 
     * @param ratingsPrompt
     *     The ratingsPrompt
     */
    public void setRatingsPrompt(Integer ratingsPrompt) {
        this.ratingsPrompt = ratingsPrompt;
    }

    /**
     * 
     * @return
     *     The vModeOverride
     */
    public String getVModeOverride() {
        return vModeOverride;
    }

    /**
     * 
     * @param vModeOverride
     *     The vModeOverride
     */
    public void setVModeOverride(String vModeOverride) {
        this.vModeOverride = vModeOverride;
    }

    /**
     * 
     * @return
     *     The vendors
     */
    public List<bfgStartupTrackingParams> getVendors() {
        return vendors;
    }

    /**
     * 
     * @param vendors
     *     The vendors
     */
    public void setVendors(List<bfgStartupTrackingParams> vendors) {
        // Accepts null; the list stays null until jsonIsValid runs.
        this.vendors = vendors;
    }

    /**
     * 
     * @return
     *     The notifications
     */
    public List<bfgStartupNotificationParams> getNotifications() {
        return notifications;
    }

    /**
     * 
     * @param notifications
     *     The notifications
     */
    public void setNotifications(List<bfgStartupNotificationParams> notifications) {
        this.notifications = notifications;
    }

    /**
     * 
     * @return
     *     The gdnEnabled
     */
    public Integer getGdnEnabled() {
        return gdnEnabled;
    }

    /**
     * 
     * @param gdnEnabled
     *     The gdnEnabled
     */
    public void setGdnEnabled(Integer gdnEnabled) {
        this.gdnEnabled = gdnEnabled;
    }

    //region JsonValidator Implementation

    @Override
    public boolean jsonIsValid()
    {
        // Every early return passes this false value; it becomes true only after all the checks
        // and loops below have passed.
        boolean valid = false;

        // With no base context, both identity checks are skipped, so validity then rests only on
        // the range and list checks.
        Context ctx = bfgManager.getBaseContext();
        if (null != ctx)
        {
            // A missing bundleId fails. The comparison ignores case, so "Com.Example.App" matches
            // a package named "com.example.app".
            if (bundleId == null || !bundleId.equalsIgnoreCase(ctx.getPackageName()))
            {
                bfgLog.e(TAG, String.format("JSON does not pass basic sanity check. Package name (%s) does not match the actual package name (%s)", bundleId, ctx.getPackageName()));
                return valid;
            }

            // A missing appStore fails. Otherwise it must equal the purchase module's store name,
            // ignoring case.
            if (appStore == null || !appStore.equalsIgnoreCase(bfgPurchase.sharedInstance().getAppstoreName()))
            {
                bfgLog.e(TAG, String.format("JSON does not pass basic sanity check. AppStore (%s) does not match actual app store name (%s)", appStore, bfgPurchase.sharedInstance().getAppstoreName()));
                return valid;
            }
        }

        // For example, 150 or -1 fails, while 0, 100 and null all pass.
        if (!(reportingPercentage == null || (reportingPercentage >= 0 && reportingPercentage <= 100)))
        {
            bfgLog.e(TAG, String.format("ReportingPercentage (%d) is outside the allowed range of 0..100", reportingPercentage));
            return valid;
        }


        // ============ Notifications ================
        if (notifications == null)
        {
            bfgLog.debug(TAG, "Creating empty notifications collection");
            // After this swap, getNotifications returns a non-null list to code that runs after
            // validation.
            notifications = new ArrayList<bfgStartupNotificationParams>();
        }
        // Stops at the first entry that fails its own check, so the vendor list is not examined in
        // that case.
        for (bfgStartupNotificationParams notificationParams : notifications)
        {
            if (!notificationParams.jsonIsValid()) { return valid; }
        }

        // ============ Vendors ================
		if (vendors == null)
		{
            bfgLog.debug(TAG, "Creating empty vendors collection");
            // After this swap, getVendors returns a non-null list to code that runs after
            // validation.
            vendors = new ArrayList<bfgStartupTrackingParams>();
		}
        // Each tracking entry must pass its own jsonIsValid; the first failure ends validation
        // with false.
        for (bfgStartupTrackingParams vendorParams : vendors)
        {
            if (!vendorParams.jsonIsValid()) { return valid; }
        }

        valid = true;
        return valid;
    }
    //endregion
}
