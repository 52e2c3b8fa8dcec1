package com.telvator.bfglib.bfgnetworking;

/**
 * One mock rule: what a request must match, and the answer given to it. A rule with no response
 * lets the request go to the network.
 */
public class MockVolleyJson {
    public MockVolleyJsonRequest request;
    /**
     * Null when the rule only matches and lets the request through.
     */
    public MockVolleyJsonResponse response;
}
