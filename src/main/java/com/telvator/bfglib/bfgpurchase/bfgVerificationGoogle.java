package com.telvator.bfglib.bfgpurchase;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Locale;

/**
 * The verification step around a Google Play purchase. Before the store is asked, start() hands
 * the purchase on to the player's confirmation. After the store's result, whose signature the
 * billing helper has already checked, onPurchaseFinished checks that the purchase carries the
 * developer payload this device asked for and then reports the purchase to the game.
 */
public class bfgVerificationGoogle
{
    private static final String TAG = "bfgVerificationGoogle";

    private static bfgVerificationGoogle sSharedInstance = null;

    /** The server's verification mode (setting "vmode"), null when none is set. */
    private String mVMode;

    private bfgVerificationGoogle()
    {
        // The mode is read once here and again only when setVMode is called.
        setVMode();
    }

    public static synchronized bfgVerificationGoogle sharedInstance()
    {
        if (sSharedInstance == null)
        {
            sSharedInstance = new bfgVerificationGoogle();
        }
        return sSharedInstance;
    }

    /**
     * Reads the verification mode again from the "vmode" setting, which the startup settings
     * may override.
     */
    public void setVMode()
    {
        mVMode = bfgSettings.getString(bfgSettings.BFG_SETTING_VMODE, null);
        bfgLog.d(TAG, "Verification mode: " + mVMode);
    }

    /**
     * Starts verifying a purchase of the lowercase SKU. Nothing needs checking before the store
     * is asked, so the purchase goes on to the player's confirmation.
     */
    public void start(String productid)
    {
        // bfgPurchaseInternal.initialize must have run, because the shared instance is used
        // without a null check. mVMode is only logged and does not change the flow.
        bfgLog.d(TAG, "Starting verification of " + productid + " (vmode " + mVMode + ")");
        ((bfgPurchaseInternal) bfgPurchase.sharedInstance())._beginPurchase(productid);
    }

    /**
     * Verifies a purchase the store reported as bought. A purchase whose developer payload is not
     * the one asked for fails; one the store reports as canceled or refunded is revoked. A good
     * purchase of an ordinary SKU is reported as succeeded and its token kept under
     * PURCHASEKEY-sku until it is consumed. A good purchase of an auto-consumable SKU is consumed,
     * and the consume reports the success.
     *
     * @param purchase                 the purchase from the store
     * @param expectedDeveloperPayload the payload sent to the store for this purchase
     */
    public void onPurchaseFinished(GooglePurchase purchase, String expectedDeveloperPayload)
    {
        // Lowercased to match the SKU keys used for mAutoConsumableSkus, the inventory and the
        // PURCHASEKEY setting.
        String productid = purchase.getSku().toLowerCase(Locale.getDefault());
        // Posted before any check, so every outcome, including a failure, follows a started
        // notification.
        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_VERIFICATION_STARTED", productid), 0);

        // A null expected payload always fails, even when the purchase carries no payload.
        if (expectedDeveloperPayload == null || !expectedDeveloperPayload.equals(purchase.getDeveloperPayload()))
        {
            bfgLog.e(TAG, "Developer payload of " + productid + " does not match the purchase request. Purchase failed.");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_FAILED", productid), 0);
            return;
        }

        // In Google Play's purchase state, 0 means purchased. Any other state is treated as
        // revoked.
        if (purchase.getPurchaseState() != 0)
        {
            bfgLog.e(TAG, "Purchase of " + productid + " is canceled or refunded (state " + purchase.getPurchaseState() + ").");
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_REVOKED", productid), 0);
            return;
        }

        bfgPurchaseGoogle purchasing = (bfgPurchaseGoogle) bfgPurchase.sharedInstance();
        // The set is searched with the lowercased SKU, so it must hold lowercase SKUs.
        if (purchasing.mAutoConsumableSkus.contains(productid))
        {
            // The inventory refresh that follows this call has not run yet, so the purchase is put
            // in the cached inventory for the consume to find.
            PublicInventory inventory = purchasing.getVolatileInventory();
            if (inventory instanceof GoogleInventory)
            {
                ((GoogleInventory) inventory).addPurchase(purchase);
            }
            purchasing.consumePurchase(productid);
        }
        else
        {
            // The token is saved before the notifications so that a listener reacting to success
            // can already read PURCHASEKEY-sku.
            bfgSettings.set("PURCHASEKEY-" + productid, purchase.getToken());
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED", productid), 0);
            // The plain notification carries the lowercase SKU and this one carries the whole
            // purchase.
            NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("NOTIFICATION_PURCHASE_SUCCEEDED_WITH_RECEIPT", purchase), 0);
        }
    }
}
