/*
 * Stand-in for the Crashlytics crash-reporting kit (com.crashlytics.android.Crashlytics), which is
 * not served on Maven Central. It sends nothing: it keeps the user identifier and the keys it is
 * given, so they can be read back, and logs them.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    private static volatile String sUserIdentifier;
    private static final Map<String, String> sKeys = new ConcurrentHashMap<>();

    /**
     * The kit started through Fabric.with, or null before that.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
        Log.d(TAG, "User identifier: " + identifier);
    }

    public static String getUserIdentifier() {
        return sUserIdentifier;
    }

    /**
     * A null value removes the key.
     */
    public static void setString(String key, String value) {
        if (value != null) {
            sKeys.put(key, value);
        } else {
            sKeys.remove(key);
        }
        Log.d(TAG, "Key " + key + ": " + value);
    }

    public static String getString(String key) {
        return sKeys.get(key);
    }
}
