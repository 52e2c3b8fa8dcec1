package com.telvator.bfglib.bfgreporting;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * gdprReportingEvents are used to report policy changes, e.g, a user agreeing to the privacy policy.
 *
 * Events are posted to the server immediately, but will be stored locally and re-sent
 * if there isn't network connectivity.
 *
 */
public class gdprReporting {
    private static final String TAG = gdprReporting.class.getSimpleName();
    /**
     * Created eagerly, so the constructor's observer registration and queue restore happen when
     * the class is loaded.
     */
    private static final gdprReporting sInstance = new gdprReporting();

    private final Object mEventQueueLock = new Object();                        // Mutex guarding mEventQueue
    private ArrayList<gdprReportingData> mEventQueue;                           // A queue of events to report to the server

    public static void initialize() {
        getInstance();
    }

    public static gdprReporting getInstance() {
        return sInstance;
    }

    /**
     * The queue is restored before anything is sent, so events left unsent in an earlier run are
     * retried at startup.
     */
    private gdprReporting() {
        NSNotificationCenter.defaultCenter().addObserver(this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        restoreQueue();
        sendPendingEvents();
    }

    public void reportEvent(@NonNull String policyId, @NonNull String action) {
        gdprReportingData eventData = new gdprReportingData(policyId, action);
        queueAndSendEvent(eventData);
    }

    /**
     * Attempt to send any unsent events. Events already in flight are ignored
     *
     */
    private void sendPendingEvents() {

        bfgLog.debug(TAG, "Sending pending events");
        // The lock is held while requests are built and queued, so new events wait until this pass
        // is done.
        synchronized (mEventQueueLock) {
            for (gdprReportingData eventData : mEventQueue) {
                if (!eventData.isInFlight()) {
                    sendEventData(eventData);
                }
            }
        }
    }

    /**
     * Adds a new event to the queue and send.
     *
     * @param eventData the event
     */
    private void queueAndSendEvent(@NonNull gdprReportingData eventData) {
        synchronized (mEventQueueLock) {
            mEventQueue.add(eventData);
            // The queue is saved before sending, so an event survives the app being killed while
            // its request is pending.
            saveQueue();
        }
        sendPendingEvents();
    }

    /**
     * Attempt to remove a queued event after the server has responded to it.
     * Events are identified by their GUID, stored in the event data's clientEventId field.
     *
     * @param eventData The event data. The event data's clientEventId field should contain a valid GUID
     *                  value that was generated when the event was originally created.
     */
    private void removeQueuedEvent(@NonNull gdprReportingData eventData) {
        // Matches on clientEventId only, ignoring case. Events with an empty id are never removed.
        String eventToRemoveId = eventData.clientEventId;
        synchronized (mEventQueueLock) {
            Iterator<gdprReportingData> it = mEventQueue.iterator();
            while (it.hasNext()) {
                gdprReportingData event = it.next();
                if (!TextUtils.isEmpty(event.clientEventId) && event.clientEventId.equalsIgnoreCase(eventToRemoveId)) {
                    it.remove();
                    saveQueue();
                    break;
                }
            }
        }
    }

    /**
     * Serialize to disk so it can be restored if the app terminates while unsent events exist
     */
    private void saveQueue() {
        Gson gson = new GsonBuilder().create();
        // mInFlight is transient, so every restored event starts out not in flight and can be sent
        // again.
        final String serializedQueue = gson.toJson(mEventQueue);
        bfgSettings.set("gdprEventQueue", serializedQueue);
        bfgSettings.write();
    }

    /**
     * Restores the event queue written by @see saveQueue();
     *
     */
    private void restoreQueue() {
        String serializedQueue = bfgSettings.getString("gdprEventQueue", "");
        Gson gson = new GsonBuilder().create();
        final Type eventType = new TypeToken<ArrayList<gdprReportingData>>(){}.getType();
        synchronized(mEventQueueLock) {
            // Gson returns null for an empty string, which is the default when nothing has been
            // saved yet.
            mEventQueue = gson.fromJson(serializedQueue, eventType);
            if (mEventQueue == null) {
                bfgLog.debug(TAG, "No stored GDPR events");
                mEventQueue = new ArrayList<>();
            }
        }
    }

    /**
     * Send an event.
     */
    private void sendEventData(@NonNull final gdprReportingData event) {

        // A second send is only logged, not blocked, so a duplicate request can still go out.
        if (event.isInFlight()) {
            bfgLog.w(TAG, String.format("BUG: Attempting to send event that is already in flight %s", eventToString(event)));
        }

        // With no connection, the event is not marked in flight and stays queued until a
        // connectivity notification arrives.
        if (!bfgManager.sharedInstance().checkForInternetConnection(false)) {

            // Wait to send if there isn't a connection available
            bfgLog.debug(TAG, String.format("Deferring event %s until network connectivity achieved", eventToString(event)));

        } else {

            // Construct the URL
            bfgLog.debug(TAG, String.format("Sending event %s", eventToString(event)));
            final String REQUEST_URL = bfgUtils.standardizeGetURL("gdpr_serverdomain", "https://policy.example",
                                                                        "VAR_SERVER/consent-reporting/mobile/v1/VAR_BUNDLE_ID");
            final bfgPostRequest eventPostRequest = new bfgPostRequest(Request.Method.POST, REQUEST_URL, event.toJsonString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String result;
                        try {
                            // An empty response is treated as {"result":"ok"}.
                            if (TextUtils.isEmpty(response)) {
                                response = "{\"result\":\"ok\"}";
                            }
                            // If the response is invalid (unexpected format or missing field), an exception
                            //  is thrown, ending up in the catch block below. 'result' will then describe
                            //  the exception.
                            JSONObject reader = new JSONObject(response);
                            result = (String)reader.get("result");
                        } catch (Exception e) {
                            bfgLog.e(TAG, "Exception getting JSON from response: " + e);
                            result = "Exception: " + e.getMessage();
                        }

                        // All received responses (whether 'ok', 'failed', or related to an exception) indicate
                        //  the message was received and can be removed from the queue.
                        removeQueuedEvent(event);

                        // Let's report something about the response result, for logging purposes.
                        if (result.equalsIgnoreCase("ok")) {
                            bfgLog.debug(TAG, String.format("Event %s reported successfully", eventToString(event)));
                        } else if (result.equalsIgnoreCase("failed")) {
                            bfgLog.debug(TAG, String.format("Event %s reported successfully, but response indicates failure", eventToString(event)));
                        } else {
                            bfgLog.debug(TAG, String.format("Event %s reported successfully, but with unexpected result '%s'", eventToString(event), result));
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only HTTP 400 discards the event. Every other error clears the in-flight
                        // flag so the next sendPendingEvents retries it.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            //  A bad request means a client error that retrying won't fix,
                            //   so the event is discarded instead of being retried endlessly.
                            bfgLog.e(TAG, String.format("onErrorResponse: Client error %d (e.g. Bad request, invalid payload) for event %s with JSON '%s'. Discarding event.", error.networkResponse.statusCode, eventToString(event), event.toJsonString()));
                            removeQueuedEvent(event);
                        } else {
                            // Other failures leave the event queued so it is retried later.
                            bfgLog.e(TAG, String.format("onErrorResponse: Unexpected error: '%s' for event %s. Will be retried in the future.", error != null && error.networkResponse != null ? "" + error.networkResponse.statusCode : error.toString(), eventToString(event)));
                            event.setInFlight(false);
                        }
                    }
                }
            );
            // Volley's own retries are turned off for server errors, so retrying is left to the
            // queue.
            eventPostRequest.setShouldRetryServerErrors(false);
            // Set before the request is queued, so even a very fast error callback clears it.
            event.setInFlight(true);
            bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(eventPostRequest);
        }
    }


    /**
     * Displays some useful fields of an event for logging.
     *
     * @param event The event
     * @return Returns a convenient formatted string of the summary for the specified event. Intended for logging.
     */
    private String eventToString(gdprReportingData event) {
        return event != null
                ? String.format("{action: %s, policyID: %s, eventID: %s}", event.action, event.policyId, event.clientEventId)
                : "{null event}";
    }

    /**
     * Invoked when a BFG_CONNECTIVITY_CHANGED_NOTIFICATION is posted.
     *
     * If the user has a network connection, it's time to retry sending any unsent events.
     */
    public void onConnectivityChanged(NSNotification notification) {
        // A change to disconnected is ignored. Only a state with a connection triggers a resend.
        if (bfgManager.sharedInstance().checkForInternetConnection(false)) {
            sendPendingEvents();
        }
    }
}
