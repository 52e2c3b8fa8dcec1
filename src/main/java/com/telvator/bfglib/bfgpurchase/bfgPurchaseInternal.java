package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * State and steps shared by the store implementations: the product information cache, the
 * current user, and the retry of product information requests made while offline.
 */
public abstract class bfgPurchaseInternal extends bfgPurchase
{
    private static final String TAG = "bfgPurchaseInternal";

    protected String mDefaultProductId;
    /** Lowercase SKU to its Hashtable of price, priceMicros, currency, title and description. */
    protected Hashtable<String, Object> mProductInformation = new Hashtable<String, Object>();
    protected String mCurrentUserId;
    protected String mCurrentUserMarketplace;

    /** SKUs asked for while offline, requested again when a connection returns. */
    private final List<String> mPendingProductInfo = new ArrayList<String>();

    /**
     * Makes the purchase instance for the store named by the "app_store" setting. Google Play is
     * the only store this library has an implementation for, so any other name is logged and
     * served by it as well. A second call keeps the existing instance.
     */
    public static void initialize(String store)
    {
        if (sSharedInstance != null)
        {
            bfgLog.w(TAG, "Purchasing already initialized for " + sSharedInstance.getAppstoreName());
            return;
        }

        // String.equalsIgnoreCase returns false for null, so a missing store name also falls back
        // to Google Play with a warning.
        if (!bfgConsts.GOOGLE.equalsIgnoreCase(store))
        {
            // A second initialize keeps the existing instance even when it names another store.
            bfgLog.w(TAG, "No purchase implementation for app store '" + store + "', using Google Play");
        }
        sSharedInstance = new bfgPurchaseGoogle();
    }

    /**
     * Remembers the SKUs and asks for their product information again once the device is back
     * online.
     */
    protected void registerForProductInfoRetry(List<String> productids)
    {
        synchronized (mPendingProductInfo)
        {
            for (String productid : productids)
            {
                // Duplicates are skipped so a SKU asked for twice while offline is requested only
                // once.
                if (!mPendingProductInfo.contains(productid))
                {
                    mPendingProductInfo.add(productid);
                }
            }
        }
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_product_info_retry", bfgConnectivity.BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);
    }

    public void notification_product_info_retry(NSNotification notification)
    {
        // A change that still leaves the device unreachable keeps both the observer and the
        // pending SKUs for the next change.
        if (bfgConnectivity.connectivityForInternetConnection() == bfgConnectivity.BFG_NETWORK_NOT_REACHABLE)
        {
            return;
        }

        // Removed before the request so a later connectivity change does not repeat it. A SKU
        // registered after this point adds the observer again.
        NSNotificationCenter.defaultCenter().removeObserver(this, bfgConnectivity.BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);

        List<String> productids;
        synchronized (mPendingProductInfo)
        {
            // Copy and clear under the lock, then request outside it. SKUs added meanwhile go into
            // the emptied list for their own retry.
            productids = new ArrayList<String>(mPendingProductInfo);
            mPendingProductInfo.clear();
        }
        if (!productids.isEmpty())
        {
            bfgLog.d(TAG, "Back online, requesting product information for " + productids);
            acquireProductInformation(productids);
        }
    }

    /**
     * Drops the cached product information and the pending retry, and clears the shared instance
     * so the next initialize makes a new one.
     */
    public void destroy()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this, bfgConnectivity.BFG_CONNECTIVITY_CHANGED_NOTIFICATION, null);
        synchronized (mPendingProductInfo)
        {
            mPendingProductInfo.clear();
        }
        mProductInformation.clear();
        // Only the shared instance clears the static, so destroying any other instance leaves the
        // shared one in place.
        if (sSharedInstance == this)
        {
            sSharedInstance = null;
        }
    }

    /**
     * Continues a purchase once its verification has started: asks the game to confirm the
     * purchase with the player.
     */
    public abstract boolean _beginPurchase(String productid);
}
