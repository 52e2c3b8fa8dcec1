package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgConsts;

/**
 * Tracking data of a push notification the player opened; the channel source id is the push id.
 */
public class bfgPushTrackingParams extends bfgMktTrackingEventParams {

    public bfgPushTrackingParams(String channelSourceId) {
        super(channelSourceId);
        // All push events share one channel source; the push id tells them apart.
        channelSource = bfgConsts.BFG_CONST_BF_PUSH_CHANNEL_SOURCE;
    }
}
