package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * The app data key: the key the game stores the player's data under. It follows the Rave id of
 * the signed-in player, so when another player signs in, the key changes and the one before it
 * becomes the previous key. The game may select another key, which stays until the Rave id
 * changes again. The keys are kept in settings. Nothing here produces unresolved keys, so that
 * list is always null.
 */
public class bfgRaveAppDataKeys {

    /**
     * Answer to each request and to each change of the key. exception is null on success.
     */
    public interface Callback {
        void onComplete(String currentAppDataKey, String previousAppDataKey, List<String> unresolvedAppDataKeys, Exception exception);
    }

    private static final String CURRENT_KEY_SETTING = "rave_app_data_key";
    private static final String PREVIOUS_KEY_SETTING = "rave_previous_app_data_key";
    private static final String RAVE_ID_SETTING = "rave_app_data_key_rave_id";

    /**
     * Built eagerly, because this instance is the notification observer.
     */
    private static final bfgRaveAppDataKeys sInstance = new bfgRaveAppDataKeys();
    private static final List<Callback> sStateChangeListeners = new ArrayList<Callback>();
    private static boolean sObservingRaveId = false;

    private bfgRaveAppDataKeys() {
    }

    /**
     * Calls the callback each time the current key changes.
     */
    public static synchronized void listenForStateChange(Callback callback) {
        // The observer is registered once, with the first listener. Without a notification center,
        // a Rave id change reaches the key only through select or fetch.
        if (!sObservingRaveId && NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().addObserver(sInstance, "notification_rave_id_changed", bfgRaveInternal.BFG_RAVE_ID_CHANGED, null);
            sObservingRaveId = true;
        }
        sStateChangeListeners.add(callback);
    }

    /**
     * Makes the given key the current one; the key it replaces becomes the previous key.
     */
    public static synchronized void selectRaveAppDataKey(String appDataKeyToSelect, Callback callback) {
        // The current Rave id is followed first, so a change not yet applied cannot later
        // overwrite this selection.
        followRaveId(bfgRave.sharedInstance().currentRaveId());
        // The replaced key becomes the previous one. Selecting the current key changes nothing,
        // not even the previous key. appDataKeyToSelect must not be null.
        setKeys(appDataKeyToSelect, currentKey());
        // Answers with the stored keys even when nothing changed.
        callback.onComplete(currentKey(), previousKey(), null, null);
    }

    public static synchronized void fetchCurrentAppDataKey(Callback callback) {
        followRaveId(bfgRave.sharedInstance().currentRaveId());
        callback.onComplete(currentKey(), previousKey(), null, null);
    }

    /**
     * Invoked when bfgRave posts BFG_RAVE_ID_CHANGED; the object is the new Rave id.
     */
    public void notification_rave_id_changed(NSNotification notification) {
        // Takes the same class lock as the static methods, so a notification cannot interleave
        // with a select or fetch.
        synchronized (bfgRaveAppDataKeys.class) {
            followRaveId((String) notification.getObject());
        }
    }

    /**
     * Moves the current key to the given Rave id when it differs from the one last followed.
     */
    private static void followRaveId(String raveId) {
        // A null id, e.g. before sign-in, changes nothing.
        if (raveId != null && !raveId.equals(bfgSettings.getString(RAVE_ID_SETTING, null))) {
            // Recorded before setKeys, so the settings write there includes it when the key
            // changes.
            bfgSettings.set(RAVE_ID_SETTING, raveId);
            // The new Rave id becomes the key. For example, with key A, player B signing in gives
            // current B and previous A.
            setKeys(raveId, currentKey());
        }
    }

    private static void setKeys(String currentKey, String previousKey) {
        // An unchanged key writes nothing and notifies no listener.
        if (currentKey.equals(currentKey())) {
            return;
        }
        bfgSettings.set(CURRENT_KEY_SETTING, currentKey);
        bfgSettings.set(PREVIOUS_KEY_SETTING, previousKey);
        // Written at once, so the keys survive a restart.
        bfgSettings.write();
        // Iterates over a copy, so a callback may register another listener without breaking the
        // loop.
        for (Callback listener : new ArrayList<Callback>(sStateChangeListeners)) {
            listener.onComplete(currentKey, previousKey, null, null);
        }
    }

    private static String currentKey() {
        return bfgSettings.getString(CURRENT_KEY_SETTING, null);
    }

    private static String previousKey() {
        return bfgSettings.getString(PREVIOUS_KEY_SETTING, null);
    }
}
