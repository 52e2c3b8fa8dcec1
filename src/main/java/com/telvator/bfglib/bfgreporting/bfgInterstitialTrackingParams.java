package com.telvator.bfglib.bfgreporting;

/**
 * Tracking data of one interstitial overlay shown or tapped; the channel source id is the
 * scenario's id.
 */
public class bfgInterstitialTrackingParams extends bfgMktTrackingEventParams {

    private static final String CHANNEL_SOURCE = "BFinterstitials";

    public bfgInterstitialTrackingParams(String channelSourceId) {
        super(channelSourceId);
        // Every interstitial gets this same channel source; only the id varies by scenario.
        channelSource = CHANNEL_SOURCE;
    }
}
