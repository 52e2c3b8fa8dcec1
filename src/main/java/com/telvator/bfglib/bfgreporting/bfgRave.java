package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import co.midalor.bigfishscenepack.BigFishScenePack;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The SDK's view of Rave, the sign-in library. The one instance is a bfgRaveInternal; it listens
 * to Rave's login status from the moment it is built. Rave counts as ready once it has reported a
 * login status, successful or not, or is initialized with a current player; listeners waiting for
 * that are then called with the current Rave id. Each change of the Rave id is posted as
 * BFG_RAVE_ID_CHANGED.
 */
public abstract class bfgRave implements RaveLoginStatusListener {
    private static final String TAG = "bfgRave";

    /** Key in the rave settings table that turns Google sign-in on or off; on when absent. */
    private static final String GOOGLE_LOGIN_ENABLED_KEY = "google_login_enabled";

    /**
     * This stays null until finalizeGoogleLoginStatus fixes the value. Until then each read goes
     * back to settings.
     */
    private static Boolean sGoogleLoginEnabled = null;
    /**
     * Guarded by the class lock of sharedInstance, so the scene pack is started once per process.
     */
    private static boolean sRaveStarted = false;

    /**
     * mRaveReady is read and written only under the mRaveReadyListeners lock.
     */
    private boolean mRaveReady = false;
    private String mLastRaveId = null;
    private final List<RaveReadyListener> mRaveReadyListeners = new ArrayList<RaveReadyListener>();

    public interface RaveReadyListener {
        void onComplete(String raveId);
    }

    protected bfgRave() {
        MidaLor.addLoginStatusListener(this);
    }

    /**
     * The first call, from the library's setup, also starts Rave through the account scene pack,
     * with the settings of res/raw/rave_settings.json.
     */
    public static synchronized bfgRave sharedInstance() {
        // The instance is built first, so its login status listener is in place before the scene
        // pack starts Rave.
        bfgRave rave = bfgRaveInternal.sharedInstance();
        if (!sRaveStarted) {
            // Set before starting, so a failed start is never attempted again; the failure is only
            // logged.
            sRaveStarted = true;
            // bfgManager must have its base context by the first call.
            Context context = bfgManager.getBaseContext().getApplicationContext();
            BigFishScenePack.initializeScenePack(context, new RaveCompletionListener() {
                @Override
                public void onComplete(RaveException exception) {
                    if (exception != null) {
                        bfgLog.e(TAG, "Rave did not start", exception);
                    }
                }
            });
        }
        return rave;
    }

    public boolean isRaveInitialized() {
        return MidaLor.isInitialized();
    }

    /**
     * The Rave id of the current player, or null when Rave has none yet.
     */
    public String currentRaveId() {
        return bfgRaveInternal.sharedInstance().raveId();
    }

    /**
     * Calls the listener with the current Rave id once Rave is ready: at once when it already is.
     */
    public void listenForRaveReady(RaveReadyListener listener) {
        boolean ready;
        synchronized (mRaveReadyListeners) {
            // This also covers a Rave that already has a current player without having reported a
            // status to this instance.
            ready = mRaveReady || (isRaveInitialized() && currentRaveId() != null);
            if (!ready) {
                // The check and the add happen under one lock, so a status change in between
                // cannot leave the listener waiting forever.
                mRaveReadyListeners.add(listener);
            }
        }
        if (ready) {
            // May be null when readiness came from a failed login status.
            listener.onComplete(currentRaveId());
        }
    }

    @Override
    public void onLoginStatusChanged(RaveLoginStatusListener.RaveLoginStatus status, RaveException exception) {
        bfgLog.debug(TAG, "Rave login status: " + status + (exception != null ? ", " + exception.getMessage() : ""));
        String raveId = currentRaveId();

        // Only a new non-null id is posted. A null id leaves mLastRaveId as it was, so coming back
        // to the same id posts nothing.
        if (raveId != null && !raveId.equals(mLastRaveId)) {
            mLastRaveId = raveId;
            if (NSNotificationCenter.defaultCenter() != null) {
                NSNotificationCenter.defaultCenter().postNotification(
                        NSNotification.notificationWithName(bfgRaveInternal.BFG_RAVE_ID_CHANGED, raveId), 0);
            }
        }

        List<RaveReadyListener> waiting;
        synchronized (mRaveReadyListeners) {
            // Every status, errors included, marks Rave ready. The copy and clear under the lock
            // mean each listener is called once, and called outside the lock.
            mRaveReady = true;
            waiting = new ArrayList<RaveReadyListener>(mRaveReadyListeners);
            mRaveReadyListeners.clear();
        }
        for (RaveReadyListener listener : waiting) {
            listener.onComplete(raveId);
        }
    }

    /**
     * Fixes whether Google sign-in is offered, from the rave settings table, the first time a
     * sign-in scene is built; later changes of the setting apply from the next app start.
     */
    public static synchronized void finalizeGoogleLoginStatus() {
        // Only the first call reads settings; later calls keep that value.
        if (sGoogleLoginEnabled == null) {
            sGoogleLoginEnabled = readGoogleLoginEnabled();
        }
    }

    public boolean getGoogleLoginEnabled() {
        synchronized (bfgRave.class) {
            return (sGoogleLoginEnabled != null) ? sGoogleLoginEnabled : readGoogleLoginEnabled();
        }
    }

    private static boolean readGoogleLoginEnabled() {
        boolean enabled = true;
        Hashtable<String, Object> raveSettings = (Hashtable<String, Object>) bfgSettings.get(bfgSettings.BFG_SETTING_RAVE);
        Object value = (raveSettings != null) ? raveSettings.get(GOOGLE_LOGIN_ENABLED_KEY) : null;
        // Accepts a Boolean or a number, where 0 means off. Any other value, e.g. the string
        // "false", leaves Google sign-in on.
        if (value instanceof Boolean) {
            enabled = (Boolean) value;
        } else if (value instanceof Number) {
            enabled = ((Number) value).intValue() != 0;
        }
        return enabled;
    }

    /**
     * How the current player signed in: "big_fish", "facebook" or "google"; "none" when not
     * signed in, and "unknown_auth" for any other plugin.
     */
    public String getCurrentAuthenticatedPlugin() {
        String plugin = bfgConsts.BFG_CONST_RAVE_NOT_AUTHENTICATED;
        if (isRaveInitialized() && MidaLor.isAuthenticated()) {
            String pluginKey = MidaLor.getAuthenticatedPluginKey();
            // Plugin keys are compared exactly and case-sensitively.
            if ("BigFish".equals(pluginKey)) {
                plugin = bfgConsts.BFG_CONST_RAVE_BIG_FISH_PLUGIN;
            } else if ("Facebook".equals(pluginKey)) {
                plugin = bfgConsts.BFG_CONST_RAVE_FACEBOOK_PLUGIN;
            } else if ("Google+".equals(pluginKey)) {
                plugin = bfgConsts.BFG_CONST_RAVE_GOOGLE_PLUGIN;
            } else {
                plugin = bfgConsts.BFG_CONST_RAVE_UNKNOWN_PLUGIN;
            }
        }
        return plugin;
    }
}
