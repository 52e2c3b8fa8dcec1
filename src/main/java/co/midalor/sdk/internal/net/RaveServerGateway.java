package co.midalor.sdk.internal.net;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.dao.PendingAction;
import co.midalor.sdk.internal.dao.PendingActionDao;
import co.midalor.sdk.internal.dao.RaveSession;
import co.midalor.sdk.internal.net.action.v2.pending.PendingActionSendingBroadcastReceiver;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;
import co.midalor.util.logger.RaveLog;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one way the SDK sends requests to its server: one at a time on a background thread, with
 * the current session ID, answering on the main thread.
 *
 * A request marked pendable that cannot reach the server is kept in the database as a pending
 * action. Sending the pending actions is then scheduled for the next start of the app or the
 * next return of the network, and done by PendingActionsSendingService.
 */
public class RaveServerGateway {

    private static final String TAG = "RaveServerGateway";

    public interface ResponseListener {
        /**
         * @param response the server's answer, null on failure
         * @param exception null on success; a RaveNoNetworkException when the server could not
         *        be reached
         */
        void onResponse(JSONObject response, RaveException exception);
    }

    private final Context mContext;
    /**
     * One thread, so requests run one at a time, in the order send was called.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private final Runnable mSendPendingActionsTask = new Runnable() {
        @Override
        public void run() {
            // Uses the application context, so the broadcast does not depend on the lifetime of
            // the context the gateway was made with.
            Context context = mContext.getApplicationContext();
            context.sendBroadcast(new Intent(context, PendingActionSendingBroadcastReceiver.class));
        }
    };

    public RaveServerGateway(Context context) {
        mContext = context;
    }

    /**
     * The listener is answered on the main thread, also when there is no network. Only a pendable
     * request is kept when the server cannot be reached.
     */
    public void send(final RaveServer server, final String method, final String path, final JSONObject body,
            final boolean pendable, final ResponseListener listener) {
        // Serialized once, so the text sent and the text kept as a pending action are the same.
        final String bodyText = body == null ? null : body.toString();

        // With no network the request is not tried. A pendable one is kept, and the listener still
        // gets RaveNoNetworkException.
        if (!MidaLor.isNetworkAvailable(mContext)) {
            if (pendable) {
                keepPendingAction(method, path, bodyText);
            }
            deliver(listener, null, new RaveNoNetworkException("net::ERR_INTERNET_DISCONNECTED"));
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The session ID is read on the worker thread when the request runs, not when
                    // it is queued. It is null when there is no session.
                    deliver(listener, server.execute(method, path, bodyText, currentSid()), null);
                } catch (RaveException e) {
                    deliver(listener, null, e);
                } catch (IOException e) {
                    // Only an I/O failure keeps a pendable request. The listener then gets
                    // RaveNoNetworkException carrying the I/O message.
                    RaveLog.e(TAG, method + " " + path + " failed", e);
                    if (pendable) {
                        keepPendingAction(method, path, bodyText);
                    }
                    deliver(listener, null, new RaveNoNetworkException(e.getMessage()));
                }
            }
        });
    }

    /**
     * Sends the pending actions in the order they were kept, waiting for each answer, so it must
     * not run on the main thread. An action the server answered, even with an error, is removed.
     *
     * @return false when the server could not be reached; the actions left stay pending
     */
    public boolean sendPendingActions(RaveServer server) {
        PendingActionDao dao = RaveSystemManager.getInstance().getMediator().getDaoSession().getPendingActionDao();
        // The list is read once. Actions kept while the loop runs wait for the next sending, which
        // keepPendingAction schedules.
        for (PendingAction action : dao.queryBuilder().orderAsc(PendingActionDao.Properties.Id).list()) {
            try {
                server.execute(action.getMethod(), action.getPath(), action.getBody(), currentSid());
            } catch (RaveException e) {
                RaveLog.e(TAG, "Pending " + action.getMethod() + " " + action.getPath() + " refused: " + e.getMessage());
            } catch (IOException e) {
                RaveLog.e(TAG, "Pending actions not sent", e);
                // Returns before deleting, so this action and every later one stay pending, in the
                // same order.
                return false;
            }
            // Deleted only after the server answered. If the process dies in between, at most this
            // one action is sent again.
            dao.delete(action);
        }
        return true;
    }

    /**
     * Schedules the sending of the pending actions through PendingActionSendingBroadcastReceiver.
     */
    public void schedulePendingActionsSending() {
        RaveSystemManager.getInstance().getScheduler().schedule(mSendPendingActionsTask, 0);
    }

    private void keepPendingAction(String method, String path, String body) {
        // A null ID lets AUTOINCREMENT give the action an ID after all earlier ones, keeping the
        // sending order.
        RaveSystemManager.getInstance().getMediator().getDaoSession().getPendingActionDao()
                .insert(new PendingAction(null, method, path, body));
        // Every kept action schedules a sending.
        schedulePendingActionsSending();
    }

    private static String currentSid() {
        RaveSessionMediator mediator = RaveSystemManager.getInstance().getMediator();
        RaveSession session = mediator.getSession();
        // A pending action is sent with the session current when it is sent, not the one it was
        // kept under.
        return session == null ? null : session.getSid();
    }

    private void deliver(final ResponseListener listener, final JSONObject response, final RaveException exception) {
        // Posted even when called on the main thread, so the listener never runs inside the call
        // to send.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(response, exception);
            }
        });
    }
}
