/*
 * Holds the canned reply of a mock entry: status, raw header string and body text, with the
 * headers parsed on first request into a map that is then cached.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.util.HashMap;
import java.util.Map;

public class MockVolleyJsonResponse {
    private static final String TAG = MockVolleyJsonResponse.class.getSimpleName();
    public int status;
    public String headers;
    public String data;
    private Map<String, String> mHeaders = null;

    @NonNull
    public Map<String, String> getHeaders()
    {
        if(mHeaders == null)
        {
            mHeaders = new HashMap<>();
            // Headers are "|"-separated "Key: Value" pairs, so "Content-Type: text/plain|X-A:1"
            // gives two entries.
            String[] headers = bfgTextUtils.split(this.headers, "|");
            for(String header : headers)
            {
                // Splitting at the first colon turns "Date: 10:00" into key Date and value
                // "10:00". Entries with no key before a colon are logged and dropped, and a
                // repeated key keeps its last value.
                int iIndex = header.indexOf(":");
                if(iIndex > 0)
                {
                    String sKey = header.substring(0, iIndex).trim();
                    String sValue = header.substring(iIndex + 1).trim();
                    mHeaders.put(sKey, sValue);
                }
                else
                {
                    bfgLog.d(TAG, "Bad header key/value pair: " + header);
                }
            }
        }
        return mHeaders;
    }
}
