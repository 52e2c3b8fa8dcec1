package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import co.midalor.sdk.RaveAssetsContext;

import java.util.regex.Pattern;

public class bfgTextUtils {

    private static final String TAG = bfgTextUtils.class.getSimpleName();

    /**
     * Load a string from the localized resources.
     * 
     * @param resID resource ID (string)
     * @param defaultValue default value to be returned if can't be found in resources
     * @return value of resource or passed in default value
     */
    public static String getLocalizedString(Context context, int resID, String defaultValue) {

        String rval;

        try {
            // Only a missing resource falls back; a null context still throws.
            rval = context.getResources().getString(resID);
        } catch (Resources.NotFoundException e) {
            rval = defaultValue;
        }

        return rval;
    }

    /**
     * Load a string from the localized resources by name.
     * 
     * @param resourceName The name of the resource to retrieve.
     * @param defaultValue default value to be returned if can't be found in resources
     * @return value of resource or passed in default value
     */
    public static String getLocalizedString(Context context, String resourceName, String defaultValue) {

        // getIdentifier returns 0 when the name is unknown, which is why zero means use the
        // default.
        int resID = context.getResources().getIdentifier(resourceName, "string", context.getPackageName());

        String value = defaultValue;

        if (resID != 0) {
            value = getLocalizedString(context, resID, defaultValue);
        }

        return value;
    }

    /**
     * Helper which uses the Rave SDK to fetch a localized string
     * @param context the {@link Context}
     * @param key the key to look up
     * @return the localized string
     */
    public static CharSequence getLocalizedRaveAssetString(Context context, CharSequence key) {
        return RaveAssetsContext.getInstance().getString(context, key);
    }

    /**
     * Parse integer out of string.
     * 
     * @param str string to be parsed
     * @param defaultValue default value to be returned if can't be parsed
     * @return parsed integer value or passed in default value
     */
    public static int parseInt(String str, int defaultValue) {
        int val;

        try {
            // A null string also throws NumberFormatException, so it yields the default.
            val = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            val = defaultValue;
            bfgLog.debug(TAG, "Error occurred while parsing integer: " + ex.getMessage());
        }

        return val;
    }

    /**
     * Parse hexadecimal integer out of string.
     * 
     * @param str string to be parsed
     * @param defaultValue default value to be returned if can't be parsed
     * @return parsed integer value or passed in default value
     */
    public static int hexToInt(String str, int defaultValue) {
        int val;

        try {

            if (str != null) {
                // Strip leading hex indicator.
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    // The prefix is stripped here and again inside hexToLong; after one strip
                    // "0x0x1F" becomes "0x1F", and hexToLong strips that prefix too.
                    str = str.substring(2);
                }

                // Keep the low 32 bits of the parsed value.
                val = (int)(hexToLong(str, defaultValue) & 0xFFFFFFFF);
            }
            else {
                val = defaultValue;
            }
        } catch (Exception e) {
            val = defaultValue;
            bfgLog.debug(TAG, "Error occurred while parsing hex integer: " + e.getMessage());
        }

        return val;
    }

    /**
     * Parse long out of string.
     * 
     * @param str string to be parsed
     * @param defaultValue default value to be returned if can't be parsed
     * @return parsed long value or passed in default value
     */
    public static long hexToLong(String str, long defaultValue) {
        long val;

        try {
            if (str != null) {
                // Strip leading hex indicator.
                if (str.startsWith("0x") || str.startsWith("0X")) {
                    str = str.substring(2);
                }

                // Long.parseLong accepts a leading minus sign, so "-1A" yields -26; overflow
                // beyond 64 bits falls back to the default.
                val = Long.parseLong(str, 16);
            }
            else {
                val = defaultValue;
            }
        } catch (Exception e) {
            val = defaultValue;
            bfgLog.debug(TAG, "Error occurred while parsing hex to long: " + e.getMessage());
        }

        return val;
    }

    /**
     * Splits a string around a literal separator and trims each part.
     * 
     * @param stringToSplit The String to be split.
     * @param regex The separator, matched literally.
     * @return An array of Strings split by the separator <code>regex</code>
     */
    public static String[] split(String stringToSplit, String regex) {
        String[] splitString = new String[0];
        if (stringToSplit != null) {
            if (!TextUtils.isEmpty(regex)) {
                // With LITERAL, characters such as "." or "|" are treated as plain separators;
                // trailing empty parts are dropped by Pattern.split.
                splitString = Pattern.compile(regex, Pattern.LITERAL).split(stringToSplit);

                // Trim any extra whitespace from the split strings.
                for (int index = 0; index < splitString.length; index++) {
                    splitString[index] = splitString[index].trim();
                }
            } else {
                // An empty or null separator returns the whole string as the only element,
                // untrimmed.
                splitString = new String[]{ stringToSplit };
            }
        }

        return splitString;
    }
}
