/*
 * Shows the game_launched placement that the library logs by itself on start, and walks through
 * its two overlays. The TOP_LEFT hotspot moves to the second overlay and posts the first overlay's
 * metadata to the game. The second overlay's single full-image hotspot closes it. While the
 * interstitial is up, both the presenting flag and the suppress flag are set, and after destroy
 * both are clear. The queued transition posts are then run, and three events are expected: start,
 * t0 and close, each tagged with the placement and the device time zone.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.PlacementTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgPlacementsInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/** The launch placement's interstitial shows, its hotspots run their transitions, and it closes. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialShowTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void launchInterstitialShowsMovesOnDeliversItsPayloadAndCloses() throws Exception {
        mTest = new TestGame(new JsonObject());
        mTest.server.placements().setScenario(GAME, "game_launched", scenario("scn-launch", "TRIGGER_OVERLAY", "HARD_CLOSE"));
        // The payload notification's name is passed so that received can wait for it.
        mTest.create("BFG_NOTIFICATION_PLACEMENT_PAYLOAD");
        mTest.game.start().resume();
        loginStatusReported();

        ActivityController<bfgInterstitialActivity> shown = interstitial();
        assertTrue(bfgPlacementsInternal.isPresentingPlacement());
        assertTrue("placements wait while one is up", bfgPlacementsInternal.getSuppressPlacement());

        // The next overlay, with the current one's payload for the game
        tap(shown.get(), TOP_LEFT);
        waitFor(() -> mTest.received("BFG_NOTIFICATION_PLACEMENT_PAYLOAD"));
        // The payload is the en value of ov_1's metadata, as scenario builds it: the id followed
        // by " payload".
        assertEquals("scn-launch payload", mTest.notifications.get(0).getObject());
        assertFalse(shown.get().isFinishing());

        // The second overlay is one close hotspot
        tap(shown.get(), BOTTOM_RIGHT);
        waitFor(() -> shown.get().isFinishing());
        assertTrue(shown.get().isFinishing());
        shown.pause().stop().destroy();
        assertFalse(bfgPlacementsInternal.isPresentingPlacement());
        assertFalse(bfgPlacementsInternal.getSuppressPlacement());

        // Robolectric only records service starts, so the posts are run here before they are
        // counted.
        runTransitionPosts();
        waitFor(() -> mTest.server.placements().transitions().size() == 3);
        List<String> ids = new ArrayList<>();
        for (JsonObject event : mTest.server.placements().transitions()) {
            ids.add(event.get("id").getAsString());
            assertEquals("game_launched", event.get("placement").getAsString());
            assertEquals(TimeZone.getDefault().getID(), event.get("timezone").getAsString());
        }
        // Sorted so the check does not depend on the order in which the posts arrive.
        ids.sort(null);
        assertEquals("[scn-launch-close, scn-launch-start, scn-launch-t0]", ids.toString());
    }
}
