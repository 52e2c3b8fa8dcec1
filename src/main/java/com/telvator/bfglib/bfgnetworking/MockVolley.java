/*
 * Intercepts outgoing Volley requests and answers them from a list of canned MockVolleyJson
 * entries instead of the network. bfgVolley asks the singleton through responseShouldBeMocked. A
 * request matches an entry by HTTP method and URL pattern, or, for POST, by body pattern. The
 * first match becomes a NetworkResponse that is delivered on the UI thread through the request's
 * MockResponse callback.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.HashMap;
import java.util.Map;

public class MockVolley
{

    /**
     * Requests must implement this to receive mocked responses, because mockResponse casts the
     * request to it.
     */
    public interface MockResponse
    {
        public void mockResponse(@NonNull NetworkResponse networkResponse);
    }

    private static MockVolley sInstance = new MockVolley();
    private static final String TAG = MockVolley.class.getSimpleName();
    /**
     * Entries are checked in array order, and while this is null no request is mocked.
     */
    private MockVolleyJson mMockControlList[] = null;
    private HashMap<Integer, String> mMethodIntToString = new HashMap<>();

    private MockVolley()
    {
        initMethodIntToString();
    }

    static public void initialize()
    {
    }

    @NonNull
    static public MockVolley getInstance()
    {
        return sInstance;
    }

    /**
     * Returns true only when a mocked response was scheduled, which tells the caller not to send
     * the request.
     */
    public <T> boolean responseShouldBeMocked(Request<T> request)
    {
        boolean bIsMocked = false;
        if(mMockControlList != null)
        {
            String sMethod = methodAsString(request);
            String sUrl = request.getUrl();
            if(!TextUtils.isEmpty(sUrl))
            {
                for(MockVolleyJson mockTest : mMockControlList)
                {
                    // An entry with no method matches any method, and names compare
                    // case-insensitively, so "post" matches a POST request.
                    if((mockTest.request.method == null || mockTest.request.method.equalsIgnoreCase(sMethod)) && mockTest.request.matchesUrl(sUrl))
                    {
                        // The first URL match ends the search, even when that entry has no
                        // response and false comes back, so body patterns are then never tried.
                        return mockResponse(request, mockTest);
                    }
                }
            }
            if(request.getMethod() == Request.Method.POST)
            {
                // Starting with an empty array means an AuthFailureError leaves no body, and body
                // matching is skipped.
                byte[] body = new byte[0];
                try
                {
                    body = request.getBody();
                }
                catch (AuthFailureError authFailureError)
                {
                    bfgLog.debug(TAG, "AuthFailure getting body");
                }
                if(body != null && body.length > 0)
                {
                    // The bytes are decoded with the platform default charset before regex
                    // matching.
                    sUrl = new String(body);
                    for (MockVolleyJson mockTest : mMockControlList)
                    {
                        if ((mockTest.request.method == null || mockTest.request.method.equalsIgnoreCase(sMethod)) && mockTest.request.matchesBody(sUrl))
                        {
                            bIsMocked = mockResponse(request, mockTest);
                            break;
                        }
                    }
                }
            }
        }
        return bIsMocked;
    }

    private void initMethodIntToString()
    {
        mMethodIntToString.put(Request.Method.GET, "GET");
        mMethodIntToString.put(Request.Method.HEAD, "HEAD");
        mMethodIntToString.put(Request.Method.POST, "POST");
        mMethodIntToString.put(Request.Method.PUT, "PUT");
    }

    @NonNull
    private <T> String methodAsString(Request<T> request)
    {
        String method = mMethodIntToString.get(request.getMethod());
        // Methods outside the map, such as DELETE, become "UNKNOWN" and so match only entries
        // without a method.
        if(method == null) method = "UNKNOWN";
        return method;
    }

    private <T> boolean mockResponse(final Request<T> request, MockVolleyJson mockRequestResponse)
    {
        boolean bResponseHasBeenMocked = false;
        final MockVolleyJsonResponse response = mockRequestResponse.response;
        if(response != null)
        {
            // A status of zero or less falls back to 200, and null data gives an empty body.
            int statusCode = response.status > 0 ? response.status : 200;
            Map<String, String> headers = mockRequestResponse.response.getHeaders();
            String data = response.data != null ? response.data : "";
            final NetworkResponse networkResponse = new NetworkResponse(statusCode, data.getBytes(), headers, false);
            // Delivery is posted to the UI thread, so true is returned before the callback has
            // run.
            bfgUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    ((MockResponse)request).mockResponse(networkResponse);
                    bfgLog.debug(TAG, String.format("Response was mocked for %s: %s", methodAsString(request), request.getUrl()));
                }
            });
            bResponseHasBeenMocked = true;

        }
        return bResponseHasBeenMocked;
    }
}
