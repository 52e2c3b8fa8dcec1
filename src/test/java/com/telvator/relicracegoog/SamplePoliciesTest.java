/*
 * Checks that when the gdpr setting asks for sample policies, the consent dialog shows the sample
 * terms rather than the policy the server offers. It also checks that accepting them clears the
 * consent requirement, stores the acceptance locally, and sends no consent request to the server.
 * The dialog helpers come from the statically imported consent support class.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.ConsentTestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class SamplePoliciesTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void samplePoliciesComeFromTheRawResourceAndAreNotReported() throws Exception {
        Hashtable<String, Object> gdpr = new Hashtable<>();
        gdpr.put("useSamplePolicies", true);
        // Set before the activity is created, because creating it starts the library.
        bfgSettings.set("gdpr", gdpr);
        mTest = new TestGame(new JsonObject());
        // The server offers a different policy, so seeing the sample title shows its list was not
        // used.
        mTest.server.consent().setPolicies(BUNDLE, "[" + mandatory("terms-v1", "Terms", "[]") + "]");
        mTest.create();
        mTest.game.start().resume();
        ActivityController<bfgGdprDialogHost> host = host();
        awaitPolicy(host, "Sample Terms of Use");
        click(host, R.id.gdpr_accept_button);
        TestGame.idleUntil(() -> host.get().isFinishing());

        assertTrue(host.get().isFinishing());
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
        // Acceptance is stored under the sample policy's id, prefixed with "sample-".
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("gdpr", 0).getBoolean("gdpr_id_sample-terms-v1", false));
        for (String request : mTest.server.requests()) {
            // The request is the failure message, so a failed check names the request that reached
            // the server.
            assertFalse(request, request.contains("/consent-"));
        }
    }
}
