package com.telvator.bfglib.bfgutils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgpurchase.bfgPurchaseGoogle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static helpers shared by every part of the library: app and device facts, resources looked up
 * by name, the persisted settings file, URL keywords and threads.
 */
public class bfgUtils {
    private static final String TAG = bfgUtils.class.getSimpleName();

    /**
     * This holds the application context, never the activity, so keeping it static does not keep
     * an activity alive.
     */
    private static Context sContext;
    /**
     * There is a single thread, so background tasks run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService sBackgroundExecutor = Executors.newSingleThreadExecutor();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Takes the application context of the game's activity; called again when the library's own
     * activities start.
     */
    public static void initialize() {
        Context context = bfgManager.getBaseContext();
        if (context != null) {
            sContext = context.getApplicationContext();
        }
    }

    /**
     * This retries initialize on every call until it succeeds. Before bfgManager has a base
     * context it returns null, and callers must cope with that.
     */
    private static Context getContext() {
        if (sContext == null) {
            initialize();
        }
        return sContext;
    }

    // MARK: app and device

    public static String bfgUDID() {
        // Returns INVALID_BFGUDID until a UDID has been stored in the settings.
        return bfgSettings.getString(bfgSettings.BFG_SETTING_BFGUDID, bfgConsts.INVALID_BFGUDID);
    }

    public static String getAppIdentifier() {
        Context context = getContext();
        return context != null ? context.getPackageName() : null;
    }

    /**
     * With no context yet, the call inside the try throws, so this returns null in that case as
     * well.
     */
    private static PackageInfo getPackageInfo() {
        Context context = getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            bfgLog.w(TAG, "No package info: " + e.getMessage());
            return null;
        }
    }

    /**
     * The version code as a decimal string, or null when it cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static String getAppVersionCode() {
        PackageInfo info = getPackageInfo();
        return info != null ? String.valueOf(info.versionCode) : null;
    }

    public static String getAppVersionName() {
        PackageInfo info = getPackageInfo();
        return info != null ? info.versionName : null;
    }

    public static String userPreferredLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceCarrier() {
        Context context = getContext();
        // Any step may yield null. The result is then the empty string, never null.
        TelephonyManager tm = context != null ? (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE) : null;
        String carrier = tm != null ? tm.getNetworkOperatorName() : null;
        return carrier != null ? carrier : "";
    }

    public static boolean isTablet() {
        Context context = getContext();
        // Masks the size bits out of screenLayout. Large (3) and xlarge (4) count as tablets;
        // small (1) and normal (2) do not.
        return context != null && (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getDeviceIdiom() {
        return isTablet() ? "tablet" : "phone";
    }

    /**
     * "WIDTHxHEIGHT" in pixels; with inDp true, in density-independent pixels.
     */
    public static String getResolution(boolean inDp) {
        Context context = getContext();
        if (context == null) {
            // Returns 0x0 rather than null, so VAR_RESOLUTION still gets a value.
            return "0x0";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        if (inDp) {
            // Example: 1080x1920 at density 2.625 gives 411.4 and 731.4, rounded to 411x731.
            width = Math.round(width / metrics.density);
            height = Math.round(height / metrics.density);
        }
        return width + "x" + height;
    }

    /**
     * The advertising id, or null when there is none or the player has limited ad tracking.
     */
    public static String googleAid() {
        // An id is returned only when its enabled flag was stored as true. A missing flag counts
        // as disabled.
        if (!bfgSettings.getBoolean(bfgSettings.BFG_SETTING_GAID_ENABLED, false)) {
            return null;
        }
        return bfgSettings.getString(bfgSettings.BFG_SETTING_GAID, null);
    }

    public static String amazonAid() {
        if (!bfgSettings.getBoolean(bfgSettings.BFG_SETTING_AAID_ENABLED, false)) {
            return null;
        }
        return bfgSettings.getString(bfgSettings.BFG_SETTING_AAID, null);
    }

    public static String getUniqueIdentifier() {
        Context context = getContext();
        return context != null ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
    }

    // MARK: resources by name

    public static int getResourceId(Context context, String type, String name) {
        // 0 means "not found", the same value getIdentifier returns for an unknown name.
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * The string resource of that name, or the name itself when there is none.
     */
    public static String getStringFromRes(String name) {
        Context context = getContext();
        int id = getResourceId(context, "string", name);
        // With no context the id is 0, so this also falls back to the name. The result is null
        // only when the name is null.
        return id != 0 ? context.getString(id) : name;
    }

    /**
     * The colour resource of that name, or transparent when there is none.
     */
    @SuppressWarnings("deprecation")
    public static int getColorFromRes(String name) {
        Context context = getContext();
        int id = getResourceId(context, "color", name);
        // Transparent is also the result when there is no context, since the id is then 0.
        return id != 0 ? context.getResources().getColor(id) : Color.TRANSPARENT;
    }

    /**
     * Parses the raw resource of that name (a JSON file) as bfgSettings reads JSON; null when the
     * resource is absent or unreadable.
     */
    public static Hashtable<String, Object> getJSONObjectFromRes(String name) {
        Context context = getContext();
        int id = getResourceId(context, "raw", name);
        if (id == 0) {
            return null;
        }
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(id);
            return bfgSettings.readFromJSON(bfgFileUtils.readStreamToString(in), null);
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to read resource " + name, e);
            return null;
        } finally {
            // A stream that never opened is null here, and closeQuietly skips it.
            closeQuietly(in);
        }
    }

    // MARK: persisted tables

    /**
     * Reads the table saved under that name in the app's private files; the table passed in is
     * returned when nothing was saved or there is no context yet.
     */
    public static Hashtable<String, Object> readFromDisk(Context context, String name, Hashtable<String, Object> table) {
        if (context == null) {
            return table;
        }
        // This is the same directory openFileOutput writes to, so readFromDisk and writeToFile
        // address the same file by name.
        File file = new File(context.getFilesDir(), name);
        if (!file.exists()) {
            return table;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Hashtable<String, Object> stored = bfgSettings.readFromJSON(bfgFileUtils.readStreamToString(in), null);
            // A file that parses to null falls back to the table passed in, like a missing file.
            return stored != null ? stored : table;
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to read " + name, e);
            return table;
        } finally {
            closeQuietly(in);
        }
    }

    public static void writeToFile(Context context, String name, Hashtable<String, Object> table) {
        if (context == null || table == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces the file's contents, so each call writes the whole table as
            // UTF-8 JSON.
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            out.write(bfgSettings.writeToJSON(table).getBytes("UTF-8"));
        } catch (Exception e) {
            bfgLog.e(TAG, "Unable to write " + name, e);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Close errors are swallowed so they cannot replace the result or the exception of the try
     * block.
     */
    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (Exception ignored) {}
    }

    // MARK: threads

    public static void runTaskOnBackgroundThread(Runnable task) {
        sBackgroundExecutor.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        // On the main thread the task runs at once and has finished before this returns. Otherwise
        // it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            sMainHandler.post(task);
        }
    }

    // MARK: URLs

    /**
     * The server named by the setting (or the default) put into the template, then the other
     * VAR_* keywords filled in.
     */
    public static String standardizeGetURL(String serverSettingKey, String defaultServer, String template) {
        String server = bfgSettings.getString(serverSettingKey, defaultServer);
        // The server goes in first, so any keywords inside the server value are filled as well.
        // template must not be null.
        return replaceURLKeywords(null, null, template.replace(bfgConsts.VAR_SERVER, server), null);
    }

    public static String replaceString(String source, String token, String value) {
        if (source == null || token == null) {
            return source;
        }
        // A null value removes the token. A null source or token returns source unchanged.
        return source.replace(token, value != null ? value : "");
    }

    /**
     * Fills the VAR_* keywords of bfgConsts with this app's and device's values; the API key and
     * payload replace VAR_API_KEY and VAR_PAYLOAD when given. VAR_USERID is left for the caller.
     */
    public static String replaceURLKeywords(String apiKey, String payload, String url, Object extra) {
        if (url == null) {
            return null;
        }
        String bundleId = getAppIdentifier();
        // Example: "com.telvator.relicracegoog" gives the suffix "relicracegoog". An id without a
        // dot is used whole.
        String suffix = bundleId != null && bundleId.lastIndexOf('.') >= 0 ? bundleId.substring(bundleId.lastIndexOf('.') + 1) : bundleId;
        SimpleDateFormat pst = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Los Angeles time, switching between standard and daylight time by date. The US locale
        // keeps the digits ASCII.
        pst.setTimeZone(TimeZone.getTimeZone("America/Los_Angeles"));
        String result = url;
        // When no key or payload is given, VAR_API_KEY and VAR_PAYLOAD stay in the URL as they
        // are.
        if (apiKey != null) result = replaceString(result, bfgConsts.VAR_API_KEY, apiKey);
        if (payload != null) result = replaceString(result, bfgConsts.VAR_PAYLOAD, payload);
        result = replaceString(result, bfgConsts.VAR_BUNDLE_ID_SUFFIX, suffix);
        result = replaceString(result, bfgConsts.VAR_BUNDLE_ID, bundleId);
        result = replaceString(result, bfgConsts.VAR_UDID, bfgUDID());
        result = replaceString(result, bfgConsts.VAR_BFG_VER, String.format(bfgConsts.VAR_BFG_VER_FMT, bfgLibPrefix.BFGLIB_VERSION_CURRENT));
        result = replaceString(result, bfgConsts.VAR_TIMESTAMP_PST, pst.format(new Date()));
        // Whole seconds, truncated by integer division.
        result = replaceString(result, bfgConsts.VAR_TIMESTAMP_CUR, String.valueOf(System.currentTimeMillis() / bfgConsts.MILLISECONDS_PER_SECOND));
        result = replaceString(result, bfgConsts.VAR_LANGUAGE, userPreferredLanguage());
        result = replaceString(result, bfgConsts.VAR_RESOLUTION, getResolution(false));
        // The purchase singleton is asked only when the URL contains this keyword.
        if (result.contains(bfgConsts.VAR_APP_STORE)) {
            result = replaceString(result, bfgConsts.VAR_APP_STORE, bfgPurchase.sharedInstance().getAppstoreName().toLowerCase(Locale.US));
        }
        result = replaceString(result, bfgConsts.VAR_APP_VERSION, getAppVersionName());
        // VAR_COUNTRY_CODE and VAR_REGION both get the default locale's country.
        result = replaceString(result, bfgConsts.VAR_COUNTRY_CODE, Locale.getDefault().getCountry());
        result = replaceString(result, bfgConsts.VAR_REGION, Locale.getDefault().getCountry());
        result = replaceString(result, bfgConsts.VAR_DEVICE_CARRIER, getDeviceCarrier());
        result = replaceString(result, bfgConsts.VAR_DEVICE_BRAND, Build.MANUFACTURER);
        result = replaceString(result, bfgConsts.VAR_DEVICE_MODEL, Build.MODEL);
        result = replaceString(result, bfgConsts.VAR_DEVICE_IDIOM, getDeviceIdiom());
        result = replaceString(result, bfgConsts.VAR_OS_VER, Build.VERSION.RELEASE);
        result = replaceString(result, bfgConsts.VAR_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));
        return result;
    }

    /**
     * Fills the keywords of a universal link: bundle id suffix, UDID and the source type.
     */
    public static String replace_U1LINK_Keywords(String url, String sourceType) {
        String bundleId = getAppIdentifier();
        String suffix = bundleId != null && bundleId.lastIndexOf('.') >= 0 ? bundleId.substring(bundleId.lastIndexOf('.') + 1) : bundleId;
        // A null url comes back as null.
        String result = replaceString(url, bfgConsts.BFG_U1LINK_BUNDLEIDSUFFIX, suffix);
        result = replaceString(result, bfgConsts.BFG_U1LINK_UDID, bfgUDID());
        return replaceString(result, bfgConsts.BFG_U1LINK_SOURCE_TYPE, sourceType);
    }

    // MARK: intents

    public static boolean isIntentFromDeepLink(Intent intent) {
        // Only VIEW intents that carry a data URI count as deep links.
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null;
    }

    public static String getDeepLinkUrl(Intent intent) {
        return intent != null ? intent.getDataString() : null;
    }

    // MARK: dates and hashes

    public static String toUTCDateTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        // The output is always in UTC with a literal Z, whatever the device's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * True when now lies between the two dates (RFC 3339 text); a missing bound is open, and an
     * unreadable one turns the feature off.
     */
    public static boolean isDateEnabled(String beginDate, String endDate) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
        Date now = new Date();
        try {
            // before and after are strict, so a time equal to either bound counts as inside the
            // range.
            if (beginDate != null && now.before(format.parse(beginDate))) {
                return false;
            }
            if (endDate != null && now.after(format.parse(endDate))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            bfgLog.w(TAG, "Unreadable date range " + beginDate + " - " + endDate);
            // A bound that cannot be parsed makes the whole range false, even when the other bound
            // is valid.
            return false;
        }
    }

    public static String sha1StringAsHex(String text) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x on a negative byte prints its unsigned value, always two lowercase digits.
            // SHA-1's 20 bytes give 40 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // MARK: store key

    /**
     * The store's public key ships hidden and cannot be decrypted here, so the purchase code is
     * told the key is unavailable.
     */
    public static void getAndroidStoreKey() {
        bfgLog.e(TAG, "The store key cannot be decrypted.");
        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(bfgPurchaseGoogle.NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null), 0);
    }
}
