package co.midalor.sdk.connect;

import co.midalor.sdk.RaveException;

import java.util.Map;

/**
 * A sign-in provider ("BigFish", "Facebook", "Google+"). The plugin gets a token from its
 * provider; the SDK then hands the token to the Rave server, which signs the user in with it or
 * connects the provider account to the current user.
 */
public abstract class RaveConnectPlugin {

    /**
     * Receives the provider's token, with any extra values the server needs for this provider
     * (sent with the token), or the failure: a RaveCanceledException when the user canceled, a
     * RavePluginConfigurationException when the plugin is not set up.
     */
    public interface AuthenticationListener {
        /**
         * RaveAuthenticationManager.loginWith treats a non-null exception as the failure and
         * ignores the token; otherwise it sends the token and params to the server.
         */
        void onComplete(String token, Map<String, String> params, RaveException exception);
    }

    /**
     * Fixed at construction. The manager registers the plugin under this key, so two plugins with
     * the same key replace each other.
     */
    private final String mKeyName;

    protected RaveConnectPlugin(String keyName) {
        mKeyName = keyName;
    }

    /**
     * The key the plugin is registered and looked up under, e.g. "Facebook".
     */
    public String getKeyName() {
        return mKeyName;
    }

    /**
     * Gets a token for the user from the provider.
     */
    public abstract void authenticate(AuthenticationListener listener);

    /**
     * Forgets the provider's token.
     */
    public abstract void logOut();

    /**
     * Whether the provider can be used on this device.
     */
    public abstract boolean isServiceAvailable();
}
