package co.midalor.sdk;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK's settings, as key/value strings. They are loaded at initialization from the
 * application's manifest meta-data (names "RaveSettings." + key, e.g.
 * "RaveSettings.General.ServerURL") and then from the JSON config (keys as they are, e.g.
 * {"General.ServerURL": "https://..."}), whose values win.
 */
public class RaveSettings {

    public static class General {
        /** Base URL of the Rave server, required. */
        public static final String ServerURL = "General.ServerURL";
        /** Share the signed-in account with the other apps on the device. Off when unset. */
        public static final String AutoCrossAppLogin = "General.AutoCrossAppLogin";
    }

    public static class Android {
        /** Skip the check of the required permissions at initialization. */
        public static final String SkipPermissionChecks = "Android.SkipPermissionChecks";
        /** Take the shared anonymous account over this app's one when the device ID was deferred. */
        public static final String MergeAnonOnDeferredCAL = "Android.MergeAnonOnDeferredCAL";
    }

    /**
     * Static and concurrent, so the settings are shared by the whole process and can be read and
     * set from any thread.
     */
    private static final Map<String, String> sSettings = new ConcurrentHashMap<String, String>();

    public static String get(String key) {
        return sSettings.get(key);
    }

    /**
     * A null value removes the key, so get then returns null, as for a key never set.
     */
    public static void set(String key, String value) {
        if (value == null) {
            sSettings.remove(key);
        } else {
            sSettings.put(key, value);
        }
    }

    /**
     * True only for the value "true" (any case) or "1"; false when unset.
     */
    public static boolean getAsBoolean(String key) {
        String value = get(key);
        // The compare starts from the constants, so an unset key (null) reads as false instead of
        // throwing; "yes" or "0" also read as false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public static void checkRequiredSettings() {
        // An empty string counts as unset, like null.
        if (TextUtils.isEmpty(get(General.ServerURL))) {
            throw RaveException.exception("Required setting " + General.ServerURL + " is not set");
        }
    }
}
