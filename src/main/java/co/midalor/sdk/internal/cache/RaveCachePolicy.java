/*
 * At initialization, compares the server URL setting with the one stored in private preferences at
 * the previous initialization. When they differ, it clears the cached sessions, users and pending
 * actions through RaveSystemManager, then stores the current URL.
 */
package co.midalor.sdk.internal.cache;

import android.content.Context;
import android.content.SharedPreferences;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.dao.PendingAction;
import co.midalor.sdk.internal.dao.RaveSession;

/**
 * Drops the kept session, users and pending actions when the server URL is not the one they came
 * from: they mean nothing to another server.
 */
public class RaveCachePolicy {

    private static final String PREFERENCES = "co.midalor.sdk.cache";
    private static final String KEY_SERVER_URL = "server_url";

    private final Context mContext;

    public RaveCachePolicy(Context context) {
        mContext = context;
    }

    public void onRaveInit() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String serverURL = RaveSettings.get(RaveSettings.General.ServerURL);

        // The stored URL defaults to the current one, so a first run with nothing stored clears
        // nothing; a stored A against a current B clears all three.
        if (!serverURL.equals(preferences.getString(KEY_SERVER_URL, serverURL))) {
            RaveSystemManager systemManager = RaveSystemManager.getInstance();
            systemManager.clearEnityCache(RaveSession.class);
            systemManager.clearEnityCache(RaveUser.class);
            systemManager.clearEnityCache(PendingAction.class);
        }

        // Stored after every initialization, so the next one compares against this URL; apply
        // writes in the background.
        preferences.edit().putString(KEY_SERVER_URL, serverURL).apply();
    }
}
