package com.telvator.bfglib.deeplinking;

/**
 * A deferred deep link result as an attribution provider delivered it, kept until the listener can
 * be told.
 */
public class bfgDeferredDeepLinkHolder {
    /**
     * All fields are final and set once, so a holder never changes after it is made.
     */
    private final String mDeferredDeepLink;
    private final String mErrorMessage;
    private final String mProviderId;
    /**
     * An absolute epoch time, unlike the listener's millisSinceLaunch, which is a duration.
     */
    private final long mLaunchTimeInMillis;

    /**
     * @param launchTimeInMillis the time of the launch the link belongs to, in epoch milliseconds
     */
    public bfgDeferredDeepLinkHolder(String deferredDeepLink, String errorMessage, String providerId, long launchTimeInMillis) {
        mDeferredDeepLink = deferredDeepLink;
        mErrorMessage = errorMessage;
        mProviderId = providerId;
        mLaunchTimeInMillis = launchTimeInMillis;
    }

    public String getDeferredDeepLink() {
        return mDeferredDeepLink;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getProviderId() {
        return mProviderId;
    }

    public long getLaunchTimeInMillis() {
        return mLaunchTimeInMillis;
    }
}
