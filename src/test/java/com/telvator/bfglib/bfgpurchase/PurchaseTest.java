/*
 * Exercises bfgPurchase against StandInBillingService's catalogue and owned items. One TestGame is
 * shared by all tests: the first @Before creates it, installs the billing service and starts
 * billing. Every @Before resets the service to the one gems product and clears the recorded
 * notifications. Tests drive the purchase API and then call await, which idles until a
 * notification has been posted enough times and then demands the exact count. Purchase screens are
 * answered by calling the game activity's onActivityResult with the request code the library used.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;
import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.relicracegoog.TestGame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;

/** Product information, buying, restoring and consuming, with billing started behind the key check. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static TestGame sTest;

    @Before
    public void billingStarted() throws Exception {
        // Runs before the null check, so the first test also starts from a freshly reset
        // catalogue.
        StandInBillingService.reset();
        StandInBillingService.addProduct("relic.gems", "$0.99", 990000, "USD", "Bag of gems", "Fifty gems");
        if (sTest == null) {
            sTest = new TestGame(new JsonObject()).create("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED",
                    "NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_PURCHASE_ASKUSER",
                    "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED", "NOTIFICATION_PURCHASE_SUCCEEDED",
                    "NOTIFICATION_RESTORE_SUCCEEDED", "NOTIFICATION_RESTORE_FAILED", "NOTIFICATION_RESTORE_COMPLETED",
                    "NOTIFICATION_PURCHASE_CONSUMPTION_FAILED");
            StoreStandIn.install();
            StoreStandIn.startBehindKeyCheck();
            TestGame.idleUntil(() -> sTest.received("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED"));
        }
        // Cleared on every run so that counts start at zero in each test.
        sTest.notifications.clear();
    }

    @AfterClass
    public static void stop() {
        sTest.stop();
    }

    private static int count(String name) {
        int n = 0;
        for (NSNotification notification : sTest.notifications) {
            n += notification.getName().equals(name) ? 1 : 0;
        }
        return n;
    }

    private static void await(String name, int times) throws Exception {
        TestGame.idleUntil(() -> count(name) >= times);
        // Example: waiting for 1 returns once a post arrives, but if that same idle also delivered
        // a second post, the count is 2 and this assertion fails.
        assertEquals(name, times, count(name));
    }

    @Test
    public void productInformationComesFromTheStoreCatalogue() throws Exception {
        // The requested id "Relic.Gems" differs in case from the catalogue's "relic.gems", yet
        // information for "relic.gems" is expected below.
        assertTrue(bfgPurchase.sharedInstance().acquireProductInformation(Arrays.asList("Relic.Gems", "relic.crown")));
        await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", 1);
        Hashtable<String, Object> gems = bfgPurchase.sharedInstance().productInformation("relic.gems");
        assertEquals("Bag of gems", gems.get("title"));
        assertEquals("$0.99", gems.get("price"));
        // The micros price, added as a number, is reported as a string.
        assertEquals("990000", gems.get("priceMicros"));
        assertEquals("USD", gems.get("currency"));

        // A product the store does not sell has no information and cannot be bought.
        assertNull(bfgPurchase.sharedInstance().productInformation("relic.crown"));
        assertFalse(bfgPurchase.sharedInstance().beginPurchase("relic.crown"));
        // completePurchase on a product that could not begin still ends in a FAILED post.
        bfgPurchase.sharedInstance().completePurchase("relic.crown");
        await("NOTIFICATION_PURCHASE_FAILED", 1);
    }

    /** Asks for the purchase, confirms it for the player, and returns the store's purchase screen. */
    private static ShadowActivity.IntentSenderRequest openPurchaseScreen(String sku) throws Exception {
        // Cleared so that the ASKUSER post is the first one recorded, which the next checks read.
        sTest.notifications.clear();
        assertTrue(bfgPurchase.sharedInstance().beginPurchase(sku));
        await("NOTIFICATION_PURCHASE_ASKUSER", 1);
        assertEquals(sku, sTest.notifications.get(0).getObject());
        bfgPurchase.sharedInstance().completePurchase(sku);
        await("NOTIFICATION_PURCHASE_STARTED", 1);
        // The product cannot be started again while its purchase is open.
        assertFalse(bfgPurchase.sharedInstance().canStartPurchase(sku));
        // The last IntentSenderRequest the game activity started is the store's purchase screen.
        return shadowOf(sTest.game.get()).getLastIntentSenderRequest();
    }

    @Test
    public void aPurchaseEndsUnpaidOrAtTheSignatureCheckAndTheProductIsFreeAgain() throws Exception {
        bfgPurchase.sharedInstance().acquireProductInformation("relic.gems");
        await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", 1);

        // The player leaves the store's screen without paying.
        ShadowActivity.IntentSenderRequest screen = openPurchaseScreen("relic.gems");
        assertEquals(bfgPurchaseGoogle.RC_REQUEST, screen.requestCode);
        // A canceled result with RESPONSE_CODE 1 ends the purchase as FAILED. openPurchaseScreen
        // cleared the notifications, so the wait counts from zero.
        shadowOf(sTest.game.get()).callOnActivityResult(screen.requestCode, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        await("NOTIFICATION_PURCHASE_FAILED", 1);
        assertTrue(bfgPurchase.sharedInstance().canStartPurchase("relic.gems"));

        // Paid at the store: its purchase data is unsigned, so it ends at the signature check.
        screen = openPurchaseScreen("relic.gems");
        // The billing service completes the pending purchase and returns the result intent that is
        // handed to the activity.
        Intent paid = StandInBillingService.completePendingPurchase("relic.gems");
        shadowOf(sTest.game.get()).callOnActivityResult(screen.requestCode, Activity.RESULT_OK, paid);
        await("NOTIFICATION_PURCHASE_FAILED", 1);
        assertEquals(0, count("NOTIFICATION_PURCHASE_SUCCEEDED"));
        // After either ending, the product can be bought again.
        assertTrue(bfgPurchase.sharedInstance().canStartPurchase("relic.gems"));
    }

    @Test
    public void restoreAndConsumeFindNothingOwnedAndAFailedRestoreOnlyFails() throws Exception {
        bfgPurchase.sharedInstance().restorePurchase(Arrays.asList("relic.gems", "relic.map"));
        // Nothing is owned, so only RESTORE_COMPLETED is posted.
        await("NOTIFICATION_RESTORE_COMPLETED", 1);
        assertEquals(1, sTest.notifications.size());
        bfgPurchase.sharedInstance().consumePurchase("relic.gems");
        // Consuming a product that is not owned fails.
        await("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED", 1);

        // A product consumed on restore: nothing owned, so its consume fails.
        bfgPurchase.sharedInstance().defineConsumableSKUs(Collections.singleton("relic.gems"));
        bfgPurchase.sharedInstance().restorePurchase("relic.gems");
        await("NOTIFICATION_RESTORE_COMPLETED", 2);
        assertEquals(2, count("NOTIFICATION_PURCHASE_CONSUMPTION_FAILED"));
        bfgPurchase.sharedInstance().defineConsumableSKUs(null);

        // The store reports an owned item with no valid signature: the restore fails and only
        // fails, and the product is not left being restored.
        StandInBillingService.addOwnedItem("relic.gems", "");
        sTest.notifications.clear();
        // Two rounds wait for exactly one failure and then two, which shows the second restore is
        // not dropped.
        for (int i = 1; i <= 2; i++) {
            bfgPurchase.sharedInstance().restorePurchase("relic.gems");
            await("NOTIFICATION_RESTORE_FAILED", i);
        }
        // The failure carries the requested ids as a list.
        assertEquals(Collections.singletonList("relic.gems"), sTest.notifications.get(0).getObject());
        // Only the two failures were posted, with no RESTORE_COMPLETED or anything else.
        assertEquals(2, sTest.notifications.size());
    }
}
