/*
 * Lazily creates one shared Volley RequestQueue and routes requests into it. Before queuing, it
 * applies a default retry policy and lets MockVolley answer requests that support mocking.
 */
package com.telvator.bfglib.bfgnetworking;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * Singleton class used for queuing network requests
 *
 */
public class bfgVolley
{
    private static final String TAG   = "bfgVolley";

    private static bfgVolley    sInstance = null;
    private final RequestQueue mRequestQueue;

    /**
     * 60000 ms, used as the timeout of the default retry policy.
     */
    public static final int TIMEOUT_MS = 1 * 60 * 1000;

    private bfgVolley(Context context)
    {
        // Using the application context keeps the queue from holding on to the caller's context.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized bfgVolley getInstance(Context context)
    {
        if (sInstance == null)
        {
            // Only the first caller's context is used, and later contexts are ignored.
            sInstance = new bfgVolley(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue()
    {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req)
    {
        if (!hasCustomizedRetryPolicy(req))
        {
            // One retry with backoff multiplier 1.0, so each attempt waits up to 60000 ms.
            req.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 1, 1.0F));
        }
        bfgLog.debug(TAG, "Class: " + req.getClass().getName());
        // Requests that cannot be mocked skip MockVolley, which casts matched requests to
        // MockResponse. A mocked request never reaches the queue.
        if (!(req instanceof MockVolley.MockResponse) || !MockVolley.getInstance().responseShouldBeMocked(req))
        {
            mRequestQueue.add(req);
        }
    }

    /**
     * Requests whose URL contains either substring keep whatever retry policy they already carry.
     */
    private boolean hasCustomizedRetryPolicy(Request req) {
        return req.getUrl().contains("/serviceCheck/v1/") || req.getUrl().contains("https://policy.vendor.example");
    }
}
