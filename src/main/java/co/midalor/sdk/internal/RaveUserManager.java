/*
 * Asks the server, through the mediator's UserApiController, whether an account exists for an
 * email, and hands the answer's two booleans to the listener.
 */
package co.midalor.sdk.internal;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.core.RaveUsersManager.RaveAccountExistsListener;
import co.midalor.sdk.internal.net.RaveServerGateway.ResponseListener;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;

import org.json.JSONObject;

/**
 * The operations on other users' accounts.
 */
public class RaveUserManager {

    private final RaveSessionMediator mMediator;

    public RaveUserManager(RaveSessionMediator mediator) {
        mMediator = mediator;
    }

    public void checkAccountExists(String email, final RaveAccountExistsListener listener) {
        mMediator.getManagersController().getController(UserApiController.class).checkAccountExists(email,
                new ResponseListener() {
                    @Override
                    public void onResponse(JSONObject response, RaveException exception) {
                        // On failure both booleans are false and only the exception counts;
                        // otherwise optBoolean reads a missing or non-boolean field as false, so
                        // {} means no account and no password.
                        if (exception != null) {
                            listener.onComplete(false, false, exception);
                        } else {
                            listener.onComplete(response.optBoolean("exists"), response.optBoolean("hasPassword"), null);
                        }
                    }
                });
    }
}
