package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.internal.RaveSystemManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connect plugins, by key, and the sign-in with them. Reached through
 * MidaLor.authenticationManager.
 */
public class RaveAuthenticationManager {

    public interface RaveConnectStateListener {
        /**
         * @param networkUserId the user's ID on the network, null when not connected
         */
        void onComplete(boolean connected, String networkUserId, RaveException exception);
    }

    /**
     * Concurrent, so plugins can be registered while logOut walks them or loginWith looks them up.
     */
    private final Map<String, RaveConnectPlugin> mPlugins = new ConcurrentHashMap<String, RaveConnectPlugin>();

    /**
     * Registers the plugin under its key, replacing any plugin of the same key.
     */
    public void registerConnectPlugin(RaveConnectPlugin plugin) {
        // A plugin whose key name is null throws here, since ConcurrentHashMap takes no null keys.
        mPlugins.put(plugin.getKeyName(), plugin);
    }

    /**
     * The plugin registered under the key, or null.
     */
    public RaveConnectPlugin getConnectPlugin(String pluginKey) {
        // The null check is needed because ConcurrentHashMap.get throws on a null key.
        return pluginKey == null ? null : mPlugins.get(pluginKey);
    }

    /**
     * Signs the user in with the plugin: the plugin gets a token from its provider and the server
     * gives the session of that provider account's user, authenticated.
     *
     * @throws RaveAlreadyAuthenticatedException when the current user is already authenticated
     */
    public void loginWith(final String pluginKey, final RaveCompletionListener listener) {
        // Checked first and thrown rather than passed to the listener, so the caller hears of it
        // at once.
        if (MidaLor.isAuthenticated()) {
            throw new RaveAlreadyAuthenticatedException();
        }

        RaveConnectPlugin plugin = getConnectPlugin(pluginKey);
        if (plugin == null) {
            // A missing plugin fails through the listener, not by throwing.
            listener.onComplete(new RavePluginConfigurationException("No connect plugin registered for " + pluginKey));
            return;
        }

        plugin.authenticate(new RaveConnectPlugin.AuthenticationListener() {
            @Override
            public void onComplete(String token, Map<String, String> params, RaveException exception) {
                if (exception != null) {
                    listener.onComplete(exception);
                } else {
                    // The plugin key goes along so that the new session records which plugin
                    // signed it in.
                    RaveSystemManager.getInstance().getCommonManager().loginWithToken(pluginKey, token, params, listener);
                }
            }
        });
    }

    /**
     * Signs the player out: every plugin forgets its token and the device gets a new anonymous
     * session. Without the server the player stays signed in and the listener hears why.
     */
    public void logOut(RaveCompletionListener listener) {
        // The plugins forget their tokens before the server is asked. If that request then fails,
        // the session stays but the provider tokens are gone.
        for (RaveConnectPlugin plugin : mPlugins.values()) {
            plugin.logOut();
        }
        RaveSystemManager.getInstance().getCommonManager().logOut(listener);
    }
}
