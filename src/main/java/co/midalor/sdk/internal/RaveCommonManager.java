package co.midalor.sdk.internal;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveCrossAppLoginManager.CALResult;
import co.midalor.sdk.internal.dao.RaveSession;
import co.midalor.sdk.internal.net.RaveServerGateway.ResponseListener;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Gets the device its session: the one kept from before, the account shared by the other apps
 * of the device (cross-app login), a new anonymous one, or a signed-in one from a provider token.
 * Every new session is shared with the other apps.
 */
public class RaveCommonManager {

    private final RaveSessionMediator mMediator;
    /**
     * Built on the application context so that it does not hold an activity.
     */
    private final RaveCrossAppLoginManager mCrossAppLoginManager;

    public RaveCommonManager(RaveSessionMediator mediator) {
        mMediator = mediator;
        mCrossAppLoginManager = new RaveCrossAppLoginManager(mediator.getContext().getApplicationContext());
    }

    /**
     * Restores the kept session (the login-status listeners hear of it), then checks the
     * cross-app login, which also gets a new anonymous session when there is none.
     */
    public void startSession(RaveCompletionListener listener) {
        // The restore comes first so the cross-app check below compares the shared account against
        // the kept user.
        mMediator.restoreSession();
        if (mMediator.getSession() != null) {
            // Listeners hear LOGGED_IN for a restored session before the server is asked anything.
            // A later new session notifies them again.
            RaveSessionMediator.notifyLoginStatus(RaveLoginStatus.LOGGED_IN, null);
        }
        checkCrossAppLogin(listener);
    }

    /**
     * Takes over the account shared by the other apps when it is better than this app's one (see
     * RaveCrossAppLoginManager.update); without a session and without a shared account, gets a
     * new anonymous session, with the device ID when it is known.
     */
    public void checkCrossAppLogin(RaveCompletionListener listener) {
        RaveSession session = mMediator.getSession();
        RaveUser user = mMediator.getCurrentUser();
        // Without a user both the uuid and the state are null. Without a session the deferred flag
        // is false.
        CALResult calResult = mCrossAppLoginManager.update(user == null ? null : user.getUuid(),
                user == null ? null : user.getUserState(), session != null && session.getDeviceIdDeferred());

        // A null device ID means it is not known yet; the new session is then marked as deferred.
        String deviceId = RaveSystemManager.getInstance().getDeviceIdManager().getDeviceId();
        // A shared account wins even over an existing session, and the server gives a new session
        // ID for its uuid.
        if (calResult.needsNewSID) {
            getController().createSessionForUuid(calResult.uuid, sessionListener(deviceId == null, null, listener));
        } else if (session == null) {
            getController().createAnonymousSession(deviceId, sessionListener(deviceId == null, null, listener));
        } else {
            // Keeping the current session needs no server call, so the listener hears success at
            // once.
            listener.onComplete(null);
        }
    }

    /**
     * Signs in with a provider token: the session of the provider account's user.
     */
    public void loginWithToken(String pluginKey, String token, Map<String, String> params,
            RaveCompletionListener listener) {
        // Marked as deferred when the device ID is not known yet, as for anonymous sessions.
        boolean deferred = RaveSystemManager.getInstance().getDeviceIdManager().getDeviceId() == null;
        getController().loginWithToken(pluginKey, token, params, sessionListener(deferred, pluginKey, listener));
    }

    /**
     * Gets the device a new anonymous session, after clearing the account shared with the other
     * apps so that cross-app login does not sign this one back in.
     */
    public void logOut(RaveCompletionListener listener) {
        // Cleared before the request, so the shared account is gone even when the request fails.
        mCrossAppLoginManager.logOut();
        String deviceId = RaveSystemManager.getInstance().getDeviceIdManager().getDeviceId();
        getController().createAnonymousSession(deviceId, sessionListener(deviceId == null, null, listener));
    }

    private CommonApiController getController() {
        return mMediator.getManagersController().getController(CommonApiController.class);
    }

    /**
     * Makes the answered session the current one and shares it with the other apps.
     *
     * @param authPluginKey the plugin the session is signed in with, null for none
     */
    private ResponseListener sessionListener(final boolean deviceIdDeferred, final String authPluginKey,
            final RaveCompletionListener listener) {
        return new ResponseListener() {
            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                if (exception == null) {
                    try {
                        // "sid" is read before setSession runs, so a malformed answer (no user, no
                        // uuid or no sid) leaves the current session as it was.
                        RaveUser user = RaveMeManager.parseUser(response.getJSONObject("user"));
                        mMediator.setSession(response.getString("sid"), user, deviceIdDeferred, authPluginKey);
                        // Shared only after the session is set, so a failed answer shares nothing.
                        mCrossAppLoginManager.save(user.getUsername(), user.getDisplayName(), user.getUuid(),
                                user.getUserState());
                    } catch (JSONException e) {
                        // A malformed answer is reported like a server error.
                        exception = new RaveException(e);
                    }
                }

                if (exception != null) {
                    // Login-status listeners hear every failure, parse errors included, before the
                    // caller's listener does.
                    RaveSessionMediator.notifyLoginStatus(RaveLoginStatus.ERROR, exception);
                }
                listener.onComplete(exception);
            }
        };
    }
}
