package co.midalor.sdk;

/**
 * The server could not be reached: the device has no network or the connection failed.
 */
public class RaveNoNetworkException extends RaveException {

    /**
     * The message becomes the only entry of getMessages, and the error code is 0.
     */
    public RaveNoNetworkException(String message) {
        super(message);
    }
}
