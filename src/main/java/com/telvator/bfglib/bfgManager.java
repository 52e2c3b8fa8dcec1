/*
 * Keeps one process-wide manager and routes an app's Activity lifecycle, pause requests, posting
 * of work and policy queries through static entry points. Those entry points cast the shared
 * instance to bfgManagerInternal and forward to it, and do nothing or return a default while it is
 * null. initializeWithActivity must run first to create that instance and set the root Activity;
 * later calls only swap the root. Pause and resume callbacks are driven by a counter, so nested
 * pause requests give one pause and one resume notification. The abstract members define the rest
 * of the surface that the concrete manager supplies.
 */
package com.telvator.bfglib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgGdpr.bfgGdprPolicyHelper;
import com.telvator.bfglib.bfgGdpr.bfgPolicyListener;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public abstract class bfgManager {

    /**
     * Set once by initializeWithActivity and never cleared here; every static helper that reads it
     * tolerates null.
     */
    protected static bfgManager sSharedInstance;
    public static final String BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED =
            "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MAINMENU =
            "BFGPROMODASHBOARD_NOTIFICATION_MAINMENU";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED =
            "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";
    /**
     * Listeners must match on the string value, which differs from the field name here and in the
     * cold-start constant below.
     */
    public static final String BFGPROMODASHBOARD_NOTIFICATION_WARMSTART =
            "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED =
            "BFGPROMODASHBOARD_NOTIFICATION_MOREGAMES_CLOSED";
    public static final String BFGPROMODASHBOARD_NOTIFICATION_COLDSTART =
            "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";

    private static final String TAG = bfgManager.class.getSimpleName();
    private static final String ONETIME_BRANDING = "oneTimeBranding";

    /**
     * Root Activity; it also serves as the base Context for getBaseContext and getWorkingContext.
     */
    protected Activity mRootController;

    protected final ArrayList<Activity> mActivityStack = new ArrayList<Activity>();
    /**
     * Fallback Context, used only while no root Activity exists.
     */
    protected static Context sWorkingContext = null;

    protected ConcurrentHashMap<Activity, Integer> mActivityStates =
            new ConcurrentHashMap<Activity, Integer>();
    protected ConcurrentHashMap<Integer, Boolean> mNoKeyboardClosingActivityTable =
            new ConcurrentHashMap<Integer, Boolean>();

    private List<bfgManagerPauseResumeDelegate> mPauseResumeDelegates =
            new ArrayList<bfgManagerPauseResumeDelegate>();

    /**
     * Number of pauseApp calls not yet matched by resumeApp; any value above zero means paused.
     */
    private int mPauseRequests = 0;

    public static bfgManager sharedInstance() {
        return sSharedInstance;
    }

    public abstract void showTerms();

    public abstract void showPrivacy();

    /**
     * Returns the root Activity typed as a Context, so it is null until initializeWithActivity has
     * run.
     */
    public static Context getBaseContext() {
        return bfgManager.getParentViewController();
    }

    public static Boolean activitiesStateResumed() {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        // Returns a boxed Boolean, false before initialization.
        return mgr != null ? mgr.mActivityStateResumed : false;
    }

    /**
     * Synchronized so that two first-time callers cannot both create an instance. The root
     * controller is assigned before setup is called, and a second call skips setup entirely and
     * only replaces the root.
     */
    public static synchronized void initializeWithActivity(Activity controller,
                                                           Bundle savedInstanceState) {
        // Clear out the working context since we now have a base context
        bfgManager.sWorkingContext = null;

        if (sSharedInstance == null) {
            sSharedInstance = new bfgManagerInternal();
            sSharedInstance.mRootController = controller;
            ((bfgManagerInternal) sSharedInstance).setup(savedInstanceState);
        } else {
            sSharedInstance.mRootController = controller;
        }
    }

    public static void activityStarted(String activity) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._activityStarted(activity);
        }
    }

    public static void activityFinished(String activityClassName) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._activityFinished(activityClassName);
        }
    }

    public static void activityFinished(Activity activity) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._activityFinished(activity);
        }
    }

    public static void activityCreated(Activity activity) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._activityCreated(activity);
        }
    }

    public static void closeAllActivities() {
        if (sSharedInstance != null) {
            // The keys are copied to an array first, so activities removed from the map while
            // being finished do not change the set being walked.
            for (Activity activity : sSharedInstance.mActivityStates.keySet().toArray
                    (new Activity[]{})) {
                // Each finish is guarded on its own, so one failure is logged and the remaining
                // activities are still closed.
                try {
                    bfgAppUtils.finishActivity(activity);
                } catch (Exception e) {
                    bfgLog.e(TAG, "Error while attempting to close all activities.", e);
                }
            }
        }
    }

    public static Activity getParentViewController() {
        return sSharedInstance != null ? sSharedInstance.mRootController : null;
    }

    public static boolean removeDuplicateActivity(Activity activity) {
        if (sSharedInstance != null) {
            return ((bfgManagerInternal) sSharedInstance).removeDuplicateActivityInternal(activity);
        } else {
            return false;
        }
    }

    public static boolean isInitialized() {
        if (sSharedInstance == null) {
            return false;
        }
        return ((bfgManagerInternal) sSharedInstance).mInitialized;
    }

    public static void useBFGBranding(boolean useBrand) {
        if (sSharedInstance != null) {
            ((bfgManagerInternal) sSharedInstance).mDisplayBranding = useBrand;
        }
    }

    public static boolean usingBFGBranding() {
        // True only when branding is enabled and isColdStart answers true for the oneTimeBranding
        // key; false with no instance.
        return sSharedInstance != null ?
                ((bfgManagerInternal) sSharedInstance).mDisplayBranding
                        && ((bfgManagerInternal) sSharedInstance).isColdStart(ONETIME_BRANDING)
                : false;
    }

    public static String transformDeepLinkToRetailLink(Uri deepLink) {
        String query = deepLink.getEncodedQuery();
        String scheme = deepLink.getScheme();
        String result;

        if (scheme.equals("market")) {
            String host = deepLink.getHost();

            if (host.contains("details")) {
                result = "http://play.google.com/store/apps/details?" + query;
            } else if (deepLink.getPath().contains("collection")) {
                List<String> pathSegments = deepLink.getPathSegments();
                String toAppend = pathSegments.get(pathSegments.size() - 1);
                result = "http://play.google.com/store/apps/collection/" + toAppend;
            } else {
                result = "http://play.google.com/store/search?" + query;
            }
        } else if (scheme.equals("amzn")) {
            result = "http://www.amazon.com/gp/mas/dl/android?" + query;
        } else {
            // Any other scheme, http included, is returned unchanged.
            result = deepLink.toString();
        }

        return result;
    }


    public static void startActivityWithDataUri(Uri uri) throws ActivityNotFoundException {
        if (sSharedInstance != null) {
            ((bfgManagerInternal) sSharedInstance)._startActivityWithDataUri(uri);
        }
    }

    public static void pause(Activity activityPaused) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._pause(activityPaused);
        }
    }

    public static void stop(Activity activityStopped) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._stop(activityStopped);
        }
    }

    public static void resume(Activity activityResumed) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._resume(activityResumed);
        }
    }

    public static void start(Activity activityStarted) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._start(activityStarted);
        }
    }

    public static void postDelayed(Runnable runnable, int delay) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._postDelayed(runnable, delay);
        }
    }

    public static void post(Runnable runnable) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);
        if (mgr != null) {
            mgr._post(runnable);
        }
    }

    public static void postRunnable(Runnable runnable) {
        bfgManagerInternal mgr = ((bfgManagerInternal) sSharedInstance);

        if (mgr != null) {
            mgr._postRunnable(runnable);
        }
    }

    /**
     * Prefers the root Activity and falls back to the stored working context, so it can still
     * return null when neither is set.
     */
    static Context getWorkingContext() {
        Context context = bfgManager.getBaseContext();

        if (context == null) {
            context = sWorkingContext;
        }

        return context;
    }

    /**
     * Ignored once a root Activity exists, which keeps the working context from overriding it.
     */
    static void setWorkingContext(Context workingContext) {
        Context parentContext = bfgManager.getBaseContext();

        if (parentContext == null) {
            sWorkingContext = workingContext;
        }
    }

    /**
     * A delegate already present is not added twice. With no shared instance the delegate is
     * dropped and nothing is logged.
     */
    public static void addPauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if (delegate != null) {
            if (sSharedInstance != null) {
                if (!sSharedInstance.mPauseResumeDelegates.contains(delegate)) {
                    sSharedInstance.mPauseResumeDelegates.add(delegate);
                }
            }
        } else {
            bfgLog.e(TAG, "PauseResumeDelegate is null.");
        }
    }

    public static void removePauseResumeDelegate(bfgManagerPauseResumeDelegate delegate) {
        if (sSharedInstance != null && delegate != null) {
            sSharedInstance.mPauseResumeDelegates.remove(delegate);
        } else {
            bfgLog.e(TAG, "PauseResumeDelegate is null.");
        }
    }

    /**
     * False before initialization, since the counter lives on the shared instance.
     */
    public static boolean isPaused() {
        boolean isPaused = false;

        if (sSharedInstance != null) {
            if (sSharedInstance.mPauseRequests > 0) {
                isPaused = true;
            }
        }

        return isPaused;
    }

    /**
     * Only the first outstanding request notifies delegates, and the counter is raised after they
     * have been called. Example: two calls notify once and leave the count at 2.
     */
    public static void pauseApp() {
        if (sSharedInstance != null) {
            if (sSharedInstance.mPauseRequests == 0) {
                // A copy is walked, so a delegate may add or remove itself from inside its callback.
                for (bfgManagerPauseResumeDelegate delegate : new ArrayList<bfgManagerPauseResumeDelegate>(sSharedInstance.mPauseResumeDelegates)) {
                    delegate.bfgManagerShouldPauseGame();
                }
            }

            ++sSharedInstance.mPauseRequests;
        }
    }

    /**
     * Each call lowers the count, and delegates hear resume only when it reaches zero. Example:
     * from 2, the first call leaves 1 and is silent, the second reaches 0 and notifies. A call
     * with the count already at 0 drops it to -1, clamps it back to 0 and still notifies.
     */
    public static void resumeApp() {
        if (sSharedInstance != null) {
            --sSharedInstance.mPauseRequests;

            if (sSharedInstance.mPauseRequests <= 0) {
                sSharedInstance.mPauseRequests = 0;

                // Walks a copy of the delegate list for the same reason as pauseApp.
                for (bfgManagerPauseResumeDelegate delegate : new ArrayList<bfgManagerPauseResumeDelegate>(sSharedInstance.mPauseResumeDelegates)) {
                    delegate.bfgManagerShouldResumeGame();
                }
            }
        }
    }

    public abstract boolean isWindowed();

    public abstract void setWindowed(boolean isWindowed);

    public abstract void setUserID(long userID);

    public abstract long userID();

    public abstract void setSessionEndEvent(String inEvent);

    public abstract long currentPlaytime();

    public abstract void setParentViewController(Activity parentViewController);

    public abstract Activity getTopMostViewController();

    public abstract boolean startBranding();

    public abstract void showAlert(boolean showAlert);

    public abstract boolean checkForInternetConnection(boolean showAlert);

    public abstract boolean navigateToURL(String url);

    public abstract void showView(Class<?> cls);

    public abstract void showView(Class<?> cls, @Nullable Bundle bundle);

    public abstract void showWebBrowser(String url);

    public abstract void showSupport();

    public abstract boolean isShowingCcsButton();

    public abstract bfgRect createCcsButtonBounds(Activity controller, float vOffset,
                                                  bfgAnchorLocation hAnchor, bfgAnchorLocation vAnchor);

    public abstract void showCcsButton(Activity controller, bfgRect bounds);

    public abstract void showCcsButton(Activity controller, bfgRect bounds, String viewId);

    public abstract void hideCcsButton(Activity controller);

    public abstract void showMoreGames();

    public abstract void sendMoreGamesClosedMessage();

    public static void showSoftKeyboard(Activity activity) {
        bfgKeyboardUtils.showSoftKeyboard(activity);
    }

    public static void hideSoftKeyboard(Activity activity) {
        bfgKeyboardUtils.hideSoftKeyboard(activity);
    }

    public static void addPolicyListener(@NonNull bfgPolicyListener policyListener) {
        bfgGdprManager.addPolicyListener(policyListener);
    }

    public static void removePolicyListener(@NonNull bfgPolicyListener policyListener) {
        bfgGdprManager.removePolicyListener(policyListener);
    }

    @Deprecated
    public static boolean isShowingPolicies() {
        boolean isShowing = false;

        // A NullPointerException from getInstance or isShowing is taken to mean no policies are
        // being shown, so this returns false.
        try {
            isShowing = bfgGdprManager.getInstance().isShowing();
        } catch (NullPointerException e) {
            // if bfgGdprManager has not been initialized, we are not showing any policies
        }

        return isShowing;
    }

    public abstract boolean isColdStart(@NonNull String key);

    /**
     * Delegates to bfgGdprPolicyHelper; nothing here depends on the shared instance, so it can be
     * called before initialization.
     */
    public static boolean didAcceptPolicyControl(@NonNull String controlId) {
        return bfgGdprPolicyHelper.didAcceptPolicyControl(controlId);
    }

    @Deprecated
    @NonNull
    public static ArrayList<String> acceptedPolicyControls() {
        return bfgGdprPolicyHelper.getAcceptedPolicyControls();
    }

    @Deprecated
    @NonNull
    public static ArrayList<String> declinedPolicyControls() {
        return bfgGdprPolicyHelper.getDeclinedPolicyControls();
    }

    public static class PolicyControlConstants {
        /**
         * The value has no underscores, unlike the field name; callers passing it to
         * didAcceptPolicyControl use this string.
         */
        public static final String THIRD_PARTY_TARGETED_ADVERTISING =
                "THIRDPARTYTARGETEDADVERTISING";
    }

    /**
     * State codes 1 to 6 follow the order of the Activity lifecycle callbacks, from create to
     * finished.
     */
    public static final int BFG_ACTIVITY_STATE_CREATE = 1;
    public static final int BFG_ACTIVITY_STATE_START = 2;
    public static final int BFG_ACTIVITY_STATE_RESUME = 3;
    public static final int BFG_ACTIVITY_STATE_PAUSE = 4;
    public static final int BFG_ACTIVITY_STATE_STOP = 5;
    public static final int BFG_ACTIVITY_STATE_FINISHED = 6;
}
