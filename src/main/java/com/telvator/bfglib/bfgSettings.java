/*
 * Holds the library's key/value settings in one shared instance with two hashtables: a base table
 * persisted under the "bfglib_settings" preferences name, and an override table loaded from a
 * bundled resource. Static accessors reach the instance through getSharedInstance(), look in the
 * override table first, and turn raw values into typed results with caller defaults. Changes go
 * through set(), which posts NOTIFICATION_BFGSETTING_CHANGED after updating the table. The base
 * table is written to disk on a background thread when write() is called or when the app pause or
 * stop notification arrives. readFromJSON and writeToJSON convert between JSON text and the nested
 * Hashtable/Vector shape the tables use.
 */
package com.telvator.bfglib;

import android.content.Context;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgReadWriteLock;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class bfgSettings {
	private static final String TAG = "bfgSettings";
	private static final String BFGLIB_PREFERENCES = "bfglib_settings";
	private static final String BFGLIB_OVERRIDE_PREFERENCES = "bfglib_settings_override";
	/**
	 * Context used by loadFromDisk; set by initializeWithContext, or taken from bfgManager's
	 * working context if still null when loading.
	 */
	private static Context mContext;

	/**
	 * Name of the notification set() posts after each change; its userInfo holds "key", plus
	 * "value" unless the key was removed.
	 */
	public static final String NOTIFICATION_BFGSETTING_CHANGED = "NOTIFICATION_BFGSETTING_CHANGED";

	public static final String BFG_SETTING_UID = "UID";
	public static final String BFG_SETTING_BFGUDID = "BFGUDID";
	public static final String BFG_SETTING_VMODE = "vmode";
	public static final String BFG_SETTING_PLAYHAVEN = "playhaven";
	public static final String BFG_SETTING_STORE_KEY = "android_store_key";
	public static final String BFG_SETTING_KONTAGENT = "kontagent";
    public static final String BFG_SETTING_GDN = "bfg_gdn";
    public static final String BFG_SETTING_RAVE = "rave";
	public static final String BFG_SETTING_APP_STORE = "app_store";
	public static final String BFG_SETTING_DEBUG_APP_STORE = "purchaseDebugMode";
	public static final String BFG_SETTING_PLACEMENT_DEBUG_MODE = "placementDebugMode";
	public static final String BFG_SETTING_LAST_KNOWN_SESSION_DURATION = "session_duration";
	public static final String BFG_SETTING_RATING_ENABLED = "ratings_prompt";
	public static final String BFG_SETTING_RATING_USED = "rating_happened";
	public static final String BFG_SETTING_DEFAULT_IAP_APPID = "iap_default_product_id";
	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SET = "local_notification_set";
	public static final String BFG_SETTING_LOCAL_NOTIFICATION_SEQUENCE_ID = "local_notification_sequence_id";
	public static final String BFG_SETTING_NOTIFICATION_PROMPTS = "notification";
	public static final String BFG_SETTING_APP_ID = "app_store_id";
	public static final String BFG_SETTING_REVIEW_URL = "review_url";
	public static final String BFG_SETTING_RATING_URL = "rating_url";
	public static final String BFG_SETTING_CRASH_ANALYTICS = "crashanalytics";
	public static final String BFG_SETTING_HASOFFERS = "hasoffers";
	public static final String BFG_OVERRIDE_APP_NAME = "bfg_override_app_name";
	public static final String BFG_TOAST_ENABLED = "bfg_toast_enabled";
	public static final String BFG_DEFERRED_DEEP_LINK = "bfg_deferred_deep_link";
	public static final String BFGSETTING_NEWSLETTER_SENT = "newsletter_subscribed";
	public static final String BFG_UA_TEST_SCRIPT_PATH = "ua_test_script_path";
	public static final String BFG_UA_TEST_DATABASE_PATH = "ua_test_database_path";
	public static final String BFG_SETTING_MOBILE_SERVICE_DBG = "mts_serverdomain";
	public static final String BFG_SETTING_GAME_SERVICE_TOKEN = "game_service_token";
	public static final String BFG_SETTING_GAME_SERVICE_TOKEN_ENVIRONMENT = "game_service_token_environment";
	public static final String BFG_SETTING_GAME_SERVICE_IDENTIFIER = "game_service_identifier";
	public static final String BFG_SETTING_MOCK_VOLLEY_PATH = "mock_volley_path";
	public static final String BFG_SETTING_REPORTING_PERCENTAGE = "reportingPercentage";
	public static final String BFG_SETTING_AUTHFLOW_REPORTING_PERCENTAGE = "authFlowReportingSamplePercentage";
	public static final String BFG_SETTING_JAILED_SKUS = "jailed_skus";
	public static final String BFG_SETTING_REPORTING_PRICE_OVERRIDE = "reporting_price_override";
	public static final String BFG_SETTING_MESSAGE_ENV = "message_env";
	public static final String BFG_SETTING_GDN_TIMEOUT = "gdnt";

	public static final String BFGPROMODASHBOARD_SETTING_TRIGGER_COUNTDOWN = "dashboard_show_after_this_many_runs";
	public static final String BFGPROMODASHBOARD_SETTING_LAST_SHOWN_DTM = "dashboard_last_shown_dtm";
	public static final String BFGPROMODASHBOARD_SETTING_TIMEOUT = "dashboard_timeout";
	public static final String BFGPROMODASHBOARD_SETTING_ENABLED = "dashboard_active";

	public static final String BFG_SETTING_AAID = "AmazonAdvertisingID";
	public static final String BFG_SETTING_AAID_ENABLED = "amazonAdvertisingEnabled";
	public static final String BFG_SETTING_GAID = "GoogleAdvertisingID";
	public static final String BFG_SETTING_GAID_ENABLED = "googleAdvertisingEnabled";
	public static final String BFG_SETTING_SESSION_ID = "session_id";
	public static final String BFGSETTING_AMZN_USERID = "iap_amzn_user_id";
	public static final String BFG_SETTING_TIME_MANAGER_DELTA_IN_MILLISECONDS = "time_manager_delta";
	public static final String BFG_SETTING_SESSION_STARTTIME = "session_starttime";
	public static final String BFG_SETTING_SESSION_ENDTIME = "session_endtime";
	public static final String BFG_SETTING_SESSION_PLAYTIME = "game_playtime";
	public static final String BFG_SETTING_GDPR_URL_DOMAIN_DBG = "gdpr_serverdomain";

	/**
	 * Single instance created by initialize(); every static accessor reaches it through
	 * getSharedInstance().
	 */
	private static bfgSettings sSharedInstance = null;

	/**
	 * Base settings: disk contents merged with bundled defaults and values from set(); this is the
	 * only table saveToFile writes.
	 */
	private Hashtable<String, Object> mSettings;
	/**
	 * Values from the bfg_override_settings resource; a non-null entry here hides the same key in
	 * mSettings for every get call, and set() never writes here.
	 */
	private Hashtable<String, Object> mOverrideSettings;
	/**
	 * Guards both tables: set and the loaders take the write lock, while get and the background
	 * save take the read lock.
	 */
	private final bfgReadWriteLock mReadWriteLock = new bfgReadWriteLock();

	/**
	 * Reads in settings file that were saved to disk if it exists.
	 */
	public static synchronized void initialize() {
	    // Synchronized like getSharedInstance(), so no other thread sees the instance before its
	    // tables exist, and only one instance is built.
	    if (sSharedInstance == null) {
			sSharedInstance = new bfgSettings();

			// Both tables must exist before loadFromDisk, which passes mSettings to readFromDisk
			// as its fallback, and before get(), which reads mOverrideSettings directly.
			sSharedInstance.mSettings = new Hashtable<String, Object>();
			sSharedInstance.mOverrideSettings = new Hashtable<String, Object>();
			sSharedInstance.loadFromDisk();

			bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
	    }

		// Registers notificationResignation for both the pause and stop notifications, so the base
		// table is saved on either event.
		if (sSharedInstance != null) {
			NSNotificationCenter center = NSNotificationCenter.defaultCenter();
			if (center != null) {
				center.addObserver(sSharedInstance, "notificationResignation", "bfg_app_pause", null);
				center.addObserver(sSharedInstance, "notificationResignation", "bfg_app_stop", null);
			}
		}
	}
	
	/**
	 * Stores the context before initialize() so that loadFromDisk uses it instead of falling back
	 * to bfgManager.getWorkingContext(); this only has an effect on the call that creates the
	 * instance.
	 */
	public static void initializeWithContext(Context context) {
		mContext = context;
	    initialize();
	}

	/**
	 * Synchronized on the class like initialize(), so a caller racing the first initialization
	 * waits for the finished instance rather than seeing null.
	 */
	private static synchronized bfgSettings getSharedInstance() {
		if (sSharedInstance == null) {
	    	initialize();
	    }

	    return sSharedInstance;
	}

	/**
	 * Loads the app settings file out of the app package.
	 * @param fileName	filename with no extension.
	 */
	public static void loadSettingsFromFile(String fileName) {
		// Defaults are merged into the base table before the override resource is reloaded; the
		// two steps touch different tables, and get() consults overrides first either way.
		bfgSettings sharedSettings = getSharedInstance();
		sharedSettings.loadDefaults(fileName);
		sharedSettings.loadOverrideSettings();

		bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
	}

	/** Method used to write settings (if any) to disk. */
	public static void write() {
		getSharedInstance().saveToFile();
	}

	/**
	 * Set and map value to key.
	 * @param key key.
	 * @param value object to be stored in the table representing the key.
	 */
	public static void set(String key, Object value) {
	    bfgSettings sharedSettings = getSharedInstance();

		try {
			sharedSettings.mReadWriteLock.lockWrite();

			// A null value removes the key, since Hashtable rejects null values; a later get()
			// then returns the override value if one exists, else null.
			if (value != null) {
				sharedSettings.mSettings.put(key, value);
			} else {
				sharedSettings.mSettings.remove(key);
			}
		} finally {
			sharedSettings.mReadWriteLock.unlockWrite();
		}

		// Built after the write lock is released, so the notification is posted outside the locked
		// section. A removal posts only "key", so observers can tell a delete from an update by
		// the missing "value".
		Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
		userInfo.put("key", key);

		if (value != null) {
			userInfo.put("value", value);
		}

		NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_BFGSETTING_CHANGED, userInfo);
		if (NSNotificationCenter.defaultCenter() != null) {
			NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		}
	}

	/**
	 * Return object for the corresponding key.
	 * @param key to find in table.
	 */
	public static Object get(String key) {
	    bfgSettings sharedSettings = getSharedInstance();
	    Object returnObj;
	    try {
			sharedSettings.mReadWriteLock.lockRead();

			// The override wins only when it holds a value for the key; e.g. override {"vmode":
			// "A"} and base {"vmode": "B"} return "A", while a key absent from the overrides falls
			// through to the base table.
			if (sharedSettings.mOverrideSettings.get(key) == null) {
				returnObj = sharedSettings.mSettings.get(key);
			} else {
				returnObj = sharedSettings.mOverrideSettings.get(key);
			}
		} finally {
			sharedSettings.mReadWriteLock.unlockRead();
		}
	    return returnObj;
	}

    /**
     * Return object for the corresponding key or default object if not found.
     *
     * @param key to find in table.
     * @param withDefault the default value to return if not found.
     * @return object from table or withDefault if not found.
     */
    public static Object get(String key, Object withDefault) {
        // A Hashtable never stores null, so withDefault is returned exactly when neither table has
        // the key.
        Object returnObject = get(key);
        return returnObject != null ? returnObject : withDefault;
    }

	/**
	 * Accepts numeric strings and any Number. For example, "42" gives 42 and a Double 3.7 gives 3
	 * through intValue(). "4.5" fails Integer parsing and a Boolean is ignored, so both yield
	 * withDefault.
	 */
	public static int getInteger(String key, int withDefault) {
	    int iResult = withDefault;

	    Object settingValue = get(key);
		if (settingValue instanceof String) {
			try {
				iResult = Integer.valueOf((String)settingValue);
			} catch (NumberFormatException e) {
				bfgLog.w(TAG, String.format(Locale.US, "Invalid Integer value of '%s'. Using default value of %d instead", settingValue, withDefault));
				// Do nothing. Will return default value
			}
		} else if (settingValue instanceof Number) {
			iResult = ((Number) settingValue).intValue();
		}
		return iResult;
	}

	/**
	 * Same conversion as getInteger but 64-bit: a Double 2.9 truncates to 2, and an unparsable
	 * string such as "12ab" logs a warning and returns withDefault.
	 */
	public static long getLong(String key, long withDefault) {
	    long lResult = withDefault;

        Object settingValue = get(key);
        if (settingValue instanceof String) {
            try {
            	lResult = Long.valueOf((String) settingValue);
            } catch (NumberFormatException e) {
                bfgLog.w(TAG, String.format(Locale.US, "Invalid Long value of '%s'. Using default value of %d instead", settingValue, withDefault));
                // Do nothing. Will return default value
            }
        } else if (settingValue instanceof Number) {
        	lResult = ((Number) settingValue).longValue();
        }
        return lResult;
	}
	
	/**
	 * Only String values are returned; a stored number such as 5 is not converted, so withDefault
	 * comes back.
	 */
	public static String getString(String key, String withDefault) {
	    String strResult = withDefault;
	    
        Object settingValue = get(key);
        if (settingValue instanceof String) {
            if (settingValue != null) strResult = settingValue.toString();
        }
        
        return strResult;
	}
	
	/**
	 * Only a stored Boolean counts; the string "true" or the number 1 yields withDefault.
	 */
	public static boolean getBoolean(String key, boolean withDefault) {
	    boolean bolResult = withDefault;
	    
        Object settingValue = get(key);
        if (settingValue instanceof Boolean) {
            bolResult = (Boolean)settingValue;
        }
        
        return bolResult;
	}
	
	/**
	 * As in getInteger, strings go through Double.valueOf, so "1e3" gives 1000.0, and any Number
	 * is widened with doubleValue().
	 */
	public static double getDouble(String key, double withDefault) {
	    double dResult = withDefault;
	    
	    Object settingValue = get(key);
        if (settingValue instanceof String) {
            try {
                dResult = Double.valueOf((String)settingValue);
            } catch (NumberFormatException e) {
                bfgLog.w(TAG, String.format(Locale.US, "Invalid Double value of '%s'. Using default value of %f instead", settingValue, withDefault));
                // Do nothing. Will return default value
            }
        } else if (settingValue instanceof Number) {
            dResult = ((Number) settingValue).doubleValue();
        }
        return dResult;
	}
	
	/**
	 * Any stored Vector is returned as the same object; any other value, including a missing key,
	 * logs a warning and yields withDefault.
	 */
	public static Vector<String> getStringVector(String key, Vector<String> withDefault) {
	    Vector<String> result = withDefault;

	    Object settingValue = get(key);
	    if (settingValue instanceof Vector) {
	        result = (Vector<String>) settingValue;
        } else {
            bfgLog.w(TAG, String.format(Locale.US, "Invalid Vector<String> value of '%s'. Using default value instead", settingValue, withDefault));
        }

	    return result;
	}
	
	/**
	 * An empty vector yields withDefault, since there is no first element to inspect.
	 */
	public static Vector<Hashtable<String, Object>> getDictionaryArray(String key, Vector<Hashtable<String, Object>> withDefault) {
		Vector<Hashtable<String, Object>> returnObj = withDefault;

	    Object settingValue = get(key);
        if (settingValue instanceof Vector<?>) {
        	@SuppressWarnings("unchecked")
			Vector<Object> vctObjects = (Vector<Object>)settingValue;
        	if (vctObjects.size() > 0) {
        		Object pTable = vctObjects.elementAt(0);

				// Just check the 1st one. If it's a table, I'm assuming that
				// the rest will be too
        		if (pTable instanceof Hashtable<?, ?>) {
        			@SuppressWarnings("unchecked")
					Vector<Hashtable<String, Object>> vctObject = (Vector<Hashtable<String, Object>>)settingValue;
    				returnObj = vctObject;
        		}
        	}
        }
        
        return returnObj;
	}

	/**
	 * Called by name through NSNotificationCenter for the pause and stop notifications registered
	 * in initialize(); the notification argument is not used.
	 */
	public void notificationResignation(NSNotification notification) {
		write();
	}

	/**
	 * Loads up a settings file from the app bundle into the name resource table.
	 * @param fileName of the file.
	 */
	public void loadDefaults(String fileName) {
		// The write lock is held across the resource read as well, so get() callers block until
		// the merge finishes.
		try {
			mReadWriteLock.lockWrite();
			// The legacy resource is tried only when the named resource yields null.
			Hashtable<String,Object> settings = bfgUtils.getJSONObjectFromRes(fileName);

			if (settings == null) {
				// bfg_default_settings is a legacy settings file name
				settings = bfgUtils.getJSONObjectFromRes("bfg_default_settings");
				if (settings != null) {
					bfgLog.e(TAG, String.format("WARNING: Using deprecated %s file.", "bfg_default_settings"));
				} else {
					bfgLog.e(TAG, "WARNING: No first launch settings!");
				}
			} else {
				bfgLog.debug(TAG, String.format("Creating first launch values in settings with: %s", settings));
			}

			if (settings != null) {
				if (mSettings == null) {
					// No current settings, so take the loaded ones as they are.
					mSettings = settings;
				} else {
					// Add new settings; bfg_upgrade_settings also overwrites existing ones.
					Iterator<String> keyIterator = settings.keySet().iterator();
					while (keyIterator.hasNext()) {
						String key = keyIterator.next();
						Object obj = settings.get(key);

						// On a normal load, existing keys keep their values, so values read from
						// disk or set at runtime survive. For example, base {"dashboard_active":
						// false} plus defaults {"dashboard_active": true, "gdnt": 5} keeps false
						// and adds gdnt 5. The file name is compared ignoring case.
						if (mSettings.get(key) != null && !fileName.equalsIgnoreCase("bfg_upgrade_settings")) {
							continue;
						} else {
							mSettings.put(key, obj);
						}
					}
				}
			}
		} finally {
			mReadWriteLock.unlockWrite();
		}
	}

	/** Loads up the bfg_override_settings file. */
	private void loadOverrideSettings() {
		try {
			mReadWriteLock.lockWrite();
			Hashtable<String, Object> settings = bfgUtils.getJSONObjectFromRes("bfg_override_settings");

			// Replaces the whole table rather than merging, so keys dropped from the resource stop
			// overriding.
			if (settings != null) {
				mOverrideSettings = settings;
			} else {
				mOverrideSettings.clear(); // make sure no override settings are set if settings disappear.
			}
		} finally {
			mReadWriteLock.unlockWrite();
		}
	}

	// Load previously saved prefs (if any) from disk
	private void loadFromDisk() {
		if (mContext == null) {
			mContext = bfgManager.getWorkingContext();
		}

		try {
			mReadWriteLock.lockWrite();
			// When called from initialize the table is still empty; readFromDisk receives it as
			// the fallback, and its result replaces mSettings.
			mSettings = bfgUtils.readFromDisk(mContext, BFGLIB_PREFERENCES, mSettings);
		} finally {
			mReadWriteLock.unlockWrite();
		}
	}

	// Method used to store settings to disk
	public void saveToFile() {
		// The context is taken on the calling thread; only the disk write runs in the background,
		// holding the read lock of the same lock that set() takes for writing.
		final Context context = bfgManager.getWorkingContext();
		bfgUtils.runTaskOnBackgroundThread(
				new Runnable() {
					@Override
					public void run() {
						try {
							mReadWriteLock.lockRead();
							bfgUtils.writeToFile(context, BFGLIB_PREFERENCES, mSettings);
						} finally {
							mReadWriteLock.unlockRead();
						}
					}
				});
	}

	/**
	 * Returns pOptTable unchanged for null input or for text that parses as neither a JSON object
	 * nor an array. Otherwise the parsed keys are added into pOptTable, or into a new table when
	 * it is null.
	 */
	public static Hashtable<String, Object> readFromJSON(String strJSON, Hashtable<String, Object> pOptTable) {
		Hashtable<String, Object> pTableReturn = pOptTable;

		JSONObject pJSONRoot = null;

        if (strJSON != null) {
            try {
                pJSONRoot = new JSONObject(strJSON);
                pTableReturn = parseJSONObject(pJSONRoot, pTableReturn);
            } catch (Exception e) {
                bfgLog.debug(TAG, "Failed to read JSON string as object, trying array");
            }

            // pJSONRoot is still null only when the object constructor threw. A top-level array
            // like ["a","b"] is then wrapped under "unnamed-array" and comes back as
            // {"unnamed-array": Vector of "a","b"}.
            if (pJSONRoot == null)
            {
                try {
                    JSONArray pJSONArray = new JSONArray(strJSON);
                    pJSONRoot = new JSONObject();
                    pJSONRoot.put("unnamed-array", pJSONArray);
                    pTableReturn = parseJSONObject(pJSONRoot, pTableReturn);
                } catch (Exception e) {
                    bfgLog.debug(TAG, "Failed to read JSON string as array", e);
                }
            }
        }

		return pTableReturn;
	}

	/**
	 * Recursively maps a JSONObject to a Hashtable: nested objects become Hashtables, arrays
	 * become Vectors, and other values are stored as the JSON library returns them. An exception
	 * ends the walk and returns the keys converted so far.
	 */
	private static Hashtable<String, Object> parseJSONObject(JSONObject jsonObj, Hashtable<String, Object> optTable) {
        Hashtable<String, Object> retVal = optTable;
        if (retVal == null)
            retVal = new Hashtable<String, Object>();

        try {
            Object objValue;
            String strKey;

            //Convert all of the top-level keys
            Iterator itKeys = jsonObj.keys();
            while (itKeys.hasNext()) {
                objValue = itKeys.next();
                if (objValue instanceof String) {
                    strKey = (String)objValue;
                    objValue = jsonObj.get(strKey);
                    if (objValue instanceof JSONArray) {
                        JSONArray pJArray = (JSONArray)objValue;
                        Vector<Object> arrayObjects = new Vector<Object>();
                        int iCount = pJArray.length();
                        // The element kind is decided by the first element: if it is a string,
                        // every element is stored through toString(); if it is an object, each
                        // element is converted recursively. An empty array is stored as an empty
                        // Vector.
                        if (iCount > 0) {
                            Object objUnknown = pJArray.get(0);
                            if (objUnknown instanceof String) {
                                for (int iii = 0; iii < iCount; iii++) {
                                    objUnknown = pJArray.get(iii);
                                    arrayObjects.add(objUnknown.toString());
                                }
                            } else if (objUnknown instanceof JSONObject) {
                                for (int iii = 0; iii < iCount; iii++) {
                                    objUnknown = pJArray.get(iii);
                                    Hashtable<String, Object> objTable = parseJSONObject((JSONObject) objUnknown, null);
                                    arrayObjects.add(objTable);
                                }
                            }
                        }

                        retVal.put(strKey, arrayObjects);
                    } else {
                        if (objValue instanceof JSONObject) {
                            Hashtable<String, Object> pSubTable = parseJSONObject((JSONObject) objValue, null);
                            if (pSubTable != null && pSubTable instanceof Hashtable<?, ?>)
                                retVal.put(strKey, pSubTable);
                        } else {
                            retVal.put(strKey, objValue);
                        }
                    }
                }
            }
        } catch (Exception e) {
            bfgLog.debug(TAG, "parseJSONObject: Exception encountered parsing JSON object", e);
        }
        return retVal;
    }

	/**
	 * Returns null only if toString throws; writeJSONObject itself always returns an object.
	 */
	public static String writeToJSON(Hashtable<String, Object> inTable) {
		String retVal = null;

		JSONObject pJSONObj = writeJSONObject(inTable);
		try {
			retVal = pJSONObj.toString();
		} catch (Exception e) {
			bfgLog.e(TAG, e.getLocalizedMessage());
		}
		return retVal;
	}
	
	/**
	 * Reverse of parseJSONObject: Hashtables become nested objects, Vectors of Strings or
	 * Hashtables become arrays, an empty Vector becomes [], and other values are put as they are.
	 * A conversion error ends the loop and returns the keys written so far.
	 */
	private static JSONObject writeJSONObject(Hashtable<String, Object> inTable) {
		JSONObject pJSONObj = new JSONObject();
		
		try {
            bfgLog.debug(TAG, "Attempting to convert table with size " + inTable.size() + " into JSON object.");
			Object objValue;
			String strKey;
			Set<String> keySet = inTable.keySet();
			Iterator<String> itKeys = keySet.iterator();
			while (itKeys.hasNext()) {
				strKey = itKeys.next();
				objValue = inTable.get(strKey);
				// Created for every key but attached only for Vector values.
				JSONArray pJArrayOut = new JSONArray();
				if (objValue instanceof Hashtable<?,?>) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> objTable = (Hashtable<String, Object>)objValue;
					JSONObject objJSON = writeJSONObject(objTable);
					pJSONObj.put(strKey, objJSON);
				} else if (objValue instanceof Vector) {
					@SuppressWarnings("unchecked")
					Vector<Object> objVector = (Vector<Object>)objValue;
					if (objVector.size() > 0) {
						Object objUnknown = objVector.elementAt(0);
						if (objUnknown instanceof String) {
							@SuppressWarnings("unchecked")
							Vector<String> objStrings = (Vector<String>)objValue;
							for (int iii=0; iii<objStrings.size(); iii++) {
								objValue = objStrings.elementAt(iii);
								pJArrayOut.put(objValue);
							}
							pJSONObj.put(strKey, pJArrayOut);
						} else if (objUnknown instanceof Hashtable<?,?>) {
							@SuppressWarnings("unchecked")
							Vector<Hashtable<String, Object>> objTables = (Vector<Hashtable<String, Object>>)objValue;
							for (int iii=0; iii<objTables.size(); iii++) {
								objUnknown = objTables.elementAt(iii);
								Hashtable<String, Object> objTable = (Hashtable<String, Object>)objUnknown;
								JSONObject objJSON = writeJSONObject(objTable);
								pJArrayOut.put(objJSON);
							}
							pJSONObj.put(strKey, pJArrayOut);
						}
					} else {
						pJSONObj.put(strKey, pJArrayOut);
					}
				} else {
					pJSONObj.put(strKey, objValue);
				}
			}
		} catch (Exception e) {
            bfgLog.debug(TAG, "writeJSONObject: failed to convert Hashtable to JSONObject", e);
		}

		return pJSONObj;
	}

}
