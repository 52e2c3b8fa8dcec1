package com.telvator.bfglib.bfgreporting;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.net.HttpURLConnection;

/**
 * Sends telemetry events. Each event is kept in the bfgMTSEventQueueManager queue until the
 * server has answered it, so events that could not be sent are sent again when the connection
 * comes back or on the next start.
 */
public class bfgEventReporter {
    private static final String TAG = "bfgEventReporter";

    private static bfgEventReporter sInstance = null;

    /**
     * This registers once, in the singleton's constructor. Without a notification center no
     * observer is added, and queued events wait for the queue's next restore.
     */
    private bfgEventReporter() {
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_connectivity_changed", bfgReachability.BFG_REACHABILITY_CHANGED_NOTIFICATION, null);
        }
    }

    public static synchronized bfgEventReporter sharedInstance() {
        if (sInstance == null) {
            sInstance = new bfgEventReporter();
        }
        return sInstance;
    }

    /**
     * Creates the reporter and the queue; the queue restores the stored events and sends them.
     */
    public static void initialize() {
        sharedInstance();
        bfgMTSEventQueueManager.sharedInstance();
    }

    /**
     * Queues the event, so it survives until the server has answered, and sends it.
     */
    public void reportEvent(bfgReportableEvent event) {
        // The event is queued before sending, so the success or error callback always finds it in
        // the queue to remove.
        bfgMTSEventQueueManager.sharedInstance().addEventToQueue(event);
        sendEvent(event);
    }

    /**
     * POSTs the event's JSON to its endpoint. Without a connection the event stays queued and
     * not in flight. A 2xx answer or a 400 (a bad event that would fail again) removes it from
     * the queue; any other failure leaves it queued for the next attempt.
     */
    public void sendEvent(final bfgReportableEvent event) {
        // Without a connection the in-flight flag stays unset, so a later connectivity change
        // sends this event.
        if (bfgReachability.reachabilityForInternetConnection() == bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            bfgLog.debug(TAG, String.format("Deferring %s event until network connectivity achieved", event.getEventType()));
            return;
        }

        // This is set before the request is queued, so sendSavedEvents skips the event and it is
        // not sent twice while pending.
        event.setInFlight(true);
        bfgPostRequest request = new bfgPostRequest(Request.Method.POST, event.getEndpoint(), event.toJsonString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        bfgLog.debug(TAG, String.format("%s event sent to %s", event.getEventType(), event.getEndpoint()));
                        bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                        postNotification(bfgReporting.BFG_REPORTING_EVENT_SUCCEEDED_NOTIFICATION, event);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // networkResponse is null when there is no HTTP answer, e.g. on a timeout.
                        // Those failures fall to the retry branch.
                        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            bfgLog.e(TAG, String.format("%s event rejected by %s. Discarding event.", event.getEventType(), event.getEndpoint()));
                            bfgMTSEventQueueManager.sharedInstance().removeEventFromQueue(event);
                        } else {
                            bfgLog.e(TAG, String.format("%s event to %s failed: %s. Will be retried.", event.getEventType(), event.getEndpoint(), error));
                            // The event stays queued. Clearing the flag lets the next connectivity
                            // change send it again.
                            event.setInFlight(false);
                        }
                        // Posted both for a discarded event and for one left to retry.
                        postNotification(bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, event);
                    }
                });
        // A 5xx answer is not retried inside this request. The event stays queued and is sent
        // again later.
        request.setShouldRetryServerErrors(false);
        bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(request);
    }

    /**
     * The notification's object is the event type, e.g. "sessionStart".
     */
    private void postNotification(String name, bfgReportableEvent event) {
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName(name, event.getEventType()), 0);
        }
    }

    /**
     * Invoked when a BFG_CONNECTIVITY_CHANGED_NOTIFICATION is posted; with a connection, sends
     * the queued events that are not in flight.
     */
    public void notification_connectivity_changed(NSNotification notification) {
        // Any change to a reachable state resends; events still in flight are skipped.
        if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            bfgMTSEventQueueManager.sharedInstance().sendSavedEvents();
        }
    }
}
