package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.PlacementTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.SceneTests;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgPlacements;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Placements wait while a login scene is up and show, one after another, once it has gone. */
@RunWith(RobolectricTestRunner.class)
public class PlacementHoldTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    private int imageFetches(String scenarioId) {
        // Counts requests for the first overlay's images, landscape and portrait, so one full
        // fetch counts 2.
        return (int) mTest.server.requests().stream().filter(r -> r.contains("/" + scenarioId + "-ov_1-")).count();
    }

    /** Waits for the next interstitial and closes it with its close hotspot. */
    private void closeNextInterstitial() throws Exception {
        ActivityController<bfgInterstitialActivity> shown = interstitial();
        assertNotNull(shown);
        // Every scenario here has a single HARD_CLOSE hotspot, in the top-left quarter.
        tap(shown.get(), TOP_LEFT);
        waitFor(() -> shown.get().isFinishing());
        shown.pause().stop().destroy();
    }

    @Test
    public void placementsWaitForTheLoginSceneAndAllShowAfter() throws Exception {
        mTest = new TestGame(new JsonObject());
        mTest.server.placements().setScenario(GAME, "level_end", scenario("scn-level", "HARD_CLOSE"));
        mTest.server.placements().setScenario(GAME, "shop", scenario("scn-shop", "HARD_CLOSE"));
        mTest.server.placements().setScenario(GAME, "pause_menu", scenario("scn-pause", "HARD_CLOSE"));
        mTest.create();
        mTest.game.start().resume();
        // Until the login library is ready, placements are held
        assertTrue(bfgPlacementsInternal.getSuppressPlacement());
        loginStatusReported();
        waitFor(() -> mTest.server.requests().toString().contains("placement=game_launched") && !bfgPlacementsInternal.isPresentingPlacement());
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());

        // Two placements are logged, and a login scene comes up before the first one's scenario
        bfgPlacements.sharedInstance().logPlacement("level_end");
        bfgPlacements.sharedInstance().logPlacement("shop");
        RaveLoginScene login = new RaveLoginScene(mTest.game.get());
        // While this scene is up, scenarios are still requested, but they are not shown and their
        // images are not fetched.
        login.show();
        assertTrue(bfgRaveInternal.sharedInstance().showingRaveModal());
        // One logged while the scene is up is dropped
        bfgPlacements.sharedInstance().logPlacement("pause_menu");
        waitFor(() -> mTest.server.requests().toString().contains("placement=level_end") && !bfgPlacementsInternal.isPresentingPlacement());
        assertNull(startedActivity(bfgInterstitialActivity.class));
        // The level_end scenario was requested, yet no interstitial started and no image was
        // fetched.
        assertEquals(0, imageFetches("scn-level"));

        // The scene, shown with no listener, is closed: both show, one after the other
        SceneTests.tap("Close");
        closeNextInterstitial();
        closeNextInterstitial();
        // A count of 2 means each held scenario's images were fetched once, in both orientations.
        assertEquals(2, imageFetches("scn-level"));
        assertEquals(2, imageFetches("scn-shop"));
        // pause_menu was logged while the scene was up, and it is never requested.
        assertFalse(mTest.server.requests().toString().contains("placement=pause_menu"));
        // One logged after the scene has gone shows
        bfgPlacements.sharedInstance().logPlacement("pause_menu");
        closeNextInterstitial();
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());
    }
}
