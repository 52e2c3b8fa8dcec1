/*
 * Holds the matching half of a mock entry: an optional method plus regex patterns tested against a
 * request's URL or body, each compiled on first use and then cached.
 */
package com.telvator.bfglib.bfgnetworking;

import android.support.annotation.NonNull;

import java.util.regex.Pattern;

public class MockVolleyJsonRequest {
    private static final String TAG = MockVolleyJsonRequest.class.getSimpleName();
    public String method;
    public String urlPattern;
    public String bodyPattern;
    private Pattern mUrlPattern = null;
    private Pattern mBodyPattern = null;

    public boolean matchesUrl(@NonNull String urlToSearch)
    {
        boolean bMatch = false;
        if(urlPattern != null &&  urlToSearch != null)
        {
            if(mUrlPattern == null && urlPattern != null)
            {
                mUrlPattern = Pattern.compile(".*" + urlPattern + ".*");
            }
            if(mUrlPattern != null)
            {
                bMatch = mUrlPattern.matcher(urlToSearch).matches();
            }
        }
        return bMatch;
    }

    public boolean matchesBody(@NonNull String bodyToSearch)
    {
        boolean bMatch = false;
        // An empty body never matches.
        if(bodyPattern != null &&  bodyToSearch.length() > 0)
        {
            if(mBodyPattern == null && bodyPattern != null)
            {
                // DOTALL lets ".*" span line breaks in multi-line bodies.
                mBodyPattern = Pattern.compile(".*" + bodyPattern + ".*", Pattern.DOTALL);
            }
            if(mBodyPattern != null)
            {
                bMatch = mBodyPattern.matcher(bodyToSearch).matches();
            }
        }
        return bMatch;
    }
}
