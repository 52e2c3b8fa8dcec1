package com.telvator.bfglib.bfgGameTokenManager;

import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class centralizes the request of the Game Token.
 * */
public class bfgGameTokenManager
{
    public static final String TAG = "bfgGameTokenManager";

    /**
     * This notification is sent by the Game Token Manager when a new token is being refreshed.
     */
    public static final String REFRESHING_TOKEN_NOTIFICATION = "BFGGAMETOKENMANAGER_REFRESHING_TOKEN_NOTIFICATION";

    /**
     * Time out in milliseconds for Token Request.
     * */
    private static final int TOKEN_REQUEST_TIMEOUT = 2000;

    /**
     * Delay in milliseconds for retrying the request after it fails to execute.
     * */
    private static final int TOKEN_RETRY_DELAY = 10000;

    /**
     * Maximum number of times a failed request will be resubmitted
     * */
    public static final int MAX_RETRIES_ALLOWED = 10;

    /**
     * Listens for completion and errors on token requests
     */
    public interface TokenListener
    {
        void onCompletion(String gameToken);
        void onError(Exception e);
    }

    private boolean mInitialized = false;
    /**
     * Single shared instance. All state is reached through the synchronized static methods or
     * through callbacks.
     */
    private static final bfgGameTokenManager sInstance = new bfgGameTokenManager();
    private RequestQueue mRequestQueue;
    private MockableStringRequest mActiveTokenRequest = null;
    private List<TokenListener> mTokenListeners = new ArrayList<>();
    /**
     * Reset to MAX_RETRIES_ALLOWED after every successful token, so the limit applies to
     * consecutive failures only.
     */
    private int mRetriesAvailable = MAX_RETRIES_ALLOWED;

    /**
     * This class is not to be instantiated.
     */
    private bfgGameTokenManager()
    {
    }

    /**
     * Must be called during startup. Subsequent calls are ignored.
     */
    public static synchronized void initialize()
    {
        if (!sInstance.mInitialized)
        {
            sInstance.mInitialized = true;
            sInstance.mRequestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            sInstance.mRequestQueue.start();
            // On resume, notificationAppResume asks for a token again if none is cached.
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notificationAppResume", "bfg_app_resume", null);

            // Request a token only on initial startup, don't bother on resume - resume will handle this
            if (sInstance.getCachedToken() == null)
                sInstance.requestToken();
        }
    }

    /**
     * Method used by anyone needing a valid token. In case it's not cached, it will wait until it's
     * retrieved from the API, or in case the token is being retrieved, it will wait until it's
     * over before returning data.
     * @param listener Callback to be executed when either a valid token is found, or when it fails to.
     * */
    public static synchronized void waitForToken(TokenListener listener)
    {
        // A null listener is ignored, so no callback is made.
        if (listener != null)
        {
            if (!sInstance.mInitialized)
            {
                listener.onError(new Exception("Not initialized"));
            }
            else if (getGameServiceId() == null)
            {
                listener.onError(new Exception("No game service identifier"));
            }
            else if (sInstance.mActiveTokenRequest == null)
            {
                final String gameToken = sInstance.getCachedToken();
                if (gameToken != null)
                {
                    listener.onCompletion(gameToken);
                }
                else
                {
                    // If there is no cached token but the environment still matches, the last
                    // refresh for this language and version failed. The listener gets an error
                    // rather than starting another request.
                    final boolean environmentMatches = getEnvironmentMatch();
                    if (environmentMatches)
                    {
                        listener.onError(new Exception("Token refresh failed"));
                    }
                    else
                    {
                        sInstance.requestToken();
                        // The request is started before the listener is added. This is correct
                        // only while the response arrives asynchronously, after this synchronized
                        // call has returned.
                        sInstance.mTokenListeners.add(listener);
                    }
                }
            }
            else
            {
                // A request is already in flight, so the listener waits for flushTokenListeners
                // instead of starting a second request.
                sInstance.mTokenListeners.add(listener);
            }
        }
    }

    /**
     * Returns game-specific unique identifier provided by the identity service. Used to specify which game
     * this token applies to.
     * */
    public static String getGameServiceId()
    {
        return bfgSettings.getString("game_service_identifier", null);
    }

    private static String getTokenEnvironment()
    {
        // Example: language "en" and version "1.2" give "en_1.2". A change in either one
        // invalidates the cached token.
        return bfgUtils.userPreferredLanguage() + "_" + bfgUtils.getAppVersionName();
    }

    /**
     * Let's the caller know if the environment under which the token was retrieved is the same that
     * is found when the request is run. This method is used to refresh tokens in case that the user's language
     * changes or the app version changes. It's called on {@link bfgGameTokenManager#waitForToken(TokenListener)}.
     * @return true if everything is still the same
     */
    private static boolean getEnvironmentMatch()
    {
        final String currentEnviron = getTokenEnvironment();
        final String savedEnviron = bfgSettings.getString("game_service_token_environment", null);
        // A saved environment of null, meaning no token has ever been stored, never matches.
        return currentEnviron.equals(savedEnviron);
    }

    @SuppressWarnings("unused")
    public void notificationAppResume(NSNotification notification)
    {
        if (getCachedToken() == null && mActiveTokenRequest == null)
            requestToken();
    }

    /**
     * Retrieves a valid cached token in case the SDK was already initialized.
     */
    private String getCachedToken()
    {
        // A token is returned only when initialized and when it was fetched for the current
        // language and version.
        return !mInitialized ? null :
               !getEnvironmentMatch() ? null :
               bfgSettings.getString("game_service_token", null);
    }

    /**
     * Empties the list, then gives every listener that was waiting the same result, so no listener
     * is called twice and one that waits again from its callback waits for the next result.
     */
    private void flushTokenListeners()
    {
        final String token = getCachedToken();
        final List<TokenListener> listeners = new ArrayList<>(mTokenListeners);
        mTokenListeners.clear();
        for (TokenListener listener : listeners)
        {
            if (token == null)
            {
                listener.onError(new Exception("Token refresh failed"));
            }
            else
            {
                listener.onCompletion(token);
            }
        }
    }

    /**
     * Step 1: Prepare a request to retrieve the latest game token and send its execution to the network queue
     * */
    private void requestToken()
    {
        // The stored token is cleared first, so getCachedToken reports null for the whole time a
        // refresh is running.
        bfgSettings.set("game_service_token", null);

        // The refreshing notification is posted only for a fresh refresh. On a retry the previous
        // request object is still set, so no notification is posted.
        if (mActiveTokenRequest == null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(REFRESHING_TOKEN_NOTIFICATION, null), 0);
        }

        // see if we have a service identifier to send
        final String serviceIdentifier = getGameServiceId();
        if (serviceIdentifier == null)
        {
            bfgLog.e(TAG, "Token request failed due to absence of service identifier");
            mActiveTokenRequest = null;
            // Without a service id, waiting listeners are told of the failure right away instead
            // of being left pending.
            flushTokenListeners();
            return;
        }

        // those variables must be stored in a final form so they can be sent to internal callbacks.
        final String marketplace;
        // Amazon or Google play
        switch (bfgPurchase.sharedInstance().getAppstoreName().toLowerCase())
        {
            case "amazon": marketplace = "amazon"; break;
            case "google": default: marketplace = "play"; break;
        }
        final String locale = bfgUtils.userPreferredLanguage();
        final String versionCode = bfgUtils.getAppVersionName();
        final String environment = getTokenEnvironment();

        final String serviceURL =
                bfgSettings.getString("bfg_game_token_service", "https://platform-identity.service.example") +
                "/identity/gameTokens";

        // Responsible for building a new request which sends key-value pairs in the request's body
        mActiveTokenRequest = new MockableStringRequest(Request.Method.POST, serviceURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // If the environment changed since we last requested this, once this token request finishes,
                        // fire it off again. We never want to have a token for a previously valid environment
                        final String newEnviron = getTokenEnvironment();
                        // The language or version changed while the request was running, so this
                        // token is discarded and a new one is fetched.
                        if (!newEnviron.equals(environment))
                        {
                            // retryToken uses up a retry and adds a delay even though the request
                            // itself succeeded.
                            retryToken();
                            return;
                        }
                        try {
                            final String token = new JSONObject(response).getString("token");
                            if (TextUtils.isEmpty(token)) {
                                bfgLog.e(TAG, "Missing 'token' element from JSON: "+response);
                                retryToken();
                                return;
                            }
                            bfgSettings.set("game_service_token", token);
                            bfgSettings.set("game_service_token_environment", environment);
                            resetRetriesAvailable();
                        } catch (JSONException ex) {
                            retryToken();
                            return;
                        }
                        // The active request is cleared on success. On failure it stays set until
                        // a retry succeeds or the retries run out, so waitForToken keeps queuing
                        // listeners meanwhile.
                        mActiveTokenRequest = null;
                        flushTokenListeners();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // In case request fails to reach the server or getting the error or response from it, set a delayed retry
                retryToken();
            }
        })
        {
            // indicates format used to post our request parameters
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError
            {
                // prepare a list of key-value pairs to send
                Map<String, String> requestDataMap = new HashMap<>();
                requestDataMap.put("bundleExternalId", bfgUtils.getAppIdentifier());
                requestDataMap.put("gameExternalId", serviceIdentifier);
                requestDataMap.put("languageCode", locale);
                requestDataMap.put("marketplace", marketplace);
                requestDataMap.put("version", versionCode);
                requestDataMap.put("platform", "android");

                // return a json object with key-value pairs that will be submitted in the request body
                return new JSONObject(requestDataMap).toString().getBytes();
            }
        };
        // Volley performs no retries of its own. Retries come only from retryToken, after
        // TOKEN_RETRY_DELAY.
        mActiveTokenRequest.setRetryPolicy(new DefaultRetryPolicy(TOKEN_REQUEST_TIMEOUT, 0, 0));
        mActiveTokenRequest.setShouldCache(false);

        // Add a new StringRequest to the execution queue
        mRequestQueue.add(mActiveTokenRequest);
    }

    /**
     * Step 2: Setup a delayed retry of the token request. If there are no retries available, don't do anything
     * */
    private void retryToken()
    {
        // Once retries reach zero, the request is dropped and the waiting listeners are told it
        // failed, so later calls and resumes can start a new one.
        if (mRetriesAvailable > 0)
        {
            mRetriesAvailable--;
            // A Handler created with no arguments binds to the calling thread's Looper, so this
            // must run on a thread that has one.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Step 1.
                    requestToken();
                }
            }, TOKEN_RETRY_DELAY);
        }
        else
        {
            bfgLog.e(TAG, "No more retries available. Won't retry getting Game Token anymore");
            mActiveTokenRequest = null;
            flushTokenListeners();
        }
    }

    /**
     * Reset the counter that keeps track of how many more network
     * calls we should do to get a new token
     * */
    private void resetRetriesAvailable()
    {
        // we were successful getting a token, so reset the retries available
        mRetriesAvailable = MAX_RETRIES_ALLOWED;
    }
}
