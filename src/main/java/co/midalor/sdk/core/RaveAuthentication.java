package co.midalor.sdk.core;

import co.midalor.sdk.internal.RaveSystemManager;

public class RaveAuthentication {

    /**
     * Asks the server whether the current user has connected the provider of the plugin key.
     */
    public static void fetchConnectStateOf(String pluginKey, RaveAuthenticationManager.RaveConnectStateListener listener) {
        // On failure the listener gets false, a null network user ID, and the exception.
        RaveSystemManager.getInstance().getMeManager().fetchConnectState(pluginKey, listener);
    }
}
