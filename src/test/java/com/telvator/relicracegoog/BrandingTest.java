/*
 * Checks the branding screen a game shows at start. The first test asks for branding and starts
 * the game. It then takes the branding activity the game launched, drives it through its
 * lifecycle, and checks the images, the timed title and the tap that finishes it. Finally it waits
 * for the completed notification and checks the manager is no longer paused. The second test
 * builds the branding activity with an empty list and checks it finishes during create and still
 * notifies. Each test stops its TestGame in a finally block, so a failed assertion does not leave
 * it running.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgBrandingViewController;
import com.telvator.bfglib.bfgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BrandingTest {
    private static final String COMPLETED = bfgBrandingViewController.BFGBRANDING_NOTIFICATION_COMPLETED;

    @Test
    public void brandingIsShownOnceAndATapReturnsToTheGame() throws Exception {
        TestGame test = new TestGame(new JsonObject()).create(COMPLETED);
        try {
            // As a game does at its start: it asks for the branding and shows it on the first ask.
            bfgManager.useBFGBranding(true);
            assertTrue(bfgManager.usingBFGBranding());
            assertTrue(bfgManager.sharedInstance().startBranding());
            // startBranding uses up the request: afterwards usingBFGBranding reads false, so
            // branding shows only on the first ask.
            assertFalse(bfgManager.usingBFGBranding());
            test.game.start().resume();
            Intent intent = TestDevice.nextStarted(test.game.get(), bfgBrandingViewController.class);
            // The list travels as an intent extra, and the two names are expected in this order.
            assertEquals(Arrays.asList("bfg_logo", "relic_race_title"), intent.getSerializableExtra("brandingList"));

            // The game is paused by hand before the branding activity is built, as a device does
            // when another activity covers it.
            test.game.pause();
            ActivityController<bfgBrandingViewController> branding =
                    Robolectric.buildActivity(bfgBrandingViewController.class, intent).create().start().resume();
            // The manager reports itself paused while branding runs.
            assertTrue(bfgManager.isPaused());
            ViewGroup content = branding.get().findViewById(android.R.id.content);
            // The first child is the full-screen logo, stretched to fill.
            assertEquals(ImageView.ScaleType.FIT_XY, ((ImageView) content.getChildAt(0)).getScaleType());
            // Half a second later the title slides in under the full-screen button, which a tap ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(ImageView.ScaleType.FIT_CENTER, ((ImageView) content.getChildAt(1)).getScaleType());
            Button skip = (Button) content.getChildAt(2);
            // The tap finishes the activity. The pause, the game's resume and the destroy that
            // follow are driven by hand in the order a device returns to the game.
            skip.performClick();
            assertTrue(branding.get().isFinishing());
            branding.pause();
            test.game.resume();
            branding.stop().destroy();
            // The completed notification is awaited only after the branding activity is destroyed.
            TestGame.idleUntil(() -> test.received(COMPLETED));
            assertTrue(test.received(COMPLETED));
            assertFalse(bfgManager.isPaused());
        } finally {
            test.stop();
        }
    }

    @Test
    public void anEmptyBrandingListEndsAtOnceAndReturnsToTheGame() throws Exception {
        TestGame test = new TestGame(new JsonObject()).create(COMPLETED);
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), bfgBrandingViewController.class)
                    .putExtra(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY, new ArrayList<String>());
            ActivityController<bfgBrandingViewController> branding =
                    Robolectric.buildActivity(bfgBrandingViewController.class, intent).create();
            // The empty list makes the activity finish during create, with no start or resume
            // needed.
            assertTrue(branding.get().isFinishing());
            branding.destroy();
            TestGame.idleUntil(() -> test.received(COMPLETED));
            assertTrue(test.received(COMPLETED));
            // The manager is not left paused even though no branding was shown.
            assertFalse(bfgManager.isPaused());
        } finally {
            test.stop();
        }
    }
}
