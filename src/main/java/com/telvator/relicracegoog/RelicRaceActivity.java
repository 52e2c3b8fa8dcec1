package com.telvator.relicracegoog;

import android.content.Intent;
import android.os.Bundle;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgpurchase.bfgPurchase;

/**
 * The game's launcher activity: it starts the library, which then follows this activity's
 * lifecycle through bfgActivity. It also attaches purchasing to itself and hands the store's
 * purchase screen result back to it.
 */
public class RelicRaceActivity extends bfgActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the library already has this activity when bfgActivity's
        // onCreate runs.
        bfgManager.initializeWithActivity(this, savedInstanceState);
        super.onCreate(savedInstanceState);
        bfgPurchase.sharedInstance().setupService(this);
        bfgPurchase.sharedInstance().startUsingService();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the purchase code handles stop here. Only the others reach super.
        if (!bfgPurchase.sharedInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
