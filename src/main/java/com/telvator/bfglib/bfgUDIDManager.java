package com.telvator.bfglib;

import android.content.Context;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.UUID;

/**
 * Owns the device's BFGUDID and its advertising ids, and tells the rest of the library when they
 * have been refreshed (BFUDID_NOTIFICATION_UPDATED).
 */
public class bfgUDIDManager {
    private static final String TAG = bfgUDIDManager.class.getSimpleName();

    public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";

    // Where Amazon devices keep their advertising id
    private static final String AMAZON_ADVERTISING_ID = "advertising_id";
    private static final String AMAZON_LIMIT_AD_TRACKING = "limit_ad_tracking";

    private static bfgUDIDManager sSharedInstance;

    private bfgUDIDManager() {
    }

    public static synchronized bfgUDIDManager sharedInstance() {
        if (sSharedInstance == null) {
            sSharedInstance = new bfgUDIDManager();
        }
        return sSharedInstance;
    }

    /**
     * Creates the BFGUDID the first time: 40 lowercase hex characters (from two random UUIDs)
     * stored in the setting BFGUDID. A valid id already stored is kept.
     */
    public void generateBFGUDID() {
        if (bfgUtils.bfgUDID().equals(bfgConsts.INVALID_BFGUDID)) {
            // Each UUID gives 32 hex digits once its 4 dashes go, so two give 64; the first 40 are
            // kept. UUID.toString is lowercase, so the id is too.
            String udid = (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, 40);
            bfgSettings.set(bfgSettings.BFG_SETTING_BFGUDID, udid);
            // Persisted right away rather than waiting for a later settings write.
            bfgSettings.write();
            bfgLog.debug(TAG, "Generated BFGUDID " + udid);
        }
    }

    /**
     * Called on every application resume. Reads the advertising ids on a background thread, stores
     * them in settings, then posts BFUDID_NOTIFICATION_UPDATED through the main looper. The post
     * is never delivered inside the resume that called this, because the observers rely on the
     * session that resume starts.
     */
    public void sendDeviceInfoParameters() {
        // Application context, so the background task holds no activity.
        final Context context = bfgManager.getBaseContext().getApplicationContext();
        bfgUtils.runTaskOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                readAdvertisingIds(context);

                NSNotificationCenter center = NSNotificationCenter.defaultCenter();
                if (center != null) {
                    center.postNotification(NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, null), 0);
                }
            }
        });
    }

    /**
     * Google Play services' id on Google devices, the system setting on Amazon devices. An id is
     * enabled unless the player limited ad tracking. When an id cannot be read, the stored one
     * stays.
     */
    private void readAdvertisingIds(Context context) {
        try {
            // A blocking call, which the library refuses on the main thread. It throws when Play
            // services is missing or unavailable, leaving the stored Google id and flag unchanged.
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            bfgSettings.set(bfgSettings.BFG_SETTING_GAID, info.getId());
            bfgSettings.set(bfgSettings.BFG_SETTING_GAID_ENABLED, !info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            bfgLog.debug(TAG, "Google advertising id not available: " + e);
        }

        // Null on devices without this setting, which leaves the stored Amazon id and flag
        // unchanged.
        String amazonId = Settings.Secure.getString(context.getContentResolver(), AMAZON_ADVERTISING_ID);
        if (amazonId != null) {
            bfgSettings.set(bfgSettings.BFG_SETTING_AAID, amazonId);
            bfgSettings.set(bfgSettings.BFG_SETTING_AAID_ENABLED,
                    Settings.Secure.getInt(context.getContentResolver(), AMAZON_LIMIT_AD_TRACKING, 0) == 0);
        }
    }
}
