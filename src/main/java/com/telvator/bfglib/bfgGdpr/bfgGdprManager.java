package com.telvator.bfglib.bfgGdpr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgOnCompleteListener;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprManager implements bfgOnCompleteListener<JSONArray>
{
// constants
	private static final String TAG = bfgGdprManager.class.getSimpleName();

	private static final String BFG_GDPR_ERROR_EVENT_KEY = "policyError";

//phases
	private static final int COMPLETED     = 0;
	private static final int FETCHING      = 1;
	private static final int DISPLAYING    = 2;

//error types
	public static final int    RETRIES_FOR_500_STATUS            = 3;
	private static final int NETWORK_ERROR                       = 1;
	private static final int SERVICE_ERROR                       = 2;

//error codes
	private static final int ERROR_CODE_UNKNOWN                  = 100;
	private static final int ERROR_CODE_SERVICE                  = 101;
	private static final int ERROR_CODE_NO_INTERNET              = 102;
	private static final int ERROR_CODE_TIMEOUT                  = 103;
	private static final int ERROR_CODE_INVALID_JSON             = 104;
	private static final int ERROR_CODE_INVALID_JSON_OBJECT      = 105;
	private static final int ERROR_CODE_FAILED_REQUIREMENTS      = 106;
	private static final int ERROR_CODE_NO_PHASE_2               = 200;

	private static final String UNKNOWN_LOCALE_VALUE			 = "unknown";
	private static final String SAMPLE_POLICIES_RESOURCE_NAME = "sample_policies";
	private static final String SAMPLE_POLICIES_RESOURCE_TYPE = "raw";

	private static final String     GDPR_OVERRIDE_SETTINGS_PATH_KEY  = "gdpr_path";


	//how many times we will retry to fetch online policies if the first attempt fails
	private static final int POLICY_FETCH_RETRY_COUNT = 0;
	//how much extra time we allow for subsequent policy fetches after the first timeout value above
	private static final int POLICY_FETCH_MULTIPLIER  = 1;
	//2 second timeout for network request to fetch policies
	private static final int POLICY_FETCH_TIMEOUT_MS  = 2000;

	private static final int PROGRESS_TIMEOUT_MS = 10000;//10 seconds

	private static final boolean DEBUG_MODE = false;

	private static final String ONETIME_SHOW_GDPR = "onetimeShowGdpr";

// class globals
	private int mCurrentPhase;

	private boolean mIsShowing;
	private boolean mInFlight;

	private Context      mContext;
	private bfgGdprConfig   mDialogConfigs;
	private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mOutstandingPolicies;

	private Timer        mShowProgressExpirationTimer;

	private bfgGdprRequest mOutstandingConfigFetchRequest;

	private static bfgGdprManager sInstance = null;

	//static members/methods for listeners
	private static volatile Object sPolicyListenerLock = new Object();
	//this class is effectively a pair of values to simulate a dictionary entry
	private static class ListenerPair
	{
		public String id;
		public boolean notifyOnRegister;
		public ListenerPair(String id, boolean notifyOnRegister)
		{
			this.id = id;
			this.notifyOnRegister = notifyOnRegister;
		}
		@Override
		public boolean equals(Object object)
		{
			boolean isEqual = false;
			if (object != null && object instanceof ListenerPair)
			{
				ListenerPair pair = (ListenerPair) object;
				isEqual = id.equals(pair.id);
			}
			return isEqual;
		}
	}
	private static ConcurrentLinkedQueue<bfgPolicyListener> sPolicyListeners = new ConcurrentLinkedQueue<>();
	private static boolean sWillShowOrShowingPolicies = false;
	private static boolean sPoliciesCompleted = false;
	//removed listeners, keyed by the listener's string form
	private static volatile ArrayList<ListenerPair> sUnregisteredPolicyListeners = new ArrayList<>();

	private bfgGdprManager()
	{}

/**
* @return the singleton instance of {@link bfgGdprManager}
* @throws NullPointerException if {@link #initialize(Context)} hasn't been called previously
*/
	public @NonNull static synchronized bfgGdprManager getInstance()
	{
		if (sInstance == null)
			throw new NullPointerException("Attempt to use singleton that has not been initialized");
		return sInstance;
	}

	/**
	* @return true if user policy consent is required to be obtained before continuing
	*/
	public boolean isConsentRequired()
	{
		return !bfgGdprPolicyHelper.isDisabledInDebug() && bfgGdprPolicyHelper.isConsentRequired();
	}
	/**
	* Initializes the {@link bfgGdprManager}.
	* This method must be called before attempting to use the singleton.
	* @param context - the Android application context
	*/
	public static void initialize(@NonNull Context context)
	{
		if (sInstance != null)
		{
			bfgLog.e(TAG, "Initialized more than once");
		}
		else
		{
			sInstance = new bfgGdprManager();
			bfgGdprPolicyHelper.loadSettings();
			// Runs before mContext is assigned, so loadOverrides and oneTimePolicyCheckForUpgrade
			// must not use mContext.
			getInstance().loadOverrides();
			// An existing install that has never fetched policies and is not on its first launch
			// is opted in once here. First-launch installs wait for the first fetch result
			// instead.
			sInstance.oneTimePolicyCheckForUpgrade();
			sInstance.mContext = context; //store context for future reference
			sInstance.mCurrentPhase = COMPLETED;

			NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policy_shown", "gdpr_policy_shown", null);
			NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policy_accepted", "gdpr_policy_accepted", null);
			NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policy_declined", "gdpr_policy_declined", null);
			NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_policies_completed", "gdpr_policies_completed", null);
			NSNotificationCenter.defaultCenter().addObserver(sInstance, "on_warm_or_cold_start", "BFUDID_NOTIFICATION_UPDATED", null);

			// Both static flags are set before the fetch below starts, because addPolicyListener
			// compares them to decide whether new listeners get an immediate event.
			sWillShowOrShowingPolicies = bfgGdprPolicyHelper.isConsentRequired();
			sPoliciesCompleted = bfgGdprPolicyHelper.isDisabledInDebug();
			if (sWillShowOrShowingPolicies && !sPoliciesCompleted)
			{
				//skip the fetch on the next cold-start notification because a fetch is
				//already initiated below
				sInstance.mSkipColdStartFetch = true;
				sInstance.checkIfConsentRequired(context);
			}
		}
	}

	public void on_policy_shown(@NonNull NSNotification notification)
	{
		String policyId = (String)notification.getObject();
		String lastShownPolicyId = bfgGdprPolicyHelper.getLastShownPolicyId();
		if (lastShownPolicyId == null || !lastShownPolicyId.equals(policyId))
		{
			bfgGdprPolicyHelper.markPolicyAsShown(policyId);
		}
	}

	@SuppressWarnings("unchecked")
	public void on_policy_accepted(@NonNull NSNotification notification)
	{
		try
		{
			Bundle eventData = (Bundle) notification.getObject();
			String policyId = eventData.getString("policy_id");
			if (policyId == null)
			{
				bfgLog.e(TAG, "Unexpected null policy ID - aborting policy accept");
				logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in accepted notification");
			}
			else
			{
				ArrayList<String> controls = (ArrayList<String>)eventData.getSerializable("controls");
				bfgLog.debug(TAG, "on_policy_accepted called for policy " + policyId);
				bfgGdprPolicyHelper.markPolicyAsAccepted(policyId, controls);
			}
		}
		catch (ClassCastException ex)
		{
			bfgLog.e(TAG, "Unexpected value type - aborting policy accept");
			logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for accepted notification");
		}
	}

	@SuppressWarnings({"unchecked"})
	public void on_policy_declined(@NonNull NSNotification notification)
	{
		try
		{
			Bundle eventData = (Bundle)notification.getObject();
			String policyId = eventData.getString("policy_id");
			ArrayList<String> controls = (ArrayList<String>)eventData.getSerializable("controls");

			if (policyId == null || controls == null)
			{
				bfgLog.e(TAG, "Unexpected null - aborting policy decline");
				logError(ERROR_CODE_UNKNOWN, "Unexpected null policy ID in declined notification");
			}
			else
			{
				bfgLog.debug(TAG, "on_policy_declined called for policy " + policyId);
				bfgGdprPolicyHelper.markPolicyAsDeclined(policyId, controls);
			}
		}
		catch (ClassCastException ex)
		{
			bfgLog.e(TAG, "Unexpected value type - aborting policy decline");
			logError(ERROR_CODE_UNKNOWN, "Unexpected object type/structure for declined notification");
		}
	}

	public void on_policies_completed(@NonNull NSNotification notification)
	{
		onPoliciesCompleted(false);
	}

	private boolean mSkipColdStartFetch = false;
	public void on_warm_or_cold_start(@NonNull NSNotification notification)
	{
	    if (mSkipColdStartFetch)
		{
		    bfgLog.debug(TAG, "Not fetching on cold-start notification - first fetch initiated during initialization");
		    mSkipColdStartFetch = false;
		}
		else if (mCurrentPhase == COMPLETED && bfgManager.activitiesStateResumed())
	        checkIfConsentRequired(mContext);
	}//end of on_warm_or_cold_start().


	/**
	* Checks if policies need to be shown; notifies bfgPolicyListeners of status
	* Please note that the check described above will not be performed if a check was already
	* initiated and is still in-flight.
	* @param context
	*                 the application context
	*/
	private void checkIfConsentRequired(@NonNull Context context)
	{
		if (bfgGdprPolicyHelper.isDisabledInDebug())
		{
			bfgLog.debug(TAG, "Policies have been disabled in debug");
		}
		else if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
		{
			handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
		}
		else if (mInFlight)
		{
			bfgLog.debug(TAG, "Ignoring consent check request - already in-flight");
			if (bfgGdprPolicyHelper.isConsentRequired() && !mIsShowing)
				showProgress();
		}
		else
		{
			mInFlight = true;
			mContext = context;

			boolean isConsentRequired = bfgGdprPolicyHelper.isConsentRequired();
			if (isConsentRequired)
			{
				bfgLog.debug(TAG, "Will show policies - consent required");
				synchronized(sUnregisteredPolicyListeners)
				{
					sUnregisteredPolicyListeners.clear();
				}
				onWillShowPolicies();
			}
			else
			{
				bfgLog.debug(TAG, "Won't show policies - consent not required");
				notifyAndComplete(false);
			}

			//even if we don't have consent, we still want to initiate a call to get policies in the background
			fetchGdprConfig(context, this);
		}//end of else.
	}//end of checkIfConsentRequired(Context).


	/**
	 * true if policies are to be displayed or are currently being displayed
	 */
	public boolean isShowing()
	{
		return sWillShowOrShowingPolicies;
	}

	/**
	 * add a policy listener - listeners are used to determine when {@link #checkIfConsentRequired(Context)}
	 * determines that policies need to be shown, as well as when policies have begun to be shown,
	 * or when they have completed the acceptance flow
	 *
	 * {@link bfgPolicyListener} instances should be added during game load and removed when no longer applicable
	 *
	 * @param policyListener
	 * 		the {@link bfgPolicyListener} object to add
	 */
	public static void addPolicyListener(@NonNull bfgPolicyListener policyListener)
	{
		if (policyListener == null)
			bfgLog.e(TAG, "Unable to add policy listener. Listener instance cannot be null");
		else
		{
			synchronized (sPolicyListenerLock)
			{
				if (!sPolicyListeners.contains(policyListener))
				{
					sPolicyListeners.add(policyListener);
					int listenerIndex = -1;
					synchronized (sUnregisteredPolicyListeners)
					{
						// The lookup matches by toString() alone, because ListenerPair.equals
						// compares only id. The false flag passed here plays no part in the match.
						listenerIndex = sUnregisteredPolicyListeners.indexOf(new ListenerPair(policyListener.toString(), false));
						if (listenerIndex != -1)
						{
							if (sUnregisteredPolicyListeners.get(listenerIndex).notifyOnRegister)
							{
								// A listener that was removed and then re-added while a show or
								// complete event fired gets the current state replayed. This
								// happens only when an activity is resumed or the first fetch is
								// still pending from initialize.
								if (sInstance != null && (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch))
								{
									//because mSkipColdStartFetch is an exceptional case that isn't finalized as a
									//case until later in GDPR processing, we need to be sure to provide it here
									//as well as the other case that occurs down below.
									sInstance.raisePolicyEvent(policyListener, sWillShowOrShowingPolicies, sPoliciesCompleted);
								}
								else
									bfgLog.e(TAG, "Unable to notify new listener - GDPR manager not initialized");
							}
							sUnregisteredPolicyListeners.remove(listenerIndex);
						}
					}

					// A listener that was never removed is notified on add only while exactly one
					// of will-show and completed is true. If both are false, nothing has started;
					// if both are true, the state is mixed, so both cases are skipped.
					if (listenerIndex == -1 && sInstance != null && sWillShowOrShowingPolicies != sPoliciesCompleted)
					{
						if (bfgManager.activitiesStateResumed() || sInstance.mSkipColdStartFetch)
							sInstance.raisePolicyEvent(policyListener, sWillShowOrShowingPolicies, sPoliciesCompleted);
					}
				}
			}
		}
	}

	/**
	 * removes the specified {@link bfgPolicyListener} from the collection; calling this
	 * will cause policy notification events to not be raised to the listener
	 *
	 * @param policyListener
	 * 	 the {@link bfgPolicyListener} to remove
	 */
	public static void removePolicyListener(@NonNull bfgPolicyListener policyListener)
	{
		if (policyListener != null)
		{
			sPolicyListeners.remove(policyListener);
			synchronized (sUnregisteredPolicyListeners)
			{
				ListenerPair pair = new ListenerPair(policyListener.toString(), false);
				if (!sUnregisteredPolicyListeners.contains(pair))
					sUnregisteredPolicyListeners.add(pair);
			}
		}
		else
			bfgLog.w(TAG, "Attempt to remove null policy listener");
	}


	// close GDPR dialog and finish Activity
	private void closeDialog()
	{
		if (mCurrentPhase == DISPLAYING || mCurrentPhase == FETCHING)
		{
			bfgLog.debug(TAG, "closing dialog");
			if (mShowProgressExpirationTimer != null)
				mShowProgressExpirationTimer.cancel();
			bfgSettings.set("gdpr_finish_dialog", true);
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_finish_dialog", null), 0);
			mIsShowing = false;
		}
		else
			bfgLog.debug(TAG, "not closing dialog - not showing");
	}//end of method

	private void onWillShowPolicies()
	{
		bfgLog.debug(TAG, "onWillShowPolicies called - " + sWillShowOrShowingPolicies);
		if (!mIsShowing)
		{
			bfgGdprPolicyHelper.setConsentRequired(true);
			showProgress();

			bfgUtils.runOnUiThread(new Runnable()
			{
				public void run()
				{
					for (bfgPolicyListener listener : sPolicyListeners)
						raisePolicyEvent(listener, true, false);
				}
			});
		}
		//do this after notification since there is a check in the notification function regarding old state
		sWillShowOrShowingPolicies = true;
		// A new flow: an earlier one's completion no longer holds for listeners added now.
		sPoliciesCompleted = false;
		// Listeners that were removed earlier are flagged so that a re-add replays the state they
		// missed.
		synchronized(sUnregisteredPolicyListeners)
		{
			for (ListenerPair pair : sUnregisteredPolicyListeners)
				pair.notifyOnRegister = true;
		}
	}

	private void onPoliciesCompleted(boolean causedByError)
	{
		bfgLog.debug(TAG, "onPoliciesCompleted called" + (causedByError ? " - caused by error" : ""));

		sPoliciesCompleted = true;

		// closeDialog acts only when the phase is FETCHING or DISPLAYING, so it must run before
		// the phase is reset to COMPLETED just below.
		closeDialog();
		boolean wasShowing = sWillShowOrShowingPolicies;
		sWillShowOrShowingPolicies = false;
		mCurrentPhase = COMPLETED;
		bfgGdprPolicyHelper.setConsentRequired(false);
		bfgUtils.runOnUiThread(new Runnable()
		{
			public void run()
			{
				for (bfgPolicyListener listener : sPolicyListeners)
					raisePolicyEvent(listener, false, true);
			}
		});
		//do this after notification since there is a check in the notification function regarding old state
		if (wasShowing)
		{
			synchronized (sUnregisteredPolicyListeners)
			{
				for (ListenerPair pair : sUnregisteredPolicyListeners)
					pair.notifyOnRegister = true;
			}
		}
	}

	private void raisePolicyEvent(bfgPolicyListener listener, boolean willShowPolicies, boolean completed)
	{
		if (listener != null)
		{
			try
			{
				if (willShowPolicies)
					listener.willShowPolicies();
				if (completed)
					listener.onPoliciesCompleted();
			}
			catch (Exception ex)
			{
				bfgLog.e(TAG, "Error raising willShowPolicies or onPoliciesCompletedevent", ex);
			}
		}
	}

	private void onPoliciesDownloaded()
	{
		//show the dialog now
		if (sWillShowOrShowingPolicies)
			showGdprDialogs(mOutstandingPolicies);
		else
		{
			mCurrentPhase = COMPLETED;
			bfgLog.debug(TAG, "New policies found - will show next play session");
		}
		// Consent stays required even when nothing is shown now. The downloaded policies are then
		// shown in the next session.
		bfgGdprPolicyHelper.setConsentRequired(true);
	}

	@Override
	public void onSuccess(JSONArray jsonArray)
	{
		// Cleared first, so every outcome, including every failure path below, allows a new check
		// to start.
		mInFlight = false;
		if (jsonArray != null)
		{
			mDialogConfigs = new bfgGdprConfig();
			int code = mDialogConfigs.setValuesFromJson(jsonArray);
			// setValuesFromJson returns OK on success and UNCONFORMING when policies fail
			// requirements or are duplicated. Any other value is treated as malformed elements.
			if (code == bfgGdprConfig.OK)
			{
				mOutstandingPolicies = bfgGdprPolicyHelper.getUncompletedPolicyList(mDialogConfigs.getPolicyConfigs());
				//first fetch of policies - check if we need to opt-in
				if (!havePoliciesEverBeenFetched())
				{
					// On the first fetch ever, the player is auto-opted in when the payload is
					// empty or has no optional policies.
					if (jsonArray.length() == 0 || !bfgGdprPolicyHelper.hasOptionalPolicies(mDialogConfigs.getPolicyConfigs()))
					{
						autoOptInToPolicies();
					}
					// Recorded only on the first fetch, so the auto-opt-in above is evaluated once
					// per install.
					setPoliciesHaveBeenFetchedSuccessfully();
				}

				//present or notify completed, acceptance of necessary policies is required to continue
				if (!mOutstandingPolicies.isEmpty())
				{
					//the player may not have seen all the necessary policies yet
					onPoliciesDownloaded();
				}
				else
				{
					//no dialogs will be shown - close dialog and notify up status change unless we were already complete
					sPoliciesCompleted = true;
					closeDialog();
					mCurrentPhase = COMPLETED;
					// Listeners are notified only if a show was announced. Otherwise the
					// completion is silent.
					if (sWillShowOrShowingPolicies)
					{
						sWillShowOrShowingPolicies = false;
						sPoliciesCompleted = true;
						notifyAndComplete(false);
					}
				}
			}
			else //server has provided json with some sort of defect
			{
				JSONArray errorArray = new JSONArray();
				errorArray.put(SERVICE_ERROR);
				if (code == bfgGdprConfig.UNCONFORMING)
				{
					errorArray.put(ERROR_CODE_FAILED_REQUIREMENTS);
					String policyId = mDialogConfigs.getDuplicatePolicyId(true);
					if (!TextUtils.isEmpty(policyId))
						onFailed(String.format("Server error - Multiple copies of " + policyId + " in payload"), errorArray);
					else
						onFailed("Server error - Policies failed requirements", errorArray);
				}
				else
				{
					errorArray.put(ERROR_CODE_INVALID_JSON_OBJECT);
					onFailed("Server error - JSON array payload contained unexpected elements", errorArray);
				}
			}
		}
		else
		{
			JSONArray errorArray = new JSONArray();
			errorArray.put(SERVICE_ERROR);
			errorArray.put(ERROR_CODE_INVALID_JSON_OBJECT);
			onFailed("Server error - Empty server response", errorArray);
		}
	}//end of onSuccess().


	@Override
	public void onFailed(@Nullable String message, @NonNull JSONArray errorArray)
	{
		mInFlight = false;
		// A failed fetch also sets this flag, so a later successful fetch never runs the
		// first-fetch auto-opt-in.
		if (!havePoliciesEverBeenFetched())
			setPoliciesHaveBeenFetchedSuccessfully();

		try
		{
			// errorArray must contain [error type, error code]. A shorter array throws
			// JSONException and goes to the catch block below.
			int error = errorArray.getInt(0);
			int code = errorArray.getInt(1);

			logError(code, message);

			// A timeout does not auto-opt-in; it only shows the network error when consent is
			// needed. Every other failure opts the player in.
			if (error == NETWORK_ERROR && code == ERROR_CODE_TIMEOUT)
			{
				bfgLog.e(TAG, "Unable to fetch policies - network error / request timeout");

				if (bfgGdprPolicyHelper.isConsentRequired())
					handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
				else
					mCurrentPhase = COMPLETED;
			}
			else
			{
				//for logging
				if (error == SERVICE_ERROR)
					bfgLog.e(TAG, "Unable to fetch policies - service error");
				else
					bfgLog.e(TAG, "Unable to fetch policies - network error");

				//auto opt in to stop showing the policies
				autoOptInToPolicies();
				// isConsentRequired is false when policies are disabled in debug, so in that case
				// listeners are not notified here.
				if (isConsentRequired())
				{
					//the fetch failed; the player has been auto-opted in, so complete the flow
					notifyAndComplete(true);
				}
				else
				{
					//do not notify listeners since consent isn't required
					bfgLog.debug(TAG, "Not notifying listeners of failed fetch - consent not required");
					mCurrentPhase = COMPLETED;
				}
			}

		}
		catch (JSONException e)
		{
			bfgLog.e(TAG, "Unable to parse status code - service error");
			logError(ERROR_CODE_UNKNOWN, "Unable to parse network error response");
			autoOptInToPolicies();
			notifyAndComplete(true);
		}
	}//end of method

	private void notifyAndComplete(boolean failure)
	{
		onPoliciesCompleted(failure);
		mCurrentPhase = COMPLETED;
	}

	//end of bfgOnCompleteListener method


	private void fetchGdprConfig(@NonNull final Context context, @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener)
	{

		// Set before the sample-policy branch too, so closeDialog and onDialogHostDestroyed treat
		// a sample load as in progress.
		mCurrentPhase = FETCHING;

		//load sample policies when enabled
		if (bfgGdprPolicyHelper.useSamplePolicies())
			loadSamplePolicies(context, onCompleteListener);
		else
		{
			//Grab Current Language/Country
			Locale locale = Locale.getDefault();
			// Falls back to the configuration locale. Missing country or language parts become
			// "unknown" rather than empty URL segments.
			if (locale == null)
				locale = context.getResources().getConfiguration().locale;
			String country = UNKNOWN_LOCALE_VALUE;
			String language = UNKNOWN_LOCALE_VALUE;
			if (locale != null)
			{
				country = locale.getCountry();
				if (TextUtils.isEmpty(country))
					country = UNKNOWN_LOCALE_VALUE;
				language = locale.getLanguage();
				if (TextUtils.isEmpty(language))
					language = UNKNOWN_LOCALE_VALUE;
			}
			//Build Get URL
			String path = "VAR_SERVER/consent-service/mobile/v1/appstore/VAR_APP_STORE/bundleids/VAR_BUNDLE_ID/languages/VAR_LANGUAGE/countries/VAR_REGION/policies";
			path = path.replace("VAR_REGION", country);                //region (ISO_3166_1_CountryCode)
			path = path.replace("VAR_LANGUAGE", language);             //language (ISO_639_1_Language)
			// The path template has no VAR_COUNTRY_CODE placeholder, so this replace leaves the
			// path unchanged.
			path = path.replace("VAR_COUNTRY_CODE", bfgUtils.getStringFromRes("country_domain_suffix_codes"));
			String getUrl = bfgUtils.standardizeGetURL("gdpr_serverdomain", "https://policy.consent-sdk.example", path);

			final bfgGdprRequest request = new bfgGdprRequest(getUrl,
				new Response.Listener<JSONArray>()
					{
						@Override
						public void onResponse(final JSONArray response)
						{
							// Cleared on the network thread before the result is posted to the UI
							// thread. After that, a late 500 error cannot resend this request.
							mOutstandingConfigFetchRequest = null;
							bfgUtils.runOnUiThread(new Runnable()
							{
								public void run()
								{
									onCompleteListener.onSuccess(response);
								}
							});
						}
					}, new GdprConfigFetchErrorListener(onCompleteListener));
			// The tag holds the remaining 500-status retry budget that
			// GdprConfigFetchErrorListener reads and decrements. It is separate from the Volley
			// retry policy on the next line.
			request.setTag(RETRIES_FOR_500_STATUS);
			// With a retry count of 0, Volley makes one 2000 ms attempt per send. The multiplier
			// matters only when the retry count is above zero.
			request.setRetryPolicy(new DefaultRetryPolicy(POLICY_FETCH_TIMEOUT_MS, POLICY_FETCH_RETRY_COUNT, POLICY_FETCH_MULTIPLIER));
			mOutstandingConfigFetchRequest = request;
			sendRequest(request);
		}
	}//end of method

	private void sendRequest(@NonNull bfgGdprRequest request)
	{
		bfgVolley gdprVolley = bfgVolley.getInstance(bfgManager.getBaseContext());
		if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
		{
			bfgLog.debug(TAG, "Making real network policy request");
			gdprVolley.addToRequestQueue(request);
		}
		else
		{
			// When offline, the check ends here. While policies are showing, it waits for a
			// connectivity-change notification to retry.
			mInFlight = false;
			if (sWillShowOrShowingPolicies)
			{
				handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
				bfgLog.e(TAG, "Unable to fetch policies - no internet");
				//now set up a notification to be notified when the network becomes available again
				NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
			}
			else
			{
				bfgLog.debug(TAG, "Offline but not showing error - player does not need to accept a policy this time");
				mCurrentPhase = COMPLETED;
			}
		}
	}

	public void notification_network_changed(NSNotification notification)
	{
		// The observer is removed before rechecking, so repeated connectivity changes trigger only
		// one retry.
		if (bfgConnectivity.connectivityForInternetConnection() != bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
		{
			NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
			checkIfConsentRequired(mContext); //try to download policies again since network is back
		}
	}//end notification_network_changed().

	//Loads the bundled sample policies instead of fetching them online.
	private void loadSamplePolicies(@NonNull final Context context, @NonNull final bfgOnCompleteListener<JSONArray> onCompleteListener)
	{
		bfgUtils.runTaskOnBackgroundThread(new Runnable()
		{
			public void run()
			{
				InputStream inputStream = null;
				try
				{
					Resources resources = context.getResources();
					int resId = resources.getIdentifier(SAMPLE_POLICIES_RESOURCE_NAME, SAMPLE_POLICIES_RESOURCE_TYPE, context.getPackageName());
					inputStream = resources.openRawResource(resId);

					// available() is used as the full resource length, and a single read() is
					// expected to fill the buffer. The bytes are decoded with the platform default
					// charset.
					byte[] buff = new byte[inputStream.available()];
					inputStream.read(buff);
					String policiesJson = new String(buff);
					final JSONArray responsePolicies = new JSONArray(policiesJson);
					// Runs on the background thread, unlike the network path, which posts its
					// result to the UI thread.
					onCompleteListener.onSuccess(responsePolicies);
				}
				catch (Exception e)
				{
					JSONArray jsonError = new JSONArray();
					jsonError.put(SERVICE_ERROR);
					jsonError.put(ERROR_CODE_UNKNOWN);
					onCompleteListener.onFailed("Unable to parse sample policies" , jsonError);
				}
				finally
				{
					try
					{
						if (inputStream != null)
							inputStream.close();
					}
					catch (Exception e)
					{}
				}
			}
		});
	}

	private class GdprConfigFetchErrorListener implements Response.ErrorListener
	{
		final bfgOnCompleteListener<JSONArray> mOnCompleteListener;
		GdprConfigFetchErrorListener(@NonNull bfgOnCompleteListener<JSONArray> onCompleteListener)
		{
			mOnCompleteListener = onCompleteListener;
		}

		@Override
		public void onErrorResponse(@Nullable final VolleyError error)
		{
			boolean canRetry = false;
			// The static instance is read because the request and mOutstandingConfigFetchRequest
			// belong to the singleton.
			final bfgGdprRequest outstandingRequest = sInstance.mOutstandingConfigFetchRequest;
			// Retries only on HTTP 500. The tag starts at RETRIES_FOR_500_STATUS (3) and drops by
			// one per resend, so a request makes at most 4 attempts in total. Any non-Integer tag
			// lands in the empty catch and counts as no retry.
			if (outstandingRequest != null && error != null && error.networkResponse != null && error.networkResponse.statusCode == 500)
			{
				try
				{
					final int tag = (Integer) outstandingRequest.getTag();
					if (tag > 0)
					{
						outstandingRequest.setTag(tag-1);
						sendRequest(outstandingRequest);
						canRetry = true;
					}
				}
				catch (Exception e)
				{
				}
			}
			if (!canRetry)
			{
				sInstance.mOutstandingConfigFetchRequest = null;
				bfgUtils.runOnUiThread(new Runnable()
				{
					public void run()
					{
						JSONArray errorArray = new JSONArray();
						if (error != null)
						{
							String errorMessage = error.getMessage();
							if (error.networkResponse == null)
							{
								errorArray.put(NETWORK_ERROR);
								if (error instanceof TimeoutError)
								{
									errorArray.put(ERROR_CODE_TIMEOUT);
									if (TextUtils.isEmpty(errorMessage))
										errorMessage = "Network error - Timeout";
								}
								else
								{
									errorArray.put(ERROR_CODE_UNKNOWN);
									if (TextUtils.isEmpty(errorMessage))
										errorMessage = "Network error - Unknown";
								}
							}
							else
							{
								errorArray.put(SERVICE_ERROR);
								errorMessage = "Server error " + error.networkResponse.statusCode;
								// A 200 status that reaches the error listener means the body did
								// not parse as a JSON array.
								if (error.networkResponse.statusCode == 200)
								{
									errorArray.put(ERROR_CODE_INVALID_JSON);
									errorMessage += " - response is not a valid JSON array";
								}
								else
									errorArray.put(ERROR_CODE_SERVICE);
							}
							mOnCompleteListener.onFailed(errorMessage, errorArray);
						}
						else
						{
							errorArray.put(NETWORK_ERROR);
							errorArray.put(ERROR_CODE_SERVICE);
							mOnCompleteListener.onFailed("Unknown error - null error result", errorArray);
						}
					}
				});
			}
		}
	}//end of class


	private void startDialogHost()
	{
		mIsShowing = true;
		bfgSettings.set("gdpr_finish_dialog", false);
		Intent intent = new Intent(mContext, bfgGdprDialogHost.class);
		// Starting an activity from a context that is not an Activity needs a new task.
		if (!(mContext instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		// The fade transition applies only when the stored context is an Activity.
		if (mContext instanceof Activity)
		{
			final Activity activity = (Activity)mContext;
			activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	}

	// build GDPR dialog, pass it the config data, and present it
	private void showGdprDialogs(@NonNull final Vector<bfgGdprConfig.bfgGdprPolicyConfig> dialogConfigs)
	{
		//invalidate timer
		if (mShowProgressExpirationTimer != null)
			mShowProgressExpirationTimer.cancel();

		// The configs are stored in settings so that a newly started dialog host can read them. A
		// host that is already running gets them through the notification below.
		bfgSettings.set("gdpr_show_policies", dialogConfigs);

		if (mIsShowing)
		{
			//update the UI
			Bundle bundle = new Bundle();
			bundle.putSerializable("gdpr_dialog_configs", dialogConfigs);
			NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("gdpr_show_policies", bundle), 0);

		}
		else
		{
			//present dialogs
			mCurrentPhase = DISPLAYING;
			startDialogHost();
		}
	}//end of showGdprDialogs().

	private void handleError(@Nullable String title, @NonNull String message)
	{
		bfgLog.debug(TAG, String.format(Locale.US, "handleError called - [title: %s], [message: %s]", title, message));

		closeDialog();
		// The phase is reset after closeDialog, which checks the earlier phase.
		mCurrentPhase = COMPLETED;

		//if the players hasn't explicitly opted out at some point, make sure their ads flags are set correct
		//to reflect that they have likely been accepted
		if (bfgGdprPolicyHelper.isConsentRequired())
			autoOptInToPolicies();

		// Always completes with the error flag set, so listeners never wait on a failed or offline
		// flow.
		onPoliciesCompleted(true);
	}

	// show visual progress indicator when policy download is in-flight
	private void showProgress()
	{
		if (mIsShowing)
			bfgLog.debug(TAG, "Not showing progress - already displayed");
		else
		{
			mCurrentPhase = DISPLAYING;
			//kill timer
			if (mShowProgressExpirationTimer != null)
				mShowProgressExpirationTimer.cancel();

			//start dialog host - host will notify
			startDialogHost();

			//start timer to block, wait N seconds, then auto-complete
			mShowProgressExpirationTimer = new Timer();
			mShowProgressExpirationTimer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the Timer's thread if no policies arrive within 10 s, so the error is
					// handled on the UI thread, where the rest of the flow runs. Showing the
					// policies cancels the timer.
					bfgUtils.runOnUiThread(new Runnable()
					{
						public void run()
						{
							handleError(mContext.getString(R.string.network_error_title), mContext.getString(R.string.network_error_message));
						}
					});
				}//end of run()
			}, PROGRESS_TIMEOUT_MS);

		}//end of else.
	}//end of showProgress().


	static void logError(int errorCode, @Nullable String actualErrorMessage)
	{
		if (bfgGdprPolicyHelper.useSamplePolicies())
		{
			bfgLog.debug(TAG, "Ignoring sample GDPR policy error code " + errorCode);
			return;
		}
		Hashtable<String, Object> errorData;
		String errorMessage;
		String errorPhase = "1";

		switch (errorCode)
		{
			// No-internet and timeout codes are excluded from reporting.
			case ERROR_CODE_NO_INTERNET:        // do not track this as an error event
			case ERROR_CODE_TIMEOUT:            // do not track this as an error event
				bfgLog.debug(TAG, "Ignoring non-reported GDPR error code " + errorCode);
				return;

			case ERROR_CODE_SERVICE:
				errorMessage = "BFGConsentManagerErrorService";
				break;
			case ERROR_CODE_INVALID_JSON:
				errorMessage = "BFGConsentManagerErrorInvalidJSON";
				break;
			case ERROR_CODE_INVALID_JSON_OBJECT:
				errorMessage = "BFGConsentManagerErrorInvalidJSONObject";
				break;
			case ERROR_CODE_FAILED_REQUIREMENTS:
				errorMessage = "BFGConsentManagerErrorFailedPolicyRequirements";
				break;
			default:
				errorMessage = "BFGConsentManagerErrorUnknown";
				break;
		}

		errorData = new Hashtable<>();
		if (!TextUtils.isEmpty(actualErrorMessage))
			//make sure the error message is under 255 characters since this is a limitation in the reporting service
			errorData.put("actualError", actualErrorMessage.substring(0, Math.min(255, actualErrorMessage.length())));
		else
			errorData.put("actualError", "");
		errorData.put("code",        errorCode);
		errorData.put("message",    errorMessage);
		errorData.put("phase",        errorPhase);

		//actually log the event
		bfgReporting.sharedInstance().logGenericError(BFG_GDPR_ERROR_EVENT_KEY, errorData);
	}

	private void loadOverrides()
	{
	}

	private void oneTimePolicyCheckForUpgrade()
	{
		// Opts in only upgraded installs, meaning a prior launch but no fetch ever. Fresh installs
		// are left for the first fetch to decide.
		boolean shouldOptIntoPolicies = !havePoliciesEverBeenFetched() && !bfgAppUtils.isFirstLaunchSession();
		if (shouldOptIntoPolicies)
			autoOptInToPolicies();
	}

	private void autoOptInToPolicies()
	{
		// Never overrides a player who has declined any control.
		if (bfgManager.declinedPolicyControls().isEmpty())
		{
			ArrayList<String> acceptedControls = new ArrayList<>();
			acceptedControls.add("THIRDPARTYTARGETEDADVERTISING");
			bfgGdprPolicyHelper.markPolicyControls(acceptedControls, true);
		}
	}

	private boolean havePoliciesEverBeenFetched()
	{
		return bfgSettings.getBoolean("policiesHaveBeenFetchedSuccessfully", false);
	}

	private void setPoliciesHaveBeenFetchedSuccessfully()
	{
		bfgSettings.set("policiesHaveBeenFetchedSuccessfully", true);
	}

	/**
	 * package use only - called by bfgGdprDialogHost when it is destroyed to handle errors resulting from this lifecycle event
	 *
	 * @param configChanged
	 *        whether or not the dialog was destroyed as a result of a config change(rotation)
	 */
	static void onDialogHostDestroyed(boolean configChanged)
	{
		bfgGdprManager gdprManager = bfgGdprManager.getInstance();
		// A host closed by rotation keeps the flow state. Any other destroy mid-flow leaves
		// consent required, so the policies are shown again later.
		if ((gdprManager.mCurrentPhase == FETCHING || gdprManager.mCurrentPhase == DISPLAYING) && !configChanged)
		{
			//if dialog host was terminated, rather than the result of reaching accepted/declined, then
			//we have consent unknown for index 1 or more
			bfgGdprPolicyHelper.setConsentRequired(true);
			gdprManager.mCurrentPhase = COMPLETED;
			sWillShowOrShowingPolicies = false;
		}
		gdprManager.mIsShowing = false;
	}
 }//end of class.
