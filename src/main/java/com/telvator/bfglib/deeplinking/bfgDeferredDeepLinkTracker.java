/*
 * Holds deferred deep link results and hands them to one registered listener, delaying delivery
 * while the app's activities are not resumed. handleDeferredDeepLinkReceived either calls the
 * listener at once or appends the holder to a JSON list kept in bfgSettings under
 * "bfg_deferred_deep_link" and subscribes to "bfg_app_resume". On that notification,
 * notification_on_resume replays stored holders while the app stays resumed, saves what is left,
 * and unsubscribes once nothing is pending. The instance and the listener are static, so all
 * callers share them.
 */
package com.telvator.bfglib.deeplinking;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class bfgDeferredDeepLinkTracker {

    private static final String TAG = bfgDeferredDeepLinkTracker.class.getSimpleName();

    private static bfgDeferredDeepLinkTracker sDeepLinkTracker;

    private static bfgDeferredDeepLinkListener sDeepLinkListener;

    /** The pending list is kept in settings as JSON text, so it survives a restart. */
    private static final Type PENDING_LIST_TYPE = new TypeToken<ArrayList<bfgDeferredDeepLinkHolder>>(){}.getType();

    private bfgDeferredDeepLinkTracker() {
    }

    public static bfgDeferredDeepLinkTracker getInstance() {
        if (sDeepLinkTracker == null) {
            sDeepLinkTracker = new bfgDeferredDeepLinkTracker();
        }

        return sDeepLinkTracker;
    }

    /**
     * Registers the listener that receives deferred deep link data. Links stored before a restart
     * are handed to it on the next resume, so call this after bfgManager.initializeWithActivity.
     *
     * @param deepLinkListener callback to be registered
     */
    public void setDeferredDeepLinkListener(bfgDeferredDeepLinkListener deepLinkListener){
        sDeepLinkListener = deepLinkListener;
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_on_resume", "bfg_app_resume", null);
    }

    /**
     * Reads the stored list, appends the holder at its end and saves it back, so later delivery
     * keeps arrival order; any failure while parsing or saving is only logged, and the holder is
     * then not kept.
     */
    private void cacheDeferredDeepLink(bfgDeferredDeepLinkHolder deferredDeepLinkHolder){
        try {
            List<bfgDeferredDeepLinkHolder> pendingDeepLinks =
                    new Gson().fromJson((String) bfgSettings.get("bfg_deferred_deep_link"), PENDING_LIST_TYPE);
            // Parsing gives null when nothing is stored yet, so the first cached link starts a new
            // list.
            if (pendingDeepLinks == null){
                pendingDeepLinks = new ArrayList<>();
            }
            pendingDeepLinks.add(deferredDeepLinkHolder);
            bfgSettings.set("bfg_deferred_deep_link", new Gson().toJson(pendingDeepLinks));
            // Written now: the game is in the background, where the system may end it.
            bfgSettings.write();

            // Subscribes again so the next resume reaches notification_on_resume even after an
            // earlier empty list removed the subscription.
            NSNotificationCenter.defaultCenter().addObserver(sDeepLinkTracker, "notification_on_resume",
                    "bfg_app_resume", null);
        }
        catch (Exception e){
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    public void notification_on_resume(NSNotification notification){
        try {
            List<bfgDeferredDeepLinkHolder> pendingDeepLinks =
                    new Gson().fromJson((String) bfgSettings.get("bfg_deferred_deep_link"), PENDING_LIST_TYPE);

            if (pendingDeepLinks != null && !pendingDeepLinks.isEmpty()){
                Iterator<bfgDeferredDeepLinkHolder> deepLinkIterator = pendingDeepLinks.iterator();
                // Stops as soon as activities are no longer resumed; undelivered holders stay in
                // the list and are saved below. Each holder is removed only after its delivery
                // call returns.
                while (deepLinkIterator.hasNext() && bfgManager.activitiesStateResumed()) {
                    bfgDeferredDeepLinkHolder deepLinkHolder = deepLinkIterator.next();
                    handleDeferredDeepLinkReceived(deepLinkHolder);

                    deepLinkIterator.remove();
                }
            }

            bfgSettings.set("bfg_deferred_deep_link", new Gson().toJson(pendingDeepLinks));
            // With nothing pending, later resumes do no work until cacheDeferredDeepLink
            // subscribes again.
            if (pendingDeepLinks == null || pendingDeepLinks.isEmpty()){
                NSNotificationCenter.defaultCenter().removeObserver(sDeepLinkTracker);
            }
        }
        catch (Exception e){
            bfgLog.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * A null holder or a missing listener ends the call with only a log entry, so such results are
     * neither delivered nor stored.
     */
    public void handleDeferredDeepLinkReceived(bfgDeferredDeepLinkHolder deepLinkHolder) {
        if (deepLinkHolder == null) {
            bfgLog.debug(TAG, "Null object received for deep link holder");
            return;
        }

        if (sDeepLinkListener == null) {
            bfgLog.w(TAG, "No Deep link listeners registered.");
            return;
        }

        String deepLink = deepLinkHolder.getDeferredDeepLink();
        String error = deepLinkHolder.getErrorMessage();
        if (!TextUtils.isEmpty(deepLink)) {
            bfgLog.debug(TAG, "Deep link received: " + deepLink);
        } else if (!TextUtils.isEmpty(error)) {
            bfgLog.debug(TAG, "Failed to retrieve deep link with error: " + error);
        }

        // The elapsed time given to the listener is now minus the holder's launch time in
        // milliseconds: launch at 1,000 and delivery at 4,500 gives 3,500.
        if (!bfgManager.activitiesStateResumed())
            cacheDeferredDeepLink(deepLinkHolder);
        else
            sDeepLinkListener.didReceiveDeferredDeepLink(deepLink, error, deepLinkHolder.getProviderId(),
                    Calendar.getInstance().getTimeInMillis() - deepLinkHolder.getLaunchTimeInMillis());
    }
}
