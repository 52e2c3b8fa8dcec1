/*
 * Feeds the consent fetch payloads that break its rules and checks that the flow still ends
 * without showing any page. A mandatory policy that carries a control yields willShow then
 * completed, a closed progress host, an accepted ads control and no reports. A policy whose config
 * lacks optional makes the next start log policyError telemetry and leaves consent not required.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.ConsentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConsentInvalidPoliciesTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void policyBreakingTheRulesEndsTheFlowOptedIn() throws Exception {
        Listener listener = new Listener();
        bfgManager.addPolicyListener(listener);
        mTest = new TestGame(new JsonObject());
        // A mandatory policy may not carry controls
        mTest.server.consent().setPolicies(BUNDLE, "[" + mandatory("terms-v1", "Terms", "[]") + ","
                + policy("ads-v1", "Ads", "[]", "", "[\"" + ADS + "\"]", false) + "]");
        mTest.create();
        mTest.game.start().resume();
        // Waits for both listener calls, since the flow ends on its own with no click.
        TestGame.idleUntil(() -> listener.calls.size() == 2);

        assertEquals(Arrays.asList("willShow", "completed"), listener.calls);
        assertTrue(mTest.server.requests().contains(POLICIES_GET));
        ActivityController<bfgGdprDialogHost> host = host();
        assertTrue("the progress host is closed", host.get().isFinishing());
        assertTrue(bfgManager.didAcceptPolicyControl(ADS));
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
        assertTrue("no policy was shown", mTest.server.consent().reports(BUNDLE).isEmpty());

        // A policy whose config leaves out "optional" fails the payload too: the next start's
        // fetch is reported as an error and keeps no policy for later
        mTest.server.consent().setPolicies(BUNDLE, "[" + mandatory("terms-v2", "Terms", "[]") + ","
                + mandatory("privacy-v1", "Privacy", "[]").replace("{\"optional\":false}", "{}") + "]");
        host.pause().stop().destroy();
        mTest.game.pause().stop().restart().resume();
        // The count covers every error event the test server has received, so it includes events
        // from both starts.
        TestGame.idleUntil(() -> policyErrors() == 2);
        assertEquals(2, policyErrors());
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
    }

    /**
     * Counts error events whose JSON text contains policyError anywhere, as a plain substring
     * match.
     */
    private long policyErrors() {
        return mTest.server.telemetry().events("error").stream().filter(e -> e.toString().contains("policyError")).count();
    }
}
