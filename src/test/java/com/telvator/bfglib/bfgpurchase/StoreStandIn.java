package com.telvator.bfglib.bfgpurchase;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Test helper: puts the store's billing stand-in on the device, and stands the purchase code
 * behind the store key's check.
 */
final class StoreStandIn {
    static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /** Lets the billing helper bind the stand-in billing service. */
    static void install() {
        Intent bind = new Intent(BIND_ACTION).setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInBillingService.class.getName()),
                Robolectric.setupService(StandInBillingService.class).onBind(bind));
    }

    /**
     * The store key stays hidden: no key is made, and the empty one put past the key check
     * verifies no signature, so every purchase the store reports ends at the signature check.
     * Then the game's start of billing is made again.
     */
    static boolean startBehindKeyCheck() throws Exception {
        // Set by the private field's name on the shared instance, which must be a
        // bfgPurchaseGoogle.
        Field key = bfgPurchaseGoogle.class.getDeclaredField("mPublicKey");
        key.setAccessible(true);
        key.set(bfgPurchase.sharedInstance(), "");
        // Returns whatever startUsingService returns. A bind failure is only reported later, by
        // notification.
        return bfgPurchase.sharedInstance().startUsingService();
    }

    static bfgPurchaseGoogle purchase() {
        // The cast throws if the shared instance is not the Google one.
        return (bfgPurchaseGoogle) bfgPurchase.sharedInstance();
    }
}
