/*
 * Tracks how far the device clock is from a server clock. It sends an HTTP request, reads the
 * response's Date header, stores the difference in settings so it survives restarts, and subtracts
 * that difference from device time to give adjusted times. A single instance is created at class
 * load. Its constructor loads the stored difference and subscribes to app pause and resume. A
 * pause clears the per-session update flag, and a resume fetches again. If the network is down,
 * the instance waits for a connectivity notification and then retries. Each successful fetch posts
 * NOTIFICATION_DID_UPDATE. The class also records the first launch time once and counts days from
 * it.
 */
package com.telvator.bfglib;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.MockableStringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class bfgTimeManager
{
    private static final String TAG = bfgTimeManager.class.getSimpleName();
    
    public static final String BFGDateTimeFormatStringRFC3339 = "yyyy-MM-dd'T'HH:mm:ssZZZ"; // RFC 3339 format
    /**
     * HISTORY_KEY names a Hashtable kept in settings, and HISTORY_EPOCH_KEY is the entry in that
     * table that holds the first launch time in milliseconds.
     */
    public static final String HISTORY_KEY = "hist";
    public static final String HISTORY_EPOCH_KEY = "st";
    /**
     * getForgivingDeltaInMilliseconds reports the delta only when its magnitude exceeds this
     * value; at 0, any non-zero delta is reported.
     */
    private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;
    /**
     * Default address for the time request, used only when the "bfg_time_service" setting is
     * absent.
     */
    private static final String TIME_STAMP_SERVER_URL = "http://cdn-time.example/";
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long MS_PER_DAY = 86400000L;
    /**
     * Name of the notification posted after each successful fetch. Its argument table holds the
     * raw delta and the forgiving delta under the two keys below.
     */
    public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";
    public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";
    public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";

    private static bfgTimeManager sSharedInstance =  new bfgTimeManager();
    /**
     * Device time minus server time; a positive value means the device clock is ahead. It is
     * written from parseNetworkResponse, which Volley runs on a worker thread, hence volatile.
     */
    private volatile long mDeltaInMilliSeconds = 0L;
    /**
     * Long.MIN_VALUE marks the value as not yet loaded from settings.
     */
    private long mFirstLaunchDtmMs = Long.MIN_VALUE;
    /**
     * True once a fetch has succeeded since the last pause; startService uses it to skip repeat
     * fetches.
     */
    private volatile boolean mDidUpdateThisSession;

    /**
     * Parses the HTTP Date header, for example "Sun, 12 Mar 2023 10:15:30 GMT". Parsing uses
     * Locale.US so that the English day and month names parse whatever the device language is.
     */
    private static final String DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss z";

    private bfgTimeManager()
    {
        bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
        // Reuses the previous session's delta, so adjusted times are usable before the new fetch
        // returns.
        mDeltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", 0);

        NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
        if (notificationCenter != null)
        {
            // Routes the pause and resume notifications to the two handler methods of the same
            // names below.
            notificationCenter.addObserver(this, "notification_app_paused", "bfg_app_pause", null);
            notificationCenter.addObserver(this, "notification_app_resumed", "bfg_app_resume", null);
        }
        mDidUpdateThisSession = false;
    }

    public static bfgTimeManager sharedInstance()
    {
        return sSharedInstance;
    }

    /**
     * Only forces the class to load; the instance already exists as soon as it does.
     */
    public static void initialize()
    {
        sharedInstance();
    }

    public final void startService()
    {
        // Repeated calls within one session send a single request once a fetch has succeeded.
        // notification_app_resumed fetches regardless of this flag.
        if (!mDidUpdateThisSession) {
            fetchServerCurrentTime();
        }
    }

    /**
     * For example, a stored delta of 5000 is returned as 5000, and a delta of 0 gives 0.
     */
    public final long getForgivingDeltaInMilliseconds()
    {
        // Return the delta only if its magnitude exceeds DELTA_SENSITIVITY_IN_MILLISECONDS
        // Otherwise return 0
        
        return Math.abs(mDeltaInMilliSeconds) > DELTA_SENSITIVITY_IN_MILLISECONDS ? mDeltaInMilliSeconds : 0L;
    }

    public final boolean getDidUpdateThisSession() {
        return this.mDidUpdateThisSession;
    }

    private void setCurrentEpochTime(long currentEpochTimeInMilliSeconds)
    {
        // Example: device time 1,000,500 and server time 1,000,000 give a delta of 500, so
        // adjusted time is device time minus 500.
        long deltaInMilliSeconds = getDeviceDtmMs() - currentEpochTimeInMilliSeconds;

        mDeltaInMilliSeconds = deltaInMilliSeconds;

        bfgLog.debug(TAG, String.format(Locale.US, "setCurrentEpochTime - Delta adjusted to %d ms", deltaInMilliSeconds));

        // Persisted so the constructor of the next launch starts from this value.
        bfgSettings.set("time_manager_delta", deltaInMilliSeconds);
        this.mDidUpdateThisSession = true;

        Hashtable<String, Object> notificationArgument = new Hashtable<String, Object>();
        notificationArgument.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, deltaInMilliSeconds);
        notificationArgument.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, getForgivingDeltaInMilliseconds());

        NSNotificationCenter.defaultCenter().postNotification(
                NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, notificationArgument), 0);
    }

    // Fetches the current time from the server
    // The amount of time needed to receive the server response will be added to
    // serverTime to compensate for latency.
    private void fetchServerCurrentTime()
    {
        // Each request keeps its own start time, so a later fetch does not change this one's
        // latency.
        final Date requestStartDate = bfgTimeManager.getDeviceDate();

        bfgManager gManager = bfgManager.sharedInstance();
        // When offline, this fetch is dropped. The class subscribes to connectivity changes, and
        // notification_network_status_updated then retries.
        boolean isReachable = gManager.checkForInternetConnection(false);
        if (!isReachable)
        {
            bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated",
                    "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
        else
        {
            final int httpRequestMethod;
            // HEAD on Lollipop and later avoids downloading a body; older versions use GET. Only
            // the headers are read in either case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                httpRequestMethod = Request.Method.HEAD;
            } else {
                httpRequestMethod = Request.Method.GET;
            }
            MockableStringRequest sr = new MockableStringRequest(httpRequestMethod, bfgSettings.getString("bfg_time_service", TIME_STAMP_SERVER_URL),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Explicitly ignore the response body (we only want the response headers)
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the delta and the session flag are left as they were, so the
                        // next startService or resume tries again.
                        bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
                    }
                }
                )
            {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response)
                {
                    // Runs on Volley's worker thread before any listener callback, so all the time
                    // handling happens here rather than in onResponse.
                    String serverDate = response.headers.get("Date");

                    bfgLog.debug(TAG, String.format(Locale.US, "Received time response from CDN with Date=%s", serverDate));
                    if (serverDate == null)
                    {
                        bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");
                    }
                    else
                    {
                        // A new parser is built for every response, because SimpleDateFormat
                        // instances are not thread-safe.
                        SimpleDateFormat dateParser = new SimpleDateFormat(DATE_FORMAT, Locale.US);
                        Date serverDateTime = null;
                        try {
                            serverDateTime = dateParser.parse(serverDate);
                        }
                        catch (ParseException e) {
                            // do nothing. We already handle null below.
                        }

                        if (serverDateTime == null)
                        {
                            bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
                        }
                        else
                        {
                            long serverTimeInMilliseconds = serverDateTime.getTime();
                            long currentEpochTimeInMilliseconds;

                            // We can't be using invalid time reported from the server as a valid one.
                            if (serverTimeInMilliseconds == 0.0)
                            {
                                bfgLog.e(TAG, "Time server returned invalid time.");
                            }
                            else
                            {
                                currentEpochTimeInMilliseconds = bfgTimeManager.getDeviceDtmMs();

                                // We are going to assume that
                                // the amount of elapsed time between request start and receiving
                                // responses is the same each way. There is undoubtedly some error
                                // in this approximate; further, for short latencies, error
                                // associated with the other varying packet properties (e.g., size)
                                // may significantly change the round trip time--making this
                                // approximation a poor one.
                                //
                                long serverRequestStartTimeInMilliseconds = requestStartDate.getTime();
                                // Assumes half the round trip passed before the server stamped its
                                // Date header. For example, a request sent at 10,000 ms and
                                // answered at 10,400 ms adds 200 ms to the server time. The header
                                // only has whole seconds, so the result is never more precise than
                                // that.
                                long latencyOffsetInMilliseconds = (currentEpochTimeInMilliseconds - serverRequestStartTimeInMilliseconds) / 2;
                                bfgTimeManager.this.setCurrentEpochTime(serverTimeInMilliseconds + latencyOffsetInMilliseconds);
                            }
                        }
                    }
                    // Returning the parent class's result lets Volley still deliver the response
                    // to the empty onResponse listener.
                    return super.parseNetworkResponse(response);    // Don't actually parse the response (we don't care about it).
                }
            };
            bfgVolley volley = bfgVolley.getInstance(bfgManager.getWorkingContext());
            volley.addToRequestQueue(sr);
        }
    }

    public final Date adjustedDate()
    {
        // Converts current device time to server time by subtracting the forgiving delta.
        return new Date(bfgTimeManager.getDeviceDtmMs() - this.getForgivingDeltaInMilliseconds());
    }

    public static final long adjustedNowMs()
    {
        // Static form of adjustedDate() that always uses the shared instance's delta.
        long result = bfgTimeManager.getDeviceDtmMs() - bfgTimeManager.sharedInstance().getForgivingDeltaInMilliseconds();
        bfgLog.debug(TAG, String.format(Locale.US, "AdjustedNowMs is %d; Equivalent date/time: %tc", result, new Date(result)));
        return result;
    }

    public final Date adjustedDate(long date)
    {
        // Treats the argument as a device-clock time in milliseconds and shifts it by the same
        // delta as above.
        Date result = new Date(date - this.getForgivingDeltaInMilliseconds());
        bfgLog.debug(TAG, String.format(Locale.US, "AdjustedDate is %tc", result));
        return result;
    }

    public final String adjustedDateTimeWithFormat(Long dateInMS, String dateTimeFormat)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateTimeFormat, Locale.US);
        // Under Locale.US the localized pattern letters are the standard ones, so the pattern
        // means the same either way. A null dateInMS fails when it is unboxed.
        simpleDateFormat.applyLocalizedPattern(dateTimeFormat);
        return simpleDateFormat.format(adjustedDate(dateInMS));
    }

    /**
     * Synchronized so that concurrent first calls cannot each create and store a different
     * first-launch time.
     */
    public synchronized long getFirstLaunchDateTime()
    {
        if (mFirstLaunchDtmMs == Long.MIN_VALUE)
        {
            Hashtable<String, Long> historyTable = (Hashtable<String, Long>) bfgSettings.get(bfgTimeManager.HISTORY_KEY);
            bfgLog.debug(TAG, String.format(Locale.US, "Using FirstLaunchDateTime from stored settings: %b", historyTable != null));
            if (historyTable == null)
            {
                historyTable = new Hashtable<String, Long>();
                // The very first call stores an adjusted time, so a delta already known from
                // settings is applied.
                mFirstLaunchDtmMs = bfgTimeManager.adjustedNowMs();
                // True only when the delta is more than a day, that is, the device clock is over a
                // day ahead of the server clock. The value is only logged and is still saved.
                if (mFirstLaunchDtmMs < (bfgTimeManager.getDeviceDtmMs() - MS_PER_DAY))
                {
                    bfgLog.debug(TAG, String.format(Locale.US, "Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
                }
    
                // Save the first launch time
                historyTable.put(bfgTimeManager.HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
                bfgSettings.set(bfgTimeManager.HISTORY_KEY, historyTable);
            }
            else
            {
                // If the table exists but lacks the entry, unboxing the null value throws.
                mFirstLaunchDtmMs = historyTable.get(bfgTimeManager.HISTORY_EPOCH_KEY);
            }
            bfgLog.debug(TAG, String.format(Locale.US, "mFirstLaunchDtmMs set to %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
        }
        return mFirstLaunchDtmMs;
    }
    
    public int getDaysSinceFirstLaunch(long sessionStart)
    {
        // Integer division truncates toward zero. For example, 36 hours gives 1 day, and a
        // sessionStart 12 hours before first launch gives 0.
        return (int) ((sessionStart - this.getFirstLaunchDateTime()) / MS_PER_DAY);
    }

    private static Date getDeviceDate()
    {

        // Raw device clock, with no delta applied.
        return new Date();    // per Java VM
    }

    private static long getDeviceDtmMs()
    {
        long result = bfgTimeManager.getDeviceDate().getTime();
        bfgLog.debug(TAG, String.format(Locale.US, "Current DeviceDtmMs: %d", result));
        return result;
    }

    public void notification_app_paused(NSNotification notification)
    {
        try
        {
            // Stops a connectivity change from starting a fetch while the app is paused. A failure
            // to unsubscribe is ignored.
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
        catch (Exception e) {

        }
        // Clearing the flag lets the next startService fetch again.
        mDidUpdateThisSession = false;
    }

    public void notification_app_resumed(NSNotification notification)
    {
        // Fetches even if this session already has an update.
        fetchServerCurrentTime();
    }

    public void notification_network_status_updated(NSNotification notification)
    {
        // Unsubscribes before retrying, so one connectivity change triggers only one fetch. If the
        // retry is still offline, it subscribes again.
        NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        fetchServerCurrentTime();
    }
}
