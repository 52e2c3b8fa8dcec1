/*
 * Fans placement events out to registered PlacementProvider objects and holds deferred placements
 * until suppression ends. initialize must run before anything else, because it creates the
 * provider list that registration, presentation checks and logging read. It starts with one
 * suppression count, which is removed when Rave reports ready, and it subscribes to two
 * promo-dashboard notifications that trigger game-resume logging. onResume and onPause keep a
 * resumed flag, ignoring interstitial activities, and forward to enabled providers. When
 * suppression drops to zero, deferred placements are delivered at once if the app is resumed, or
 * else on the next resume.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.text.TextUtils;

import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgPlacementsInternal extends bfgPlacements {
    private final static String TAG = "bfgPlacementsInternal";

    /**
     * A counter rather than a flag, so nested suppress and unsuppress calls balance out;
     * setSuppressPlacement clamps it at 0.
     */
    private int mSuppressed = 0;
    /**
     * Set when suppression lifts while the app is paused, so the flush waits for the next
     * onResume.
     */
    private boolean mFlushDeferredOnResume;
    /**
     * Set when a resume notification arrives while the app is paused, so the game-resume log waits
     * for onResume.
     */
    private boolean mLogGameOnResume;
    /**
     * Holds the first non-null UDID seen; once it is set, later resume logs report "game_resumed"
     * instead of "game_launched".
     */
    private String mCurrBFGUDID;

    public static bfgPlacementsInternal sSharedInstance = new bfgPlacementsInternal();

    private boolean mResumed;

    /**
     * Maps a placement name to the providers waiting to log it; deferPlacement keeps each list
     * free of duplicates.
     */
    private Map<String, List<PlacementProvider>> mDeferredPlacements = new HashMap<String, List<PlacementProvider>>();

    private List<PlacementProvider> mProviders;

    public interface PlacementProvider {
        boolean isPresenting();
        boolean isEnabled();
        void logPlacement(String placementName);
        void onResume(Activity activity);
        void onPause();
    }

    private bfgPlacementsInternal() {
    }

    /**
     * Calling it again replaces the provider list, which drops earlier registrations, and adds
     * another suppression count.
     */
    public static synchronized void initialize() {
        sSharedInstance.mProviders = new ArrayList<PlacementProvider>();

        bfgInterstitialManager.initialize();

        sSharedInstance.setSuppressPlacement(true);
        // Removes the count added just above once Rave is ready, which can flush deferred
        // placements.
        bfgRaveInternal.sharedInstance().listenForRaveReady(new bfgRave.RaveReadyListener() {
            @Override
            public void onComplete(String raveId) {
                bfgPlacementsInternal.sSharedInstance.setSuppressPlacement(false);
            }
        });

        // The string names the public method notification_app_resume below, which handles both
        // notifications.
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance,
                "notification_app_resume",
                "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null);
        NSNotificationCenter.defaultCenter().addObserver(sSharedInstance,
                "notification_app_resume",
                "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED", null);
    }

    public static void registerProvider(PlacementProvider provider) {
        sSharedInstance.mProviders.add(provider);
    }

    /**
     * Only records the request; the placement is logged on the next flush after suppression lifts.
     */
    public static void deferPlacement(String placement, PlacementProvider provider) {
        List<PlacementProvider> list = sSharedInstance.mDeferredPlacements.get(placement);
        if (list == null) {
            list = new ArrayList<PlacementProvider>();
            sSharedInstance.mDeferredPlacements.put(placement, list);
        }

        if (!list.contains(provider)) {
            list.add(provider);
        }
    }

    public static boolean isPresentingPlacement() {
        for (PlacementProvider provider : sSharedInstance.mProviders) {
            if (provider.isPresenting()) {
                return true;
            }
        }
        return false;
    }

    public static void onResume(Activity resumingActivity) {
        // Interstitial activities are skipped, so showing an interstitial does not count as the
        // game pausing or resuming.
        if (resumingActivity instanceof bfgInterstitialActivity) return;
        // Ignore repeated resumes.
        if (sSharedInstance.mResumed) return;
        sSharedInstance.mResumed = true;

        for (PlacementProvider provider : sSharedInstance.mProviders) {
            if (provider.isEnabled())
                provider.onResume(resumingActivity);
        }
        // Providers resume first, then a pending game-resume log is sent, then deferred placements
        // are flushed.
        if (sSharedInstance.mLogGameOnResume) {
            sSharedInstance.logGameResume();
        }
        if (sSharedInstance.mFlushDeferredOnResume) {
            sSharedInstance.flushDeferred();
        }
    }

    public static void onPause(Activity pausedActivity) {
        if (pausedActivity instanceof bfgInterstitialActivity) return;
        if (!sSharedInstance.mResumed) return;
        sSharedInstance.mResumed = false;

        for (PlacementProvider provider : sSharedInstance.mProviders) {
            if (provider.isEnabled())
                provider.onPause();
        }
    }

    public static synchronized boolean getSuppressPlacement() {
        return sSharedInstance.mSuppressed > 0;
    }

    public static boolean getDebugMode() {
        // The setting is read, but debug mode always stays off.
        if ((Boolean) bfgSettings.get("placementDebugMode", false)) {
        }
        return false;
    }

    private void flushDeferred() {
        mFlushDeferredOnResume = false;

        // Works from a copy and clears the shared map first, so a provider that defers again
        // during the flush adds to a fresh map instead of the one being iterated. Deferred
        // providers are called whether or not they are enabled.
        Map<String, List<PlacementProvider>> copy = new HashMap<String, List<PlacementProvider>>(sSharedInstance.mDeferredPlacements);
        sSharedInstance.mDeferredPlacements.clear();

        for (Map.Entry<String, List<PlacementProvider>> entry : copy.entrySet()) {
            List<PlacementProvider> providers = entry.getValue();
            for (PlacementProvider provider : providers) {
                provider.logPlacement(entry.getKey());
            }
        }
    }

    private void logGameResume() {
        mLogGameOnResume = false;
        String newBFGUdid = bfgUtils.bfgUDID();
        String placement = "game_resumed";
        // For example, on the first resume after a UDID becomes available, mCurrBFGUDID is null
        // and the UDID is not, so "game_launched" is logged; on every later resume "game_resumed"
        // is logged.
        if (mCurrBFGUDID == null && newBFGUdid != null) {
            mCurrBFGUDID = newBFGUdid;
            placement = "game_launched";
        }
        logPlacement(placement);
    }

    public void notification_app_resume(NSNotification note) {
        // While paused, the log is postponed to onResume; while resumed, it is sent at once.
        if (!mResumed) {
            mLogGameOnResume = true;
        } else {
            logGameResume();
        }
    }

    @Override
    public synchronized void setSuppressPlacement(boolean suppressPlacements) {
        boolean oldInternalState = getSuppressPlacement();

        // For example, a count of 2 drops to 1 on an unsuppress call and stays suppressed; an
        // unsuppress call at 0 leaves the count at 0.
        mSuppressed = Math.max(mSuppressed + (suppressPlacements ? 1 : -1), 0);
        bfgLog.debug(TAG, "Placement suppress count updated: " + mSuppressed);

        // Only the change from suppressed to not suppressed triggers a flush; a further unsuppress
        // call at 0 does nothing.
        if (oldInternalState && !getSuppressPlacement()) {
            if (mResumed) {
                flushDeferred();
            } else {
                mFlushDeferredOnResume = true;
            }
        }
    }

    @Override
    public void logPlacement(String placementName)
    {
        if (TextUtils.isEmpty(placementName)) {
            bfgLog.e(TAG, "Attempt to log empty placement");
            return;
        }

        // Suppression is not checked here; each enabled provider receives the placement directly.
        for (PlacementProvider provider : mProviders) {
            if (provider.isEnabled()) {
                provider.logPlacement(placementName);
            }
        }
    }

}
