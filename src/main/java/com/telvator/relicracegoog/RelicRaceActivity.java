package com.telvator.relicracegoog;

import android.os.Bundle;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;

/**
 * The game's launcher activity: it starts the library, which then follows this activity's
 * lifecycle through bfgActivity.
 */
public class RelicRaceActivity extends bfgActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        bfgManager.initializeWithActivity(this, savedInstanceState);
        super.onCreate(savedInstanceState);
    }
}
