package co.midalor.bigfishscenepack;

import android.content.Context;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.connect.StandInConnectPlugin;
import co.midalor.sdk.core.RaveUser;

import com.telvator.bfglib.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the login library for the account scenes: the scenes' sign-in plugins ("BigFish",
 * "Facebook", "Google+") are registered, then MidaLor is initialized with res/raw/rave_settings.json
 * unless it already is. Also checks the account shared by the maker's other apps on the device
 * (cross-app login, "CAL") and tells the CAL event listeners when the check changes the player.
 */
public class BigFishScenePack {

    /** The CAL event sent when a cross-app login check switched the device to another player. */
    public static final String CAL_EVENT_USER_CHANGED = "CALUserChanged";

    private static final String FACEBOOK_PLAYER_NAME = "Facebook Player";
    private static final String GOOGLE_PLAYER_NAME = "Google Player";

    public interface BFCALEventListener {
        void onEvent(String eventKey);
    }

    /**
     * Set true on the first call and never cleared.
     */
    private static boolean sInitialized = false;
    /**
     * Copy-on-write lets a listener register while an event is going out. There is no removal, and
     * a listener added twice hears each event twice.
     */
    private static final List<BFCALEventListener> sCALEventListeners = new CopyOnWriteArrayList<BFCALEventListener>();

    public static boolean isScenePackInitialized() {
        return sInitialized;
    }

    /**
     * The listener hears when MidaLor has its session, or at once when MidaLor was initialized
     * before.
     */
    public static void initializeScenePack(Context context, RaveCompletionListener listener) {
        if (!sInitialized) {
            // Set before the plugins register, so a later call never registers them twice, even
            // while MidaLor is still initializing.
            sInitialized = true;
            MidaLor.authenticationManager.registerConnectPlugin(new BFIDConnectPlugin());
            MidaLor.authenticationManager.registerConnectPlugin(new StandInConnectPlugin("Facebook", FACEBOOK_PLAYER_NAME));
            MidaLor.authenticationManager.registerConnectPlugin(new StandInConnectPlugin("Google+", GOOGLE_PLAYER_NAME));
        }

        // Already initialized: the listener hears at once with no error, and the settings file is
        // not read.
        if (MidaLor.isInitialized()) {
            listener.onComplete(null);
        } else {
            MidaLor.initialize(context, context.getResources().openRawResource(R.raw.rave_settings), listener);
        }
    }

    public static void registerCALEventListener(BFCALEventListener listener) {
        sCALEventListeners.add(listener);
    }

    /**
     * Takes over the account shared by the other apps when it is better than this one's; the CAL
     * event listeners hear CAL_EVENT_USER_CHANGED before the listener when the player changed.
     */
    public static void checkCrossAppLogin(final RaveCompletionListener listener) {
        RaveUser before = MidaLor.getCurrentUser();
        // Taken before the check to compare with afterwards; null when there was no user.
        final String uuidBefore = before == null ? null : before.getUuid();

        MidaLor.getManager().getCommonManager().checkCrossAppLogin(new RaveCompletionListener() {
            @Override
            public void onComplete(RaveException exception) {
                RaveUser user = MidaLor.getCurrentUser();
                // Only a check without error that leaves a user with another uuid counts. A user
                // appearing where there was none counts too, since uuidBefore is then null.
                if (exception == null && user != null && !user.getUuid().equals(uuidBefore)) {
                    for (BFCALEventListener calEventListener : sCALEventListeners) {
                        calEventListener.onEvent(CAL_EVENT_USER_CHANGED);
                    }
                }
                // The listener always hears, with or without an error, after the event listeners.
                listener.onComplete(exception);
            }
        });
    }
}
