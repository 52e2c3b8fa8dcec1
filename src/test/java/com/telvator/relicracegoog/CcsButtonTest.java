/*
 * Walks the customer-care button through a full cycle, with two placements served by the test
 * server: the first set to shake, the second to bounce. The game asks for the button before the
 * login library has reported, so the button shows only after loginStatusReported. The dialog
 * window must sit at the requested bounds, and the button must hide and show with the game's pause
 * and resume. A tap opens the placement's interstitial, and closing it moves the stored
 * next-placement index to 1 and brings up the second button. Tracking reports are counted to check
 * that each step is reported once.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.PlacementTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgAnchorLocation;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The customer-care button shows where the game asks, opens its placement and comes back. */
@RunWith(RobolectricTestRunner.class)
public class CcsButtonTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /**
     * Returns the latest animation started on the button image, or null if none has started.
     */
    private static Animation animation() {
        List<Animation> started = shadowOf(buttonImage()).getAnimations();
        return started.isEmpty() ? null : started.get(started.size() - 1);
    }

    @Test
    public void buttonShowsAnimatedOpensItsInterstitialAndReturnsWithTheNextPlacement() throws Exception {
        mTest = new TestGame(new JsonObject());
        mTest.server.placements().setCcsPlacements(BUNDLE, ccsPlacements("ccs_1 shake", "ccs_2 bounce"));
        mTest.server.placements().setScenario(GAME, "ccs_1", scenario("scn-ccs1", "HARD_CLOSE"));
        mTest.server.placements().setScenario(GAME, "ccs_2", scenario("scn-ccs2", "HARD_CLOSE"));
        mTest.create(REPORTED);
        // Resumed, and its window shown as a device shows it
        mTest.game.start().resume().visible();
        // Waits until the second placement's image has been requested, so that its button does not
        // later wait on the download.
        waitFor(() -> mTest.server.requests().contains("GET /images/96x96/ccs_2.png"));

        // Asked for while the placements' interstitials still wait for the login library
        Activity game = mTest.game.get();
        // Bounds sized by 0.2 and anchored at the top right of the game.
        bfgRect bounds = bfgManager.sharedInstance().createCcsButtonBounds(game, 0.2f, bfgAnchorLocation.RIGHT, bfgAnchorLocation.TOP);
        bfgManager.sharedInstance().showCcsButton(game, bounds, "main_menu");
        assertFalse(bfgManager.sharedInstance().isShowingCcsButton());
        loginStatusReported();
        waitFor(() -> bfgManager.sharedInstance().isShowingCcsButton());
        assertTrue(bfgManager.sharedInstance().isShowingCcsButton());
        // The window's position and size are rebuilt into a Rect to compare with the requested
        // bounds.
        WindowManager.LayoutParams at = ShadowDialog.getLatestDialog().getWindow().getAttributes();
        assertEquals(bounds.getRect(), new Rect(at.x, at.y, at.x + at.width, at.y + at.height));
        assertTrue("shakes", animation() instanceof RotateAnimation);
        // The first report is awaited before the pause, so the final count also shows that showing
        // the button again on resume was not reported again.
        waitFor(() -> trackingReports(mTest) == 1);

        // Hidden while the game is paused, back when it resumes, and not reported again
        mTest.game.pause();
        assertFalse(bfgManager.sharedInstance().isShowingCcsButton());
        mTest.game.resume();
        assertTrue(bfgManager.sharedInstance().isShowingCcsButton());

        ImageView first = buttonImage();
        first.performClick();
        ActivityController<bfgInterstitialActivity> ad = interstitial();
        // The game is paused as the interstitial covers it; the button must be hidden while the
        // next-placement index advances.
        mTest.game.pause();
        waitFor(() -> bfgSettings.getInteger("bfg_ccs_next_placement_index", 0) == 1);
        assertFalse(bfgManager.sharedInstance().isShowingCcsButton());
        // The tap at TOP_LEFT ends the interstitial.
        tap(ad.get(), TOP_LEFT);
        mTest.game.resume();
        // The interstitial is torn down after the game resumes, the order a device follows when
        // returning.
        ad.pause().stop().destroy();
        waitFor(() -> bfgManager.sharedInstance().isShowingCcsButton());
        assertTrue("the next placement's button bounces", animation() instanceof ScaleAnimation);
        // Button shown and tapped, interstitial shown and closed, next button shown
        waitFor(() -> trackingReports(mTest) == 6);
        assertEquals(6, trackingReports(mTest));

        // Hiding the button directly leaves nothing showing.
        bfgManager.sharedInstance().hideCcsButton(game);
        assertFalse(bfgManager.sharedInstance().isShowingCcsButton());
    }
}
