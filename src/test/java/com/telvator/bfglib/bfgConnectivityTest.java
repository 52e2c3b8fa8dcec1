/*
 * Checks that connectivity broadcasts reach bfgConnectivity's monitor and come out as
 * BFG_CONNECTIVITY_CHANGED_NOTIFICATION posts plus a matching reachability value. Each test starts
 * from a connected wifi network with monitoring running and the observer emptied. It then changes
 * the shadowed ConnectivityManager's active network, sends CONNECTIVITY_ACTION and idles the main
 * looper before asserting. The notification center is initialized in setUp and destroyed in
 * tearDown, so no observer or monitor carries over into the next test.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class bfgConnectivityTest {
    /**
     * Records each notification it is handed. setUp registers it by the method name "onChanged",
     * so renaming the method breaks that string.
     */
    public static class ConnectivityObserver {
        final List<NSNotification> received = new ArrayList<>();

        public void onChanged(NSNotification n) {
            received.add(n);
        }
    }

    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private ConnectivityObserver mObserver;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NSNotificationCenter.initialize();
        mObserver = new ConnectivityObserver();
        NSNotificationCenter.defaultCenter().addObserver(mObserver, "onChanged", bfgConnectivity.BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);
        setActiveNetwork(ConnectivityManager.TYPE_WIFI, true);
        bfgConnectivity.startMonitoringConnectivity(mContext);
        // Lets any post made when monitoring starts be delivered. The list is then cleared, so the
        // tests count only their own changes.
        shadowOf(Looper.getMainLooper()).idle();
        mObserver.received.clear();
    }

    @After
    public void tearDown() {
        bfgConnectivity.stopMonitoringConnectivity(mContext);
        NSNotificationCenter.destroy();
    }

    private void setActiveNetwork(int type, boolean connected) {
        // When connected is true, both the detailed and the coarse state are CONNECTED, otherwise
        // both are DISCONNECTED. The subtype is 0 and the network is marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(mConnectivityManager).setActiveNetworkInfo(info);
    }

    private void broadcastChange(boolean noConnectivity) {
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, noConnectivity);
        mContext.sendBroadcast(intent);
        // The receiver runs on the main looper, so idling here makes the broadcast's effect
        // visible to the assertions that follow.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void networkChangeIsPostedAsConnectivityChanged() {
        assertEquals(bfgConnectivity.BFG_NETWORK_REACHABLE_VIA_WIFI, bfgConnectivity.connectivityForInternetConnection());

        setActiveNetwork(ConnectivityManager.TYPE_MOBILE, true);
        broadcastChange(false);

        assertEquals(1, mObserver.received.size());
        assertEquals(bfgConnectivity.BFG_NETWORK_REACHABLE_VIA_WWAN, bfgConnectivity.connectivityForInternetConnection());
    }

    @Test
    public void noConnectivityFlagWinsAndAnUnchangedStateIsNotPostedAgain() {
        // The active network is still connected wifi, yet the no-connectivity flag makes the
        // result NOT_REACHABLE.
        broadcastChange(true);
        assertEquals(bfgConnectivity.BFG_NETWORK_NOT_REACHABLE, bfgConnectivity.connectivityForInternetConnection());
        assertEquals(1, mObserver.received.size());

        // The same state is reported again, so there is no second post and the count stays 1.
        broadcastChange(true);
        assertEquals(1, mObserver.received.size());

        // Clearing the flag falls back to the wifi network info, which is a real change, so the
        // count becomes 2.
        broadcastChange(false);
        assertEquals(bfgConnectivity.BFG_NETWORK_REACHABLE_VIA_WIFI, bfgConnectivity.connectivityForInternetConnection());
        assertEquals(2, mObserver.received.size());
    }
}
