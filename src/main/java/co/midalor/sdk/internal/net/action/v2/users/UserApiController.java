/*
 * Makes user-account requests to the Rave server through the shared gateway, using the server that
 * the service manager holds for ServerType.RAVE.
 */
package co.midalor.sdk.internal.net.action.v2.users;

import android.net.Uri;

import co.midalor.sdk.internal.net.GGServiceManager;
import co.midalor.sdk.internal.net.RaveServerGateway.ResponseListener;
import co.midalor.sdk.internal.net.ServerType;
import co.midalor.sdk.internal.net.controllers.AbsApiController;
import co.midalor.sdk.internal.net.servers.rave.RaveServer;

/**
 * The requests about other users' accounts.
 */
public class UserApiController extends AbsApiController<RaveServer> {

    public UserApiController(GGServiceManager serviceManager) {
        super(serviceManager, ServerType.RAVE);
    }

    /**
     * GET /users/exists?email=address: answers {"exists": boolean, "hasPassword": boolean}.
     */
    public void checkAccountExists(String email, ResponseListener listener) {
        // Uri.encode escapes the address so that characters such as '+' or '&' stay inside the
        // email parameter; no body is sent.
        getGateway().send(getServer(), "GET", "/users/exists?email=" + Uri.encode(email), null, false, listener);
    }
}
