/*
 * Passes info, debug and error messages straight to android.util.Log with the caller's tag; the
 * three-argument error form also logs the throwable.
 */
package co.midalor.util.logger;

import android.util.Log;

/**
 * Logging for the social SDK: thin wrappers over android.util.Log.
 */
public class RaveLog {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
