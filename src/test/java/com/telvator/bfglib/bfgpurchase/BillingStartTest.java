/*
 * Walks bfgPurchase's start of billing through three states on one TestGame. First the key is not
 * set, then the key check is passed with no bindable billing service, then StoreStandIn's service
 * is installed. The SUCCEEDED and FAILED notifications and the purchase object's service
 * availability show which state was reached. Notifications are cleared before each start so that a
 * wait sees only the new result.
 */
package com.telvator.bfglib.bfgpurchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class BillingStartTest {
    private static final String SUCCEEDED = "NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED";
    private static final String FAILED = "NOTIFICATION_BILLING_INITIALIZE_FAILED";

    @Test
    public void billingBindsTheStoreServiceOrTellsTheGameItCannot() throws Exception {
        TestGame test = new TestGame(new JsonObject()).create(SUCCEEDED, FAILED);
        try {
            // The store key stays hidden: the game is told billing failed, and cannot start it.
            TestGame.idleUntil(() -> test.received(FAILED));
            // Billing has not started, so startUsingService reports false.
            assertFalse(bfgPurchase.sharedInstance().startUsingService());

            // Behind the key check, on a device without the store's billing service.
            shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(StoreStandIn.BIND_ACTION);
            test.notifications.clear();
            // The start call itself returns true; the failure only shows later, as FAILED and an
            // unavailable service.
            assertTrue(StoreStandIn.startBehindKeyCheck());
            TestGame.idleUntil(() -> test.received(FAILED));
            assertFalse(StoreStandIn.purchase().isServiceAvailable());
            assertFalse(bfgPurchase.sharedInstance().canStartPurchase("relic.gems"));

            // With the store's service on the device, the game's next start binds it.
            ((ShadowInstrumentation) Shadow.extract(ShadowInstrumentation.getInstrumentation())).getUnbindableActions().clear();
            StoreStandIn.install();
            test.notifications.clear();
            assertTrue(bfgPurchase.sharedInstance().startUsingService());
            TestGame.idleUntil(() -> test.received(SUCCEEDED));
            // Exactly one notification arrives: SUCCEEDED, with no FAILED alongside it.
            assertEquals(1, test.notifications.size());
            assertTrue(StoreStandIn.purchase().isServiceAvailable());
        } finally {
            test.stop();
        }
    }
}
