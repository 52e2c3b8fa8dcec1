/*
 * Each method forwards its message to the android.util.Log call of the same level, and the short d
 * methods delegate to debug, so both names log the same way.
 */
package com.telvator.bfglib.bfgutils;

import android.util.Log;

/**
 * The library's logger; every level goes to android.util.Log under the caller's tag.
 */
public class bfgLog {
    public static void debug(String tag, String message) {
        // String.valueOf turns a null message into the text "null", so Log always gets a non-null
        // message.
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message, Throwable throwable) {
        Log.d(tag, String.valueOf(message), throwable);
    }

    /**
     * Shorthand for debug, with the same output.
     */
    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        debug(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void w(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }
}
