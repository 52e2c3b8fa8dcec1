package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.PlacementTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgGraphics.bfgRect;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Button requests made before the configuration arrives, and a placement withdrawn later. */
@RunWith(RobolectricTestRunner.class)
public class CcsButtonRequestsTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    private static boolean showing() {
        return bfgManager.sharedInstance().isShowingCcsButton();
    }

    @Test
    public void earlyRequestWaitsForTheConfigurationAndAWithdrawnPlacementGivesWayToTheNext() throws Exception {
        mTest = new TestGame(new JsonObject());
        mTest.server.placements().setCcsPlacements(BUNDLE, ccsPlacements("ccs_1 shake", "ccs_2 bounce"));
        mTest.server.placements().setScenario(GAME, "ccs_1", scenario("scn-ccs1", "HARD_CLOSE"));
        mTest.server.placements().setScenario(GAME, "ccs_2", scenario("scn-ccs2", "HARD_CLOSE"));
        // A slow configuration, and a second button image slower still
        mTest.server.placements().delay("/ccs/config/", 3000);
        mTest.server.placements().delay("/images/96x96/ccs_2", 5000);
        mTest.create();
        mTest.game.start().resume().visible();
        loginStatusReported();

        // The game asks before the configuration has arrived: the button shows once it has
        Activity game = mTest.game.get();
        bfgRect bounds = new bfgRect(10, 20, 64, 64);
        bfgManager.sharedInstance().showCcsButton(game, bounds);
        // The configuration is still delayed, so the request must not show the button yet.
        assertFalse(showing());
        waitFor(() -> showing());
        assertTrue(showing());
        assertNotNull(((BitmapDrawable) buttonImage().getDrawable()).getBitmap());

        // Its placement is withdrawn: the tap ends in an error alert, and after it the next
        // placement's button shows once its image has come.
        mTest.server.placements().removeScenario(GAME, "ccs_1");
        buttonImage().performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(showing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> showing());
        assertTrue(showing());
        // Exactly one request for the ccs_2 image: the delayed fetch is reused, not repeated, when
        // its button is needed.
        assertEquals("ccs_2 image", 1, mTest.server.requests().stream().filter(r -> r.endsWith("/ccs_2.png")).count());
        assertNotNull(((BitmapDrawable) buttonImage().getDrawable()).getBitmap());
    }
}
