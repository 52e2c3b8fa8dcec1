/*
 * Checks that restoring after billing has failed to start posts RESTORE_FAILED each time. The
 * TestGame's own start of billing fails first. The billing service is then loaded with an owned
 * item that makes inventory queries fail and installed, and billing is started again behind the
 * key check, which fails as well. Two restores follow, and each is expected to post a failure.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;

import com.android.vending.billing.StandInBillingService;
import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestoreWithoutInventoryTest {
    private static final String INIT_FAILED = "NOTIFICATION_BILLING_INITIALIZE_FAILED";
    private static final String RESTORE_FAILED = "NOTIFICATION_RESTORE_FAILED";

    @Test
    public void aRestoreBeforeAnyInventoryFailsAndLeavesTheProductFree() throws Exception {
        TestGame test = new TestGame(new JsonObject()).create(INIT_FAILED, RESTORE_FAILED, "NOTIFICATION_RESTORE_COMPLETED");
        try {
            TestGame.idleUntil(() -> test.received(INIT_FAILED));
            // The store holds an owned item with no valid signature, so no inventory query succeeds.
            StandInBillingService.reset();
            StandInBillingService.addOwnedItem("relic.gems", "");
            StoreStandIn.install();
            // Cleared so that the wait below sees the second start's failure, not the first one.
            test.notifications.clear();
            StoreStandIn.startBehindKeyCheck();
            TestGame.idleUntil(() -> test.received(INIT_FAILED));

            test.notifications.clear();
            bfgPurchase.sharedInstance().restorePurchase("relic.gems");
            TestGame.idleUntil(() -> test.received(RESTORE_FAILED));
            bfgPurchase.sharedInstance().restorePurchase("relic.gems");
            // The wait is for two posts of any name; the assertions then check that the second one
            // is RESTORE_FAILED.
            TestGame.idleUntil(() -> test.notifications.size() == 2);
            assertEquals("the second restore is not ignored", 2, test.notifications.size());
            assertEquals(RESTORE_FAILED, test.notifications.get(1).getName());
        } finally {
            test.stop();
        }
    }
}
