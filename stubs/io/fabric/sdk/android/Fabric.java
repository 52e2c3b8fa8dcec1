/*
 * Stand-in for the Fabric SDK's entry point (io.fabric.sdk.android.Fabric), which is not served on
 * Maven Central. It keeps the kits it is started with, one per class, so they can be found again,
 * and logs them.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Fabric {
    private static final String TAG = "Fabric";

    private static final Map<Class<? extends Kit>, Kit> sKits = new ConcurrentHashMap<>();
    private static final Fabric sSingleton = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            sKits.put(kit.getClass(), kit);
            Log.d(TAG, "Started kit " + kit.getClass().getName());
        }
        return sSingleton;
    }

    /**
     * The kit of that class given to with(), or null.
     */
    public static <T extends Kit> T getKit(Class<T> kitClass) {
        return kitClass.cast(sKits.get(kitClass));
    }
}
