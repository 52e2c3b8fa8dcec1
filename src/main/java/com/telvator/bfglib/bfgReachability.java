package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * @deprecated Use {@link com.telvator.bfglib.bfgConnectivity} instead.
 */
@Deprecated
public class bfgReachability extends BroadcastReceiver
{
    private static final String TAG = bfgReachability.class.getSimpleName();
    
    public static final int BFG_NETWORK_NOT_REACHABLE = 0;
    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;

    public static final String BFG_REACHABILITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    /**
     * @deprecated Use {@link com.telvator.bfglib.bfgConnectivity#connectivityForInternetConnection()} instead.
     */
    @Deprecated
    public static int reachabilityForInternetConnection() {
        // Use the new connectivity test under the hood.
        return bfgConnectivity.connectivityForInternetConnection();
    }

    /**
     * @deprecated {@link bfgReachability#startMonitoringConnectivity(Context)} will automatically register for connectivity changes
     */
    @Deprecated
    public static bfgReachability startMonitoringConnectivity(Context context) {
        IntentFilter mReachabilityChangedFilter = new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE");
        BroadcastReceiver mReachabilityReceiver = new bfgReachability();
        context.registerReceiver(mReachabilityReceiver,
                mReachabilityChangedFilter);
        // The caller must unregister this receiver from the same context to stop monitoring.
        return (bfgReachability) mReachabilityReceiver;
    }

    @Override
    /**
     * @deprecated {@link bfgReachability#startMonitoringConnectivity(Context)} will automatically register for connectivity changes
     */
    @Deprecated
    public void onReceive(Context context, Intent intent) {
        // Intentionally does nothing.
    }
}
