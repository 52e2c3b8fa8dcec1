/*
 * Shows placements whose scenarios put one action in each quarter of the overlay, taps each
 * quarter, and checks what the listener hears and which page is opened. showAndTap is the shared
 * path: it asks bfgInterstitialManager to show, runs the interstitial the library starts, waits
 * for the first call, taps, waits for the finish and tears the activity down. viewed drains the
 * started-activity queue up to the next VIEW intent, so each call consumes the intents before it.
 * The last part delays an image past the five-second show limit and expects an error instead of a
 * show.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.PlacementTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgPlacementsInternal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Each hotspot action tells the game once and ends the interstitial; a slow one times out. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialActionsTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /** Shows the placement, taps the quarter, and returns what the listener was told. */
    private Listener showAndTap(String placement, int quarter) throws Exception {
        Listener listener = new Listener();
        bfgInterstitialManager.showPlacement(placement, listener);
        ActivityController<bfgInterstitialActivity> shown = interstitial();
        // The tap waits until the listener has heard something, so the overlay is up when it
        // lands.
        waitFor(() -> !listener.calls.isEmpty());
        tap(shown.get(), quarter);
        waitFor(() -> shown.get().isFinishing());
        assertTrue(shown.get().isFinishing());
        // Finishing alone does not destroy an activity built by Robolectric, so the controller
        // drives pause, stop and destroy.
        shown.pause().stop().destroy();
        // One more pass of the looper so that work posted by destroy runs before the calls are
        // returned.
        waitFor(() -> true);
        return listener;
    }

    /** The next page the library opened outside the game. */
    private static String viewed() {
        Intent intent;
        // Started activities that are not VIEW intents, such as the interstitial itself, are taken
        // off the queue and skipped.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent.getDataString();
            }
        }
        return null;
    }

    @Test
    public void eachActionTellsTheGameOnceAndASlowOneTimesOut() throws Exception {
        mTest = new TestGame(new JsonObject());
        mTest.server.placements().setScenario(GAME, "shop", scenario("scn-shop", "OPEN_APPSTORE market://details?id=com.relic",
                "OPEN_EXTERNAL_URL https://relic.example/news", "HARD_CLOSE", "TRIGGER_PURCHASE relic.gems"));
        mTest.create();
        mTest.game.start().resume();
        loginStatusReported();
        // The launch placement must be requested and finished first so the shows below are not
        // held behind it.
        waitFor(() -> mTest.server.requests().toString().contains("placement=game_launched") && !bfgPlacementsInternal.isPresentingPlacement());

        // TOP_LEFT is t0, OPEN_APPSTORE: the listener hears clicked and then dismissed, and the
        // store link is opened.
        assertEquals(Arrays.asList("shown shop scn-shop", "clicked shop scn-shop", "dismissed shop scn-shop"), showAndTap("shop", TOP_LEFT).calls);
        assertEquals("market://details?id=com.relic", viewed());
        assertEquals(Arrays.asList("shown shop scn-shop", "clicked shop scn-shop", "dismissed shop scn-shop"), showAndTap("shop", TOP_RIGHT).calls);
        // The expected URL has parameters after the configured one, so only its start is compared.
        assertTrue(viewed().startsWith("https://relic.example/news?"));
        // BOTTOM_LEFT is HARD_CLOSE, which ends the interstitial with no clicked call.
        assertEquals(Arrays.asList("shown shop scn-shop", "dismissed shop scn-shop"), showAndTap("shop", BOTTOM_LEFT).calls);
        // No store key here, so the purchase stops at its check
        assertEquals(Arrays.asList("shown shop scn-shop", "clicked shop scn-shop", "dismissed shop scn-shop"), showAndTap("shop", BOTTOM_RIGHT).calls);

        mTest.server.placements().setScenario(GAME, "survey", scenario("scn-survey", "OPEN_SURVEY https://relic.example/survey"));
        assertEquals(Arrays.asList("shown survey scn-survey", "clicked survey scn-survey", "dismissed survey scn-survey"),
                showAndTap("survey", TOP_LEFT).calls);

        // Images slower than the show's five seconds: the interstitial closes with an error
        mTest.server.placements().setScenario(GAME, "slow", scenario("scn-slow", "HARD_CLOSE"));
        // The first overlay's landscape image is delayed by 6000 ms, one second past the limit.
        mTest.server.placements().delay("/images/64x36/scn-slow", 6000);
        Listener slow = new Listener();
        bfgInterstitialManager.showPlacement("slow", slow);
        ActivityController<bfgInterstitialActivity> stalled = interstitial();
        waitFor(() -> stalled.get().isFinishing());
        assertTrue(stalled.get().isFinishing());
        // The error is the first call the listener hears, so no shown call comes before it.
        assertEquals("error slow", slow.calls.get(0));
        assertEquals("Interstitial timed out after 5s", slow.errors.get(0).getMessage());
        stalled.pause().stop().destroy();
        // The timed-out show must also clear the presenting flag.
        assertFalse(bfgPlacementsInternal.isPresentingPlacement());
    }
}
