package com.telvator.bfglib.bfgreporting;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgpurchase.Base64;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class bfgKontagent
{
	private static final String TAG = "bfgKontagent";

	private static bfgKontagent sInstance = null;

	private static final int KT_MAX_URL = 2000;
	private static final int KT_MAX_STRING = 32;
	private static final int KT_MIN_LEVEL_VALUE = 0;
	private static final int KT_MAX_LEVEL_VALUE = 255;

	private static final String BFG_SETTINGS_KONTAGENT_URL = "kontagent_debug_url";
	private static final String KT_SERVER = "https://api.geo.kontagent.net";
	private static final String DEBUG_KT_SERVER = "http://test-server.kontagent.com";

	private static final String VAR_KT_SERVER = "VAR_KT_SERVER";
	private static final String VAR_KT_API_KEY = "VAR_KT_API_KEY";
	private static final String VAR_KT_TIME_EPOCH = "VAR_KT_TIME_EPOCH";
	private static final String VAR_KT_START_TIME_EPOCH = "VAR_KT_START_TIME_EPOCH";
	private static final String VAR_KT_NAME = "VAR_KT_NAME";
	private static final String VAR_KT_ST1 = "VAR_KT_ST1";
	private static final String VAR_KT_ST2 = "VAR_KT_ST2";
	private static final String VAR_KT_ST3 = "VAR_KT_ST3";
	private static final String VAR_KT_VALUE = "VAR_KT_VALUE";
	private static final String VAR_KT_LEVEL = "VAR_KT_LEVEL";
	private static final String VAR_KT_DATA = "VAR_KT_DATA";

	public static final String KT_SETTING_API_KEY1 = "api_key1";
	public static final String KT_SETTING_API_KEY2 = "api_key2";

	public static final String KT_SETTING_APP_VERSION = "appVersion";
	public static final String KT_SETTING_APP_BUILD_VERSION = "build";

	/**
	 * Template whose VAR_ tokens are swapped by plain String.replace, so a user value containing a
	 * token text such as "VAR_KT_NAME" is itself rewritten by a later replacement; VAR_USERID is
	 * replaced last.
	 */
	private static final String KT_CUSTOM = VAR_KT_SERVER +  "/api/v1/" + VAR_KT_API_KEY + "/evt/" +
			"?s=VAR_USERID" +
			"&ts=" + VAR_KT_TIME_EPOCH + "&n=" + VAR_KT_NAME + "&v=" + VAR_KT_VALUE + "&l=" + VAR_KT_LEVEL +
			"&st1=" + VAR_KT_ST1 + "&st2=" + VAR_KT_ST2 + "&st3=" + VAR_KT_ST3 + "&data=" + VAR_KT_DATA;

	private static String mCurrBFGUDID;
	private static String mAdvertisingId;
	private boolean mIsGoogle = false;

	private bfgKontagent()
	{
		// Register for notifications.
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_bfgudid_updated", "BFUDID_NOTIFICATION_UPDATED", null);
		NSNotificationCenter.defaultCenter().addObserver(this, "notification_reachability_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);

		bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
	}

	public static synchronized bfgKontagent sharedInstance()
	{
		if (sInstance == null)
		{
			sInstance = new bfgKontagent();
		}
		return sInstance;
	}

	/**
	 * Creates the shared instance.
	 */
	public static void initialize()
	{
		bfgKontagent.sharedInstance();
	}

	/**
	 * Unregisters from notifications before dropping the instance so the old object receives no
	 * more callbacks.
	 */
	public static synchronized void destroy()
	{
		if (sInstance != null)
		{
			NSNotificationCenter.defaultCenter().removeObserver(sInstance);
			sInstance = null;
		}
	}


	/**
	 * Logs custom events to KT.
	 *
	 * @param name Name of the event.
	 * @param value Value of the event.
	 * @param level What level of the game occur.
	 * @param details1 String to send 1st value; limited to 32 chars.
	 * @param details2 String to send 2nd value; limited to 32 chars; requires use of details1.
	 * @param details3 String to send 3rd value; limited to 32 chars; requires use of details2.
	 * @param data Custom data; sent as a Base64 encoded JSON string.
	 */
	public static boolean logCustomEvent(String name, Integer value,
			Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
	{
		boolean success = false;
		// Returns false without sending until initialize() has created the shared instance.
		if (sInstance != null)
		{
			success = sInstance._logCustomEvent(name, value, level, details1, details2, details3, data);
		}
		return success;
	}

	/**
	 * Gets a setting for Kontagent Analytics.
	 *
	 * @return Object the setting.
	 */
	public static Object getKTSetting(String key, Object defaultValue)
	{
		Hashtable<String, Object> ktSettings = (Hashtable<String, Object>) bfgSettings.get("kontagent");
		Object retValue = defaultValue;

		if(ktSettings != null && ktSettings.get(key) != null)
		{
			retValue = ktSettings.get(key);
		}
		return retValue;
	}

	/**
	 * Is the service enabled?
	 *
	 * @return if this service is properly enabled.
	 */
	public boolean isEnabled()
	{
		// Ensure the time is correct and that we have an apikey.
		String beginDateString = (String) getKTSetting("start_datetime", null);
		String endDateString = (String) getKTSetting("end_datetime", null);
		final String apiKey1 = (String) getKTSetting(KT_SETTING_API_KEY1, null);
		final String apiKey2 = (String) getKTSetting(KT_SETTING_API_KEY2, null);

		bfgLog.debug(TAG, "KT is enabled? = " +   bfgUtils.isDateEnabled(beginDateString, endDateString)  +
				                  "\nKT apiKey1 = " +  apiKey1 +
				                  "KT apiKey2 = " +  apiKey2);


		return (bfgUtils.isDateEnabled(beginDateString, endDateString) && (apiKey1 != null || apiKey2 != null));
	}




	/**
	 * Adds session details to a base table of values.
	 *
	 * @param baseParams Table of base parameters to add to.
	 */
	protected void addStandardParamsToTable(Hashtable<String,Object> baseParams)
	{
		if(baseParams != null)
		{
			String sessionId = (String) bfgSettings.get("session_id", "");

			baseParams.put("sessionId", sessionId);
			baseParams.put("platform", "android");

			// Rereads the UDID when unset or all zeros, so a placeholder value taken before the
			// real UDID arrives is replaced on the next event.
			if (TextUtils.isEmpty(mCurrBFGUDID) || mCurrBFGUDID.equalsIgnoreCase("0000000000000000000000000000000000000000"))
			{
				mCurrBFGUDID = bfgUtils.bfgUDID();
			}

			baseParams.put("bfgudid", mCurrBFGUDID);

			if (bfgUtils.getAppVersionCode() != null)
			{
				String appVersion = (String) bfgKontagent.getKTSetting(bfgKontagent.KT_SETTING_APP_VERSION, bfgUtils.getAppVersionCode());
				baseParams.put("appVersion", appVersion);

			}
			else
			{
				bfgLog.e(TAG, "App Version is returning null, is the versionCode set properly in the AndroidManifest.xml?");
				baseParams.put("appVersion", "");
			}

			if (bfgUtils.getAppVersionName() != null)
			{
				String appBuildVersion = (String) bfgKontagent.getKTSetting(bfgKontagent.KT_SETTING_APP_BUILD_VERSION, bfgUtils.getAppVersionName());
				baseParams.put("build", appBuildVersion);
			}
			else
			{
				bfgLog.e(TAG, "App Build Version is returning null, is the versionName set properly in the AndroidManifest.xml?");
				baseParams.put("build", "");
			}
			// Advertising ID (Google or Amazon)
			if (!TextUtils.isEmpty(mAdvertisingId))
			{
				if(mIsGoogle)
				{
					baseParams.put("GAID", mAdvertisingId);
				}
				else
				{
					baseParams.put("AAID", mAdvertisingId);
				}
			}

			String raveId = bfgRaveInternal.sharedInstance().raveId();
			if (TextUtils.isEmpty(raveId)) { raveId = bfgRaveInternal.DEFAULT_RAVE_ID; }
			baseParams.put("raveID", raveId);
		}
	}

	protected String generateStandardParamsJSON(Hashtable<String,Object> data)
	{
		Hashtable<String,Object> params;

		if (data == null)
		{
			params = new Hashtable<>();
		}
		else
		{
			// Works on a shallow clone so the standard keys never land in the caller's table; a
			// caller key such as "platform" is overwritten by the standard value.
			params = (Hashtable<String,Object>) data.clone();
		}

		addStandardParamsToTable(params);
		return bfgSettings.writeToJSON(params);
	}


	private boolean _logCustomEvent(String name, Integer value,
			Integer level, String details1, String details2, String details3, Hashtable<String, Object> data)
	{
		return _logDetailedEvent(KT_CUSTOM, name, value, level, details1, details2, details3, data);
	}

	private boolean _logDetailedEvent(String url, String name,
			Object value, Object level, String details1, String details2, String details3, Hashtable<String, Object> data)
	{
		boolean success = false;

		if (isEnabled())
		{
			String dataJson = generateStandardParamsJSON(data);
			// The payload is web-safe Base64 so the JSON can sit in the data query parameter
			// without escaping; this step runs before validation, so dataJson is never null when
			// checked.
			dataJson = (Base64.encodeWebSafe(dataJson.getBytes(), true));

			if (verifyEventParams(name, value, level, details1, details2, details3, dataJson))
			{
				String finalURL = replaceKTKeywords(url, name, value, level, details1, details2, details3, dataJson);
				Hashtable<String, Object> ktSettings = (Hashtable<String, Object>) bfgSettings.get("kontagent", new Hashtable<String, Object>());

				String[] apiKeyArray = {(String) ktSettings.get(KT_SETTING_API_KEY1), (String) ktSettings.get(KT_SETTING_API_KEY2)};
				// Send to all KT API Keys
				int skippedCount = 0;
				for (String key : apiKeyArray)
				{
					if (!TextUtils.isEmpty(key))
					{
						// The key is spliced in only after the URL is built, so one prepared URL
						// serves both api_key1 and api_key2; each non-empty key gets its own
						// queued send.
						String finalURLForKey = finalURL.replace(VAR_KT_API_KEY, key);

						// Reject URLs longer than KT_MAX_URL once the key is in.
						if (finalURLForKey.length() > KT_MAX_URL)
						{
							bfgLog.e(TAG, String.format(Locale.US, "Event URL is too long. %s URL length = %d KT_MAX_URL = %d", finalURL, finalURLForKey.length(), KT_MAX_URL));
							success = false;
						}
						else
						{
							bfgLog.debug(bfgKontagent.TAG, "Adding event " + finalURL + " to queue for api key " + key);
							sendEvent(finalURLForKey);
							success = true;
						}
					}
					else
					{
						skippedCount++;
						bfgLog.debug(bfgKontagent.TAG, "No value for KT key: " + key);
					}
				}
				// Yields true only when the last non-empty key passed the length test; a too-long
				// URL for the first key is still reported as success once the second key sends.
				if(success && skippedCount < apiKeyArray.length)
				{
					success = true;
				}
				else
				{
					success = false;
				}
			}
		}
		return success;
	}

	/**
	 * Verifies event parameters that are specified by a calling method.
	 *
	 * @param name The name of the event to record.
	 * @param value The numeric value of the event to record.
	 * @param level The level of the event to record.
	 * @param details1 First optional, descriptive String.
	 * @param details2 Second optional, descriptive String.
	 * @param details3 Third optional, descriptive String.
	 * @param dataJson Optional JSON data; passed to Kontagent as a Base64 encoded string.
	 */
	private boolean verifyEventParams(String name, Object value, Object level, String details1, String details2, String details3, String dataJson)
	{
		boolean result = false;

		// Make sure we HAVE a BFGUDID. We must have this!
		if (mCurrBFGUDID == null)
		{
			bfgLog.e(TAG, "Kontagent custom event: Not sent -  BFGUDID not set.");
		}
		// Validate strings.
		else
		{
			if(verifyStrings(name, details1, details2, details3))
			{
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * A helper method called by {@link #verifyEventParams(String, Object, Object, String, String, String, String)} to
	 * validate its various String parameters.
	 * 
	 * @return True if all given String values are valid and can be used to record an event; false otherwise.
	 */
	private boolean verifyStrings(String name, String details1, String details2, String details3)
	{
		boolean result = false;
		
		if (containsOnlyValidCharacters(name)
				&& containsOnlyValidCharacters(details1)
				&& containsOnlyValidCharacters(details2)
				&& containsOnlyValidCharacters(details3)
				)
		{
			// Details must fill in order: details3 needs details2 and details2 needs details1,
			// matching the st1..st3 slots.
			if ((details3 != null) && (details2 == null))
			{
				bfgLog.e(TAG, "details 3 requires use of details 2.");
			}
			else if ((details2 != null) && (details1 == null))
			{
				bfgLog.e(TAG, "details 2 requires use of details 1.");
			}
			else
			{
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Verifies the specified string contains only alphanumeric characters or the following
	 * characters: _-
	 *
	 * @param stringToValidate The String that will be evaluated for valid characters.
	 *
	 * @return True if the String contained only valid characters, false otherwise.
	 */
	private boolean containsOnlyValidCharacters(String stringToValidate)
	{
		boolean result = true;
		
		if (stringToValidate != null)
		{
			// The whole string must match; an empty string matches, so "" passes, and null is
			// accepted by the check above.
			String regex = "([a-z\\d_\\-A-Z]*)";	// Alphanumeric, underscore and hyphen.
			Pattern validCharactersPattern = Pattern.compile(regex);
			Matcher matcher = validCharactersPattern.matcher(stringToValidate);

			if (!matcher.matches())
			{
				bfgLog.e(TAG, String.format("String contains invalid characters: %s", stringToValidate));
				result = false;
			}
			else
			{
				result = matcher.matches();
			}
		}
		
		return result;
	}

	/**
	 * Replaces keywords within in a String representing an endpoint.
	 *
	 * @return The URL with all keywords replaced by the correct dynamic variables.
	 */
	private String replaceKTKeywords(String url, String name,
			final Object value, Object level,
			String details1, String details2, String details3, String extraData)
	{
		// Perform standard replacements.
		String finalURL = bfgUtils.replaceURLKeywords(null, null, url, null).replace(VAR_KT_SERVER, bfgSettings.getString(BFG_SETTINGS_KONTAGENT_URL, KT_SERVER));

		// Start time
		Date sessionStart = new Date();
		sessionStart.setTime(bfgSettings.getLong("session_starttime", sessionStart.getTime()));
		String formattedStart = Long.toString(sessionStart.getTime() / 1000);
		finalURL = finalURL.replace(VAR_KT_START_TIME_EPOCH, formattedStart);

		String formattedNow = Long.toString((new Date()).getTime() / 1000);
		finalURL = finalURL.replace(VAR_KT_TIME_EPOCH, formattedNow);

		// A value that is neither Integer nor Double, including null, leaves the VAR_KT_VALUE
		// token in the URL.
		if (value instanceof Integer)
		{
			finalURL = finalURL.replace(VAR_KT_VALUE, Integer.toString((Integer)value));
		}
		else if (value instanceof Double)
		{
			finalURL = finalURL.replace(VAR_KT_VALUE, Double.toString((Double)value));
		}
		
		// Ensure the level is within range; if not, set it to 0.
		if (level != null)
		{
			// An out-of-range level is replaced by Integer 0 even if a Double came in, so the URL
			// then carries "0", not "0.0". A level of any other type leaves VAR_KT_LEVEL in the
			// URL unreplaced.
			if (level instanceof Integer &&
					((Integer) level < KT_MIN_LEVEL_VALUE || (Integer) level > KT_MAX_LEVEL_VALUE) ||
					level instanceof Double && (((Double)level < KT_MIN_LEVEL_VALUE || ((Double)level > KT_MAX_LEVEL_VALUE))))
			{
				bfgLog.e(TAG, "Kontagent custom event: The specified level isn't between " + KT_MIN_LEVEL_VALUE + " and " + KT_MAX_LEVEL_VALUE + ". Defaulting level to 0.");
				level = 0;
			}

			if (level instanceof Integer)
			{
				finalURL = finalURL.replace(VAR_KT_LEVEL, Integer.toString((Integer)level));
			}
			else if (level instanceof Double)
			{
				finalURL = finalURL.replace(VAR_KT_LEVEL, Double.toString((Double)level));
			}
		}
		
		// Make sure the details fall within the allowed max string length.
		if ((details1 != null) && (details1.length() > KT_MAX_STRING))
		{
			bfgLog.e(TAG, "details1 length > KT_MAX_STRING. Details string will be truncated.");
			details1 = details1.substring(0, KT_MAX_STRING);
		}

		if ((details2 != null) && (details2.length() > KT_MAX_STRING))
		{
			bfgLog.e(TAG, "details2 length > KT_MAX_STRING. Details string will be truncated.");
			details2 = details2.substring(0, KT_MAX_STRING);
		}

		if ((details3 != null) && (details3.length() > KT_MAX_STRING))
		{
			bfgLog.e(TAG, "details3 length > KT_MAX_STRING. Details string will be truncated.");
			details3 = details3.substring(0, KT_MAX_STRING);
		}
		
		// Limit event names to at most KT_MAX_STRING (32) chars.
		if (name != null && name.length() > KT_MAX_STRING)
		{
			name = name.substring(0, KT_MAX_STRING);
			bfgLog.e(TAG, "Kontagent custom event: name is longer than 31 characters, truncating name value to: " + name);
		}
		
		// Add event details as defined by the user and required by Kontagent.
		finalURL = finalURL.replace(VAR_KT_NAME, (name == null) ? "" : name);
		finalURL = finalURL.replace(VAR_KT_ST1, TextUtils.isEmpty(details1) ? "" : details1);
		finalURL = finalURL.replace(VAR_KT_ST2, TextUtils.isEmpty(details2) ? "" : details2);
		finalURL = finalURL.replace(VAR_KT_ST3, TextUtils.isEmpty(details3) ? "" : details3);
		finalURL = finalURL.replace(VAR_KT_DATA, TextUtils.isEmpty(extraData) ? "" : extraData);
		finalURL = finalURL.replace("VAR_USERID", String.valueOf(bfgManager.sharedInstance().userID()));

		bfgLog.debug(TAG, "Final URL : " + finalURL);
		return finalURL;
	}

	/**
	 * Sends an event by submitting a write request to the event cache database.
	 *
	 * @param eventString An Event string to send.
	 */
	protected void sendEvent(final String eventString)
	{
		// Dispatch to writer queue.
		new AsyncTask<Void, Void, Void>()
		{
			// The write runs on a background thread so the database work stays off the caller's
			// thread; the service starts only after the write, so the new event is stored before
			// sending resumes.
			@Override
			protected Void doInBackground(Void... params)
			{
				// Write Kontagent message to state machine's local DB.
				bfgKTCustomEventManager.writeKontagentEventToDatabase(eventString);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);

				// Start sending messages.
				bfgKTCustomEventManager.startService(bfgManager.getBaseContext());

			}
		}.execute();

	}

	public void notification_reachability_changed(NSNotification notification)
	{
		// wake up KT state machine.
		bfgKTCustomEventManager.startService(bfgManager.getBaseContext());
	}

	public void notification_bfgudid_updated(NSNotification notification)
	{
		mCurrBFGUDID = bfgUtils.bfgUDID();
		// Google ID wins when both exist; mIsGoogle follows the ID taken, so the Amazon ID is sent
		// under the AAID key.
		if(bfgSettings.getString("GoogleAdvertisingID", null) != null)
		{
			mAdvertisingId = bfgSettings.getString("GoogleAdvertisingID", null);
			mIsGoogle = true;
		}
		else if (bfgSettings.getString("AmazonAdvertisingID", null) != null)
		{
			mAdvertisingId = bfgSettings.getString("AmazonAdvertisingID", null);
			mIsGoogle = false;
		}
	}

}
