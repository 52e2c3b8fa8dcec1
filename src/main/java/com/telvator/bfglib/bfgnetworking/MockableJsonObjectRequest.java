package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/**
 * A JsonObjectRequest that MockVolley may answer from its rules instead of the network. Only the
 * JSONObject body constructor is offered, so a null body is not ambiguous.
 */
public class MockableJsonObjectRequest extends JsonObjectRequest implements MockVolley.MockResponse {
    public MockableJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public void mockResponse(@NonNull NetworkResponse networkResponse) {
        // The same parse the network path uses: a malformed body reaches the error listener as a
        // parse error instead of being thrown.
        Response<JSONObject> response = parseNetworkResponse(networkResponse);
        if (response.isSuccess()) {
            // Delivered on the thread that called mockResponse, not through the request queue's
            // delivery.
            deliverResponse(response.result);
        } else {
            deliverError(response.error);
        }
    }
}
