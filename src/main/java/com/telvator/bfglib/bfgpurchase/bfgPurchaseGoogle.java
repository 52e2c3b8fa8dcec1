/*
 * Runs in-app purchasing through an IabHelper, posting every outcome as an NSNotification.
 * Settings supply the default product and store key; setupService, or the key-decrypt
 * notification, leads to startUsingService, which creates or restarts the helper and loads
 * inventory once setup succeeds. Product queries, restores, purchases and consumes are
 * asynchronous helper calls. Their listeners merge results into the shared mInventory and the
 * mProductInformation cache. mActivePurchases and mActiveRestores hold lowercase SKUs in flight
 * and block repeat requests, while mJailedSKUs holds auto-consumable SKUs from purchase or restore
 * until finishPurchase. beginPurchase passes the SKU to bfgVerificationGoogle, _beginPurchase asks
 * the client to confirm, and completePurchase launches the store flow.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgPurchaseGoogle extends bfgPurchaseInternal
{
    /**
     * Public key handed to the helper constructor; startUsingService refuses to run while it is
     * null, and it is refreshed from settings in setupService and replaced by the key-decrypt
     * handler when a downloaded key differs.
     */
    private String mPublicKey = null;
    /**
     * Activity used to build the helper and to launch the purchase flow; it is set only in
     * setupService, so startUsingService returns false until setupService has run.
     */
    private Activity mActivity = null;

    /**
     * The same code comes back through handleActivityResult, which forwards every activity result
     * to the helper.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    public static final String appstoreName = "Google";

    static final int BFG_IAB_HELPER_REQUEST_QUEUE_SIZE = 20;

    /**
     * Created in startUsingService and set to null by cleanupService and destroy; inventory,
     * purchase and consume calls below dereference it, so startUsingService must have created it
     * before any of them is made.
     */
    private IabHelper mHelper;
    private boolean mServiceAvailable = false;  // whether the purchase service setup succeeded
    /**
     * Entries are added just before a purchase flow is launched and removed when it ends or fails
     * to launch, so canStartPurchase refuses a second purchase of the same SKU meanwhile.
     */
    private Set<String> mActivePurchases;       // list of purchases that are 'in progress' for multi-purchase
    /**
     * Lowercase SKUs whose restore query is pending; entries are removed when the query returns or
     * fails to start, and canStartPurchase refuses any SKU still listed.
     */
    private Set<String> mActiveRestores;
    /**
     * Merged inventory kept across queries: the first successful query stores its object, and
     * later ones add SKU details and replace the owned purchases. It stays null until a query
     * succeeds.
     */
    private GoogleInventory mInventory;

    // Notifications
    public final static String NOTIFICATION_IAB_KEY_DECRYPT_FAILED = "NOTIFICATION_IAB_KEY_DECRYPT_FAILED";
    public final static String NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED = "NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED";

    /**
     * SKUs consumed automatically after a restore and jailed after a purchase; membership decides
     * whether consume results are reported as purchase or as consumption notifications.
     */
    Set<String> mAutoConsumableSkus;
    /**
     * Auto-consumable SKUs bought or restored but not yet finished; read from the jailed_skus
     * setting, and removed per SKU only by finishPurchase.
     */
    Vector<String> mJailedSKUs;

    /**
     * Registers for both key-decrypt outcomes before loading settings, so
     * notification_iab_key_decrypt can start the service whenever a key arrives later.
     */
    bfgPurchaseGoogle()
    {
        // Listen for the result of the store key decryption
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_SUCCEEDED, null);
        NSNotificationCenter.defaultCenter().addObserver(this, "notification_iab_key_decrypt", NOTIFICATION_IAB_KEY_DECRYPT_FAILED, null);

        // Collections.synchronizedSet makes each single add, remove and contains call
        // synchronized; iterating these sets would still need the set's own lock.
        mActivePurchases = Collections.synchronizedSet(new HashSet<String>());
        mActiveRestores = Collections.synchronizedSet(new HashSet<String>());

        mDefaultProductId = bfgSettings.getString("iap_default_product_id", null);
        mPublicKey = bfgSettings.getString("android_store_key", null);
        if(mDefaultProductId != null) {
            // Lowercased so it matches the lowercase keys used by the product cache and the
            // tracking sets.
            mDefaultProductId = mDefaultProductId.toLowerCase(Locale.getDefault());
        }

        mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
        
        // When the setting is missing an empty vector is created and written back under
        // jailed_skus, so mJailedSKUs is never null after construction.
        mJailedSKUs = bfgSettings.getStringVector("jailed_skus", null);
        if(mJailedSKUs == null) {
            mJailedSKUs = new Vector<String>();
            bfgSettings.set("jailed_skus", mJailedSKUs);
        }
        
    }

    @Override
    public String getAppstoreName()
    {
        return appstoreName;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    // Service (lifecycle) handlers
    @Override
    public void setupService(Activity activity)
    {
        mActivity = activity;
        // The key is re-read here because a key decrypted and saved since construction should be
        // used.
        mPublicKey = bfgSettings.getString("android_store_key", null);
        // Without a stored key the service cannot start until notification_iab_key_decrypt
        // receives a key and calls startUsingService itself.
        if (mPublicKey == null)
        {
            // Get our RSA license key for the app store
            bfgUtils.getAndroidStoreKey();
        }
    }

    @Override
    public boolean startUsingService()
    {
        // The public entry never forces a restart; an existing helper is set up again only if it
        // reports no service.
        return startUsingService(false);
    }

    private boolean startUsingService(boolean restartService)
    {
        // Both the activity and the key are needed to build the helper, so calling this before
        // setupService, or before a key is known, just logs and returns false.
        if ((mActivity == null) || (mPublicKey == null))
        {
            bfgLog.w("bfgPurchase", "Unable to start using service - activity or key is null");
            return false;
        }

        // Shared by fresh setup and restart. On success it loads inventory with a null SKU list,
        // which posts initialize-succeeded or initialize-failed from the query result; a failed
        // setup posts initialize-failed directly.
        IabHelper.OnIabSetupFinishedListener startServiceListener = new IabHelper.OnIabSetupFinishedListener()
        {
            @Override
            public void onIabSetupFinished(IabResult result)
            {
                // mServiceAvailable gates canStartPurchase, so a failed setup blocks every
                // purchase until a later setup succeeds.
                mServiceAvailable = result.isSuccess();
                if (mServiceAvailable)
                {
                    updateInventory(null, "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED", "NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                }
                else
                {
                    // Billing/purchases are unavailable on this device.
                    NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
                    NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                }
            }
        };

        // Three cases: no helper builds one and starts setup; an existing helper runs setup again
        // when forced or when it has lost its service; otherwise nothing happens and true is still
        // returned.
        if (mHelper == null)
        {
    		// Create the helper, passing it our context and the public key to verify signatures with
    		mHelper = new bfgIabHelper(mActivity, mPublicKey, BFG_IAB_HELPER_REQUEST_QUEUE_SIZE);

            mHelper.startSetup(startServiceListener, false);
        }
        else if(restartService || !mHelper.hasService())
        {
        	bfgLog.i("bfgPurchase", "Restarting purchasing service");

            if(!mHelper.hasService()) {
            	// If hasService returns false then we will clear the activePurchases list to
            	// make sure that we don't get permanently stuck on a product we know has a problem.
            	bfgLog.i("bfgPurchase", "Clearing active purchases");
            	mActivePurchases.clear();
            }

            // The listener is reused, so a restart that succeeds reloads inventory and posts the
            // initialize notifications again.
            mHelper.startSetup(startServiceListener, true);
        }
    	
		// True only means setup was requested or the helper already exists; whether billing works
		// is known only when the listener fires.
		return true;
    }

    @Override
    public void resumeUsingService()
    {
    }

    @Override
    public void stopUsingService()
    {
    }

    @Override
    public void cleanupService()
    {
        // Disposing and nulling the helper makes the next startUsingService build a new one with
        // the current key.
        if (mHelper != null)
        {
            mHelper.dispose();
            mHelper = null;
        }
    }

    @Override
    public void destroy()
    {
        // After destroy the tracking sets and helper are null, so no purchase, restore or check
        // may be made on this object again.
        super.destroy();
        if (mActivePurchases != null)
        {
            mActivePurchases.clear();
            mActivePurchases = null;
        }
        if (mActiveRestores != null)
        {
        	mActiveRestores.clear();
        	mActiveRestores = null;
        }
        if (mHelper != null)
        {
            mHelper.dispose();
            mHelper = null;
        }
        // Removes this object from the observers added in the constructor, so later key-decrypt
        // notifications no longer reach it.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean postCurrentInventory()
    {
    	// Online only; the query uses a null SKU list and, because post is true, the success
    	// notification carries the fresh inventory instead of a context object.
    	if(bfgManager.sharedInstance().checkForInternetConnection(true)) {
    		updateInventory(null, "NOTIFICATION_POST_CURRENT_INVENTORY_SUCCEEDED", "NOTIFICATION_POST_CURRENT_INVENTORY_FAILED", null, true);
    		return true;
    	}
    	
    	return false;
    }

    @Override
    public boolean acquireProductInformation(String productid)
    {
        // Wraps the single id in a list so both overloads share one query path.
        List<String> skuList = new ArrayList<String>();
        skuList.add(productid);
        return acquireProductInformation(skuList);
    }

    @Override
    public boolean acquireProductInformation(List<String> productids)
    {
        // When there is no internet connection, register for retry later
    	if (!bfgManager.sharedInstance().checkForInternetConnection(true))
        {
            registerForProductInfoRetry(productids);
            return false;
        }
        
        ArrayList<String> productids_lowercase = new ArrayList<String>();
        try
        {
        	// A null entry throws inside this loop and is caught, so the call returns false before
        	// any query is sent.
        	for(String productid : productids) {
        		String productid_lowercase = productid.toLowerCase();
        		productids_lowercase.add(productid_lowercase);
        	}
        }
        catch (Exception e)
        {
            bfgLog.e("bfgPurchase", e.getMessage());
            return false;
        }
        // The listener recaches product info for every SKU in the merged inventory, not just
        // these, then posts the product-information notification or its failure.
        updateInventory(productids_lowercase, "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_PRODUCTINFORMATION_FAILED", null);
        return true;
    }

    @Override
	public Hashtable<String, Object> productInformation(String productid)
	{
    	Hashtable<String, Object> result = null;
    	// Null or empty ids give null; the lookup is by lowercase key, so "Gold" and "gold" find
    	// the same entry, and an uncached SKU also gives null.
    	if (!TextUtils.isEmpty(productid)) {
    		String productid_lowercase = productid.toLowerCase(Locale.getDefault());
        	result = (Hashtable) mProductInformation.get(productid_lowercase);
    	}
    	return result;
	}

	@Override
	public Hashtable<String, Object> productInformation()
	{
		// Logs but still delegates; with a null default the delegate sees an empty id and returns
		// null.
		if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		}
		
		return productInformation(mDefaultProductId);
	}

	@Override
	public void defineConsumableSKUs(Set<String> skuList) {
		// A new set replaces the old one rather than clearing it; a null list leaves no SKU
		// auto-consumable.
		mAutoConsumableSkus = Collections.synchronizedSet(new HashSet<String>());
		if(skuList != null) {
			for(String sku : skuList) {
				mAutoConsumableSkus.add(sku);
			}
		}
	}

	/**
	 * This form never posts inventory; the notification object is always notificationObject.
	 */
	private void updateInventory(List<String> skuList, String successNotification, final String failureNotification, final Object notificationObject)
    {
		updateInventory(skuList, successNotification, failureNotification, notificationObject, false);
	}
	/**
	 * The arguments choose the listener branch: a SKU list plus a context object is a restore, a
	 * notification name alone is a plain report, and both names null means a silent refresh with
	 * no notification.
	 */
	private void updateInventory(List<String> skuList, String successNotification, final String failureNotification, final Object notificationObject, final boolean post)
    {
		try
        {
            mHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener()
            {
                @Override
                public void onQueryInventoryFinished(IabResult result, GoogleInventory inventory)
                {
                    // Nothing is merged or cached on failure, but the branches below still run and
                    // post failure notifications.
                    if (!result.isFailure())
                    {
                        if (inventory != null)
                        {
                            if(mInventory == null) {
                                mInventory = inventory;
                            } else {
                                for(String src_sku : inventory.getSkuDetailsKeySet()) {
                                    SkuDetails details = inventory.getSkuDetails(src_sku);
                                    mInventory.addSkuDetails(details);
                                }
                                
                                // Purchases are wiped before copying, so owned SKUs reflect only
                                // the latest query, while SKU details keep accumulating across
                                // queries.
                                mInventory.eraseAllPurchases();
                                
                                for(String src_sku : inventory.getAllOwnedSkus()) {
                                    GooglePurchase purchase = inventory.getPurchase(src_sku);
                                    mInventory.addPurchase(purchase);
                                }
                            }
                        }

                        // Product info is cached only on queries that named SKUs, and then for
                        // every SKU with details in the merged inventory; a query for gold after
                        // one for gems refreshes both entries.
                        if (skuList != null)
                        {
                            for (final String sku : mInventory.getSkuDetailsKeySet())
                            {
                                if(mInventory.hasDetails(sku))
                                {
                                    // Price, priceMicros, currency, title and description are
                                    // stored as strings; the purchase listener reads three of them
                                    // back.
                                    Hashtable<String, String> itemInfo = new Hashtable<String, String>();
                                    SkuDetails deets = mInventory.getSkuDetails(sku);
                                    itemInfo.put("price", deets.getPrice());
                                    itemInfo.put("priceMicros", deets.getPriceMicros());
                                    itemInfo.put("currency", deets.getCurrencyCode());
                                    itemInfo.put("title", deets.getTitle());
                                    itemInfo.put("description", deets.getDescription());
                                    mProductInformation.put(sku, itemInfo); // Cache the product information
                                }
                            }
                        }
                    }

                    // If we are attempting to restore, go ahead and consume the items now
                    if (skuList != null && notificationObject != null)
                    {
                        // Restore SKUs are released first, on success or failure, so a new restore
                        // of them can start right away.
                        for(String notProduct : skuList) {
                            mActiveRestores.remove(notProduct);
                        }
                        
                        // On query failure only the restore-failed notification, carrying the
                        // requested list, is posted; restore-completed is not.
                        if (result.isFailure())
                        {
                            NSNotification notification = NSNotification.notificationWithName(failureNotification, notificationObject);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                            return;
                        }

                        // Owned SKUs outside the restore list are skipped. Other owned SKUs are
                        // reported as restored at once, unless auto-consumable; those are jailed
                        // and reported by the consume listener instead.
                        for (final String sku : mInventory.getAllOwnedSkus())
                        {
                            if (!skuList.contains(sku)) {
                                continue;
                            }
                            
                            if (mAutoConsumableSkus.contains(sku))
                            {
                                if (!mJailedSKUs.contains(sku))
                                {
                                    // Jail auto-consumable SKUs until they have been consumed
                                    mJailedSKUs.add(sku);
                                }
                            }
                            else
                            {
                                NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_SUCCEEDED", sku);
                                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                            }
                        }

                        // Every auto-consumable SKU in the request is consumed whether owned or
                        // not; for one with no purchase, consumePurchase posts consumption-failed.
                        for (final String sku : mAutoConsumableSkus) {
                            if (skuList.contains(sku)) {
                                consumePurchase(sku);
                            }
                        }

                        // The restore workflow is complete
                        NSNotification notification = NSNotification.notificationWithName("NOTIFICATION_RESTORE_COMPLETED", null);
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);

                    }
                    else if (successNotification != null || failureNotification != null)
                    {
                        // With post true, success sends this query's inventory and failure sends
                        // null; otherwise notificationObject is sent. For example,
                        // postCurrentInventory succeeding posts its success name with the
                        // inventory.
                        NSNotification notification = NSNotification.notificationWithName(result.isFailure() ? failureNotification : successNotification, post ? (result.isFailure() ? null : inventory) : notificationObject);
                        bfgLog.d("bfgPurchase", String.format("BFG SDK - Purchase setup %s.", result.isFailure() ? "failed" : "succeeded"));
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0);
                    }
                }
            });
        }
        catch (Exception genericException)
        {
            // Exceptions raised while starting the query, including a null helper, also release
            // the restore SKUs and post the failure name if one was given.
            if (skuList != null && notificationObject != null)
            {
                for(String notProduct : skuList) {
                    mActiveRestores.remove(notProduct);
                }
            }
            // The exception type only changes the log message; both kinds post the same failure
            // notification.
            if (genericException instanceof IllegalStateException)
            {
                bfgLog.e("bfgPurchase", "Couldn't acquire product information. Another purchase task is already running.");
            }
            else
            {
                bfgLog.e("bfgPurchase", "Couldn't acquire product information. Unexpected error has occurred :" + genericException.toString());
            }

            if (failureNotification != null)
            {
                NSNotification notification = NSNotification.notificationWithName(failureNotification, notificationObject);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        }
    }

    /**
     * Indicate that the specified user is associated with the next set of purchases.
     *
     * @param userId The user to associate the next purchase or restore with or null to use the current logged in user
     */
    @Override
    public void setCurrentUser(String userId)
    {
        mCurrentUserId = userId;
    }
    
    @Override
    public void setCurrentUserMarketplace(String marketplace) {
    	mCurrentUserMarketplace = marketplace;
    }

    @Override
    public String getSupportURL()
    {
    	// Only the support-ID placeholder is substituted; the country-code placeholder is returned
    	// as it is.
    	String supportId = bfgUtils.getStringFromRes("BFGCONST_GOOGLE_SUPPORT_ID");
    	String templateUrl = "http://VAR_COUNTRY_CODE.storefront.example/help/index.html?rn=VAR_SUPPORT_ID&style=mobile";
    	return templateUrl.replace("VAR_SUPPORT_ID", supportId);
    }

    public boolean isServiceAvailable()
    {
        return mServiceAvailable;
    }

    @Override
    public boolean canStartPurchase()
    {
    	boolean result = false;
    	
    	// Without a default product this logs and returns false instead of checking a null id.
    	if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		} else {
			result = canStartPurchase(mDefaultProductId);
		}
    	
        return result;
    }

    @Override
    public boolean canStartPurchase(String productid)
    {
        // Verify that there is connectivity to the store.  If there is none, simply return false.
        if (bfgReachability.reachabilityForInternetConnection() == 0)
        {
            bfgLog.e("bfgPurchase", "The device is not connected to the internet.");
            return false;
        }

        if (!isServiceAvailable())
        {
            bfgLog.e("bfgPurchase", "The device has purchase disabled.");
            bfgReporting.sharedInstance().logPurchaseError(10, -1, 1, "", productid);
            return false;
        }

        if (TextUtils.isEmpty(productid)) {
        	bfgReporting.sharedInstance().logPurchaseError(18, -1, 1, "", productid);
            bfgLog.e("bfgPurchase", "Empty product id, cannot start purchase.");
            return false;
        }

        // The tracking sets and product cache use lowercase keys, so the id is lowercased before
        // the remaining checks.
        String productid_lowercase = productid.toLowerCase(Locale.getDefault());

        if (mActivePurchases.contains(productid_lowercase))
        {
            bfgLog.e("bfgPurchase", "bfgPurchase is actively purchasing " + productid_lowercase);
            bfgReporting.sharedInstance().logPurchaseError(2, -1, 1, "", productid_lowercase);
            return false;
        }

        if (mActiveRestores.contains(productid_lowercase))
        {
            bfgLog.e("bfgPurchase", "bfgPurchase is actively restoring " + productid_lowercase);
            bfgReporting.sharedInstance().logPurchaseError(1, -1, 1, "", productid_lowercase);
            return false;
        }

        // Product info must have been cached by a query that named SKUs, that is,
        // acquireProductInformation or a restore; the startup inventory load does not fill the
        // cache.
        if (!mProductInformation.containsKey(productid_lowercase))
        {
            bfgLog.e("bfgPurchase", "No product information for " + productid_lowercase);
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productid_lowercase);
            return false;
        }

        bfgLog.d("bfgPurchase", "Can purchase: " + productid_lowercase);
        return true;
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean success = false;
        // With no helper, or when the helper throws a runtime exception, false is returned so the
        // caller may handle the result itself.
        if (mHelper != null)
        {
            try
            {
                success = mHelper.handleActivityResult(requestCode, resultCode, data);
            }
            catch (RuntimeException e)
            {
                bfgLog.e("bfgPurchase", "Got an exception trying to handle purchase results", e);
            }
        }
        return success;
    }

    /**
     * Begin purchasing the default product stored under "iap_default_product_id".
     *
     * @return false If no default product has been set or the user is offline.
     */
    @Override
    public boolean beginPurchase()
    {
        // Online and default-product checks come first, so an offline call returns false even when
        // a default is set.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true)) {
            return false;
        }

        if (mDefaultProductId == null) {
            bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
            return false;
        }

        return beginPurchase(mDefaultProductId);
    }

    /**
     * Begin purchasing the given product id by starting its verification.
     * 
     * @param   productid   The Google Play product id to purchase.
     * @return              True if the purchase process will continue, false if it is skipped.
     */
    @Override
    public boolean beginPurchase(String productid)
    {
        // Success only starts verification with the lowercase id; no store flow is launched by
        // this method.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true))
        {
            bfgLog.e("bfgPurchase", "beginPurchase aborted: user is offline.");
            return false;
        }

        if (!canStartPurchase(productid))
        {
            bfgLog.e("bfgPurchase", "beginPurchase aborted: canStartPurchase returned false.");
            return false;
        }

        String productid_lowercase = productid.toLowerCase(Locale.getDefault());
        bfgVerificationGoogle.sharedInstance().start(productid_lowercase);
        
        return true;
    }

    @Override
    public boolean _beginPurchase(String productid)
    {
        // Only posts the ask-user notification; completePurchase is the call that launches the
        // store flow.
        String productid_lowercase = productid.toLowerCase(Locale.getDefault());

        // Ask the client to confirm the purchase with the user
        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_ASKUSER", productid_lowercase);
        NSNotificationCenter.defaultCenter().postNotification(msg, 0);
        
        return true;
    }
    
    @Override
    public void completePurchase(String productid)
    {
    	// An empty payload adds no game field to the developer payload.
    	completePurchase(productid, "");
    }

    /**
     * Actually perform the purchase 
     * 
     * @param productid The SKU you want to purchase
     * @param additionalPayload Optional - Any data the gaming application wants to feed back
     */
    public void completePurchase(String productid, String additionalPayload)
    {
        // Verify that there is connectivity to the store.  If there is none, the purchase fails.
        if (!bfgManager.sharedInstance().checkForInternetConnection(true))
        {
            // Each failure below posts NOTIFICATION_PURCHASE_FAILED with the id, so the client
            // always gets an answer.
            bfgLog.e("bfgPurchase", "BfgManager returned offline status. Purchase event for " + productid + " failed.");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
            return;
        }
    	
        if (!canStartPurchase(productid))
        {
            bfgLog.e("bfgPurchase", "Purchase or restore already underway, or connectivity unavailable.  Purchase event for " + productid + " failed.");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
            return;
        }

        String productid_lowercase = productid.toLowerCase(Locale.getDefault());
        if (!mProductInformation.containsKey(productid_lowercase))
        {
            bfgLog.e("bfgPurchase", "Could not find product info. Purchase event for " + productid_lowercase + " failed.");
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productid_lowercase);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid_lowercase), 0);
            return;
        }

        bfgLog.d("bfgPurchase", "Purchasing " + productid_lowercase);
        JSONObject devJsonPayload = new JSONObject();

        // The additional developer payload is limited to 128 characters
        if (additionalPayload != null && additionalPayload.length() > 128) {
            bfgLog.e("bfgPurchase", "Additional Developer Payload too long. Must be under 128 in size");
            bfgReporting.sharedInstance().logPurchaseError(11, -1, 1, "", productid_lowercase);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid_lowercase), 0);
            return;
        }
        
        // Marked active before launching so a second call is refused; every catch below removes
        // the mark, and the purchase listener removes it when the flow ends.
        mActivePurchases.add(productid_lowercase);

        try {
            // The bfg field is the SHA-1 hex of the device UDID plus the SKU; the full JSON string
            // is also given to the listener as the expected payload for
            // bfgVerificationGoogle.onPurchaseFinished.
            devJsonPayload.put("bfg", bfgUtils.sha1StringAsHex(bfgUtils.bfgUDID() + productid_lowercase));
            if(additionalPayload != null && additionalPayload.length() > 0) {
                devJsonPayload.put("game", additionalPayload);
            }
            String developerPayload = devJsonPayload.toString();
            mHelper.launchPurchaseFlow(mActivity, productid_lowercase, RC_REQUEST, createPurchaseListener(productid_lowercase, developerPayload), developerPayload);
        } catch (NoSuchAlgorithmException e) {
            bfgLog.e("bfgPurchase", "Could not generate developer data for purchase event. Purchase event for " + productid_lowercase + " failed.");
            mActivePurchases.remove(productid_lowercase);
            bfgReporting.sharedInstance().logPurchaseError(12, -1, 1, "", productid_lowercase);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid_lowercase), 0);
            return;
        } catch (IllegalStateException e) {
            bfgLog.e("bfgPurchase", "Another task (purchase, inventory update, or consume sku) is still running. Purchase event for " + productid_lowercase + " failed.");
            bfgReporting.sharedInstance().logPurchaseError(3, -1, 1, "", productid_lowercase);
            mActivePurchases.remove(productid_lowercase);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid_lowercase), 0);
            return;
        } catch (JSONException e) {
            bfgLog.e("bfgPurchase", "Error in creating developer payload. Purchase of " + productid_lowercase + " failed.");
            mActivePurchases.remove(productid_lowercase);
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid_lowercase), 0);
            return;
        }
        
        // Posted only after launchPurchaseFlow returned without an exception.
        NSNotification msg = NSNotification.notificationWithName("NOTIFICATION_PURCHASE_STARTED", productid_lowercase);
    	NSNotificationCenter.defaultCenter().postNotification(msg, 0);
    }
    
    public void cancelPurchase(String productid) {
    	// Drop the product from the in-progress purchases
    	String productid_lowercase = productid.toLowerCase(Locale.getDefault());
    	// Only drops the in-flight mark; nothing is sent to the store, and an unknown SKU is
    	// ignored.
    	if (mActivePurchases.contains(productid_lowercase))
        {
            mActivePurchases.remove(productid_lowercase);
        }
    }
    
    public IabHelper.OnIabPurchaseFinishedListener createPurchaseListener(final String productid, final String expectedDeveloperPayload) {
	    return new IabHelper.OnIabPurchaseFinishedListener()
	    {
            @Override
            public void onIabPurchaseFinished(IabResult result, GooglePurchase purchase)
            {
                bfgLog.d("bfgPurchase", "Purchase finished: " + result + ", purchase: " + purchase);
                // Removed first so both failed and finished purchases free the SKU for another
                // attempt.
                mActivePurchases.remove(productid);
                if (result.isFailure())
                {
                    // For response -1008 only a warning is logged and no failure is posted; every
                    // other failure reports an error and posts NOTIFICATION_PURCHASE_FAILED, with
                    // -1011 also logging a warning.
                    if(result.getResponse() == -1008)
                    {
                        bfgLog.w("bfgPurchase", "Unexpected or null response from purchase flow. Purchase may have failed.");
                    } else {
                        if(result.getResponse() == -1011)
                        {
                            bfgLog.w("bfgPurchase", "NPE during purchase. Logging failed and attempting to restart service.");
                        }

                        bfgLog.e("bfgPurchase", "Purchase failed. " + result.getMessage());
                        bfgReporting.sharedInstance().logPurchaseError(4, result.getResponse(), 3, "", productid);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
                    }
                    return;
                }
			
                // Price data comes from the product cache; with no cached entry the purchase gets
                // empty strings.
                Hashtable<String, Object> pInfo = (Hashtable) mProductInformation.get(productid);
                String price = (String)(pInfo != null ? pInfo.get("price") : "");
            	String priceMicros = (String)(pInfo != null ? pInfo.get("priceMicros") : "");
            	String currency = (String)(pInfo != null ? pInfo.get("currency") : "");
            	
                purchase.setCurrencyCode(currency);
                purchase.setPriceMicros(priceMicros);
                purchase.setPrice(price);
			
                // Jailing marks a bought auto-consumable SKU as awaiting consumption; the consume
                // listener posts purchase success only while the SKU is jailed.
                if (mAutoConsumableSkus.contains(productid) && !mJailedSKUs.contains(productid))
                {
                    // On automatically consumed SKUs, jail the item until updateInventory can consume the item
                    mJailedSKUs.add(productid);
                }

                // Verification gets the purchase first; then a refresh with no SKU list and no
                // notification names records it in mInventory silently.
                bfgVerificationGoogle.sharedInstance().onPurchaseFinished(purchase, expectedDeveloperPayload);
                updateInventory(null, null, null, purchase.getSku());
            }

        };
    }

    @Override
    public void consumePurchase(String productid)
    {
        // An empty id posts consumption-failed with a message as the object instead of a SKU.
        if (TextUtils.isEmpty(productid))
        {
            String desc = "Cannot call consumePurchase method with empty productId";
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", desc), 0);
            return;
        }
        
        String productid_lowercase = productid.toLowerCase(Locale.getDefault());

        try
        {
        	// With no inventory or no owned purchase for the SKU, consumption-failed is posted
        	// with a descriptive message instead of calling the helper.
        	GooglePurchase purch = mInventory != null ? mInventory.getPurchase(productid_lowercase) : null;
        	if(purch == null) {
        		String desc = "Purchase info for " + productid_lowercase + " doesn't exist. Can't consume the item.";
                NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", desc), 0);
        	} else {
	        	mHelper.consumeAsync(mInventory.getPurchase(productid_lowercase), createConsumeListener(productid_lowercase));
        	}
        }
        catch (IllegalStateException e)
        {
            // An IllegalStateException from consumeAsync becomes a consumption-failed notification
            // carrying a message.
            String desc = "Another task (purchase, inventory update, or consume sku) is still running. Consumption of " + productid_lowercase + " failed.";
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", desc), 0);
        }
    }
    
    public IabHelper.OnConsumeFinishedListener createConsumeListener(final String productid)
    {
        return new IabHelper.OnConsumeFinishedListener()
        {
            @Override
            public void onConsumeFinished(GooglePurchase purchase, IabResult result)
            {
                // Auto-consumable SKUs report as purchase results, others as consumption results.
                // A jailed gold pack consumed posts both purchase-succeeded notifications; an
                // unjailed one posts purchase-failed. A failed consume of an auto-consumable SKU
                // posts nothing.
                if (mAutoConsumableSkus.contains(productid))
                {
                    if (result.isSuccess())
                    {
                        // The refresh posts nothing; the jail check below decides which
                        // notification the client gets.
                        updateInventory(null, null, null, productid);

                        boolean isInJailForConsumption = mJailedSKUs.contains(productid);

                    // Consume was successful, so throw a notification indicating purchase success
                    if (isInJailForConsumption)
                    {
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productid), 0);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", purchase), 0);
                    } else {
                        // If the product is not jailed, something else consumed it before we could
                        // Need to notify of purchase failure so client doesn't grant reward
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
                    }
                    }
                }
                else
                {
                    if (result.isSuccess())
                    {
                        // Clears the PURCHASEKEY- setting for the SKU, then refreshes inventory;
                        // that query's result decides whether consumption succeeded or failed is
                        // posted.
                        String keyname = "PURCHASEKEY-" + productid;
                        bfgSettings.set(keyname, null);

                        updateInventory(null, "NOTIFICATION_PURCHASE_CONSUMPTION_SUCCEEDED", "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid);
                    }
                    else
                    {
                        bfgLog.e("bfgPurchase", "Failed to consume purchase " + productid);
                        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", productid), 0);
                    }
                }
            }
        };
    }

	@Override
	public void restorePurchase()
	{
		// Without a default product this only logs; no restore notification is posted.
		if (mDefaultProductId == null)
		{
			bfgLog.e("bfgPurchase", "iap_default_product_id not defined in bfg_first_launch_settings.json");
		} else {
			restorePurchase(mDefaultProductId);
		}
	}

    @Override
    public void restorePurchase(String productid)
    {
        // Null is ignored silently; no failure notification is posted.
        if (productid == null) return;

        List<String> skuList = new ArrayList<String>();
        skuList.add(productid);
        restorePurchase(skuList);
    }

    @Override
    public void restorePurchase(List<String> productids)
    {
        if (productids == null) return;

        // Add the productids to the tracker.  If there are any in the list of productids that are already present, bail.
        List<String> productids_lowercase = new ArrayList<String>();

        // All or nothing: if any SKU is already restoring the whole request is dropped before any
        // is marked, though duplicates within one list pass this check.
        for(String productid : productids) {
            String productid_lowercase = productid.toLowerCase(Locale.getDefault());

            // This is checked first to prevent "on-item"-collisions where possible.
            if (mActiveRestores.contains(productid_lowercase))
            {
                bfgLog.e("bfgPurchase", "Ignoring restore request.  Restore list contains a SKU (" + productid_lowercase + ") that is already being restored.");
                return;
            }

            productids_lowercase.add(productid_lowercase);
        }

        // Now go through and add the items to the active restore list
        for(String productid_lowercase : productids_lowercase) {
            // Marked before the query starts so canStartPurchase refuses these SKUs until the
            // listener releases them.
            mActiveRestores.add(productid_lowercase);
        }

        // Attempt to update the inventory. We need to do this as re-querying the inventory with a new set of skus
        // to obtain new purchase objects. If one or more of the SKU's we're restoring here is of type 'managed', we need
        // a fresh purchase object with the latest orderID
        // On successful update of the inventory, we're going to dig into the purchase list and consume those items
        // marked as auto-consumable intentionally. This will, in effect, restore those items.
        updateInventory(productids_lowercase, null, "NOTIFICATION_RESTORE_FAILED", productids_lowercase);
    }

    @Override
    public PublicInventory getVolatileInventory()
    {
    	// Returns the live merged inventory rather than a copy, or null before any successful
    	// query.
    	return mInventory;
    }

    @Override
    public void finishPurchase(String productid)
    {
    	// Not lowercased here, so the caller must pass the lowercase SKU that was jailed by the
    	// purchase or restore.
    	if(mJailedSKUs.contains(productid))
    	{
    		mJailedSKUs.remove(productid);
    	}
    }

    /******************************** NOTIFICATION HANDLERS ********************************/
    public void notification_iab_key_decrypt(NSNotification note)
    {
        // A null object means decryption failed, and billing initialization is reported as failed.
        String key = (String)note.getObject();

        if (key == null)
        {
            bfgLog.e("bfgPurchase", "Decryption of purchase key failed. Cannot start billing service.");
            NSNotification failNotification = NSNotification.notificationWithName("NOTIFICATION_BILLING_INITIALIZE_FAILED", null);
            NSNotificationCenter.defaultCenter().postNotification(failNotification, 0);
            return;
        }

        // The client may have provided a key in the settings.  See exactly which one we have.
        String localkey = bfgSettings.getString("android_store_key", null);
        // If the current key already equals the stored setting (ignoring case), the downloaded key
        // is ignored and the service starts only when no helper exists yet.
        boolean needLocalKeyUpdate = true;
        if ((mPublicKey != null) && (mPublicKey.equalsIgnoreCase(localkey)))
        	needLocalKeyUpdate = false;

        // Set the local license key to the key that we downloaded.
        boolean useDownloadedKey = needLocalKeyUpdate;
        if (useDownloadedKey)
        {
        	// Otherwise the downloaded key replaces mPublicKey and is saved to settings when it
        	// differs from the stored one.
        	mPublicKey = key;  // Set the local key to the downloaded value - it will be used to start the service, below.

            // If we had a downloaded key, persist it locally.
            if ((localkey == null) || (!localkey.equalsIgnoreCase(mPublicKey)))
            {
                bfgSettings.set("android_store_key", key);
                localkey = key;
            }
        }

        // If we grabbed a new key, we must call startUsingService again.  Additionally, if the service has yet to be started...
        // we should start it.
        if ((useDownloadedKey || (mHelper == null)) && (localkey != null && !localkey.isEmpty()))
        {
            startUsingService(true);
        }
    }
}
