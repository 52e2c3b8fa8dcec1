package co.midalor.sdk;

/**
 * The user canceled a sign-in with a connect plugin.
 */
public class RaveCanceledException extends RaveException {

    /**
     * The message becomes the only entry of getMessages, and the error code is 0.
     */
    public RaveCanceledException(String message) {
        super(message);
    }
}
