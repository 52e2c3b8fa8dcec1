/*
 * Stand-in for the Facebook and Google+ connect plugins of the social SDK and the provider SDKs
 * behind them (not served by any package registry). Registered under the key the scenes ask for
 * ("Facebook" or "Google+"), it signs in with the provider account of the device: an id made for
 * the plugin and the name it is given. Its token is its own, made at the first sign-in and kept
 * until logOut; the server gets it with the params networkUserId and displayName.
 */
package co.midalor.sdk.connect;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInConnectPlugin extends RaveConnectPlugin {

    private final String mNetworkUserId = UUID.randomUUID().toString().replace("-", "");
    private final String mDisplayName;
    private String mToken;

    public StandInConnectPlugin(String keyName, String displayName) {
        super(keyName);
        mDisplayName = displayName;
    }

    @Override
    public void authenticate(AuthenticationListener listener) {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("networkUserId", mNetworkUserId);
        params.put("displayName", mDisplayName);
        listener.onComplete(mToken, params, null);
    }

    @Override
    public void logOut() {
        mToken = null;
    }

    @Override
    public boolean isServiceAvailable() {
        return true;
    }
}
