package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

/**
 * A StringRequest that MockVolley may answer from its rules instead of the network.
 */
public class MockableStringRequest extends StringRequest implements MockVolley.MockResponse {
    private boolean mShouldRetryServerErrors = false;

    public MockableStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
    }

    /**
     * Kept for the callers that set it; server errors are not retried either way.
     */
    public void setShouldRetryServerErrors(boolean shouldRetryServerErrors) {
        mShouldRetryServerErrors = shouldRetryServerErrors;
    }

    /**
     * Parses through parseNetworkResponse, so a subclass's override applies to mocked answers too.
     */
    @Override
    public void mockResponse(@NonNull NetworkResponse networkResponse) {
        // StringRequest decodes the body with the charset named in the response's Content-Type
        // header.
        Response<String> response = parseNetworkResponse(networkResponse);
        if (response.isSuccess()) {
            // Listeners run on the thread that called mockResponse, since deliverResponse calls
            // them directly.
            deliverResponse(response.result);
        } else {
            deliverError(response.error);
        }
    }
}
