/*
 * Fetches, prepares and shows server-driven interstitial scenarios for named placements, and acts
 * on what the user does inside them. A show request passes through showPlacement, which claims the
 * single presenting slot and starts a 5 s timer. It then goes to cachePlacement, which waits for a
 * game token and a Rave id, requests the scenario JSON, flattens it to one language and parses it.
 * Next comes downloadAllGraphicAssets, whose completion hands the scenario to the interstitial
 * activity. The presenting fields, the timer and the mPresentingId counter are shared state
 * guarded by mInterstitialManagerLock, and the fetch callbacks compare the counter so a cancelled
 * show is not resumed. initialize must run before any request is queued, since it creates the
 * request queue.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.RequestFuture;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgGameTokenManager.bfgGameTokenManager;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsDebugUI;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgPush.bfgPushManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interstitial manager
 * 
 * The class that manages all the interstitial display and orchestration.
 *
 */
public class bfgInterstitialManager implements bfgInterstitialActivity.Manager, bfgPlacementsInternal.PlacementProvider {

	private static final String TAG = "bfgInterstitialManager";
	private static final String DEFAULT_INTERSTITIAL_SERVER_URL = "https://scenario.service.example/scenario/v2/scenario";
    private static final String CACHE_CONTROL_HEADER = "Cache-Control";
    /**
     * 60 * 60 * 24 * 3 = 259,200 seconds, written into image responses that arrive without their
     * own Cache-Control header.
     */
    private static final int DEFAULT_CACHE_HEADER_EXPIRATION_S = 60 * 60 * 24 * 3; // 3 days
    /**
     * 1024 * 1024 * 15 = 15,728,640 bytes for the Volley disk cache created in initialize.
     */
    private static final int DISK_CACHE_SIZE = 1024*1024*15;
    /**
     * One budget used three ways: the whole show pipeline, the scenario request timeout, and the
     * timeOutSeconds value of 5 in error reports.
     */
    private static final int SHOW_TIMEOUT_MS = 5000;
    private static final int IMAGE_DOWNLOAD_TIMEOUT_MS = 30000;
    private static final int TRANSITION_EVENT_TIMEOUT_MS = 4500;

    // Singleton pattern is used for this class
    private static bfgInterstitialManager sSharedInstance = new bfgInterstitialManager();
	
	/**
	 * Background worker that reports a scenario transition to the transition service.
	 * willPerformTransition starts it with the transition id as the intent data, and IntentService
	 * handles each intent on its worker thread one at a time, so the blocking wait below never
	 * holds the UI thread.
	 */
	public static class TransitionDispatchService extends IntentService {

		public TransitionDispatchService() {
			super("TransitionDispatchService");
		}

		@Override
		public void onHandleIntent(Intent workIntent) {
			// A missing data URI means there is no transition id to report, so the intent is
			// dropped after logging.
			if (workIntent.getData() == null) {
				bfgLog.e(TAG, "Null data in intent provided to transition service.");
				return;
			}
			String transitionID = workIntent.getData().toString();
			// Without a stored game token the request can't be built, so nothing is sent.
			String gameToken = bfgSettings.getString("game_service_token", null);
			if (gameToken == null) {
				bfgLog.e(TAG, "Cannot transition properly due to invalid game token.");
				return;
			}

			// The base URL comes from the bfg_interstitial_transition_service setting, falling
			// back to the built-in default. The transition id becomes a path segment, and the user
			// is identified by the current Rave id plus the device's time-zone id.
			String serviceURL = String.format(Locale.US, "%s/%s?user=%s:raveid&gametoken=%s&timezone=%s", bfgSettings.getString("bfg_interstitial_transition_service", "https://scenario.service.example/scenario/v1/transitions"), transitionID, bfgRave.sharedInstance().currentRaveId(), gameToken, TimeZone.getDefault().getID());

			// The same future serves as both the success and the error listener, so get() below
			// either returns the body or throws ExecutionException wrapping the VolleyError.
			RequestFuture<String> future = RequestFuture.newFuture();
			// Requests to the scenario services carry a Basic Authorization header made by
			// Base64-encoding a fixed credentials string without line wrapping.
			MockableStringRequest request = new MockableStringRequest(Request.Method.POST, serviceURL, future, future) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					Map<String, String> headers = new HashMap<String, String>();
					String credentials = "CLIENT_ID:CLIENT_SECRET";
					String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
					headers.put("Authorization", auth);
					return headers;
				}
			};

			// One attempt only: a 4500 ms timeout, zero retries and a zero backoff multiplier; the
			// response isn't cached.
			request.setRetryPolicy(new DefaultRetryPolicy(TRANSITION_EVENT_TIMEOUT_MS, 0, (float)0.0));
			request.setShouldCache(false);
			// Uses the shared manager's queue, so initialize must have run in this process first,
			// or mRequestQueue is still null.
			sSharedInstance.mRequestQueue.add(request);

			// The response body is ignored, and each failure is only logged with no retry. The
			// wait uses the same 4500 ms as the request timeout.
			try {
				future.get(TRANSITION_EVENT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				bfgLog.e(TAG, "Dispatch for transition " + transitionID + " interrupted");
			} catch (ExecutionException e) {
				bfgLog.e(TAG, "Execution exception for dispatch of transition " + transitionID);
			} catch (TimeoutException e) {
				bfgLog.e(TAG, "Dispatch of transition " + transitionID + " timed out");
			}
		}
	}
	
	/**
	 * Builds the shared Volley queue over a disk cache in a bfginterstitials folder under the app
	 * cache directory, subscribes to game-token refreshes, starts the queue and registers this
	 * manager as a placement provider, all under the class lock.
	 */
	public static void initialize() {
		synchronized (bfgInterstitialManager.class) {
			String cacheDirectory = bfgManager.getBaseContext().getCacheDir().getAbsolutePath() + "/bfginterstitials";
			Cache cache = new DiskBasedCache(new File(cacheDirectory), DISK_CACHE_SIZE);
			Network network = new BasicNetwork(new HurlStack());
			
			sSharedInstance.mRequestQueue = new RequestQueue(cache, network);
			if (NSNotificationCenter.defaultCenter() != null) {
				// The observer is named by a method-name string, which must keep matching the
				// public handleTokenChangeNotification below.
				NSNotificationCenter.defaultCenter().addObserver(sSharedInstance, "handleTokenChangeNotification", "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION", null);
			}
			sSharedInstance.mRequestQueue.start();
			bfgPlacementsInternal.registerProvider(sSharedInstance);

			// This check only logs; isEnabled repeats the same test each time the placement system
			// asks.
			if (bfgGameTokenManager.getGameServiceId() == null) {
				bfgLog.i(TAG, "Disabled, no game service id");
			}
		}
	}

	public static bfgInterstitialManager getInstance() {
		return sSharedInstance;
	}
	
	/**
	 * Last tracking params with a nonzero clicked flag, set by handleTracking; null until the
	 * first click and kept after the show ends.
	 */
	public static bfgInterstitialTrackingParams lastClickedTracking() {
		return sSharedInstance.mLastClickedParam;
	}
	
	/**
	 * Public entry point. A request refused because placements are suppressed or another show is
	 * running is not deferred, unlike placements that come in through logPlacement.
	 */
	public static void showPlacement(String placementName, final PlacementListener listener) {
		sSharedInstance.showPlacement(placementName, false, listener);
	}
	
	/**
	 * Prefetches a scenario and all its images without opening the activity. onScenarioFetched
	 * always returns true so the assets are downloaded, and the scenario id is reported as the
	 * channelSourceId. The parsed scenario isn't stored here; only the image responses stay in the
	 * Volley disk cache.
	 */
	public static void cachePlacement(final String placementName, final CacheListener listener) {
		sSharedInstance.cachePlacement(placementName, new InternalCacheListener() {
			@Override
			public boolean onScenarioFetched() {
				return true;
			}

			@Override
			public void onCompletion(bfgInterstitialScenarioParam scenario) {
				if (listener != null) {
					listener.onCompletion(placementName, scenario.id);
				}
			}

			@Override
			public void onError(Exception exception) {
				if (listener != null) {
					listener.onError(placementName, exception);
				}
			}
		});
	}
	
	
	/**
	 * Internal pipeline callbacks. onScenarioFetched runs after the scenario is parsed and
	 * validated and before any image is requested; returning false stops the pipeline there, and
	 * no further callback follows.
	 */
	private interface InternalCacheListener {
		boolean onScenarioFetched();
		void onCompletion(bfgInterstitialScenarioParam scenario);
		void onError(Exception exception);
	}
	
	/**
	 * Used only by showPlacement. onError can arrive on the Timer's own thread when a show times
	 * out.
	 */
	public interface PlacementListener {
		public void onShown(String placementName, String channelSourceId);
		public void onDismissed(String placementName, String channelSourceId);
		public void onClicked(String placementName, String channelSourceId);
		public void onError(String placementName, Exception exception);
	}
	
	public interface CacheListener {
		public void onCompletion(String placementName, String channelSourceId);
		public void onError(String placementName, Exception exception);
	}
	
	/**
	 * Called when the interstitial activity starts. It binds only if a placement is claimed and no
	 * activity is bound yet, so a second activity is ignored. If the scenario has already finished
	 * downloading, it is presented here; otherwise onCompletion presents it once ready.
	 */
	protected static void attachPresentingActivity(bfgInterstitialActivity activity) {
		if (sSharedInstance.mPresentingActivity == null && sSharedInstance.mPresentingPlacement != null) {
			bfgPlacements.sharedInstance().setSuppressPlacement(true);
			bfgManager.pauseApp();
			sSharedInstance.mPresentingActivity = activity;
			if (sSharedInstance.mPresentingScenario != null) {
				activity.presentWithScenario(sSharedInstance.mPresentingScenario);
			}
		}
	}
	
	/**
	 * Undoes attachPresentingActivity, but only for the bound activity. While an activity is
	 * bound, clearPresenting just asks it to end and leaves the presenting fields set, so they are
	 * reset here and placements are allowed again.
	 */
	protected static void detachPresentingActivity(bfgInterstitialActivity activity) {
		if (activity == sSharedInstance.mPresentingActivity) {
			sSharedInstance.mPresentingActivity = null;
			sSharedInstance.mPresentingPlacement = null;
			sSharedInstance.mPresentingScenario = null;
			sSharedInstance.mPresentingListener = null;
			bfgManager.resumeApp();
			bfgPlacements.sharedInstance().setSuppressPlacement(false);
		}
	}
	
	// Private Methods
	private static void flattenJSON(JSONObject json, String language) {
		// Rewrites localised values in place. In the first pass, each key whose value is an object
		// holding the language key is replaced by that translation: with language "fr",
		// {"title":{"en":"Hi","fr":"Salut"}} becomes {"title":"Salut"}. Objects without that key
		// stay as they are and are not searched. put only replaces existing keys, so the key set
		// being iterated does not change.
		Iterator<String> iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			JSONObject translations = null;
			try {
				if (json.get(key) instanceof JSONObject) {
					translations = (JSONObject) json.get(key);
				}
				if (translations != null && translations.has(language) && translations.get(language) != null) {
					json.put(key, translations.get(language));
				}
			} catch (JSONException e) {
				bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
			}
		}
		// The second pass recurses into every object element of every array value, so array items
		// are localised too; non-object elements are skipped.
		iter = json.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			JSONArray children = null;
			try {
				if (json.get(key) instanceof JSONArray) {
					children = (JSONArray) json.get(key);
				}
				if (children != null) {
					for (int i = 0; i < children.length(); i++) {
						JSONObject child = null;
						if (children.get(i) instanceof JSONObject) {
							child = (JSONObject) children.get(i);
						}
						if (child != null) {
							flattenJSON(child, language);
						}
					}
				}
			} catch (JSONException e) {
				bfgLog.e(TAG, "JSON flattening failed with error " + e.getMessage());
			}
		}
	}

    /**
     * Cancels any show in progress when the game token is refreshed. clearPresenting runs first:
     * with no activity bound it has already nulled the listener, so notifyDismissed reports
     * nothing. With an activity bound, the listener still receives onDismissed with a null channel
     * source.
     */
    public void handleTokenChangeNotification(NSNotification notification) {
        if (mPresentingPlacement != null) {
			bfgLog.d(TAG, "Game token refreshed, cancelling " + mPresentingPlacement);
		}
		clearPresenting();
		notifyDismissed(null);
    }
	
	// Privates
	private String mPresentingPlacement = null;
	/**
	 * Set by onCompletion once all images are in, and read by attachPresentingActivity when the
	 * activity binds later.
	 */
	private bfgInterstitialScenarioParam mPresentingScenario = null;
	private bfgInterstitialActivity mPresentingActivity = null;
	/**
	 * Listener of the current show, which may be null; the fetch callbacks also hold the listener
	 * captured when their own show started.
	 */
	private PlacementListener mPresentingListener = null;
	/**
	 * Generation counter, incremented by clearPresenting whenever a show is cleared. Each show's
	 * callbacks compare it with the value captured at the start. Example: show A captures 0 and
	 * times out, so the counter becomes 1; A's late scenario response then sees 0 != 1 and reports
	 * "Placement cancelled".
	 */
	private int mPresentingId = 0;
	
	/**
	 * Guards the timer and presenting state across Volley, Timer and activity callbacks. Java
	 * monitors are reentrant, so helpers that lock it again while it is held don't block.
	 */
	private Object mInterstitialManagerLock = new Object();
	/**
	 * Set only while a show waits for its scenario and images; onScenarioFetched opens the
	 * activity only while it is non-null.
	 */
	private Timer mShowExpirationTimer;
	
	
	private bfgInterstitialTrackingParams mLastClickedParam;
	private RequestQueue mRequestQueue;


	private bfgInterstitialManager() {
		// Prevent external instantiation
	}


	private void showPlacement(final String placementName, final boolean deferOnSuppression, final PlacementListener listener) {
		// An unreachable network fails the request at once, without claiming the slot or starting
		// a timer.
		if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
			bfgLog.e(TAG, "Attempted to show placement while offline. Ignoring " + placementName);
			if (listener != null) {
				listener.onError(placementName, new Exception("No connection"));
			}
			return;
		}
		// Only one placement at a time. A second request gets an error and leaves the current show
		// alone; a logged one is deferred, as while suppressed, and shown after it.
		if (mPresentingPlacement != null) {
			bfgLog.e(TAG, "Attempted to show " + placementName + " while " + mPresentingPlacement + " is showing");
			if (deferOnSuppression) {
				bfgPlacementsInternal.deferPlacement(placementName, sSharedInstance);
			}
			if (listener != null) {
				listener.onError(placementName, new Exception("Already showing " + mPresentingPlacement));
			}
			return;
		}

		// Claims the single presenting slot; isPresenting reports true from here until the show is
		// cleared.
		mPresentingPlacement = placementName;
		mPresentingListener = listener;
		final int showingId = mPresentingId;
		synchronized (mInterstitialManagerLock) {
			// The 5 s budget covers the whole pipeline (token wait, scenario request and every
			// image download), because only onCompletion or clearPresenting cancels the timer. On
			// expiry the message reads "Interstitial timed out after 5s" (5000 / 1000).
			mShowExpirationTimer = new Timer();
			mShowExpirationTimer.schedule(new TimerTask() {
                public void run() {
                	synchronized (mInterstitialManagerLock) {
                		// Nulling the field first marks the timer as fired for pending callbacks.
                		// clearPresenting then increments the generation, so any later fetch
                		// callback sees the show as cancelled.
                		mShowExpirationTimer = null;
                		clearPresenting();

						Exception exception = new Exception(String.format("Interstitial timed out after %ss", SHOW_TIMEOUT_MS / 1000));
						logErrorWithMessage(placementName, exception.getMessage());
                		// With no activity attached, clearPresenting has already set
                		// mPresentingListener to null, so the error goes to this show's own
                		// listener.
                		if (listener != null) {
							listener.onError(placementName, exception);
						}
					}
                }
            }, SHOW_TIMEOUT_MS);
			
			
			// Starts the fetch while holding the lock; every fetch callback below re-acquires the
			// same lock.
			this.cachePlacement(placementName, new InternalCacheListener() {
				@Override
				public boolean onScenarioFetched() {
					synchronized (mInterstitialManagerLock) {
						if (isShowingInSync(showingId, placementName, listener)) {
							// Suppression is checked once the scenario arrives, not at request
							// time. When suppressed, the show reports an error and is cleared, and
							// false is returned so no images are downloaded; placements that came
							// in through logPlacement are also deferred.
							if (bfgPlacementsInternal.getSuppressPlacement()) {
								bfgLog.debug(TAG, "Placements suppressed, not showing " + placementName);
								if (deferOnSuppression) {
									bfgPlacementsInternal.deferPlacement(placementName, sSharedInstance);
								}
								if (mPresentingListener != null) {
									mPresentingListener.onError(placementName, new Exception("Placements suppressed"));
								}
								clearPresenting();
							} else {
								// Opens the activity as soon as the scenario is known, so it can
								// start while images are still downloading; it binds through
								// attachPresentingActivity.
								if (mShowExpirationTimer != null) {
									bfgManager.sharedInstance().showView(bfgInterstitialActivity.class);
									// The completed result will be delivered to present from the created activity
								}
								// True lets downloadAllGraphicAssets run for this show.
								return true;
							}
						}
						return false;
					}
				}

				@Override
				public void onCompletion(bfgInterstitialScenarioParam scenario) {
					synchronized (mInterstitialManagerLock) {
						// Once all assets are in, the show timeout no longer applies.
						if (mShowExpirationTimer != null) {
							mShowExpirationTimer.cancel();
							mShowExpirationTimer = null;
						}
						if (isShowingInSync(showingId, placementName, listener)) {
							// Stored so attachPresentingActivity can present it if the activity
							// binds after this point.
							mPresentingScenario = scenario;
							if (mPresentingActivity != null) {
								mPresentingActivity.presentWithScenario(scenario);
							}
							// onShown fires when the scenario is ready, whether or not the
							// activity has bound yet, with the scenario id as channelSourceId.
							if (mPresentingListener != null) {
								mPresentingListener.onShown(mPresentingPlacement, mPresentingScenario.id);
							}
						}
					}
				}

				@Override
				public void onError(Exception exception) {
					synchronized (mInterstitialManagerLock) {
						// For a stale show, isShowingInSync has already reported "Placement
						// cancelled", so only the current show is cleared and given the real
						// error.
						if (isShowingInSync(showingId, placementName, listener)) {
							clearPresenting();
							if (listener != null) {
								listener.onError(placementName, exception);
							}
						}
					}
				}
			});
		}
	}
	
	/**
	 * Returns whether the captured generation is still current. When it isn't, it also reports
	 * "Placement cancelled" to the given listener, so callers must not report that show again.
	 */
	private boolean isShowingInSync(int showingId, String placementName, PlacementListener listener) {
		synchronized (mInterstitialManagerLock) {
			if (showingId != mPresentingId) {
				if (listener != null) {
					listener.onError(placementName, new Exception("Placement cancelled"));
				}
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Cancels whatever is showing, and does nothing when no slot is claimed. With an activity
	 * bound it only calls endPresentation, and the fields stay set until detachPresentingActivity.
	 * Without one, the fields reset here, so callers needing the listener or placement name must
	 * read them first.
	 */
	private void clearPresenting() {
		synchronized (mInterstitialManagerLock) {
			if (mPresentingPlacement != null) {
				mPresentingId++;
				if (mShowExpirationTimer != null) {
					mShowExpirationTimer.cancel();
					mShowExpirationTimer = null;
				}
				if (mPresentingActivity != null) {
					mPresentingActivity.endPresentation();
				} else {
					mPresentingPlacement = null;
					mPresentingScenario = null;
					mPresentingListener = null;
				}
			}
		}
	}
	
	/**
	 * Waits for a game token, then for Rave readiness, then queues a GET for the placement's
	 * scenario. Every outcome reaches the listener except a null response, which returns silently;
	 * during a show that leaves the 5 s timer to end it.
	 */
	private void cachePlacement(final String placementName, final InternalCacheListener listener) {
		bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
			@Override
			public void onCompletion(final String token) {
				bfgRaveInternal.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
					@Override
					public void onComplete(String rave) {
						synchronized (mInterstitialManagerLock) {
							// The base URL comes from the bfg_interstitial_service setting, else
							// the built-in default. The user is the Rave id, and the placement
							// name and time-zone id go into the query as given.
							String baseServiceURL = bfgSettings.getString("bfg_interstitial_service", DEFAULT_INTERSTITIAL_SERVER_URL);
							String serviceURL = String.format("%s?user=%s:raveid&gametoken=%s&placement=%s&timezone=%s", baseServiceURL, rave, token, placementName, TimeZone.getDefault().getID());

							MockableJsonObjectRequest request = new MockableJsonObjectRequest(Request.Method.GET, serviceURL, null, new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									synchronized (mInterstitialManagerLock) {
										if (response == null) {
											bfgLog.debug(TAG, "Scenario response was null or invalid. Placement [" + placementName + "] not shown");
											return;
										}
										
										// Presentation of the scenario should be from the interstitial activity. For
										// simplicity of implementation, this effectively state machines it behind the
										// placements and the interstitial activity's presentWithScenario delegate call.
										String locale = null;
										try {
											// The server's language field picks which translation
											// flattenJSON keeps; a response without it fails the
											// whole placement.
											locale = response.getString("language");
										} catch (JSONException e) {
											if (listener != null) {
												listener.onError(e);
											}
											logErrorWithException(placementName, e);
											return;
										}

										bfgInterstitialManager.flattenJSON(response, locale);
										
										Gson gson = new Gson();
										// Gson maps the flattened JSON, so each localised field
										// must already be a plain value at this point.
										final bfgInterstitialScenarioParam scenario = gson.fromJson(response.toString(), bfgInterstitialScenarioParam.class);
										// Validation belongs to the scenario itself; a failure is
										// reported and logged as an interstitial error.
										if (!scenario.jsonIsValid()) {
											Exception exception = new Exception("Scenario failed to conform to requirements");
											if (listener != null) {
												listener.onError(exception);
											}
											logErrorWithException(placementName, exception);
											return;
                                        }

                                        // A push reprompt scenario is not shown once notifications are already enabled.
                                        if (repushShouldBeIgnored(scenario)) {
                                            // Unlike the other failures here, this one isn't
                                            // reported through logErrorWithException.
                                            if (listener != null) {
                                                listener.onError(new Exception("Ignoring Reprompt for Push Notifications interstitial because notifications are already enabled"));
                                            }
                                            return;
                                        }

                                        // A false return (cancelled or suppressed show) ends the
                                        // pipeline before any image is requested.
                                        if (listener != null && !listener.onScenarioFetched()) {
                                            return;
										}

										downloadAllGraphicAssets(scenario, listener, placementName);
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// Volley errors from the scenario request are forwarded
									// without being logged through logErrorWithException.
									if (listener != null) {
										listener.onError(error);
									}
								}
							}) {
								@Override
								public Map<String, String> getHeaders() throws AuthFailureError {
									Map<String, String> headers = new HashMap<String, String>();
									String credentials = "CLIENT_ID:CLIENT_SECRET";
									String auth = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
									headers.put("Authorization", auth);
									return headers;
								}
							};

							// One try with a 5 s timeout, matching the show budget. Scenarios are
							// never cached, so each call fetches afresh.
							request.setRetryPolicy(new DefaultRetryPolicy(SHOW_TIMEOUT_MS, 0, (float)0.0));
							request.setShouldCache(false);
							mRequestQueue.add(request);
						}
                    }
                });
			}

			@Override
			public void onError(Exception exception) {
				if (listener != null) {
					listener.onError(exception);
				}
			}
		});
	}

    /**
     * Returns true only for a reprompt scenario, meaning one with any transition whose type equals
     * REPUSH ignoring case, while notifications are already enabled. Other scenarios are never
     * ignored, and the loop stops at the first match.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private boolean repushShouldBeIgnored(bfgInterstitialScenarioParam scenario) {
        boolean repushFound = false;

        for (bfgInterstitialTransitionParam transition: scenario.transitions) {
            if (transition.type.equalsIgnoreCase("REPUSH")) {
                repushFound = true;
                break;
            }
        }

        if (!repushFound) return false;

        return bfgPushManager.areNotificationsEnabled();
    }

    private void downloadAllGraphicAssets(final bfgInterstitialScenarioParam scenario, final InternalCacheListener listener, final String placementName) {
		// Builds one request per distinct URL into a map before queueing any. The map doubles as
		// the count of pending downloads, and filling it first means an early response can't find
		// it empty and complete too soon. Duplicate URLs share one entry and one request. With no
		// assets nothing is queued and onCompletion never fires, so a show ends by its timeout.
		List<String> allAssetUrls = scenario.allAssets();

		final Map<String, ImageRequest> loadRequests = new HashMap<String, ImageRequest>();
		
		for (final String assetUrl : allAssetUrls) {
			// maxWidth and maxHeight of 0 decode each image at full size, as ARGB_8888.
			ImageRequest imageRequest = new ImageRequest(assetUrl, new Response.Listener<Bitmap>() {
				@Override
				public void onResponse(Bitmap bitmap) {
					synchronized (mInterstitialManagerLock) { // Do not change this to have only one access compared to the one in the fail handler
						scenario.cacheImage(assetUrl, bitmap);

						// Completion fires once, when the last pending URL is removed; with three
						// URLs that is on the third success.
						loadRequests.remove(assetUrl);
						if (loadRequests.size() == 0 && listener != null) {
							listener.onCompletion(scenario);
						}
					}
				}
			}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					synchronized (mInterstitialManagerLock) {
						// An empty map means all images already succeeded or an earlier failure
						// cleared it, so this error is ignored.
						if (loadRequests.size() == 0) {
							return; // Do not start handling errors if we've already won or failed
						}
						// The first failure wins: the remaining requests are cancelled and the map
						// is cleared, so any later error callback returns at the check above.
						loadRequests.remove(assetUrl);
						for (Map.Entry<String, ImageRequest> request : loadRequests.entrySet()) {
							request.getValue().cancel();
						}
						loadRequests.clear();
						if (listener != null) {
							listener.onError(error);
						}
						logErrorWithException(placementName, error);
					}
				}
			}) {
				@Override
				protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
					// Responses without Cache-Control get max-age=259200 so the Volley disk cache
					// keeps them for 3 days, letting a cachePlacement prefetch serve a later show;
					// headers from the server are left alone.
					if (response.headers.get(CACHE_CONTROL_HEADER) == null) {
						response.headers.put(CACHE_CONTROL_HEADER, "max-age=" + DEFAULT_CACHE_HEADER_EXPIRATION_S);
					}
					return super.parseNetworkResponse(response);
				}
			};

			// One 30 s attempt per image with no retries, far longer than the 5 s show timer, so a
			// slow image can outlast the show that requested it.
			imageRequest.setRetryPolicy(new DefaultRetryPolicy(IMAGE_DOWNLOAD_TIMEOUT_MS, 0, (float)0.0));
			loadRequests.put(assetUrl, imageRequest);
		}
		
		for (ImageRequest request : loadRequests.values()) {
			mRequestQueue.add(request);
		}
	}
	
	/**
	 * Chooses the message: empty for a null exception, otherwise the exception's message, or its
	 * toString when the message is null.
	 */
	private static void logErrorWithException(String placementName, Exception exception) {
		if (exception == null) {
			logErrorWithMessage(placementName, "");
		} else {
			logErrorWithMessage(placementName, exception.getMessage() == null ? exception.toString() : exception.getMessage());
		}
	}
	
	/**
	 * Logs the error and reports an interstitialError event carrying a fixed channel source, the
	 * placement, the message (null becomes empty) and timeOutSeconds of 5.
	 */
	private static void logErrorWithMessage(String placementName, String message) {
		bfgLog.e(TAG, String.format(Locale.US, "Error for %s: %s", placementName, message));
		Hashtable<String, Object> parameters = new Hashtable<String, Object>();
		parameters.put("channelSource", "BFinterstitials");
		parameters.put("placementName", placementName);
		parameters.put("message", message == null ? "" : message);
		parameters.put("timeOutSeconds", SHOW_TIMEOUT_MS / 1000);
		bfgReporting.sharedInstance().logGenericError("interstitialError", parameters);
	}
	
	// bfgInterstitialActivity.Manager methods and related methods
	private void handleTracking(bfgInterstitialTrackingParams params) {
		// Null params are ignored. A nonzero clicked flag records the params for
		// lastClickedTracking and notifies the current listener; every non-null params is then
		// sent to reporting, whether clicked or not.
		if (params != null) {
			if (params.clicked != 0) {
				mLastClickedParam = params;
				if (mPresentingListener != null) {
					mPresentingListener.onClicked(mPresentingPlacement, params.channelSourceId);
				}
			}
			bfgReporting.sharedInstance().logTracking(params);
		}
	}

	@Override
	public void failedToDeliverPayload(bfgInterstitialActivity activity) {
		// Only logs; the show stays up.
		bfgLog.e(TAG, "Payload deliver failed for " + this.mPresentingPlacement);
	}
	
	@Override
	public void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload) {
		// The payload is broadcast as a notification and nothing is dismissed; a null payload or a
		// missing notification center drops it.
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if (nc != null && payload != null) {
			nc.postNotification(NSNotification.notificationWithName("BFG_NOTIFICATION_PLACEMENT_PAYLOAD", payload), 0);
		}
	}

	@Override
	public void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params) {
		// Tracking only; the show's state is unchanged.
		handleTracking(params);
	}

	@Override
	public void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params) {
		// onDismissed is called directly, not through notifyDismissed, so it fires whether or not
		// an activity is bound.
		handleTracking(params);

		if (sSharedInstance.mPresentingListener != null) {
			// Reports the dismissal before clearPresenting, which may drop the listener.
			sSharedInstance.mPresentingListener.onDismissed(sSharedInstance.mPresentingPlacement, params != null ? params.channelSourceId : null);
		}
		clearPresenting();
	}

	@Override
	public void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params) {
		// Each navigation handler follows one pattern: report tracking, act on a non-empty target
		// or log bad data, then clear the show and report dismissal.
		handleTracking(params);
		if (!TextUtils.isEmpty(url)) {
			bfgManager.sharedInstance().navigateToURL(url);
		} else {
			bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
		}
		clearPresenting();
		// Runs after clearPresenting; see notifyDismissed for when the listener still hears about
		// it.
		notifyDismissed(params != null ? params.channelSourceId : null);
	}

	@Override
	public void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params) {
		handleTracking(params);
		if (!TextUtils.isEmpty(url)) {
			bfgManager.sharedInstance().showWebBrowser(url);
		} else {
			bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
		}
		clearPresenting();
		notifyDismissed(params != null ? params.channelSourceId : null);
	}

	@Override
	public void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params) {
		handleTracking(params);
		if (!TextUtils.isEmpty(url)) {
			// Deep links open through the interstitial activity's own startActivity; a missing
			// handler is only logged, and the show still ends.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException ex) {
				bfgLog.e(TAG, "Deep linking failed for " + mPresentingPlacement + " URL:" + url);
			}
		} else {
			bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
		}
		clearPresenting();
		notifyDismissed(params != null ? params.channelSourceId : null);
	}

	@Override
	public void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params) {
		handleTracking(params);
		if (!TextUtils.isEmpty(url)) {
			Uri externalUri = Uri.parse(url);
			String targetUrl = externalUri.toString();

			// The external URL gets one identifying query parameter: google_aid when an
			// advertising id exists, else android_id, else none.
			if (bfgUtils.googleAid() != null) {
				targetUrl = externalUri.buildUpon()
								.appendQueryParameter("google_aid", bfgUtils.googleAid())
								.toString();
			} else if (bfgUtils.getUniqueIdentifier() != null) {
				targetUrl = externalUri.buildUpon()
								.appendQueryParameter("android_id",bfgUtils.getUniqueIdentifier())
								.toString();
			} else {
				bfgLog.e(TAG, "Unable to add identifying query parameter to external url.");
			}

			((bfgManagerInternal) bfgManager.sharedInstance()).navigateToURL(targetUrl, true);
		} else {
			bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
		}
		clearPresenting();
		notifyDismissed(params != null ? params.channelSourceId : null);
	}

	@Override
	public void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params) {
		handleTracking(params);
		if (!TextUtils.isEmpty(url)) {
			bfgManager.sharedInstance().navigateToURL(url);
		} else {
			bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
		}
		clearPresenting();
		notifyDismissed(params != null ? params.channelSourceId : null);
	}

	@Override
	public void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params) {
		handleTracking(params);
		if (!TextUtils.isEmpty(url)) {
			String raveId = bfgRave.sharedInstance().currentRaveId();
			String bfgUdid = bfgUtils.bfgUDID();
			String sessionId = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;
			String androidId = bfgUtils.getUniqueIdentifier();

			String googleAdId = bfgUtils.googleAid();
			String amazonAdId = bfgUtils.amazonAid();

			// Picks a single advertising-id parameter: googleAdvertisingId when the Google id is
			// non-empty, else amazonAdvertisingId. For example, an empty Google id and an Amazon
			// id of "A1" give amazonAdvertisingId=A1.
			String key = !TextUtils.isEmpty(googleAdId) ? "googleAdvertisingId" : "amazonAdvertisingId";
			String id = !TextUtils.isEmpty(googleAdId) ? googleAdId : amazonAdId;

			// The parameters are appended to any query the survey URL already has, and the result
			// opens in the in-app browser.
			Uri.Builder builder = Uri.parse(url).buildUpon()
					.appendQueryParameter("raveID", raveId)
					.appendQueryParameter("BFGUDID", bfgUdid)
					.appendQueryParameter("sessionID", sessionId)
					.appendQueryParameter("androidId", androidId)
					.appendQueryParameter(key, id);

			Uri targetUrl = builder.build();

			bfgManager.sharedInstance().showWebBrowser(targetUrl.toString());
		} else {
			bfgLog.e(TAG, "Unable to navigate to null URL. Bad data in interstitial from server.");
		}
		clearPresenting();
		notifyDismissed(params != null ? params.channelSourceId : null);
	}

	@Override
	public void didRequestPurchase(bfgInterstitialActivity activity, String productId, bfgInterstitialTrackingParams params) {
		handleTracking(params);
		if (!TextUtils.isEmpty(productId)) {
			// A non-empty product id starts a purchase only when bfgPurchase allows it; otherwise
			// the refusal is logged and the show ends anyway.
			if (bfgPurchase.sharedInstance().canStartPurchase(productId)) {
				bfgPurchase.sharedInstance().beginPurchase(productId);
			} else {
				bfgLog.e(TAG, "Unable to start purchase for " + productId);
			}
		} else {
			bfgLog.e(TAG, "Unable to purchase with null productId. Bad data in interstitial from server.");
		}
		clearPresenting();
		notifyDismissed(params != null ? params.channelSourceId : null);

	}

	@Override
	public void didRequestRepush(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params) {
		handleTracking(params);
		// The show ends before settings open, which is why the game's parent activity is preferred
		// as the launcher, with the interstitial activity as fallback.
		clearPresenting();
		notifyDismissed(params != null ? params.channelSourceId : null);


		Intent intent = new Intent();
		Activity mainActivity = bfgManager.getParentViewController();
		if (mainActivity == null) {
			bfgLog.w(TAG, "Unable to get parent activity - launching settings from interstitial activity");
			mainActivity = activity;
		}
		final String pkg = mainActivity.getPackageName();

		// From Lollipop on, opens the app's notification settings, passing the package and uid
		// under both the platform extra and the literal keys; older versions open the app-details
		// screen for the package.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
			intent.putExtra("app_package", pkg);
			intent.putExtra("app_uid", activity.getApplicationInfo().uid);
		} else {
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setData(Uri.parse("package:" + pkg));
		}
		mainActivity.startActivity(intent);
	}

	@Override
	public void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params) {
		// Tracking only; the show's state is unchanged.
		handleTracking(params);
	}

	@Override
	public void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transition) {
		// Passes the transition id as the intent data so TransitionDispatchService runs the
		// blocking POST off the caller's thread.
		Intent workIntent = new Intent(activity, TransitionDispatchService.class);
		workIntent.setData(Uri.parse(transition.id));
		activity.startService(workIntent);
	}

	// bfgPlacementsInternal.PlacementProvider methods
	@Override
	public boolean isPresenting() {
		// A claimed slot counts as presenting even before the activity exists or the scenario
		// arrives.
		return mPresentingPlacement != null;
	}

	@Override
	public void logPlacement(String placementName) {
		// Placements the game logs come through here. Debug mode hands them to the debug UI, and a
		// visible Rave modal skips them. Otherwise they are shown with deferOnSuppression set and
		// no listener.
		if (bfgPlacementsInternal.getDebugMode()) {
			bfgPlacementsDebugUI.requestPlacementHandlingUserInput(placementName);
		} else if (bfgRaveInternal.sharedInstance().showingRaveModal()) {
			bfgLog.i(TAG, "Not logging placement: Rave modal is currently displaying.");
		} else {
			sSharedInstance.showPlacement(placementName, true, null);
		}
	}

	@Override
	public boolean isEnabled() {
		// Enabled exactly when a game service id is present.
		return bfgGameTokenManager.getGameServiceId() != null;
	}

	@Override
	public void onPause() {
		// Nothing to do on pause or resume.
		return;
	}

	@Override
	public void onResume(Activity activity) {
		return;
	}

	private void notifyDismissed(String channelSourceId) {
		// Reads the shared listener at call time. After clearPresenting it reports only while an
		// activity is bound and the fields are still set; otherwise the dismissal goes unreported.
		if (sSharedInstance.mPresentingListener != null) {
			sSharedInstance.mPresentingListener.onDismissed(sSharedInstance.mPresentingPlacement, channelSourceId);
		}
	}
}
