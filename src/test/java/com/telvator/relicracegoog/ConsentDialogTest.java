/*
 * Walks the consent dialog through a mandatory policy with one opt-in checkbox and then an
 * optional ads policy. It checks the text each page shows and that Accept is refused until the box
 * is ticked. It also checks that the tick survives activity recreation, and that declining the
 * optional policy closes the host and records the control as declined.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.ConsentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /**
     * Takes the opt-in checkbox as the content layout's child at index 1, so the cast holds only
     * while the box sits in that position.
     */
    private CheckBox checkbox(ActivityController<bfgGdprDialogHost> host) {
        LinearLayout content = host.get().findViewById(R.id.gdpr_content);
        return (CheckBox) content.getChildAt(1);
    }

    @Test
    public void policiesShowOneAfterAnotherAndAreAcceptedOrDeclined() throws Exception {
        mTest = new TestGame(new JsonObject());
        mTest.server.consent().setPolicies(BUNDLE, "[" + mandatory("terms-v1", "Terms", "[\"I have read the terms\"]")
                + "," + optional("ads-v1", "Ads") + "]");
        mTest.create();
        mTest.game.start().resume();
        ActivityController<bfgGdprDialogHost> host = host();
        awaitPolicy(host, "Terms");
        // The counter reads position over total: page 1 of the 2 policies fetched.
        assertEquals("1/2", text(host, R.id.gdpr_dialog_number));
        assertEquals("The Terms policy.", text(host, R.id.gdpr_message).trim());
        assertEquals("Read and tick to go on", text(host, R.id.gdpr_instructions));
        assertEquals("I have read the terms", checkbox(host).getText().toString());
        // A mandatory policy is built with an empty decline text, and its decline button is
        // hidden.
        assertEquals(View.GONE, host.get().findViewById(R.id.gdpr_decline_button).getVisibility());

        // Accept with the box unticked is refused and the instructions turn red
        click(host, R.id.gdpr_accept_button);
        TestGame.idleUntil(() -> true);
        assertEquals(0xFFD0001B, ((ColorDrawable) host.get().findViewById(R.id.gdpr_instructions).getBackground()).getColor());
        // The title is still Terms, so the refused Accept did not move on to the next policy.
        assertEquals("Terms", text(host, R.id.gdpr_title));

        // The ticked box survives a rotation
        checkbox(host).setChecked(true);
        // recreate destroys and rebuilds the activity as a rotation does, so the tick has to carry
        // over to the rebuilt views.
        host.recreate();
        TestGame.idleUntil(() -> true);
        assertTrue(checkbox(host).isChecked());
        click(host, R.id.gdpr_accept_button);
        awaitPolicy(host, "Ads");
        assertEquals("2/2", text(host, R.id.gdpr_dialog_number));
        assertEquals("No thanks", text(host, R.id.gdpr_decline_button));
        // The ads control is not counted as accepted while its optional policy is still unanswered
        // on this first fetch.
        assertTrue("an optional policy on the first fetch: no opt-in", bfgManager.acceptedPolicyControls().isEmpty());

        // Declining the last policy finishes the host, ends the flow and puts ADS in the declined
        // list.
        click(host, R.id.gdpr_decline_button);
        TestGame.idleUntil(() -> host.get().isFinishing());
        assertTrue(host.get().isFinishing());
        assertEquals(Collections.singletonList(ADS), bfgManager.declinedPolicyControls());
        assertFalse(bfgManager.didAcceptPolicyControl(ADS));
        assertFalse(bfgManager.isShowingPolicies());
    }
}
