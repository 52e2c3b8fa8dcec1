package com.telvator.bfglib.bfgreporting;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Keeps the device identifiers out of the event queue stored in settings. An event loaded back
 * gets them from the bfgDeviceInfoParams constructor at load time, so an advertising id the
 * player has since reset or limited is not sent from disk. The volatile Rave id belongs to the
 * event, not the device, and is stored.
 */
public class bfgDeviceInfoExclusionStrat implements ExclusionStrategy {

    private static final String KEPT_FIELD = "volatileRaveId";

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        // This matches on the declaring class, so only fields declared in bfgDeviceInfoParams
        // itself are skipped. It matches the Java field name, not the serialized name, so renaming
        // volatileRaveId needs KEPT_FIELD changed too.
        return f.getDeclaringClass() == bfgDeviceInfoParams.class && !KEPT_FIELD.equals(f.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // No class is skipped whole, so the device info object is still stored with its kept
        // field.
        return false;
    }
}
