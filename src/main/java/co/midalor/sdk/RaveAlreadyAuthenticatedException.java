package co.midalor.sdk;

/**
 * Thrown when a sign-in is started while the current user is already authenticated.
 */
public class RaveAlreadyAuthenticatedException extends RaveException {

    /**
     * Fixed message with error code 0, as for every error not answered by the server.
     */
    public RaveAlreadyAuthenticatedException() {
        super("The current user is already authenticated");
    }
}
