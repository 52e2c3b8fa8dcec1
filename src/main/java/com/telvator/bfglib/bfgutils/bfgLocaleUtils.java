package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Locale;

public class bfgLocaleUtils {

    private static final String TAG = "bfgLocaleUtils";
    private static final int BFG_CURRENT_LOCALE_INDEX = 0;

    private static final bfgLocaleUtils sSharedInstance = new bfgLocaleUtils();

    /**
     * Cache keyed by the requested locale, never evicted; it is not synchronized, so concurrent
     * callers can both build and store resources for the same locale.
     */
    private static final HashMap<Locale, Resources> sLocaleResourcesMap = new HashMap<Locale, Resources>();

    private bfgLocaleUtils() {
    }

    public static bfgLocaleUtils getInstance() {
        return sSharedInstance;
    }

    /**
     * Returns the {@link Resources} for the requested {@link Locale} if successful. Else null.
     * Note, if locale is null then the (English) {@link Locale#US} resources will be returned.
     * @param context the {@link Context} to use for fetching resources
     * @param locale the requested {@link Locale}
     * @return the {@link Resources} for the requested {@link Locale} if successful. Else null.
     */
    @Nullable
    public Resources getLocaleBasedResources(Context context, Locale locale) {
        Resources localeBasedResources = null;

        if (locale == null) {
            locale = Locale.US;
            bfgLog.e(TAG, "Null locale received. Returning default (English) locale resources");
        }

        if (context == null) {
            bfgLog.e(TAG, "Unable to retrieve " + locale.getLanguage() +
                    " resources. Null Context received.");
        } else if (sLocaleResourcesMap.containsKey(locale)) {
            localeBasedResources = sLocaleResourcesMap.get(locale);
        } else {
            // createConfigurationContext only exists from API 17; older versions always build US
            // resources whatever locale was asked for, and cache them under the requested key.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                // Save the original Locale
                Locale originalLocale;
                LocaleList originalLocales = null;
                // This is the context's live configuration object, so setLocale below mutates it
                // and must be undone afterwards.
                Configuration config = context.getResources().getConfiguration();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    originalLocales = config.getLocales();
                    originalLocale = originalLocales.get(BFG_CURRENT_LOCALE_INDEX);
                } else{
                    //noinspection deprecation
                    originalLocale = config.locale;
                }

                // Set the new Locale to get its resources
                config.setLocale(locale);
                Context localeContext = context.createConfigurationContext(config);
                localeBasedResources = localeContext.getResources();

                // Put the original Locale back on the configuration, with the whole list from N on
                config.setLocale(originalLocale);
                if (originalLocales != null) {
                    config.setLocales(originalLocales);
                }
                // The returned context is discarded; the call only follows the restoring
                // setLocale, which is what puts the original locale back on the shared
                // configuration.
                context.createConfigurationContext(config);
            } else {
                Configuration config = new Configuration();
                config.setToDefaults();
                config.locale = Locale.US;
                // A fresh DisplayMetrics has default density and size values, not the device's, so
                // dimension lookups from these resources may differ.
                localeBasedResources = new Resources(context.getAssets(), new DisplayMetrics(), config);
            }

            sLocaleResourcesMap.put(locale, localeBasedResources);
        }

        return localeBasedResources;
    }
}
