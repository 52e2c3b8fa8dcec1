/*
 * Sends the pending actions to the Rave server once, through the server gateway, on the
 * IntentService's worker thread. If the gateway reports that sending failed, it asks the gateway
 * to schedule another attempt.
 */
package co.midalor.sdk.internal.net.action.v2.pending;

import android.app.IntentService;
import android.content.Intent;

import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

/**
 * Sends the pending actions to the Rave server. When the server still cannot be reached, the
 * sending is scheduled again.
 */
public class PendingActionsSendingService extends IntentService {

    private static final String TAG = "PendingActionsSendingService";

    public PendingActionsSendingService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Before the SDK is initialized the intent is dropped and no retry is scheduled.
        if (!RaveSystemManager.isInitializedInternal()) {
            return;
        }

        RaveSystemManager systemManager = RaveSystemManager.getInstance();
        RaveServer server = systemManager.getMediator().getManagersController().getServiceManager()
                .getServer(ServerType.RAVE);
        RaveServerGateway gateway = systemManager.getServerGateway();

        // Only a false result from sendPendingActions schedules a retry.
        if (!gateway.sendPendingActions(server)) {
            gateway.schedulePendingActionsSending();
        }
    }
}
