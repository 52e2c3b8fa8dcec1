/*
 * While started, listens for connectivity changes and runs the scheduler's due tasks when the
 * network is available. start registers the receiver and stop unregisters it; the mStarted flag
 * makes repeated calls do nothing.
 */
package co.midalor.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.RaveSystemManager;

/**
 * While the app is started, runs the due scheduled tasks (such as sending the pending actions)
 * whenever the network comes back.
 */
public class RaveSceneClient {

    private final Context mContext;
    private boolean mStarted;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The connectivity broadcast also arrives when the network is lost, so the tasks run
            // only when the network is available.
            if (MidaLor.isNetworkAvailable(context)) {
                RaveSystemManager.getInstance().getScheduler().checkTasksAndExecute();
            }
        }
    };

    public RaveSceneClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void start() {
        if (!mStarted) {
            mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            mStarted = true;
        }
    }

    public void stop() {
        if (mStarted) {
            mContext.unregisterReceiver(mConnectivityReceiver);
            mStarted = false;
        }
    }
}
