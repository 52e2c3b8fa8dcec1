package com.telvator.bfglib.bfgCcs.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.Window;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonBase;
import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonParam;
import com.telvator.bfglib.bfgCcs.button.bfgCcsButtonTapListener;
import com.telvator.bfglib.bfgCcs.button.bfgCcsDialogButton;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.MockableJsonObjectRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgMktTrackingEventParams;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;
import com.telvator.bfglib.bfgutils.bfgImageCache;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.squareup.picasso.Cache;
import com.squareup.picasso.Callback;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Corner Cross-sell manager.
 *
 * The manager is initialized with a JSON configuration downloaded from the server.
 * For each placement the button image and the interstitial are loaded; once both are
 * available the button for that placement can be displayed.
 * If either of them fails to load, the placement is skipped and the next valid placement is used.
 *
 * The CCS button is related to a specific placement.
 * When the button is tapped, the interstitial for the currently displayed placement is shown.
 * If the interstitial cannot be shown, an alert dialog is shown to the user.
 */
public class bfgCcsManager
{
    /**
     * Log tag shared by every message from this manager.
     */
    private final static String TAG                                          = bfgCcsManager.class.getSimpleName();
    
    private final static String SAMPLE_BUTTON_TOAST_MESSAGE                  = "Sample CCS button\nPlacement = %s\nInterstitials are not displayed";
    private final static String SAMPLE_JSON                                  =
        "{" +
        "     version: \"1.0\"," +
        "     bundleId: \"com.telvator.bfgsdkandroidGoogle\"," +
        "     placements: [" +
        "         {" +
        "             placementName: \"ccs_default_1\"," +
        "             ccsButton: {" +
        "                 imageSourceURL: \"http://vendor.example/1\"," +
        "                 animation: {" +
        "                     type: \"shake\"," +
        "                     frequency: 5" +
        "                 }" +
        "             }" +
        "         }," +
        "         {" +
        "             placementName: \"ccs_default_2\"," +
        "             ccsButton: {" +
        "                 imageSourceURL: \"http://vendor.example/2\"," +
        "                 animation: {" +
        "                     type: \"bounce\"," +
        "                     frequency: 5" +
        "                 }" +
        "             }" +
        "         }" +
        "     ] }";

    private final static String BFG_CCS_CONFIG_BASE_URL                      = "https://cdn.vendor-sites.example/app_mobile/ccs/config";
    
    /**
     * bfgSettings key holding the persisted rotation index.
     */
    private final static String BFG_CCS_NEXT_PLACEMENT_INDEX                 = "bfg_ccs_next_placement_index";

    private final static String CCS_BUTTON_CHANNEL_SOURCE                    = "crossSellButton";
    private final static String CCS_AD_CHANNEL_SOURCE                        = "crossSellButtonAd";
    private final static String CCS_EVENT_NAME                               = "crossSellButton";

    /**
     * Marks "no valid placement" in both the rotation index and the placement lookups.
     */
    private final static int    ERROR_VALUE                                  = -1;

    /**
     * Disk cache limit for downloaded button images: 60 * 1024 * 1024 = 62,914,560 bytes.
     */
    private final static int    MAX_IMAGE_DISK_CACHE_SIZE                    = 60 * 1024 * 1024; // 60MB
    private final static String BFG_CCS_UNKNOWN_PLACEMENT_NAME               = "unknown";
    private final static String BFG_CCS_UNKNOWN_GAME_LOCATION                = "unknown";

    private final static String BUTTON_PLACEMENT                             = "buttonLocation";
    private final static String BUTTON_IMAGE                                 = "image";
    private final static String BUTTON_ANIMATION                             = "animation";

    /**
     * Created eagerly when the class loads, so bfgManager.getBaseContext() must already be usable
     * at that moment, because the constructor builds Picasso with it.
     */
    private static bfgCcsManager sSharedInstance                            = new bfgCcsManager();
    private bfgCcsConfigParam mCcsConfigParams;
    private CcsConfigurationState mConfigurationState;
    private boolean                 mUseSampleCcsButton                     = false;
    private boolean                 mIsStarted                              = false;
    
    private SparseArray<Object>     mLoadedAdsForPlacementMap               = new SparseArray<>();
    private SparseArray<Object>     mLoadedBtnImgsForPlacementMap           = new SparseArray<>();

    private SparseArray<bfgCcsButtonBase> mButtonForActivityMap             = new SparseArray<>();
    private SparseArray<WeakReference<Activity>> mReportedActivityForPlacement = new SparseArray<>();

    private List<bfgCcsButtonBase>  mButtons                                = new ArrayList<>();

    private List<ShowButtonRequest> mPartialShowRequests                    = new ArrayList<>();
    private SparseArray<ArrayList<ShowButtonRequest>> mBlockedRequestsForPlacementMap = new SparseArray<>();

    private SparseArray<ArrayList<ShowButtonRequest>> mDeferredRequestsForActivityMap   = new SparseArray<>();

    private bfgCcsActivityPlacementMap mActivityPlacementMap                = new bfgCcsActivityPlacementMap();
    private SparseBooleanArray mActivityShowabilityMap                      = new SparseBooleanArray();

    private Cache                   mImageCache;
    private Picasso                 mPicasso;
    private SparseArray<Object>     mActivitiesWithButtonsMap               = new SparseArray<>();
    private bfgCcsActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    private String                  mCurrentGameLocation;

    private int mNextPlacementIndex;

    //region Public API

    public static bfgCcsManager sharedInstance()
    {
        return sSharedInstance;
    }

    public static void initialize()
    {
        boolean isEnabled = false;
        boolean useSampleButton = false;

        try
        {
            // A missing or wrongly typed setting throws inside this block. The catch logs it and
            // leaves CCS disabled.
            @SuppressWarnings("unchecked")
            Hashtable<String,Object> ccsTable = (Hashtable<String,Object>)bfgSettings.get("cornerCrossSell"); // NON-NLS
            if (ccsTable != null)
            {
                // Unboxing throws if "isEnabled" is absent; the catch then keeps isEnabled false.
                isEnabled = (Boolean)ccsTable.get("isEnabled");

                if (isEnabled)
                {
                    useSampleButton = (Boolean) ccsTable.get("useSampleButton");
                }
                else
                {
                    bfgLog.d(TAG, "CCS is disabled in settings");
                }
            }
            else
            {
                bfgLog.i(TAG, "Not initializing CCS - not in settings");
            }

        }
        catch (Exception ex)
        {
            bfgLog.e(TAG, "Failed to initialize corner cross-sell : invalid start-up settings", ex);
        }

        if (isEnabled)
        {
            sharedInstance().startManager(useSampleButton);
        }
    }

    /**
     * Attempts to show the button for the current placement. The button will be attached to {@code activity}
     * at the given {@code buttonBounds}.
     *
     * If the CCS config or the placement's dependencies (button image and interstitial) are not loaded yet,
     * or the activity is not resumed, the request is kept and the button is shown once this changes.
     * If the call is unsuccessful, an error will be logged and a button will not be displayed.
     * Must be called from the UI thread.
     *
     * @param activity          The activity
     * @param buttonBounds      The bounds for the button
     */
    public void showButton(final Activity activity, final bfgRect buttonBounds)
    {
        showButton(activity, buttonBounds, BFG_CCS_UNKNOWN_GAME_LOCATION);
    }

    /**
     * Attempts to show the button for the current placement. The button will be attached to {@code activity}
     * at the given {@code buttonBounds}.
     *
     * If the CCS config or the placement's dependencies (button image and interstitial) are not loaded yet,
     * or the activity is not resumed, the request is kept and the button is shown once this changes.
     * If the call is unsuccessful, an error will be logged and a button will not be displayed.
     * Must be called from the UI thread.
     *
     * @param activity      the activity
     * @param buttonBounds  the bounds for the button
     * @param gameLocation  the location in the game where this button was displayed. This is captured for reporting only.
     */
    public void showButton(final Activity activity, final bfgRect buttonBounds, final String gameLocation)
    {
        bfgLog.d(TAG, "showButton called : " + activity);

        if (!mIsStarted)
        {
            bfgLog.e(TAG, "Failed to show CCS button : bfgCcsManager has not been started");
            return;
        }

        // All state here lives in unsynchronized collections. Confining calls to the main thread
        // keeps lifecycle callbacks and API calls from interleaving.
        if (Thread.currentThread() != activity.getMainLooper().getThread())
        {
            bfgLog.e(TAG, "Failed to show button - showButton must be called from the UI thread");
            return;
        }

        // Stored for reporting. Every later event logs the game location of the most recent
        // showButton call, whichever activity it came from.
        mCurrentGameLocation = gameLocation;
        bfgCcsPlacementParam placementParam = getNextPlacementParam();
        // Before the config has loaded, the request is kept for an "unknown" placement and
        // resolved when the config arrives.
        if (placementParam == null && mCcsConfigParams == null)
        {
            placementParam = new bfgCcsPlacementParam(BFG_CCS_UNKNOWN_PLACEMENT_NAME);
        }
        if (placementParam == null)
        {
            bfgLog.e(TAG, "Failed to show button - no valid placements");
            return;
        }

        int     placementIndex = placementParam.getPlacementIndex();
        String  placementName = placementParam.getPlacementName();


        // An activity holds at most one button. If it already shows the current placement, it is
        // only reshown; otherwise the old button is destroyed before a new request is made.
        if (mButtonForActivityMap.get(activity.hashCode()) != null)
        {
            if (showExistingButton(activity, buttonBounds, placementIndex))
            {
                return;
            }
            else
            {
                bfgLog.debug(TAG, "Placement has changed for activity - removing out-dated button");
                destroyButton(activity, (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode()));
            }
        }

        // Registration also records whether the activity is visible right now, which decides below
        // between showing at once and deferring.
        registerForLifecycleCallbacks(activity);

        ShowButtonRequest request = new ShowButtonRequest(activity, buttonBounds, placementParam);

        // If no ccs_config JSON is loaded - then add to the partial list
        if (mCcsConfigParams == null || mCcsConfigParams.getPlacements() == null || mCcsConfigParams.getPlacements().isEmpty())
        {
            addToPartialRequests(request);
            // Add to the mActivityPlacementMap
            mActivityPlacementMap.add(activity, placementParam.getPlacementName());
            return;
        }

        bfgCcsPlacementParam resolvedPlacementParam = placementParam;
        // An "unknown" placement name means the caller gave none. The placement at the rotation
        // index is used, wrapped to 0 when it runs past the list.
        if (placementName.equals(BFG_CCS_UNKNOWN_PLACEMENT_NAME))
        {
            bfgLog.debug(TAG, "Unknown placement - placement index = " + mNextPlacementIndex); // NON-NLS
            if (mNextPlacementIndex >= mCcsConfigParams.getPlacements().size())
            {
                bfgLog.debug(TAG, "Placement index > max - setting to zero");
                mNextPlacementIndex = 0;
            }

            resolvedPlacementParam = mCcsConfigParams.getPlacements().get(mNextPlacementIndex);
        }

        bfgLog.debug(TAG, "Resolved placement name = " + resolvedPlacementParam.getPlacementName()); // NON-NLS
        request.placementParam = resolvedPlacementParam;
        // The dependency count is taken for mNextPlacementIndex, which getNextPlacementParam has
        // just moved to the placement resolved above.
        request.remainingDependencies = getDependencyCount(mNextPlacementIndex);

        // Add to the mActivityPlacementMap
        mActivityPlacementMap.add(activity, placementParam.getPlacementName());

        if (areDependenciesMet(request))
        {
            // if the dependencies are met then the placement has been loaded successfully
            // we can show the button as long as the activity is resumed.
            if (canActivityShowButton(activity))
            {
                // If the Activity is resumed then its safe to show the button
                bfgLog.debug(TAG, "Showing button - dependencies met and activity resumed"); // NON-NLS
                showButton(request);
            }
            else
            {
                // defer the request
                bfgLog.debug(TAG, "Deferring request - activity is not resumed"); // NON-NLS
                addToDeferredList(request);
            }
        }
        else
        {
            // Until the dependencies load successfully, we block the request
            bfgLog.debug(TAG, "Blocking request - dependencies not met"); // NON-NLS
            addToBlockedRequestsList(request);
        }
    }

    /**
     * Explicitly hides the button associated with an activity, canceling all requests to show a button
     * for that activity and destroying the button.
     * Must be called from the UI thread.
     *
     * @param activity the activity that the button should be detached from
     */
    public void hideButton(final Activity activity)
    {
        bfgLog.d(TAG, "hideButton called : " + activity);

        if (!mIsStarted)
        {
            bfgLog.e(TAG, "Failed to hide CCS button : bfgCcsManager has not been started");
            return;
        }

        if (Thread.currentThread() != activity.getMainLooper().getThread())
        {
            bfgLog.e(TAG, "Failed to hide button - hideButton must be called from the UI thread");
            return;
        }

        hideButtonInternal(activity);
        cancelRequests(activity);
        destroyButton(activity, (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode()));
    }

    /**
     * Returns {@code true} if any cross-sell button is currently displayed.
     * @return {@code true} if any cross-sell button is currently displayed.
     */
    public boolean isShowing()
    {
        if (mIsStarted)
        {
            for (bfgCcsButtonBase button : mButtons)
            {
                bfgCcsDialogButton dialogButton = (bfgCcsDialogButton)button;
                if (dialogButton.isShowing())
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            bfgLog.e(TAG, "API called but bfgCcsManager has not been started");
            return false;
        }
    }

    /**
     * Will create a {@code bfgRect} using the provided configuration parameters. This is used in {@code showButton}
     * to guarantee that the cross-sell button stays within the visible area of the activity.
     * <p>
     *     {@code widthPercent} determines the percentage of screen width that the cross-sell button will occupy. For example,
     *     passing in {@code 0.2} would make the button 20% of the screen width.
     *     The button's height percentage is determined by {@code widthPercent * aspectRatio}, where {@code aspectRatio} is the
     *     aspect ratio of the visible window area.
     * <p>
     *     {@code horizontalAnchor} determines how the button is anchored horizontally in the view.
     *     This is an instance of the enum {@link bfgAnchorLocation}.
     * <p>
     *     {@code verticalAnchor} determines how the button is anchored vertically in the view.
     *     This is an instance of the enum {@link bfgAnchorLocation}.
     *
     * @param activity          the activity to create the {@code bfgRect} for.
     * @param widthPercent      the desired width of the cross-sell button, as a percentage of the screen width.
     * @param horizontalAnchor  the horizontal anchor for the button within the view.
     * @param verticalAnchor    the vertical anchor for the button within the view.
     * @return the generated {@code bfgRect} for the given activity
     */
    public static bfgRect createCcsButtonBounds(Activity activity,
                                                float widthPercent,
                                                bfgAnchorLocation horizontalAnchor,
                                                bfgAnchorLocation verticalAnchor)
    {
        Rect usableRect = new Rect();
        Window         window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(usableRect);
        int usableWindowWidth  = usableRect.width();
        int usableWindowHeight = usableRect.height();
        // The button comes out square in pixels: height fraction = widthPercent * W / H, so
        // scaledHeight = H * widthPercent * W / H = W * widthPercent. Example: a 1000x500 frame
        // with widthPercent 0.2 gives aspectRatio 2.0, height 0.4, scaledWidth 200, scaledHeight
        // 200.
        float aspectRatio      = usableWindowWidth / (float)usableWindowHeight;
        float height           = widthPercent * aspectRatio;
        // Casting to int truncates, so 0.15 of 1001 pixels gives 150, not 150.15.
        int scaledWidth        = (int)(usableWindowWidth * widthPercent);
        int scaledHeight       = (int)(usableWindowHeight * height);
        int xOffset;
        int yOffset;

        // Any anchor other than CENTER or LEFT, RIGHT included, pins the button to the right edge.
        switch (horizontalAnchor)
        {
            case CENTER:
                xOffset = (usableWindowWidth - scaledWidth) / 2;
                break;

            case LEFT:
                xOffset = 0;
                break;

            default:
                xOffset = usableWindowWidth - scaledWidth;
                break;
        }

        // Any anchor other than CENTER or BOTTOM, TOP included, pins the button to the top edge.
        switch (verticalAnchor)
        {
            case CENTER:
                yOffset = (usableWindowHeight - scaledHeight) / 2;
                break;

            case BOTTOM:
                yOffset = usableWindowHeight - scaledHeight;
                break;

            default:
                yOffset = 0;
                break;
        }


        return new bfgRect(xOffset, yOffset, scaledWidth, scaledHeight);
    }

    //endregion

    private bfgCcsManager()
    {
        Context context = bfgManager.getBaseContext();

        mImageCache = new bfgImageCache();
        int maxSize = mImageCache.maxSize();
        bfgLog.debug(TAG, "Max button image cache size is " + maxSize); // NON-NLS
        mPicasso = new Picasso.Builder(context).downloader(new OkHttpDownloader(context, MAX_IMAGE_DISK_CACHE_SIZE)).memoryCache(mImageCache).build();
        // The rotation position survives restarts through bfgSettings and defaults to the first
        // placement.
        mNextPlacementIndex = bfgSettings.getInteger(BFG_CCS_NEXT_PLACEMENT_INDEX, 0);

        // A new play session clears the show-report memory, so each button show is reported once
        // per session.
        NSNotificationCenter.defaultCenter().addObserver(this, "onNewPlaySession", "bfg_new_play_session", null);
    }


    //region Addition/Removal helpers

    private void addToPartialRequests(ShowButtonRequest request)
    {
        Activity requestActivity = request.activityRef.get();
        if (requestActivity != null)
        {
            boolean isNewRequest = true;
            for (ShowButtonRequest partialRequest : mPartialShowRequests)
            {
                Activity partialRequestActivity = partialRequest.activityRef.get();

                if (partialRequestActivity != null
                    && partialRequestActivity.equals(requestActivity)
                    && partialRequest.placementParam.getPlacementIndex() == request.placementParam.getPlacementIndex())
                {
                    isNewRequest = false;
                    break;
                }
            }

            if (isNewRequest)
            {
                bfgLog.debug(TAG, "Adding new request to partial list - CCS config not downloaded - " + request.placementParam.getPlacementName()); // NON-NLS
                mPartialShowRequests.add(request);
            }
            else
            {
                bfgLog.debug(TAG, "Not adding duplicate request to partial list - " + request.placementParam.getPlacementName()); // NON-NLS
            }
        }
        else
        {
            bfgLog.debug(TAG, "Unable to process request - activity is invalid"); // NON-NLS
        }

    }

    /**
     * Drops all parked requests for the activity, whatever their placement.
     */
    private void removePartialRequestsForActivity(Activity activity)
    {
        Iterator<ShowButtonRequest> partialsIterator = mPartialShowRequests.iterator();

        while (partialsIterator.hasNext())
        {
            ShowButtonRequest request = partialsIterator.next();
            Activity          requestActivity = request.activityRef.get();

            if (requestActivity != null && requestActivity.equals(activity))
            {
                partialsIterator.remove();
            }
        }
    }

    private void addToDeferredList(ShowButtonRequest request)
    {
        Activity activity = request.activityRef.get();
        if (activity == null)
        {
            bfgLog.w(TAG, "unable to defer show button request - activity no longer exists");
            return;
        }

        boolean alreadyExists = false;
        // Deferred lists are keyed by the activity's hashCode. A second request for the same
        // placement and activity is ignored.
        ArrayList<ShowButtonRequest> deferredRequestsForActivity = mDeferredRequestsForActivityMap.get(activity.hashCode());
        if (deferredRequestsForActivity != null)
        {
            for (ShowButtonRequest deferredRequest : deferredRequestsForActivity)
            {
                Activity deferredActivity = deferredRequest.activityRef.get();
                if ((deferredActivity != null)
                    && deferredActivity.equals(activity)
                    && (deferredRequest.placementParam.getPlacementIndex() == request.placementParam.getPlacementIndex()))
                {
                    alreadyExists = true;
                    break;
                }
            }
        }
        else
        {
            deferredRequestsForActivity = new ArrayList<>();
            mDeferredRequestsForActivityMap.append(activity.hashCode(), deferredRequestsForActivity);
        }

        if (!alreadyExists)
        {
            deferredRequestsForActivity.add(request);
        }
    }

    private void removeDeferredRequestsForActivity(Activity activity)
    {
        int hashCode = activity.hashCode();
        ArrayList<ShowButtonRequest> deferredRequestsForActivity = mDeferredRequestsForActivityMap.get(hashCode);
        if (deferredRequestsForActivity != null)
        {
            Iterator<ShowButtonRequest> deferredIterator = deferredRequestsForActivity.iterator();

            while (deferredIterator.hasNext())
            {
                ShowButtonRequest deferredRequest = deferredIterator.next();
                Activity          requestActivity = deferredRequest.activityRef.get();

                if (requestActivity != null && requestActivity.equals(activity))
                {
                    deferredIterator.remove();
                }
            }

            // Empty lists are removed, so a null lookup means nothing is pending.
            if (deferredRequestsForActivity.isEmpty())
            {
                mDeferredRequestsForActivityMap.remove(hashCode);
            }
        }
    }

    private void addToBlockedRequestsList(ShowButtonRequest request)
    {
        boolean alreadyExists = false;
        // Blocked lists are keyed by the placement index. A request already blocked for the same
        // activity is not added twice.
        int placementIndex = request.placementParam.getPlacementIndex();
        ArrayList<ShowButtonRequest> blockedRequestsForPlacement = mBlockedRequestsForPlacementMap.get(placementIndex);
        if (blockedRequestsForPlacement != null)
        {
            for (ShowButtonRequest blockedRequest : blockedRequestsForPlacement)
            {
                Activity blockedActivity = blockedRequest.activityRef.get();
                Activity requestActivity = request.activityRef.get();
                if (blockedActivity != null && requestActivity != null && blockedActivity.equals(requestActivity))
                {
                    alreadyExists = true;
                    break;
                }
            }
        }
        else
        {
            blockedRequestsForPlacement = new ArrayList<>();
            mBlockedRequestsForPlacementMap.append(placementIndex, blockedRequestsForPlacement);
        }

        if (!alreadyExists)
        {
            blockedRequestsForPlacement.add(request);
        }
    }

    private void removeBlockedRequestsForActivity(Activity activity)
    {
        // Finds the blocked list through the activity's recorded placement name. Requests blocked
        // under another name for this activity are not reached.
        bfgCcsPlacementParam placementParam = getPlacementParam(mActivityPlacementMap.getPlacementName(activity));
        if (placementParam != null)
        {
            int placementIndex = placementParam.getPlacementIndex();
            ArrayList<ShowButtonRequest> blockedRequestsForPlacement = mBlockedRequestsForPlacementMap.get(placementIndex);
            if (blockedRequestsForPlacement != null)
            {
                Iterator<ShowButtonRequest> blockedIterator = blockedRequestsForPlacement.iterator();

                while (blockedIterator.hasNext())
                {
                    ShowButtonRequest blockedRequest = blockedIterator.next();
                    Activity          requestActivity = blockedRequest.activityRef.get();
                    if (requestActivity != null && requestActivity.equals(activity))
                    {
                        blockedIterator.remove();
                    }
                }

                if (blockedRequestsForPlacement.isEmpty())
                {
                    mBlockedRequestsForPlacementMap.remove(placementIndex);
                }
            }
        }
    }

    //endregion

    //region Request execution helpers

    private boolean isButtonForPlacement(bfgCcsButtonBase ccsButton, int placementIndex)
    {
        return (ccsButton.getPlacementParam().getPlacementIndex() == placementIndex);
    }

    private void updateRequestsWithConfig()
    {
        if (!mPartialShowRequests.isEmpty())
        {
            for (ShowButtonRequest request : mPartialShowRequests)
            {
                // Parked "unknown" requests are resolved now against the rotation index, and the
                // activity-to-placement map is updated to the resolved name.
                if (request.placementParam.getPlacementName().equals(BFG_CCS_UNKNOWN_PLACEMENT_NAME))
                {
                    request.placementParam = getNextPlacementParam();
                    request.placementParam.setPlacementIndex(request.placementParam.getPlacementIndex());

                    // Also need to update the mActivityPlacementMap for Unknown scenarios. We will do that
                    // only if we see that the placement name is unknown
                    Activity activity = request.activityRef.get();
                    if (activity != null)
                    {
                        mActivityPlacementMap.remove(activity);
                        mActivityPlacementMap.add(activity, request.placementParam.getPlacementName());
                    }
                }
                else
                {
                    // Named requests are rebound to the downloaded config's object at the same
                    // index.
                    request.placementParam = mCcsConfigParams.getPlacements().get(request.placementParam.getPlacementIndex());
                }

                // Now that we have the current placement we can add the request to the blocked list for that placement.
                // These won't be shown until the dependencies are met.
                ArrayList<ShowButtonRequest> blockedRequestForPlacement = mBlockedRequestsForPlacementMap.get(request.placementParam.getPlacementIndex());
                if (blockedRequestForPlacement == null)
                {
                    blockedRequestForPlacement = new ArrayList<>();
                    mBlockedRequestsForPlacementMap.put(request.placementParam.getPlacementIndex(), blockedRequestForPlacement);
                }
                blockedRequestForPlacement.add(request);
            }

            // Every parked request has now been moved to a blocked list, so the partial list is
            // emptied.
            mPartialShowRequests.clear();
        }
    }

    /**
     * Zero outstanding dependencies means the image and the interstitial are both loaded.
     */
    private boolean areDependenciesMet(ShowButtonRequest request)
    {
        return request.remainingDependencies == 0;
    }

    private boolean canActivityShowButton(Activity activity)
    {
        Boolean isActivityResumed = mActivityShowabilityMap.get(activity.hashCode());
        // Unknown activities count as not showable.
        return (isActivityResumed != null && isActivityResumed);
    }

    private int getDependencyCount(int placementIndex)
    {
        // Every placement has exactly two dependencies: its button image and its cached
        // interstitial. The count is 2 minus each one already loaded, so 0 means showable now.
        int dependencyCount = 2;

        // If the placementIndex is already in this map it means we have downloaded the button image
        Object loadedButtonImage = mLoadedBtnImgsForPlacementMap.get(placementIndex);
        if (loadedButtonImage != null)
        {
            dependencyCount--;
        }

        // If the placement Name HashCode is already in this map it means we have downloaded the placement
        int hashCode = mCcsConfigParams.getPlacements().get(placementIndex).getPlacementName().hashCode();
        Object loadedPlacement = mLoadedAdsForPlacementMap.get(hashCode);
        if (loadedPlacement != null)
        {
            dependencyCount--;
        }

        return dependencyCount;
    }

    private boolean showExistingButton(Activity activity, bfgRect bounds, int placementIndex)
    {
        bfgCcsDialogButton activityButton = (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode());
        boolean successfullyShown = false;

        // True for any button of this placement, whether reshown, already visible, or left hidden
        // because the activity is paused. False tells the caller to replace the button.
        if (activityButton != null && isButtonForPlacement(activityButton, placementIndex))
        {
            if (!activityButton.isShowing())
            {
                if (canActivityShowButton(activity))
                {
                    bfgLog.d(TAG, "Reshowing existing button"); // NON-NLS
                    showButton(activityButton, bounds.getRect());
                }
                else
                {
                    bfgLog.debug(TAG, "Not showing existing button - activity is not resumed");
                }
            }
            else
            {
                // if the button is currently showing, we don't need to reshow it
                bfgLog.debug(TAG, "Button is already visible - ignoring");
            }

            successfullyShown = true;
        }

        return successfullyShown;
    }

    private void showDeferredRequestsForActivity(Activity activity)
    {
        ArrayList<ShowButtonRequest> deferredRequestsForActivity = mDeferredRequestsForActivityMap.get(activity.hashCode());

        if (deferredRequestsForActivity != null)
        {
            Iterator<ShowButtonRequest> deferredIterator = deferredRequestsForActivity.iterator();

            while (deferredIterator.hasNext())
            {
                ShowButtonRequest deferredRequest = deferredIterator.next();
                Activity          deferredActivity = deferredRequest.activityRef.get();
                if (deferredActivity == null)
                {
                    // activity no longer exists
                    bfgLog.debug(TAG, "Found deferred show request with obsolete activity - removing"); // NON-NLS
                    deferredIterator.remove();
                    continue;
                }

                if (deferredActivity.equals(activity))
                {
                    bfgLog.debug(TAG, "Showing button for deferred request for activity " + activity);
                    showButton(deferredRequest);
                    deferredIterator.remove();
                }
            }

            if (deferredRequestsForActivity.isEmpty())
            {
                mDeferredRequestsForActivityMap.remove(activity.hashCode());
            }
        }
    }

    private void showButtonInternal(Activity activity, Rect bounds)
    {
        bfgLog.debug(TAG, "showButtonInternal called : " + activity);
        bfgCcsDialogButton button = (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode());

        if (button != null)
        {
            if (!button.isShowing())
            {
                // Reshows at the button's own bounds; the passed bounds are used only when no
                // button exists yet.
                showButton(button, button.getBounds());
            }
            else
            {
                bfgLog.debug(TAG, "Not showing button - already displayed : " + activity); // NON-NLS
            }
        }
        else if (bounds != null && activity != null)
        {
            // We may have moved to a new placement since we last showed the button
            // So lets make a call to show button with the current placementName
            showButton(activity, new bfgRect(bounds), mCurrentGameLocation);
        }
        else
        {
            bfgLog.debug(TAG, "Unable to show next placement - bounds or activity is null"); // NON-NLS
        }
    }

    private void showButton(ShowButtonRequest request)
    {
        bfgLog.debug(TAG, "showButton called : request = " + request);
        Activity activity = request.activityRef.get();
        if (activity == null)
        {
            bfgLog.debug(TAG, "Unable to show button - activity has been destroyed");
            return;
        }

        final bfgCcsDialogButton dialogButton = new bfgCcsDialogButton(activity, request.placementParam);
        // The activity's hashCode is the key for its button, its showability and its deferred list
        // throughout this class.
        mButtonForActivityMap.append(activity.hashCode(), dialogButton);
        dialogButton.setOnTapListener(new bfgCcsButtonDelegateImpl());
        mButtons.add(dialogButton);

        showButton(dialogButton, request.frame.getRect());
    }

    private void showButton(final bfgCcsButtonBase button, Rect bounds)
    {
        bfgLog.debug(TAG, "showButton called : button is " + button);

        final bfgCcsDialogButton dialogButton = (bfgCcsDialogButton)button;
        final Activity          activity      = (Activity)dialogButton.getContext();
        if (activity == null)
        {
            bfgLog.w(TAG, "Unable to show button - activity is null");
            return;
        }

        dialogButton.show(activity, bounds, new bfgCcsDialogButton.ShowButtonCallback()
        {
            @Override
            public void onSuccess()
            {
                bfgLog.d(TAG, "Button shown for activity " + String.valueOf(activity)); // NON-NLS

                bfgCcsPlacementParam placementParam = dialogButton.getPlacementParam();

                // Reported once per placement and activity pairing until the next play session.
                // Reshows after pause or resume are not counted.
                if (!wasAlreadyReported(placementParam.getPlacementIndex(), activity))
                {
                    bfgLog.debug(TAG, "Logging button show for (" + placementParam.getPlacementIndex() + ") " + placementParam.getPlacementName()); // NON-NLS
                    logCcsEvent(CcsEventType.BUTTON_SHOWN, placementParam.getPlacementName());
                    // One entry per placement index. Showing the same placement in another
                    // activity replaces the earlier entry.
                    mReportedActivityForPlacement.put(placementParam.getPlacementIndex(), new WeakReference<>(activity));
                }
                else
                {
                    bfgLog.debug(TAG, "Not logging button show - already reported - for (" + placementParam.getPlacementIndex() + ") " + placementParam.getPlacementName()); // NON-NLS
                }
            }

            @Override
            public void onFail(String message)
            {
                bfgLog.w(TAG, message);
            }
        });
    }

    private boolean wasAlreadyReported(int placementIndex, Activity activity)
    {
        WeakReference<Activity> activityRef = mReportedActivityForPlacement.get(placementIndex);
        if (activityRef != null)
        {
            Activity reportedActivity = activityRef.get();
            if (reportedActivity != null && reportedActivity.equals(activity))
            {
                return true;
            }
        }

        return false;
    }

    private void hideButtonInternal(Activity activity)
    {
        bfgLog.debug(TAG, "hideButtonInternal called : " + activity); // NON-NLS
        bfgCcsDialogButton button = (bfgCcsDialogButton)getButton(activity);
        if (button != null)
        {
            if (button.isShowing())
            {
                bfgLog.debug(TAG, String.format(Locale.getDefault(), "hiding CCS button for %s.", button.getPlacementParam().getPlacementName())); // NON-NLS
                button.hide();
            }
            else
            {
                bfgLog.debug(TAG, String.format(Locale.getDefault(), "Unable to hide CCS button for %s - not showing.", button.getPlacementParam().getPlacementName())); // NON-NLS
            }
        }
    }

    private void cancelRequests(Activity activity)
    {
        removePartialRequestsForActivity(activity);
        removeDeferredRequestsForActivity(activity);
        removeBlockedRequestsForActivity(activity);
    }

    private void destroyButton(Activity activity, bfgCcsDialogButton button)
    {
        bfgLog.d(TAG, "destroyButton called : " + activity);

        if (button != null)
        {
            if (button.isShowing())
            {
                button.hide();
            }
            mButtons.remove(button);
            mButtonForActivityMap.remove(activity.hashCode());
        }

        // Removes every trace of the activity, so a later showButton starts from a clean state.
        mActivityPlacementMap.remove(activity);
        mActivitiesWithButtonsMap.remove(activity.hashCode());
        mActivityShowabilityMap.delete(activity.hashCode());

        // Unregistering when the map empties pairs with the register in
        // registerForLifecycleCallbacks.
        if (mActivitiesWithButtonsMap.size() == 0)
        {
            bfgLog.debug(TAG, "Unregistering for LifeCycleCallbacks"); // NON-NLS
            activity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
    }

    private bfgCcsPlacementParam getPlacementParam(String placementName)
    {
        if (mCcsConfigParams != null)
        {
            for (bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
            {
                if (placementParam.getPlacementName().equals(placementName))
                {
                    return placementParam;
                }
            }
        }

        return null;
    }

    //endregion

    //region Collection Accessors

    private bfgCcsButtonBase getButton(Activity activity)
    {
        return mButtonForActivityMap.get(activity.hashCode());
    }


    //endregion

    private void startManager(boolean useSampleButton)
    {
        mUseSampleCcsButton = useSampleButton;
        mConfigurationState = CcsConfigurationState.NOT_LOADED;
        bfgLog.d(TAG, String.format(Locale.getDefault(), "CCS manager started. Last interacted placement index is: %s", mNextPlacementIndex));
        downloadConfig();
        // Set after downloadConfig. With the sample button the config is parsed synchronously
        // inside that call, so it is loaded before the API accepts requests.
        mIsStarted = true;
    }

    private void downloadConfig()
    {
        // Only NOT_LOADED starts a download. Failure paths set the state back to NOT_LOADED so a
        // later retry is allowed.
        if (mConfigurationState != CcsConfigurationState.NOT_LOADED)
        {
            bfgLog.debug(TAG, "Ignoring CCS config download request - already loading or loaded"); // NON-NLS
            return;
        }

        mConfigurationState = CcsConfigurationState.LOADING;

        if (!mUseSampleCcsButton)
        {
            final String    downloadUrl;
            Context appContext;
            try
            {
                appContext = bfgManager.getParentViewController().getApplicationContext();
            }
            catch (NullPointerException ex)
            {
                bfgLog.e(TAG, "Application context is null!", ex);
                // Resetting the state allows a later retry after this early exit.
                mConfigurationState = CcsConfigurationState.NOT_LOADED;
                return;
            }

            // The package name forms the config file name: "com.Example.Game" becomes
            // "com-example-game", so the URL ends in "/com-example-game.json".
            String    bundleIdentifier = appContext.getPackageName().replace('.', '-').toLowerCase(Locale.US);
            String    urlPattern   = "%s/%s.json"; // NON-NLS
            downloadUrl = String.format(Locale.getDefault(), urlPattern, bfgSettings.getString("bfg_ccs_config_service", BFG_CCS_CONFIG_BASE_URL), bundleIdentifier);

            bfgVolley volley = bfgVolley.getInstance(bfgManager.getBaseContext());
            volley.addToRequestQueue(new MockableJsonObjectRequest(Request.Method.GET, downloadUrl, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        onBfgDownloadConfigSuccess(response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        onBfgDownloadConfigFailure(error.getMessage());
                    }
                })
            );
        }
        else
        {
            try
            {
                onBfgDownloadConfigSuccess(new JSONObject(SAMPLE_JSON));
            }
            catch (JSONException ex)
            {
                onBfgDownloadConfigFailure("Unable to parse sample JSON"); // NON-NLS
            }
        }
    }

    private void loadDependencies()
    {
        // Interstitial markers are reset on every config load. Image markers are kept, so an index
        // whose image loaded earlier still counts as loaded.
        mLoadedAdsForPlacementMap.clear();

        for (bfgCcsPlacementParam placement : mCcsConfigParams.getPlacements())
        {
            String placementName = placement.getPlacementName();

            if (!mUseSampleCcsButton)
            {
                bfgInterstitialManager.cachePlacement(placementName, new bfgInterstitialManager.CacheListener()
                {
                    @Override
                    public void onCompletion(String placementName, String channelSourceId)
                    {
                        onPlacementLoaded(placementName, channelSourceId);
                    }

                    @Override
                    public void onError(String placementName, Exception error)
                    {
                        onPlacementLoadFail(placementName);
                    }
                });

                String sourceUrl = placement.getCcsButtonParam().getImageSourceUrl();

                mPicasso.load(sourceUrl).fetch(new Callback()
                {
                    // Placement name captured for this callback. The callbacks themselves report
                    // by index.
                    String placementName = placement.getPlacementName();

                    @Override
                    public void onSuccess()
                    {
                        onButtonImageLoaded(placement.getPlacementIndex());
                    }

                    @Override
                    public void onError()
                    {
                        onButtonImageLoadFail(placement.getPlacementIndex());
                    }
                });
            }
            else
            {
                // load the sample button image into the cache under each placement's image URL
                Context context = bfgManager.getParentViewController();
                if (context != null)
                {
                    Resources res = context.getResources();
                    Bitmap icon = BitmapFactory.decodeResource(res, R.drawable.bfg_ccs_sample_button);
                    for (bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
                    {
                        // Every placement gets the same bundled sample bitmap under its own URL
                        // key, so the normal cache lookup in onButtonImageLoaded finds it.
                        mImageCache.set(placementParam.getCcsButtonParam().getImageSourceUrl() + "\n", icon);
                    }
                    // Indices 0 and 1 are the two placements of SAMPLE_JSON. This sample branch
                    // runs once per placement because it sits inside the placement loop.
                    onButtonImageLoaded(0);
                    onButtonImageLoaded(1);
                }

                // There is no interstitial pre-caching for sample buttons, so mark the sample placements as loaded.
                onPlacementLoaded("ccs_default_1","unknown_1"); // NON-NLS
                onPlacementLoaded("ccs_default_2","unknown_2"); // NON-NLS
            }
        }
    }

    // Returns either an index into the array param placements or ERROR_VALUE
    private int getNextPlacementIndex()
    {
        if ((mCcsConfigParams != null)
            && (mCcsConfigParams.getPlacements() != null)
            && (!mCcsConfigParams.getPlacements().isEmpty()))
        {
            List<bfgCcsPlacementParam> placements = mCcsConfigParams.getPlacements();
            int numPlacements = placements.size();

            // Wraps a stale index back to 0. The index is persisted, so it can exceed a newer,
            // shorter config: a saved 5 with 3 placements restarts at 0.
            if (mNextPlacementIndex >= numPlacements || mNextPlacementIndex == ERROR_VALUE)
                mNextPlacementIndex = 0;

            // The search is circular. It scans from startIndex to the end, then from 0 up to
            // startIndex. Example: 4 placements, start 2, only index 0 valid: 2 and 3 are skipped,
            // wrap to 0, found.
            int startIndex = mNextPlacementIndex;

            // Find the next valid placement from the current index
            while ((mNextPlacementIndex < numPlacements) && !placements.get(mNextPlacementIndex).isValidPlacement())
            {
                mNextPlacementIndex++;
            }

            if (mNextPlacementIndex >= numPlacements)
            {
                // We have reached the end of the placements, lets start from 0 now
                mNextPlacementIndex = 0;
                // Find the next valid placement up to the start index
                while ((mNextPlacementIndex < startIndex) && !placements.get(mNextPlacementIndex).isValidPlacement())
                {
                    mNextPlacementIndex++;
                }
            }

            // If both scans found nothing, the index rests on an invalid entry (startIndex or the
            // last one). This check turns that into ERROR_VALUE.
            if (!placements.get(mNextPlacementIndex).isValidPlacement())
            {
                // Didn't find any valid placement
                mNextPlacementIndex = ERROR_VALUE;
            }

            return mNextPlacementIndex;
        }

        // No config or no placements also yields ERROR_VALUE, and that is stored, so the next call
        // with a config starts again from 0.
        mNextPlacementIndex = ERROR_VALUE;
        return mNextPlacementIndex;
    }

    private bfgCcsPlacementParam getNextPlacementParam()
    {
        int placementIndex = getNextPlacementIndex();
        // Null means no valid placement, and showButton gives up.
        return (placementIndex == ERROR_VALUE) ? null : mCcsConfigParams.getPlacements().get(placementIndex);
    }

    private void updateRequestsForFailedPlacement(int placementIndex)
    {
        // Set this placement to fail so that it will be skipped in the future
        mCcsConfigParams.getPlacements().get(placementIndex).setHasLoadFailed(true);

        // Requests blocked on the failed placement are moved over to the next placement in line
        ArrayList<ShowButtonRequest> blockedRequestsForFailedPlacement;
        blockedRequestsForFailedPlacement = mBlockedRequestsForPlacementMap.get(placementIndex);

        if ((blockedRequestsForFailedPlacement != null) && !blockedRequestsForFailedPlacement.isEmpty())
        {
            bfgLog.w(TAG, "Canceling show requests - no placements loaded");
            mBlockedRequestsForPlacementMap.remove(placementIndex);
        }

        // Chosen after the failure flag is set, so a different valid placement is returned, or
        // null when none are left.
        bfgCcsPlacementParam placementParam = getNextPlacementParam();

        // Don't do anything if we have no valid placement or no pending requests for this failed placement
        if (placementParam != null && blockedRequestsForFailedPlacement != null)
        {
            // Count the dependencies of the new placement that are still missing. If none are missing
            // the requests are shown right away, otherwise they are added to the blocked list of the new placement.
            int dependencyCount = 2;

            // Check whether the button image of the new placement is already cached
            Object loadedButtonImage = mImageCache.get(placementParam.getCcsButtonParam().getImageSourceUrl() + "\n");
            if (loadedButtonImage != null)
            {
                dependencyCount--;
            }

            Object placementLoaded = mLoadedAdsForPlacementMap.get(placementParam.getPlacementName().hashCode());
            if (placementLoaded != null)
            {
                dependencyCount--;
            }

            // All moved requests get the same count. With 0 each one is shown immediately;
            // otherwise the whole list joins the new placement's blocked list below.
            for (ShowButtonRequest request : blockedRequestsForFailedPlacement)
            {
                request.placementParam = placementParam;
                request.remainingDependencies = dependencyCount;

                // If all the Dependencies for the new Placement are met then show button, no need to add to mBlockedRequestsForPlacementMap
                if (dependencyCount == 0)
                {
                    showButton(request);
                }
            }

            // if the dependency count is still > 0, then we need to add the request to the blocked list for the next placement
            if (dependencyCount > 0)
            {
                ArrayList<ShowButtonRequest> newBlockedRequestsForPlacement;
                newBlockedRequestsForPlacement = mBlockedRequestsForPlacementMap.get(placementParam.getPlacementIndex());

                // Add to the existing list, otherwise create a new list with those blocked requests
                if (newBlockedRequestsForPlacement != null)
                {
                    for (ShowButtonRequest request : blockedRequestsForFailedPlacement)
                    {
                        newBlockedRequestsForPlacement.add(request);
                    }
                }
                else
                {
                    mBlockedRequestsForPlacementMap.append(placementParam.getPlacementIndex(), blockedRequestsForFailedPlacement);
                }
            }
        }
    }


    private void updateRequestsForFailedPlacement(String placementName)
    {
        // Every placement with this name is failed, not only the first match.
        for (bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
        {
            if ( placementName.equals((placementParam.getPlacementName())) )
            {
                updateRequestsForFailedPlacement(placementParam.getPlacementIndex());
            }
        }
    }

    private void logCcsEvent(CcsEventType eventType, String placementName)
    {
        bfgCcsPlacementParam placementParams = getPlacementParam(placementName);
        if (placementParams == null)
        {
            bfgLog.e(TAG, "Unable to log CCS event - no placement params for " + placementName);
            return;
        }

        bfgMktTrackingEventParams eventParams = getMktTrackingEventParams(eventType, placementParams);
        bfgReporting.sharedInstance().logTracking(eventParams);
    }

    private bfgMktTrackingEventParams getMktTrackingEventParams(CcsEventType eventType, bfgCcsPlacementParam placementParams)
    {
        bfgMktTrackingEventParams mktParams = new bfgMktTrackingEventParams(placementParams.getChannelSourceId());
        // Both counters start at zero, so each event type sets only the flag it reports.
        mktParams.clicked = 0;
        mktParams.shown = 0;

        switch (eventType)
        {
            case BUTTON_CLICKED:
                mktParams.eventName = CCS_EVENT_NAME;
                mktParams.channelSource = CCS_BUTTON_CHANNEL_SOURCE;
                mktParams.clicked = 1;
                mktParams.shown = 0;
                break;

            case BUTTON_SHOWN:
                mktParams.eventName = CCS_EVENT_NAME;
                mktParams.channelSource = CCS_BUTTON_CHANNEL_SOURCE;
                mktParams.clicked = 0;
                mktParams.shown = 1;
                break;

            case AD_CLICKED:
                mktParams.eventName = null;
                mktParams.channelSource = CCS_AD_CHANNEL_SOURCE;
                mktParams.clicked = 1;
                mktParams.shown = 0;
                break;

            case AD_SHOWN:
                mktParams.eventName = null;
                mktParams.channelSource = CCS_AD_CHANNEL_SOURCE;
                mktParams.clicked = 0;
                mktParams.shown = 1;
                break;

            default:
                bfgLog.w(TAG, "Bad CCS event type : " + eventType.ordinal());
                mktParams.eventName = CCS_EVENT_NAME;
                mktParams.clicked = 0;
                mktParams.shown = 0;
                break;
        }

        // For CCS button events (not ad events), add additional event data
        Hashtable<String, Object> details = null;
        // Ad events carry a null event name and so get no button details.
        if (mktParams.eventName != null)
        {
            details = new Hashtable<>();
            bfgCcsButtonParam buttonParams = placementParams.getCcsButtonParam();

            if (!TextUtils.isEmpty(buttonParams.getImageName()))
            {
                details.put(BUTTON_IMAGE, buttonParams.getImageName());
            }

            if (!TextUtils.isEmpty(buttonParams.getAnimationTypeString()))
            {
                details.put(BUTTON_ANIMATION, buttonParams.getAnimationTypeString());
            }

            if (!TextUtils.isEmpty(placementParams.getPlacementName()))
            {
                // The value stored under the placement key is the current game location.
                details.put(BUTTON_PLACEMENT, mCurrentGameLocation);
            }
        }
        mktParams.eventData = details;

        return mktParams;
    }

    // MARK : Lifecycle Management Methods

    private void registerForLifecycleCallbacks(Activity activity)
    {
        bfgLog.debug(TAG, "Registering for LifeCycleCallbacks");

        if (mActivityLifecycleCallbacks == null)
        {
            mActivityLifecycleCallbacks = new bfgCcsActivityLifecycleCallbacks();
        }

        // Whether the activity is currently visible decides if a button can be shown for it right away.
        mActivityShowabilityMap.delete(activity.hashCode());
        // Seeds showability from whether the decor view is on screen. Lifecycle callbacks keep it
        // current afterwards.
        boolean canBeShown = activity.getWindow().getDecorView().getRootView().isShown();
        mActivityShowabilityMap.append(activity.hashCode(), canBeShown);

        // Callbacks are registered with the Application once, when the first activity gets a
        // button. destroyButton unregisters them when the last one goes.
        if (mActivitiesWithButtonsMap.size() == 0)
        {
            activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        }
        // Only the key matters. The map's size drives register and unregister.
        mActivitiesWithButtonsMap.append(activity.hashCode(), new Object()); // only the key is used
    }

    /*
     *  Logs the sizes of the internal containers for debugging.
     */
    private void logContainerCounts()
    {
        bfgLog.debug(TAG, "********** Container Sizes **********");
        bfgLog.debug(TAG, "mActivityPlacementMap: " + mActivityPlacementMap.size());
        bfgLog.debug(TAG, "mActivityShowabilityMap: " + mActivityShowabilityMap.size());
        bfgLog.debug(TAG, "mBlockedRequestsForPlacementMap: " + mBlockedRequestsForPlacementMap.size());
        bfgLog.debug(TAG, "mButtonForActivityMap: " + mButtonForActivityMap.size());
        bfgLog.debug(TAG, "mButtons: " + mButtons.size());
        bfgLog.debug(TAG, "mLoadedAdsForPlacementMap: " + mLoadedAdsForPlacementMap.size());
        bfgLog.debug(TAG, "mLoadedBtnImgsForPlacementMap: " + mLoadedBtnImgsForPlacementMap.size());
        bfgLog.debug(TAG, "mDeferredRequestsForActivityMap: " + mDeferredRequestsForActivityMap.size());
        bfgLog.debug(TAG, "mPartialShowRequests: " + mPartialShowRequests.size());

        List<bfgCcsPlacementParam> placementParams = mCcsConfigParams.getPlacements();
        int validPlacementCount = 0;
        int invalidPlacementCount = 0;

        for(bfgCcsPlacementParam placementParam : placementParams)
        {
            if(placementParam.isValidPlacement())
            {
                validPlacementCount++;
            }
            else
            {
                invalidPlacementCount++;
            }
        }
        bfgLog.debug(TAG, "validPlacementCount: " + validPlacementCount);
        bfgLog.debug(TAG, "invalidPlacementCount: " + invalidPlacementCount);
        bfgLog.debug(TAG, "currentIndex: " + mNextPlacementIndex);
    }

    // MARK : Callbacks

    private void onCcsButtonTapped(final bfgCcsDialogButton button)
    {
        // Offline taps trigger an alert. Its button reshows the CCS button without logging a
        // click.
        if (!bfgManager.sharedInstance().checkForInternetConnection(false))
        {
            // reshow button until the user is tired of not having an internet connection
            bfgAlertUtils.showCustomAlert(null, bfgUtils.getStringFromRes("no_connection"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showButton(button, button.getBounds());
                }
            });
        }
        else
        {
            bfgCcsPlacementParam placementParam = button.getPlacementParam();
            logCcsEvent(CcsEventType.BUTTON_CLICKED, placementParam.getPlacementName());

            if (!mUseSampleCcsButton)
            {
                bfgInterstitialManager.showPlacement(placementParam.getPlacementName(), new bfgInterstitialManager.PlacementListener()
                {
                    @Override
                    public void onShown(final String placementName, String channelSourceId)
                    {
                        bfgLog.d(TAG, "Interstitial for placement " + placementName + " displayed.");
                        logCcsEvent(CcsEventType.AD_SHOWN, placementName);
                        // The rotation advances only after an interstitial is actually shown, and
                        // it is persisted so the next launch starts at the next placement.
                        mNextPlacementIndex++; // Whenever we show an ad, we go to the next index in placements array, has to persist across restarts
                        bfgSettings.set(BFG_CCS_NEXT_PLACEMENT_INDEX, mNextPlacementIndex);
                        hideButton((Activity) button.getContext());
                    }

                    @Override
                    public void onClicked(String placementName, String channelSourceId)
                    {
                        bfgLog.d(TAG, "Interstitial for placement " + placementName + " clicked.");
                        logCcsEvent(CcsEventType.AD_CLICKED, placementName);
                    }

                    @Override
                    public void onDismissed(final String placementName, String channelSourceId)
                    {
                        bfgLog.d(TAG, "Interstitial for placement " + placementName + " dismissed.");
                        Rect    frame    = null;
                        Activity activity = null;
                        if (button != null)
                        {
                            activity = (Activity) button.getContext();
                            frame = button.getBounds();
                        }

                        hideButton(activity);

                        // On interstitial dismissal, the SDK shows the button at the current placement
                        if (frame != null && activity != null)
                        {
                            showButton(activity, new bfgRect(frame), mCurrentGameLocation);
                        }
                    }

                    @Override
                    public void onError(final String placementName, Exception error)
                    {
                        bfgLog.w(TAG, "failed to show " + placementName + " - " + error.getMessage()); // NON-NLS

                        if (!bfgManager.sharedInstance().checkForInternetConnection(false))
                        {
                            bfgManager.sharedInstance().showAlert(false);
                            // reshow button until the user is tired of not having an internet connection
                            showButton(button, button.getBounds());
                        }
                        else
                        {
                            final Activity activity = (Activity) button.getContext();
                            // We need to set activity showability to false temporarily.
                            // Otherwise next placement may get shown behind the alert dialog.
                            // We will reset the showability when the user hits OK.
                            mActivityShowabilityMap.delete(activity.hashCode());
                            mActivityShowabilityMap.append(activity.hashCode(), false);
                            bfgAlertUtils.showGenericErrorAlert(null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Activity activity = (Activity) button.getContext();
                                    mActivityShowabilityMap.delete(activity.hashCode());
                                    mActivityShowabilityMap.append(activity.hashCode(), true);
                                    bfgCcsPlacementParam placementParam = getNextPlacementParam();
                                    if (placementParam != null) {
                                        showButton(activity, new bfgRect(button.getBounds()), mCurrentGameLocation);
                                    }
                                }
                            });
                            // A server error drops this placement from the config for the rest of
                            // the session. Any other error just advances the rotation.
                            if (error instanceof ServerError)
                            {
                                bfgLog.w(TAG, "Removing CCS button - invalid placement " + placementName);
                                destroyButton(activity, button);
                                button.getPlacementParam().setHasLoadFailed(true);
                            }
                            else
                            {
                                mNextPlacementIndex++;
                            }
                        }
                    }
                });
            }
            else
            {
                bfgLog.debug(TAG, "Using sample CCS button. No interstitial on button tap.");

                // show a toast so that developers can easily see that the button works
                final Activity activity = (Activity)button.getContext();
                if (activity != null)
                {
                    hideButton(activity);

                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Posted through runOnUiThread because toasts must be made on the main
                            // thread.
                            Toast.makeText(activity, String.format(SAMPLE_BUTTON_TOAST_MESSAGE, placementParam.getPlacementName()), Toast.LENGTH_SHORT).show();
                        }
                    });

                    // The sample button mimics an interstitial being shown by advancing the
                    // rotation. The index is not persisted here.
                    mNextPlacementIndex++; // move on to the next placement as if an ad had been shown

                    Rect    frame    = button.getBounds();
                    if (frame != null && activity != null)
                    {
                        showButton(activity, new bfgRect(frame), mCurrentGameLocation);
                    }
                }
            }
        }
    }

    private void onDependencyMetForPlacementName(String placementName)
    {
        for (bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
        {
            if(placementName.equals(placementParam.getPlacementName()))
            {
                onDependencyMetForPlacement(placementParam.getPlacementIndex());
            }
        }
    }

    private void onDependencyMetForPlacement(int placementIndex)
    {
        List<ShowButtonRequest> blockedRequestsForPlacement = mBlockedRequestsForPlacementMap.get(placementIndex);

        if (blockedRequestsForPlacement != null)
        {
            // For all requests which are waiting on this placement, update the remaining dependencies count
            Iterator<ShowButtonRequest> blockedIterator = blockedRequestsForPlacement.iterator();

            while (blockedIterator.hasNext())
            {
                ShowButtonRequest blockedRequest = blockedIterator.next();
                // Each load event for the placement removes one outstanding dependency. A request
                // reaches 0 only after both the image and the interstitial arrive.
                blockedRequest.remainingDependencies--;

                // For all requests do we now meet all the dependencies ?
                if (areDependenciesMet(blockedRequest))
                {
                    // Removed before showing, so a later event for the same placement cannot show
                    // the request twice.
                    blockedIterator.remove();

                    Activity activity = blockedRequest.activityRef.get();
                    if(activity != null)
                    {
                        String placementName = mCcsConfigParams.getPlacements().get(placementIndex).getPlacementName();

                        // At this point all the dependencies of the placement are met.
                        if (canActivityShowButton(activity))
                        {
                            bfgLog.debug(TAG, "Showing unblocked request - dependencies met : (" + placementIndex + ") " + placementName); // NON-NLS
                            showButton(blockedRequest);
                        }
                        else
                        {
                            // Lets defer for now, the activity's resume lifecycle callback will take care of showing
                            bfgLog.debug(TAG, "Deferring unblocked request - activity not ready: " + placementName); // NON-NLS
                            // Resumed-activity checks come last. An unblocked request for a paused
                            // activity waits in the deferred list until onActivityStateChanged
                            // sees RESUMED.
                            addToDeferredList(blockedRequest);
                        }
                    }
                }
            }

            if (blockedRequestsForPlacement.isEmpty())
            {
                mBlockedRequestsForPlacementMap.remove(placementIndex);
            }
        }
    }

    // When the activity is paused or stopped the button is hidden. When the activity is resumed
    // the button or any deferred request for it is shown again.
    private void onActivityStateChanged(Activity activity, ActivityState state)
    {
        // Lifecycle events for activities that never asked for a button are ignored.
        if (mActivitiesWithButtonsMap.get(activity.hashCode()) != null)
        {
            switch (state)
            {
                case CREATED:
                    bfgLog.debug(TAG, "CREATED " + activity); // NON-NLS
                    mActivityShowabilityMap.delete(activity.hashCode());
                    mActivityShowabilityMap.append(activity.hashCode(), false);
                    break;

                case STARTED:
                    bfgLog.debug(TAG, "STARTED " + activity); // NON-NLS
                    mActivityShowabilityMap.delete(activity.hashCode());
                    mActivityShowabilityMap.append(activity.hashCode(), false);
                    break;

                case RESUMED:
                    bfgLog.debug(TAG, "RESUMED " + activity); // NON-NLS
                    mActivityShowabilityMap.delete(activity.hashCode());
                    mActivityShowabilityMap.append(activity.hashCode(), true);

                    // Let's choose either a visible button for this activity or the deferred show button requests
                    bfgCcsButtonBase button = mButtonForActivityMap.get(activity.hashCode());
                    // A resumed activity either reshows its existing button or, if it has none,
                    // runs the requests deferred while it was not resumed.
                    if (button != null)
                    {
                        // if we have a button for this activity, then lets show it
                        showButtonInternal(activity, button.getBounds());
                    }
                    else
                    {
                        // check if we have any deferred requests for this activity and then show those
                        showDeferredRequestsForActivity(activity);
                    }
                    break;

                case PAUSED:
                    bfgLog.debug(TAG, "PAUSED " + activity); // NON-NLS
                    mActivityShowabilityMap.delete(activity.hashCode());
                    mActivityShowabilityMap.append(activity.hashCode(), false);
                    // Pausing only hides the button and keeps it mapped, so RESUMED can reshow it.
                    hideButtonInternal(activity);
                    break;

                case STOPPED:
                    bfgLog.debug(TAG, "STOP " + activity); // NON-NLS
                    mActivityShowabilityMap.delete(activity.hashCode());
                    mActivityShowabilityMap.append(activity.hashCode(), false);
                    hideButtonInternal(activity);
                    break;

                case DESTROYED:
                    bfgLog.debug(TAG, "DESTROYED " + activity); // NON-NLS
                    mActivityShowabilityMap.delete(activity.hashCode());
                    // Destruction cancels every pending request and drops the button, so no entry
                    // keeps pointing at the dead activity.
                    cancelRequests(activity);
                    destroyButton(activity, (bfgCcsDialogButton)mButtonForActivityMap.get(activity.hashCode()));
                    break;

                default:
                    bfgLog.d(TAG, "UNKNOWN activity state " + state.toString() + " for activity " + activity); // NON-NLS
                    break;
            }
        }
    }

    private void onPlacementLoaded(String placementName, String channelSourceId)
    {
        if (placementName != null)
        {
            for (bfgCcsPlacementParam placementParam : mCcsConfigParams.getPlacements())
            {
                // An interstitial arriving for a name listed twice counts as a met dependency for
                // each of those placements.
                if (placementName.equals(placementParam.getPlacementName()))
                {
                    bfgLog.d(TAG, "Interstitial cached SUCCESSFULLY for placement (" + placementParam.getPlacementIndex() + ") " + placementName); // NON-NLS
                    // The stored channel source id is only a marker here. getDependencyCount
                    // checks just for its presence.
                    mLoadedAdsForPlacementMap.append(placementName.hashCode(), channelSourceId);
                    // Kept on the placement so later tracking events carry the interstitial's
                    // channel source.
                    placementParam.setChannelSourceId(channelSourceId);
                    onDependencyMetForPlacement(placementParam.getPlacementIndex());
                }
            }
        }
    }

    private void onPlacementLoadFail(String placementName)
    {
        bfgLog.w(TAG, "FAILED to load interstitial for placement: " + placementName); // NON-NLS
        updateRequestsForFailedPlacement(placementName);
    }

    private void onButtonImageLoaded(int placementIndex)
    {
        if (placementIndex != ERROR_VALUE)
        {
            bfgCcsPlacementParam placementParam = mCcsConfigParams.getPlacements().get(placementIndex);

            bfgLog.d(TAG, "Button image loaded SUCCESSFULLY for placement (" + placementParam.getPlacementIndex() + ") " + placementParam.getPlacementName()); // NON-NLS
            Bitmap buttonImage = null;
            try
            {
                // Cache keys are the image URL followed by a newline
                String    imageUrl = placementParam.getCcsButtonParam().getImageSourceUrl() + "\n";
                buttonImage = mImageCache.get(imageUrl);
            }
            catch (NullPointerException ex)
            {
                bfgLog.e(TAG, "Unexpected: button image URL is null for placement (" + placementIndex + ") " + placementParam.getPlacementName()); // NON-NLS
            }

            // A fetch can report success while the bitmap is missing from the memory cache
            // (evicted or never stored). That is treated as a load failure for this placement.
            if (buttonImage != null)
            {
                // the value is only a marker that the image is loaded
                mLoadedBtnImgsForPlacementMap.append(placementIndex, new Object());
                placementParam.getCcsButtonParam().setImage(buttonImage);
                onDependencyMetForPlacement(placementIndex);
            }
            else
            {
                bfgLog.e(TAG, "Button image loaded but not in cache for placement: (" + placementIndex + ") " + placementParam.getPlacementName()); // NON-NLS
                updateRequestsForFailedPlacement(placementIndex);
            }
        }
        else
        {
            bfgLog.e(TAG, "Button image loaded but has no placement name");
        }
    }

    private void onButtonImageLoadFail(int placementIndex)
    {
        bfgLog.w(TAG, "FAILED to load button image for placement: (" + placementIndex +") " + mCcsConfigParams.getPlacements().get(placementIndex).getPlacementName()); // NON-NLS
        updateRequestsForFailedPlacement(placementIndex);
    }

    private void onBfgDownloadConfigSuccess(JSONObject response)
    {
        mCcsConfigParams = new bfgCcsConfigParam(response);
        // An invalid config leaves the state LOADING, so downloadConfig ignores further calls
        // until something resets it.
        if (mCcsConfigParams.isValid())
        {
            mConfigurationState = CcsConfigurationState.LOADED;
            // Parked requests move to blocked lists before loading starts, so the load callbacks
            // can find them.
            updateRequestsWithConfig();
            loadDependencies();
        }
        else
        {
            bfgLog.e(TAG, "CCS initialization failed - bad config JSON");
            mCcsConfigParams = null;
        }
    }

    private void onBfgDownloadConfigFailure(String message)
    {
        bfgLog.w(TAG, "unable to load configuration - " + message);
        mConfigurationState = CcsConfigurationState.NOT_LOADED;

        // When offline, the download is retried on the next connectivity change that finds a
        // connection. When online, the failure is only logged.
        if (!bfgManager.sharedInstance().checkForInternetConnection(false))
        {
            bfgLog.d(TAG, "Offline - postponing CCS button config download until online"); // NON-NLS
            NSNotificationCenter.defaultCenter().addObserver(this, "onConnectivityChanged", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null); // NON-NLS
        }
        else
        {
            bfgLog.w(TAG, "unable to load configuration - " + message);
        }
    }

    public void onConnectivityChanged(NSNotification notification)
    {
        if (bfgManager.sharedInstance().checkForInternetConnection(false))
        {
            // Observer is removed before retrying, so one reconnect triggers only one download.
            NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
            downloadConfig();
        }
    }

    public void onNewPlaySession(NSNotification notification)
    {
        bfgLog.debug(TAG, "New play-session started");
        mReportedActivityForPlacement.clear();
    }

    //region Nested Classes

    private static class ShowButtonRequest
    {
        public WeakReference<Activity>  activityRef;
        public bfgRect                  frame;
        public bfgCcsPlacementParam     placementParam;
        public int                      remainingDependencies;

        public ShowButtonRequest(Activity activity, bfgRect frame, bfgCcsPlacementParam placementParam)
        {
            this.activityRef           = new WeakReference<>(activity);
            this.frame                 = frame;
            this.placementParam        = placementParam;
            // Starts with both dependencies missing. Callers overwrite this once they know what is
            // already loaded.
            this.remainingDependencies = 2;

        }
    }


    /**
     * Static so that a button's listener holds no reference to an outer instance; it routes taps
     * back through the singleton.
     */
    private static class bfgCcsButtonDelegateImpl implements bfgCcsButtonTapListener
    {
        @Override
        public void onCcsButtonTapped(bfgCcsDialogButton button)
        {
            bfgCcsManager.sharedInstance().onCcsButtonTapped(button);
        }
    }

    /**
     * Forwards the activity lifecycle callbacks to the manager.
     */
    private static class bfgCcsActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
    {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.CREATED);
        }

        @Override
        public void onActivityStarted(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.STARTED);
        }

        @Override
        public void onActivityResumed(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.RESUMED);
        }

        @Override
        public void onActivityPaused(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.PAUSED);
        }

        @Override
        public void onActivityStopped(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.STOPPED);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            // not applicable
        }

        @Override
        public void onActivityDestroyed(Activity activity)
        {
            bfgCcsManager.sharedInstance().onActivityStateChanged(activity, ActivityState.DESTROYED);
        }
    }

    /**
     * Internal bi-directional map between an Activity and its placement name.
     * The Activity is only held through a WeakReference.
     * It is exclusively meant to be used by bfgCcsManager.
     *
     * add (Activity Object, placementName String) Activity Object cannot be null. If the Activity which is added
     *        already exists then the placementName is updated
     * remove(Activity Object) - Activity object is used to remove from this object
     * remove(String placementName) - String is used to remove from the Object
     * getPlacementName(Activity object)
     * getActivity(String placementName) - returns Activity Object
     * size() returns int where size is the size of the keys
     */
    private static class bfgCcsActivityPlacementMap
    {
        private final static String TAG = bfgCcsActivityPlacementMap.class.getSimpleName();
        private SparseArray<String> mActivityHashToPlacementName  = new SparseArray<>();
        private SparseArray<WeakReference<Activity>> mPlacementNameHashToActivityRef = new SparseArray<>();

        /* Activity cannot be null */
        public synchronized void add(Activity activity, String placementName)
        {
            // Adding the same pair again does nothing. A changed name first removes the old pair
            // from both maps.
            String existingPlacementName = mActivityHashToPlacementName.get(activity.hashCode());
            if ( (existingPlacementName != null) && !existingPlacementName.equals(placementName) )
            {
                mActivityHashToPlacementName.remove(activity.hashCode());
                mPlacementNameHashToActivityRef.remove(existingPlacementName.hashCode());
            }

            if (existingPlacementName == null || !existingPlacementName.equals(placementName))
            {
                mActivityHashToPlacementName.append(activity.hashCode(), placementName);
                mPlacementNameHashToActivityRef.append(placementName.hashCode(), new WeakReference<>(activity));
            }
        }

        /* Activity cannot be null */
        public synchronized void remove(Activity activity)
        {
            String placementName = mActivityHashToPlacementName.get(activity.hashCode());

            mActivityHashToPlacementName.remove(activity.hashCode());

            if (placementName != null)
            {
                mPlacementNameHashToActivityRef.remove(placementName.hashCode());
            }
            else
            {
                bfgLog.w(TAG, "Could not find original placement name for activity");
            }
        }

        public synchronized void remove(String placementName)
        {
            // Expects a name that was added, because get returns null for an unknown key.
            Activity activity = mPlacementNameHashToActivityRef.get(placementName.hashCode()).get();

            mPlacementNameHashToActivityRef.remove(placementName.hashCode());

            if (activity != null)
            {
                mActivityHashToPlacementName.remove(activity.hashCode());
            }
            else
            {
                bfgLog.w(TAG, "Could not find activity for placement name " + placementName);
            }
        }

        public synchronized String getPlacementName(Activity activity)
        {
            return mActivityHashToPlacementName.get(activity.hashCode());
        }

        public synchronized Activity getActivity(String placementName)
        {
            // Expects a name that was added, for the same reason.
            return mPlacementNameHashToActivityRef.get(placementName.hashCode()).get();
        }

        public synchronized int size()
        {
            // The two maps should always have equal sizes. A mismatch is only logged, and the
            // name-side count is returned.
            if (mPlacementNameHashToActivityRef.size() != mActivityHashToPlacementName.size())
            {
                bfgLog.w(TAG, "bfgCcsActivityPlacementMap sizes don't match");
            }
            return mPlacementNameHashToActivityRef.size();
        }
    }

    //endregion

    private enum CcsConfigurationState
    {
        NOT_LOADED,
        LOADING,
        LOADED
    }

    /**
     * The four tracked events. Button events add detail data; ad events use the ad channel source.
     */
    private enum CcsEventType
    {
        BUTTON_SHOWN,
        BUTTON_CLICKED,
        AD_SHOWN,
        AD_CLICKED;
    }

    /**
     * Lifecycle states forwarded by bfgCcsActivityLifecycleCallbacks.
     */
    private enum ActivityState
    {
        CREATED, STARTED, RESUMED, PAUSED, STOPPED, DESTROYED;
    }

}
