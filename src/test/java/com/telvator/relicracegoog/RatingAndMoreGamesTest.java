/*
 * Checks, against a local test server, that startup settings set the rating-prompt flag and review
 * link, that a later session fetches them again, and that the more-games call offers the
 * game-finder app from the store or opens it when installed. TestGame starts the server and the
 * game activity and records the settings-updated notification. TestDevice registers apps for link
 * schemes and reads back which link the activity asked to view, so each step is checked by its
 * effect.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RatingAndMoreGamesTest {
    /**
     * Posted by the library once it has applied startup settings; the test waits on it instead of
     * a fixed delay.
     */
    private static final String UPDATED = "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED";

    @Test
    public void serverTurnsTheRatingPromptAndMoreGamesOffersTheGameFinder() throws Exception {
        JsonObject startup = new JsonObject();
        startup.addProperty("ratingsPrompt", 0);
        startup.addProperty("appStoreId", "com.telvator.relicrace");
        startup.addProperty("reviewUrl", "market://details?id=com.telvator.relicrace");
        TestGame test = new TestGame(startup).create(UPDATED);
        try {
            test.game.start().resume();
            TestGame.idleUntil(() -> test.received(UPDATED));
            // The default passed is the opposite of the expected value, so a missing key fails the
            // check instead of passing.
            assertEquals(0, bfgSettings.getInteger("ratings_prompt", 1));
            assertEquals("market://details?id=com.telvator.relicrace", bfgSettings.getString("rating_url", null));

            // The server turns it back on; the player returns a minute later, in a new play session.
            startup.addProperty("ratingsPrompt", 1);
            // Registering the app again replaces its startup settings on the server, so the next
            // fetch returns ratingsPrompt 1.
            test.server.addApp("com.telvator.bfglib", "Google", startup);
            // Without clearing, the earlier notification would end the next wait at once.
            test.notifications.clear();
            test.game.pause().stop();
            // Moving the stored end time 60000 ms back gives the restart a one-minute gap, not the
            // few milliseconds the test takes.
            bfgSettings.set("session_endtime", System.currentTimeMillis() - 60000);
            test.game.restart().resume();
            TestGame.idleUntil(() -> test.received(UPDATED));
            assertEquals(1, bfgSettings.getInteger("ratings_prompt", 0));

            // Without the game finder, more games offers it from the store.
            bfgManager manager = bfgManager.sharedInstance();
            // An app that views market links gives the store link in the offer a place to open.
            TestDevice.installApp("com.android.vending", "market");
            manager.showMoreGames();
            // The condition is already true, so idleUntil only runs the main looper once, which
            // shows the dialog showMoreGames posted.
            TestGame.idleUntil(() -> true);
            AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Get the free app for more games and strategy guides.", shadowOf(offer).getMessage().toString());
            assertEquals("gamefinder", ((bfgManagerInternal) manager).sessionEndEvent);
            offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestGame.idleUntil(() -> true);
            // nextViewed skips started screens that are not ACTION_VIEW and returns the link of
            // the first view request.
            assertEquals("market://details?id=com.telvator.gamesappAndroidGoogleFree", TestDevice.nextViewed(test.game.get()));

            // With the game finder installed, more games opens it.
            TestDevice.installApp("com.telvator.gamesappandroidgooglefree", "com.telvator.gamesappandroidgooglefree");
            // No idle is needed here: with the app installed, no dialog is shown and the view
            // request is already recorded.
            manager.showMoreGames();
            assertEquals("com.telvator.gamesappandroidgooglefree://", TestDevice.nextViewed(test.game.get()));
        } finally {
            // Runs even when an assertion fails, so the fixed port is free for the next test.
            test.stop();
        }
    }
}
