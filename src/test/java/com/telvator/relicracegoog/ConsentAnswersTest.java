/*
 * Drives one optional ads policy through the consent dialog and checks what accepting it produces:
 * the policy listener calls, the accepted and declined control lists, and the reports the fake
 * consent server receives. The listener is registered before the game exists so that it hears the
 * flow start. TestGame's server supplies the policy payload and collects the reports.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.ConsentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentAnswersTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        // Runs after every test, so the game built inside the test body is always stopped.
        mTest.stop();
    }

    @Test
    public void answerIsStoredToldAndReported() throws Exception {
        Listener listener = new Listener();
        Listener later = new Listener();
        // Added before create so the willShow call on the first fetch is not missed.
        bfgManager.addPolicyListener(listener);
        mTest = new TestGame(new JsonObject());
        mTest.server.consent().setPolicies(BUNDLE, "[" + optional("ads-v1", "Ads") + "]");
        mTest.create();
        mTest.game.start().resume();
        ActivityController<bfgGdprDialogHost> host = host();
        awaitPolicy(host, "Ads");
        assertEquals(Collections.singletonList("willShow"), listener.calls);
        assertTrue(bfgManager.isShowingPolicies());

        // A listener added mid-flow is told the flow is on; removed before the end, it is told
        // of the end when it is added again.
        bfgManager.addPolicyListener(later);
        bfgManager.removePolicyListener(later);

        // Accepting the only policy ends the flow, so the listener's second call is completed.
        click(host, R.id.gdpr_accept_button);
        TestGame.idleUntil(() -> listener.calls.size() == 2);
        assertEquals(Arrays.asList("willShow", "completed"), listener.calls);
        assertFalse(bfgManager.isShowingPolicies());
        assertTrue(bfgManager.didAcceptPolicyControl(ADS));
        assertEquals(Collections.singletonList(ADS), bfgManager.acceptedPolicyControls());
        assertTrue(bfgManager.declinedPolicyControls().isEmpty());
        // Added again after the flow ended, later is told both states at once and ends with the
        // same two calls listener got live.
        bfgManager.addPolicyListener(later);
        assertEquals(Arrays.asList("willShow", "completed"), later.calls);

        // Reports arrive in the background, so wait for both of them: shown when the page appears,
        // then accepted, carrying the policy id and the device id.
        TestGame.idleUntil(() -> mTest.server.consent().reports(BUNDLE).size() == 2);
        List<JsonObject> reports = mTest.server.consent().reports(BUNDLE);
        assertEquals(2, reports.size());
        assertEquals("shown", reports.get(0).get("action").getAsString());
        assertEquals("accepted", reports.get(1).get("action").getAsString());
        assertEquals("ads-v1", reports.get(1).get("policyId").getAsString());
        assertEquals(bfgUtils.bfgUDID(), reports.get(1).get("bfgudid").getAsString());
    }
}
