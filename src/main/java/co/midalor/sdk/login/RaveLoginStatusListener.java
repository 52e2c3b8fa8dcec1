package co.midalor.sdk.login;

import co.midalor.sdk.RaveException;

/**
 * Hears when the SDK gets a session for a user (LOGGED_IN) or fails to get one (ERROR).
 */
public interface RaveLoginStatusListener {

    /**
     * No value stands for a logout.
     */
    enum RaveLoginStatus {
        LOGGED_IN,
        ERROR
    }

    /**
     * @param exception the failure for ERROR, null otherwise
     */
    void onLoginStatusChanged(RaveLoginStatus status, RaveException exception);
}
