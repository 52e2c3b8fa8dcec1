package co.midalor.sdk.internal.net.action.v2;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.RaveServerGateway.ResponseListener;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The session requests. Each answers {"sid": string, "user": {user}}.
 */
public class CommonApiController extends AbsApiController<RaveServer> {

    public CommonApiController(GGServiceManager serviceManager) {
        super(serviceManager, ServerType.RAVE);
    }

    /**
     * POST /auth/anonymous {"deviceId": string or null}: the anonymous session of the device; a
     * null device ID (not known yet) gets a new anonymous user.
     */
    public void createAnonymousSession(String deviceId, ResponseListener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("deviceId", deviceId);
        // Session requests are not pendable. With no network the listener gets
        // RaveNoNetworkException and nothing is kept.
        getGateway().send(getServer(), "POST", "/auth/anonymous", new JSONObject(body), false, listener);
    }

    /**
     * POST /auth/uuid {"uuid": string}: a session for the user with that uuid.
     */
    public void createSessionForUuid(String uuid, ResponseListener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("uuid", uuid);
        // Not pendable, like the other session requests.
        getGateway().send(getServer(), "POST", "/auth/uuid", new JSONObject(body), false, listener);
    }

    /**
     * POST /auth/login {"plugin": key, "token": string, ...the plugin's params}: a session for
     * the user of that provider account, signed in. Sent with the current session, if any.
     */
    public void loginWithToken(String pluginKey, String token, Map<String, String> params, ResponseListener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        // params may be null; then the body has only plugin and token.
        if (params != null) {
            body.putAll(params);
        }
        // Put after params, so a param named "plugin" or "token" is overwritten by these.
        body.put("plugin", pluginKey);
        body.put("token", token);
        // Not pendable, like the other session requests.
        getGateway().send(getServer(), "POST", "/auth/login", new JSONObject(body), false, listener);
    }
}
