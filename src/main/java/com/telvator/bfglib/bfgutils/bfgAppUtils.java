package com.telvator.bfglib.bfgutils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgSettings;

public class bfgAppUtils {

    private static final String TAG = bfgAppUtils.class.getSimpleName();

    private static final Object sSessionStatusLock = new Object();
    /**
     * Null means not yet read from settings; the lock makes that first read and assignment happen
     * once across threads.
     */
    private static Boolean sIsFirstLaunchSession = null;

    /**
     * Enables the component from the manifest.
     * @param context the app's Context
     * @param componentName the component name
     */
    public static void enableComponentInManifest(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            bfgLog.e(TAG, "NullPointerException: Unable to add component.");
            return;
        }

        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP keeps the running process alive while the component state changes.
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Removes the component from the manifest.
     * @param context the app's Context
     * @param componentName the component name
     */
    public static void removeComponentFromManifest(Context context, ComponentName componentName) {
        if (context == null || componentName == null) {
            bfgLog.e(TAG, "NullPointerException: Unable to remove component.");
            return;
        }

        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Gets the target SDK version for the app.
     * @param context the app's Context
     * @return the target SDK version
     */
    public static int getTargetSdkVersion(Context context) {
        // Zero is returned for a null context, a missing package or any other failure, so callers
        // cannot tell a failure from a real value.
        int targetSdkVersion = 0;

        if (context == null) {
            bfgLog.e(TAG, "NullPointerException: Unable to get target SDK version.");
            return targetSdkVersion;
        }

        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            if (applicationInfo != null) {
                targetSdkVersion = applicationInfo.targetSdkVersion;
            }
        } catch (PackageManager.NameNotFoundException e) {
            bfgLog.e(TAG, "Name not found in package manager: " + e);
        } catch (Exception e) {
            bfgLog.e(TAG, "Exception attempting to get target SDK version for app: " + e);
        }

        return targetSdkVersion;
    }

    /**
     * @return true if this is the first session after install is reported to BFG,
     * after which this method will always return false
     */
    public static boolean isFirstLaunchSession() {
        synchronized (sSessionStatusLock) {
            if (sIsFirstLaunchSession == null) {
                // The flag is inverted: "first_launch" is true once the install was reported, so a
                // missing flag means this is still the first launch session.
                sIsFirstLaunchSession = !bfgSettings.getBoolean("first_launch", false);
            }
            return sIsFirstLaunchSession;
        }
    }

    /**
     * To be called after the first user session as ended.
     * Enables {@link #isFirstLaunchSession()} to return an accurate value.
     * Without this call, {@link #isFirstLaunchSession()} will return true, even if the first launch
     * session has ended.
     */
    public static void firstLaunchSessionEnded() {
        // It only flips to false if installReported already stored the flag.
        synchronized (sSessionStatusLock) {
            sIsFirstLaunchSession = !bfgSettings.getBoolean("first_launch", false);
        }
    }

    /**
     * Helper to set the initial launch setting
     */
    public static void installReported() {
        bfgLog.debug(TAG, "First install for this user.");
        // Writing the flag alone does not change the cached value; the current session stays
        // first-launch until firstLaunchSessionEnded re-reads it.
        bfgSettings.set("first_launch", true);
        bfgSettings.write();
    }

    public static void finishActivity(@NonNull Activity activity) {
        // The null check stays despite @NonNull because the annotation is not enforced at runtime.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
