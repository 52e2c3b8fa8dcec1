package co.midalor.sdk;

/**
 * A connect plugin is missing or not set up, so it cannot sign the user in.
 */
public class RavePluginConfigurationException extends RaveException {

    /**
     * The message becomes the only entry of getMessages, and the error code is 0.
     */
    public RavePluginConfigurationException(String message) {
        super(message);
    }
}
