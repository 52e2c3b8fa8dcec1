/*
 * Sends a fixed string body with a JSON content type, using POST unless a method is given.
 * MockVolley reads the same body through getBody when it matches body patterns.
 */
package com.telvator.bfglib.bfgnetworking;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

public class bfgPostRequest extends MockableStringRequest {
    private String mHttpPostBody;
    private String mContentType = "application/json; charset=utf-8";

    public bfgPostRequest(int method, String url, String httpPostBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        mHttpPostBody = httpPostBody;
    }

    public bfgPostRequest(String url, String httpPostBody, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(Method.POST, url, listener, errorListener);
        mHttpPostBody = httpPostBody;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        // The body string must not be null, since it is converted to bytes on each call.
        return mHttpPostBody.getBytes();
    }

    @Override
    public String getBodyContentType() {
        return mContentType;
    }
}
