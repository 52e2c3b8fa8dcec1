/*
 * Collects the string, number and byte constants shared across the package: server roots and
 * endpoint paths, request templates, storage and preference keys, push and deep-link keys, store
 * URIs and settings names. Many templates embed VAR_ tokens, and each token holds its own name as
 * its value, so a template's text contains those literal tokens. Constants built from other
 * constants here are constant expressions that the compiler folds into one string. The class holds
 * no state and no methods.
 */
package com.telvator.bfglib;

public class bfgConsts {
    //api consts
    public static final String GOOGLE = "google";
    /**
     * DEFAULT_APPSTORE is the same "google" value as GOOGLE, which is also the value of
     * BFG_CONST_RAVE_GOOGLE_PLUGIN, so a plain string comparison cannot tell these three apart.
     */
    public static final String DEFAULT_APPSTORE = GOOGLE;

    public static final boolean DEFAULT_DEBUG_APP_STORE = false;

    public static final String EVENT_QUEUE = "eventQueue";
    public static final String BFGCONST_GDPR_EVENT_QUEUE = "gdprEventQueue";

    /**
     * A bare count with no unit attached.
     */
    public static final int BFGCONST_MAX_SEND_EVENTS = 1000;
    /**
     * Converts seconds to milliseconds by multiplication; for example, 30 seconds times 1000 gives
     * 30000.
     */
    public static final long MILLISECONDS_PER_SECOND = 1000;
    // Default timeout for GDN requests
    public final static String BFGCONST_GDN_TIMEOUT = "6000";


    /**
     * The mobile server root has no trailing slash and each of the following paths begins with
     * one. Appending a path therefore leaves exactly one separator between the server and the
     * path.
     */
    public static final String BFGCONST_MOBILE_SERVER = "https://mobile.telvator.com";
    public static final String BFGCONST_INSTALL_PATH = "/install/v1/";
    public static final String BFGCONST_SESSION_START_PATH = "/sessionStart/v1/";
    public static final String BFGCONST_SESSION_END_PATH = "/sessionEnd/v1/";
    public static final String BFGCONST_TOKEN_PATH = "/google/v1/getToken/";
    /**
     * Starts with the VAR_SERVER token instead of a fixed host. The language, bundle id and app
     * version follow as separate path segments.
     */
    public static final String BFGCONST_STARTUP_SERVICE = "VAR_SERVER/startup/settings/v1/VAR_LANGUAGE/VAR_BUNDLE_ID/VAR_APP_VERSION";
    /**
     * Combined with a store path, the base gives one full path; for example, "/purchase" plus
     * "/google/v1/" yields "/purchase/google/v1/".
     */
    public static final String BFGCONST_PURCHASE_BASE_PATH = "/purchase";
    public static final String BFGCONST_AMAZON_PURCHASE = "/amazon/v1/";
    public static final String BFGCONST_GOOGLE_PURCHASE = "/google/v1/";
    public static final String BFGCONST_CUSTOM_EVENT_PATH = "/custom/v1/";
    public static final String BFGCONST_BFGCUSTOM_EVENT_PATH = "/bfgCustom/v1/";
    public static final String BFGCONST_GDPR_REPORTING_EVENT_PATH = "VAR_SERVER/consent-reporting/mobile/v1/VAR_BUNDLE_ID";

    public static final String BFGCONST_GDPR_URL_DOMAIN = "https://policy.telvator.com";
    /**
     * Every varying part of this policy path is a token: VAR_SERVER, VAR_APP_STORE, VAR_BUNDLE_ID,
     * VAR_LANGUAGE and VAR_REGION each sit in their own segment.
     */
    public static final String BFGCONST_GDPR_POLICY_PATH = "VAR_SERVER/consent-service/mobile/v1/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";

    public static final String BFGCONST_SERVICE_BASE_PATH = "/serviceCheck/v1/";
    public static final String BFGCONST_ERROR_PATH = "/error/v1/";

    /**
     * Unlike the mobile server root, this one ends with a slash, and BFGCONST_GDN_STATIC_SERVER
     * has no leading slash, so joining the two keeps a single separator.
     */
    public static final String BFGCONST_GDN_SERVER = "https://gdn.telvator.com/";
    public static final String BFGCONST_GDN_STATIC_SERVER = "static/";

    public static final String BFGCONST_REPORTING_CUSTOM_EVENT = "custom";
    public static final String BFGCONST_REPORTING_BFG_CUSTOM_EVENT = "bfgCustom";

    /**
     * Forms an ampersand-joined form body with two pairs, apiKey and payload. Each value is the
     * literal token VAR_API_KEY or VAR_PAYLOAD.
     */
    public static final String BFGCONST_DEFAULT_POST_BODY = "apiKey="+bfgConsts.VAR_API_KEY+"&payload="+bfgConsts.VAR_PAYLOAD;
    /**
     * Builds a query string of 17 key=value pairs joined by "&". The platform pair alone carries a
     * fixed value ("android"); every other value is a VAR_ token. The reference to
     * BFGCONST_PLATFORM_ANDROID, declared further down, is qualified by the class name and is
     * itself a constant, so the whole concatenation folds at compile time. If any referenced
     * constant stopped being a constant expression, this field could pick up null during class
     * initialization.
     */
    public static final String BFGCONST_STANDARD_PARAMS = "bfgudid=" + bfgConsts.VAR_UDID +
                                                          "&bfglib=" + bfgConsts.VAR_BFG_VER +
                                                          "&bundleID=" + bfgConsts.VAR_BUNDLE_ID +
                                                          "&datetime=" + bfgConsts.VAR_TIMESTAMP_PST +
                                                          "&language=" + bfgConsts.VAR_LANGUAGE +
                                                          "&resolution=" + bfgConsts.VAR_RESOLUTION +
                                                          "&platform=" + bfgConsts.BFGCONST_PLATFORM_ANDROID +
                                                          "&appStore=" + bfgConsts.VAR_APP_STORE +
                                                          "&userID=" + bfgConsts.VAR_USERID +
                                                          "&appVersion=" + bfgConsts.VAR_APP_VERSION +
                                                          "&countryCode=" + bfgConsts.VAR_COUNTRY_CODE +
                                                          "&deviceCarrier=" + bfgConsts.VAR_DEVICE_CARRIER +
                                                          "&osVersion=" + bfgConsts.VAR_OS_VER +
                                                          "&apiLevel=" + bfgConsts.VAR_API_LEVEL +
                                                          "&deviceBrand=" + bfgConsts.VAR_DEVICE_BRAND +
                                                          "&deviceModel=" + bfgConsts.VAR_DEVICE_MODEL +
                                                          "&deviceIdiom=" +bfgConsts.VAR_DEVICE_IDIOM;
    public static final String BFGCONST_PLATFORM_ANDROID = "android";
    
    public static final String INVALID_BFGUDID = "0000000000000000000000000000000000000000";

    public static final long BFGCONST_RESET_PLAY_SESSION_DELTA = 30;

    public static final String BFGCONST_VOLATILE_RAVE_ID = "volatileRaveId";
    public static final String BFGCONST_RAVE_ID = "raveID";
    public static final String BFGCONST_TOKEN = "token";
    public static final String BFGCONST_FIRST_LAUNCH_KEY = "first_launch";
    public static final String BFGCONST_DEVICE_INFO = "deviceInfo";

    // Rave authentication plugins
    public static final String BFG_CONST_RAVE_BIG_FISH_PLUGIN = "big_fish";
    /**
     * Authentication plugin names. "none" and "unknown_auth" stand for the unauthenticated and
     * unrecognized cases.
     */
    public static final String BFG_CONST_RAVE_FACEBOOK_PLUGIN = "facebook";
    public static final String BFG_CONST_RAVE_GOOGLE_PLUGIN = "google";
    public static final String BFG_CONST_RAVE_NOT_AUTHENTICATED = "none";
    public static final String BFG_CONST_RAVE_UNKNOWN_PLUGIN = "unknown_auth";

    public static final String BFG_URL_NAVIGATION_TAG = "bfg_nav_tag";
    public static final String BFG_REDIRECT_URL = "BFG_REDIRECT_URL";
    public static final String BFG_MEASUREMENT_API_LINK = "measurementapi.com";
    public static final String BFG_HAS_OFFERS_LINK = "hastrk3.com";
    public static final String BFG_TUNE_LINK = "tlnk.io";
    public static final String BFG_ANONYMOUS_ARRAY_KEYNAME = "unnamed-array";
    /**
     * Names for the default, first-launch, upgrade and override groups of settings.
     */
    public static final String BFG_DEFAULT_SETTINGS = "bfg_default_settings";
    public static final String BFG_FIRST_LAUNCH_SETTINGS = "bfg_first_launch_settings";
    public static final String BFG_UPGRADE_SETTINGS = "bfg_upgrade_settings";
    public static final String BFG_OVERRIDE_SETTINGS = "bfg_override_settings";
    public static final String BFG_U1LINK_BUNDLEIDSUFFIX = "BFGLIBBUNDLEIDSUFFIX";
    public static final String BFG_U1LINK_UDID = "BFGLIBUDID";
    public static final String BFG_U1LINK_SOURCE_TYPE = "BFGLIBSOURCETYPE";
    public static final String BFG_SETTING_TUNE_DEBUG_MODE_OVERRIDE = "tune_debug_mode_override";

    // Push Keys
    public static final String BFG_CONST_PUSH_MESSAGE_KEY = "message";
    public static final String BFG_CONST_PUSH_TITLE_KEY = "title";
    public static final String BFG_CONST_PUSH_PAYLOAD_KEY = "payload";
    public static final String BFG_CONST_PUSH_OPENED_FROM_PUSH_KEY = "opened_from_push";
    public static final String BFG_CONST_PUSH_COLLAPSE_KEY = "collapse_key";
    public static final String BFG_CONST_PUSH_DO_NOT_COLLAPSE = "do_not_collapse";
    public static final String BFG_CONST_PUSH_CHANNEL_NAME = "channel_name";
    public static final String BFG_CONST_PUSH_TRACKING_ID_KEY = "id";
    public static final String BFG_CONST_PUSH_TRACKING_KEY = "tracking";
    public static final String BFG_CONST_PUSH_UPSIGHT_MESSAGE_ID = "message_id";

    // Deep Linking
    public static final String BFG_CONST_REFERRAL_CHANNEL_SOURCE = "referral";

    // Vars
    public static final String VAR_SERVER = "VAR_SERVER";
    public static final String VAR_SUPPORT_ID = "VAR_SUPPORT_ID";
    public static final String VAR_COUNTRY_CODE = "VAR_COUNTRY_CODE";
    public static final String VAR_OS_VER = "VAR_OS_VER";
    public static final String VAR_API_LEVEL = "VAR_API_LEVEL";
    public static final String VAR_DEVICE_BRAND = "VAR_DEVICE_BRAND";
    public static final String VAR_DEVICE_MODEL = "VAR_DEVICE_MODEL";
    public static final String VAR_DEVICE_CARRIER = "VAR_DEVICE_CARRIER";
    public static final String VAR_DEVICE_IDIOM = "VAR_DEVICE_IDIOM";
    public static final String VAR_BFG_VER = "VAR_BFG_VER";
    /**
     * Formats an int as eight lowercase hex digits, zero-padded; applied to BFGLIB_VERSION_6_7_1_0
     * it gives "06070100".
     */
    public static final String VAR_BFG_VER_FMT = "%08x";
    public static final String VAR_UDID = "VAR_UDID";
    public static final String VAR_BUNDLE_ID = "VAR_BUNDLE_ID";
    public static final String VAR_API_KEY = "VAR_API_KEY";
    public static final String VAR_APP_STORE = "VAR_APP_STORE";
    public static final String VAR_RESOLUTION = "VAR_RESOLUTION";
    public static final String VAR_TIMESTAMP_PST = "VAR_TIMESTAMP_PST";
    public static final String VAR_TIMESTAMP_CUR = "VAR_TIMESTAMP_CUR";
    public static final String VAR_LANGUAGE = "VAR_LANGUAGE";
    public static final String VAR_PAYLOAD = "VAR_PAYLOAD";
    public static final String VAR_APP_VERSION = "VAR_APP_VERSION";
    public static final String VAR_USERID = "VAR_USERID";
    public static final String VAR_BUNDLE_ID_SUFFIX = "VAR_BUNDLE_ID_SUFFIX";
    public static final String VAR_REGION = "VAR_REGION";


    public static final String BFGCONST_MTS_KT_QUEUE_SIZE = "mts_queue_size";

    /**
     * 10 × 1024 × 1024 = 10,485,760. This is computed in int arithmetic and fits before it is
     * widened to long.
     */
    public static final long BFGCONST_HTTP_RESPONSE_CACHE_SIZE = 10 * 1024 * 1024;

    // BFG Tracking event
    public static final String BFGCONST_HMID = "hmid";
    public static final String BFGCONST_GOOGLE_AID_QUERY_PARAMETER = "google_aid";
    public static final String BFGCONST_ANDROID_ID_QUERY_PARAMETER = "android_id";

    // GDPR
    public static final String BFGCONST_GDPR_PREFS_TAG = "gdpr";
    public static final String BFGCONST_GDPR_POLICIES_HAVE_BEEN_FETCHED_SUCCESSFULLY = "policiesHaveBeenFetchedSuccessfully";

    /**
     * Matches a single character outside ASCII letters and digits; replacing every match with ""
     * turns "a.b-c_1" into "abc1".
     */
    public static final String BFG_CONST_NON_ALPHANUMERIC_CHARS_REGEX = "[^A-Za-z0-9]";
    public static final String BFG_CONSTS_PURCHASE = "purchase";
    public static final String BFG_CONSTS_RESULT = "result";
    public static final String BFG_CONST_OK = "ok";
    public static final String BFG_CONST_FAILED = "failed";

    public static final String BFG_CONST_PUSH_REPORTING_BASE_PATH = "/mkt/v2/";
    public static final String BFG_CONST_PUSH_REPORTING_ENDPOINT = "/msgtracking";
    public static final String BFG_CONST_BF_PUSH_CHANNEL_SOURCE = "BFpush";
    /**
     * The three environment names are "prod", "stage" and "int".
     */
    public static final String MESSAGE_ENV_PROD = "prod";
    public static final String MESSAGE_ENV_STAGE = "stage";
    public static final String MESSAGE_ENV_INT = "int";

    public static final String BFGCONST_SESSION_REPORTING_BASE_PATH = "/reporting";
    public static final String BFGCONST_SESSION_NON_KPI_REPORTING_BASE_PATH = "/telemetry";


    // Retention Combos - Day 1 and Day 3
    public static final String BFG_CONST_DAY_ONE_RETENTION = "D1";
    public static final String BFG_CONST_DAY_THREE_RETENTION = "D3";

    // Amazon stores
    public static final String AMAZON = "amazon";
    public static final String GAMEFINDER_GOOGLE_STORE_URI = "market://details?id=com.telvator.gamesappAndroidGoogleFree";
    public static final String GAMEFINDER_AMAZON_STORE_URI = "amzn://apps/android?p=com.telvator.gamesappAndroidAmazonFree";
    public static final String BFGCONST_GOOGLE_PLAY_MARKET_URI_SCHEME = "market";
    public static final String BFGCONST_AMAZON_STORE_URI_SCHEME = "amzn";

    /**
     * The VAR_COUNTRY_CODE token sits inside the host name of each of these three URLs. The
     * support URL also carries VAR_SUPPORT_ID in its query string.
     */
    public static final String BFGCONST_PRIVACY_URL = "http://www.telvator.VAR_COUNTRY_CODE/company/privacy.html";
    public static final String BFGCONST_TERMS_URL = "http://www.telvator.VAR_COUNTRY_CODE/company/terms.html";
    public static final String BFGCONST_SUPPORT_URL = "http://www.telvator.VAR_COUNTRY_CODE/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";

    public static final String BFGCONST_GOOGLE_PLAY_MARKET_DETAILS = "details";
    public static final String BFGCONST_GOOGLE_PLAY_MARKET_COLLECTION = "collection";

    // bfgads table column names
    public static final String BFGADS_BEGIN_DATE = "start_datetime";
    public static final String BFGADS_END_DATE = "end_datetime";

    /**
     * Amazon Specific Constants
     */
    static final String kPathSeparator = "/";
    /**
     * Package-private, like the constants below it, so these are visible only to classes in
     * com.telvator.bfglib.
     */
    static final String kQueryStringSeparator = "?";

    static final String kGooglePlayProductDetailsURL = "http://play.google.com/store/apps/details";
    static final String kGooglePlaySearchAppsURL = "http://play.google.com/store/search";
    static final String kGooglePlayCollection = "http://play.google.com/store/apps/collection";

    static final String kAmazonRetailWebsiteURL = "http://www.amazon.com/gp/mas/dl/android";

    /**
     * A prefix ending in an underscore, so whatever follows is appended directly after it.
     */
    public static final String BFGCONST_GOOG_KEY = "google_rsa_key_";
    public static final byte[] CONST_BYTE_KEY = "{}".getBytes();
    // game finder content provider URIs
    public static final String kGameFinderURIAmazon = "com.telvator.gamesappandroidamazonfree://";
    public static final String kGameFinderURIGoogle = "com.telvator.gamesappandroidgooglefree://";

    // Rewarded Video
    public static final String BFGCONST_VIDEO_LOCATION = "videoLocation";
    public static final String BFGCONST_VIDEO_PROVIDER = "provider";
    public static final String BFGCONST_WATCHED_VIDEO = "watchedVideo";
    public static final String BFGCONST_REWARDED_VIDEO = "rewardedVideo";
}
