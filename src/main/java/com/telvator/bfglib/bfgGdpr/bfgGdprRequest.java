/*
 * Volley request for a JSON array that can also be fed a canned response through MockVolley.
 * parseNetworkResponse turns the body into a JSONArray with cache headers, and mockResponse runs a
 * supplied response through the same parsing before handing the result straight to the listener.
 */
package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonArrayRequest;
import com.telvator.bfglib.bfgnetworking.MockVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import org.json.JSONArray;
import org.json.JSONException;

public class bfgGdprRequest extends JsonArrayRequest implements MockVolley.MockResponse {

    private static final String TAG = bfgGdprRequest.class.getSimpleName();

    public bfgGdprRequest(@NonNull String url, @Nullable Response.Listener<JSONArray> listener, @Nullable Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @NonNull
    @Override
    protected Response<JSONArray> parseNetworkResponse(@Nullable NetworkResponse response) {

        if (response != null) {
            try {
                // Decodes with the platform default charset and ignores any charset in the
                // response headers.
                String jsonString = new String(response.data);
                JSONArray jsonArray = new JSONArray(jsonString);
                return Response.success(jsonArray, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException e) {
                bfgLog.e(TAG, "Unable to create valid JSONArray from server response.");
            } catch (Exception ex) {
                bfgLog.e(TAG, "Unable to mock GDPR response - " + ex.getMessage());
            }
        }

        // A null response and every parse failure end here, as an error with an empty body.
        return Response.error(new VolleyError(new NetworkResponse(new byte[0])));
    }

    @Override
    public void mockResponse(@NonNull NetworkResponse mockedNetworkResponse) {

        final Response<JSONArray> jsonResponse = parseNetworkResponse(mockedNetworkResponse);
        // Only the result is delivered. For an error Response it is null, and that null goes
        // through deliverResponse rather than the error listener.
        deliverResponse(jsonResponse.result);
    }
}
