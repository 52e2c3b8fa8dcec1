package co.midalor.sdk.internal.net.action.v2.me;

import android.net.Uri;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.RaveServerGateway.ResponseListener;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The requests about the user of the current session.
 */
public class MeApiController extends AbsApiController<RaveServer> {

    public MeApiController(GGServiceManager serviceManager) {
        super(serviceManager, ServerType.RAVE);
    }

    /**
     * GET /me: answers {user}.
     */
    public void getCurrentUser(ResponseListener listener) {
        // Not pendable. A failure only reaches the listener.
        getGateway().send(getServer(), "GET", "/me", null, false, listener);
    }

    /**
     * PUT /me {the changed fields, e.g. "displayName"}: answers {user}. Kept as a pending action
     * when the server cannot be reached.
     */
    public void updateCurrentUser(JSONObject changes, ResponseListener listener) {
        // Pendable. When offline or on an I/O failure the PUT is kept and later sent with the
        // session current then, and the listener still gets RaveNoNetworkException.
        getGateway().send(getServer(), "PUT", "/me", changes, true, listener);
    }

    /**
     * PUT /me/picture {"picture": the image's bytes in base64}: answers {user}, its pictureURL now
     * the picture's.
     */
    public void updatePicture(JSONObject picture, ResponseListener listener) {
        // Not pendable, so the picture is never stored as a pending action.
        getGateway().send(getServer(), "PUT", "/me/picture", picture, false, listener);
    }

    /**
     * POST /me/connections {"plugin": key, "token": string, ...the plugin's params}: connects the
     * provider account to the current user; answers {user}.
     */
    public void connect(String pluginKey, String token, Map<String, String> params, ResponseListener listener) {
        Map<String, Object> body = new HashMap<String, Object>();
        // params may be null; then the body has only plugin and token.
        if (params != null) {
            body.putAll(params);
        }
        // Put after params, so a param named "plugin" or "token" is overwritten by these.
        body.put("plugin", pluginKey);
        body.put("token", token);
        getGateway().send(getServer(), "POST", "/me/connections", new JSONObject(body), false, listener);
    }

    /**
     * GET /me/connections?plugin=key: answers {"connected": boolean, "networkUserId": string or null}.
     */
    public void fetchConnectState(String pluginKey, ResponseListener listener) {
        // The key is escaped, so it cannot add query parameters. For example, "a&b" is sent as
        // "a%26b".
        getGateway().send(getServer(), "GET", "/me/connections?plugin=" + Uri.encode(pluginKey), null, false, listener);
    }
}
