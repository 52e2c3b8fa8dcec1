/*
 * Tracks whether the device can reach the internet and over which transport, keeping one static
 * status code that callers read through connectivityForInternetConnection.
 * startMonitoringConnectivity computes the status once and then registers a single receiver for
 * the platform connectivity broadcast. Each broadcast reaches onReceive, which calls
 * updateConnectivity to recompute the code, and a named notification is posted through
 * NSNotificationCenter only when the code changes. The static methods all synchronize on the
 * class, so reads and updates of the shared status do not interleave.
 */
package com.telvator.bfglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgConnectivity extends BroadcastReceiver {
    private static final String TAG = bfgConnectivity.class.getSimpleName();
    public static final String BFG_CONNECTIVITY_CHANGED_NOTIFICATION = "BFG_CONNECTIVITY_CHANGED_NOTIFICATION";

    public static final int BFG_NETWORK_NOT_REACHABLE = 0;
    public static final int BFG_NETWORK_REACHABLE_VIA_WIFI = 1;
    public static final int BFG_NETWORK_REACHABLE_VIA_WWAN = 2;
    public static final int BFG_NETWORK_REACHABLE_VIA_ETHERNET = 3;

    /**
     * Holds one of the four BFG_NETWORK_ codes; stopMonitoringConnectivity does not reset it, so
     * it keeps its last value after monitoring stops.
     */
    private static int sConnectivityStatus = BFG_NETWORK_NOT_REACHABLE;
    private static bfgConnectivity sConnectivityReceiver = null;

    public static synchronized int connectivityForInternetConnection() {
        return sConnectivityStatus;
    }

    public static synchronized void startMonitoringConnectivity(Context context) {
        IntentFilter reachabilityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The null check makes repeated start calls register only one receiver, and the status is
        // computed before registering so it is current before the first broadcast.
        if (sConnectivityReceiver == null) {
            updateConnectivity(context, false);
            sConnectivityReceiver = new bfgConnectivity();
            context.registerReceiver(sConnectivityReceiver, reachabilityFilter);
        }
    }

    public static synchronized void stopMonitoringConnectivity(Context context) {
        context.unregisterReceiver(sConnectivityReceiver);
        sConnectivityReceiver = null;
    }

    private static synchronized void updateConnectivity(Context context, boolean isNoConnectivity) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        int networkStatus = BFG_NETWORK_NOT_REACHABLE;

        // A true EXTRA_NO_CONNECTIVITY flag wins even when the active network reports itself
        // connected; having no active network also counts as unreachable.
        if (isNoConnectivity == true || networkInfo == null || networkInfo.isConnected() == false) {
            networkStatus = BFG_NETWORK_NOT_REACHABLE;
        } else {
            int activeNetworkType = networkInfo.getType();

            switch (activeNetworkType) {
                case ConnectivityManager.TYPE_WIFI:
                    networkStatus = BFG_NETWORK_REACHABLE_VIA_WIFI;
                    break;

                case ConnectivityManager.TYPE_MOBILE:
                    networkStatus = BFG_NETWORK_REACHABLE_VIA_WWAN;
                    break;

                case ConnectivityManager.TYPE_ETHERNET:
                    networkStatus = BFG_NETWORK_REACHABLE_VIA_ETHERNET;
                    break;

                // Any transport other than Wi-Fi, mobile or Ethernet is reported as unreachable,
                // even when it is connected.
                default:
                    networkStatus = BFG_NETWORK_NOT_REACHABLE;
                    break;
            }
        }

        // The status starts at BFG_NETWORK_NOT_REACHABLE, so the first update notifies only if a
        // network is up: connected Wi-Fi at start moves the code from 0 to 1 and posts once.
        if(networkStatus != sConnectivityStatus) {
            sConnectivityStatus = networkStatus;
            if(null != NSNotificationCenter.defaultCenter()) {
                NSNotification n = NSNotification.notificationWithName(BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);
                NSNotificationCenter.defaultCenter().postNotification(n, 0L);
            } else {
                bfgLog.w(TAG, "Unable to notify - default notification center null");
            }
        } else {
            //ignore was no change
            bfgLog.debug(TAG, "Ignoring connectivity update - did not change");
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            boolean isNoConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            updateConnectivity(context, isNoConnectivity);
        }
    }
}
