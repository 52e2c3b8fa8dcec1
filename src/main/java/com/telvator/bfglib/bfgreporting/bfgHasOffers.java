package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;

/**
 * User-acquisition event tracking (Tune/HasOffers). The tracker is available while the startup
 * settings hold a hasoffers entry whose date window includes now. No tracker library is bundled,
 * so a tracked event is written to the log.
 */
public class bfgHasOffers {
    private static final String TAG = "bfgHasOffers";

    private static bfgHasOffers sInstance = null;

    private bfgHasOffers() {
    }

    public static synchronized bfgHasOffers sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgHasOffers();
        }
        return sInstance;
    }

    public static void initialize() {
        sharedInstance();
    }

    public boolean tuneIsAvailable() {
        // When present, the setting must be a Hashtable whose start_datetime and end_datetime are
        // strings or null, or the casts throw.
        Hashtable<String, Object> settings = (Hashtable<String, Object>) bfgSettings.get(bfgSettings.BFG_SETTING_HASOFFERS);
        return settings != null
                && bfgUtils.isDateEnabled((String) settings.get("start_datetime"), (String) settings.get("end_datetime"));
    }

    public void logMobileAppTrackingCustomEvent(String eventName) {
        trackEvent(eventName, new Hashtable<String, Object>());
    }

    /**
     * @param tuple The event name followed by key/value pairs.
     */
    public void logMobileAppTrackingCustomEvent(String[] tuple) {
        Hashtable<String, Object> attributes = new Hashtable<String, Object>();
        // Pairs start after the name, and a trailing key without a value is dropped. For example,
        // {"buy", "item", "sword", "qty"} gives {item=sword}. An empty array throws at tuple[0],
        // and a null pair entry throws in put.
        for (int i = 1; i + 1 < tuple.length; i += 2) {
            attributes.put(tuple[i], tuple[i + 1]);
        }
        trackEvent(tuple[0], attributes);
    }

    private void trackEvent(String eventName, Hashtable<String, Object> attributes) {
        // Availability is checked on every event, not cached.
        if (tuneIsAvailable()) {
            bfgLog.debug(TAG, String.format("Tracked event '%s' %s", eventName, attributes));
        } else {
            bfgLog.e(TAG, String.format("Tracker not available; event '%s' not tracked", eventName));
        }
    }
}
