/*
 * Sends requests about the current session's user through the MeApiController looked up from the
 * mediator, and turns the server's JSON answers into RaveUser objects. Fetching, profile changes,
 * picture uploads and connects all end in userListener. It parses the answered user, makes it
 * current in the mediator (kept in the database, observers told) and then calls the completion
 * listener. fetchConnectState instead passes two answer fields to its own listener and leaves the
 * current user alone. parseUser is static so RaveCommonManager reads session users the same way.
 */
package co.midalor.sdk.internal;

import android.util.Base64;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveAuthenticationManager.RaveConnectStateListener;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUser.RaveUserState;
import co.midalor.sdk.core.RaveUsersManager.RaveUserChanges;
import co.midalor.sdk.internal.net.RaveServerGateway.ResponseListener;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * The operations on the user of the current session.
 */
public class RaveMeManager {

    private final RaveSessionMediator mMediator;

    public RaveMeManager(RaveSessionMediator mediator) {
        mMediator = mediator;
    }

    /**
     * Reads a user of the server's answers: {"uuid", "username", "displayName", "email",
     * "pictureURL", "thirdPartyId": string or null, "state": "anonymous" or "authenticated"}.
     */
    public static RaveUser parseUser(JSONObject json) throws JSONException {
        // Only "authenticated" in any case gives AUTHENTICATED; a missing state reads as "" and,
        // like any other value, gives ANONYMOUS.
        RaveUserState state = "authenticated".equalsIgnoreCase(json.optString("state"))
                ? RaveUserState.AUTHENTICATED : RaveUserState.ANONYMOUS;
        // uuid is read with getString, so an answer without it throws and the caller reports the
        // JSONException; the other fields may be absent.
        return new RaveUser(json.getString("uuid"), optString(json, "username"), optString(json, "displayName"),
                optString(json, "email"), optString(json, "pictureURL"), optString(json, "thirdPartyId"), state);
    }

    private static String optString(JSONObject json, String name) {
        // isNull is true both for a missing key and for JSON null, so {} and {"email": null} both
        // give null rather than "" or "null".
        return json.isNull(name) ? null : json.optString(name);
    }

    public void fetchCurrentUser(RaveCompletionListener listener) {
        getController().getCurrentUser(userListener(listener));
    }

    /**
     * Sends the fields the changes set; the others stay as they are.
     */
    public void pushUserChanges(RaveUserChanges changes, RaveCompletionListener listener) {
        JSONObject body = new JSONObject();
        try {
            // An unset display name is left out, so with no change set the body is {} and the
            // request is still sent.
            if (changes.getDisplayName() != null) {
                body.put("displayName", changes.getDisplayName());
            }
        } catch (JSONException e) {
            listener.onComplete(new RaveException(e));
            return;
        }
        getController().updateCurrentUser(body, userListener(listener));
    }

    /**
     * Makes the image, of the given bytes, the current user's picture.
     */
    public void pushPicture(byte[] image, RaveCompletionListener listener) {
        JSONObject body = new JSONObject();
        try {
            // NO_WRAP leaves out line breaks, so the whole image becomes one JSON string; 3 bytes
            // become 4 characters.
            body.put("picture", Base64.encodeToString(image, Base64.NO_WRAP));
        } catch (JSONException e) {
            listener.onComplete(new RaveException(e));
            return;
        }
        getController().updatePicture(body, userListener(listener));
    }

    /**
     * Connects the provider account of the token to the current user.
     */
    public void connect(String pluginKey, String token, Map<String, String> params, RaveCompletionListener listener) {
        getController().connect(pluginKey, token, params, userListener(listener));
    }

    public void fetchConnectState(String pluginKey, final RaveConnectStateListener listener) {
        getController().fetchConnectState(pluginKey, new ResponseListener() {
            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                // On failure the false and null are fillers; only the exception tells the result.
                if (exception != null) {
                    listener.onComplete(false, null, exception);
                } else {
                    // optBoolean gives false when "connected" is missing, so an answer of {} reads
                    // as not connected.
                    listener.onComplete(response.optBoolean("connected"), optString(response, "networkUserId"), null);
                }
            }
        });
    }

    private MeApiController getController() {
        return mMediator.getManagersController().getController(MeApiController.class);
    }

    /**
     * Makes the answered user the current user.
     */
    private ResponseListener userListener(final RaveCompletionListener listener) {
        return new ResponseListener() {
            @Override
            public void onResponse(JSONObject response, RaveException exception) {
                if (exception == null) {
                    try {
                        // A parse failure becomes the reported exception and leaves the current
                        // user as it was; the listener is called once either way.
                        mMediator.setCurrentUser(parseUser(response));
                    } catch (JSONException e) {
                        exception = new RaveException(e);
                    }
                }
                listener.onComplete(exception);
            }
        };
    }
}
