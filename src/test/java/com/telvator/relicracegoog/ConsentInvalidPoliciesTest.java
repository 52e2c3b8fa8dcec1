package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.ConsentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        TestGame.idleUntil(() -> listener.calls.size() == 2);

        assertEquals(Arrays.asList("willShow", "completed"), listener.calls);
        assertTrue(mTest.server.requests().contains(POLICIES_GET));
        assertTrue("the progress host is closed", host().get().isFinishing());
        assertTrue(bfgManager.didAcceptPolicyControl(ADS));
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
        assertTrue("no policy was shown", mTest.server.consent().reports(BUNDLE).isEmpty());
    }
}
