package com.telvator.bfglib.deeplinking;

/**
 * Implemented by the game to receive a deferred deep link, or the reason none could be had.
 */
public interface bfgDeferredDeepLinkListener {
    /**
     * @param deepLink          the link, or null when it could not be retrieved
     * @param error             the error message, or null
     * @param providerId        the attribution provider that delivered the link
     * @param millisSinceLaunch milliseconds between the launch and this delivery
     */
    void didReceiveDeferredDeepLink(String deepLink, String error, String providerId, long millisSinceLaunch);
}
