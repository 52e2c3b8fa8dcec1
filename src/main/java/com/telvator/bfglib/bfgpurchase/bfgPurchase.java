package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.content.Intent;

import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * The purchase API the game and the rest of the library use. The one instance is made for the
 * configured app store by bfgPurchaseInternal.initialize; results reach the game as
 * NSNotifications.
 */
public abstract class bfgPurchase
{
    /**
     * Written only by bfgPurchaseInternal.initialize and cleared by destroy; package-private so
     * nothing outside this package can replace it.
     */
    static bfgPurchase sSharedInstance = null;

    /**
     * @return the instance made by bfgPurchaseInternal.initialize, or null before it has run.
     */
    public static bfgPurchase sharedInstance()
    {
        return sSharedInstance;
    }

    /**
     * @return the store name, "Google" for Google Play.
     */
    public abstract String getAppstoreName();

    // Service (lifecycle)
    public abstract void setupService(Activity activity);
    public abstract boolean startUsingService();
    public abstract void resumeUsingService();
    public abstract void stopUsingService();
    public abstract void cleanupService();

    // Product catalogue
    public abstract boolean postCurrentInventory();
    public abstract boolean acquireProductInformation(String productid);
    /**
     * bfgPurchaseInternal calls this list form again when the device comes back online.
     */
    public abstract boolean acquireProductInformation(List<String> productids);
    public abstract Hashtable<String, Object> productInformation(String productid);
    public abstract Hashtable<String, Object> productInformation();
    public abstract PublicInventory getVolatileInventory();

    // Purchases
    public abstract void defineConsumableSKUs(Set<String> skuList);
    public abstract void setCurrentUser(String userId);
    public abstract void setCurrentUserMarketplace(String marketplace);
    public abstract String getSupportURL();
    public abstract boolean canStartPurchase();
    public abstract boolean canStartPurchase(String productid);

    /**
     * The game's activity passes its onActivityResult here so the store's purchase result reaches
     * the purchase flow.
     *
     * @return true if the result belonged to a purchase flow.
     */
    public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    public abstract boolean beginPurchase();
    public abstract boolean beginPurchase(String productid);
    public abstract void completePurchase(String productid);
    public abstract void consumePurchase(String productid);
    public abstract void restorePurchase();
    public abstract void restorePurchase(String productid);
    public abstract void restorePurchase(List<String> productids);
    public abstract void finishPurchase(String productid);
}
