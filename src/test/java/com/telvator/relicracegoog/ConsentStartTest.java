/*
 * Covers the consent fetch across three starts of one game. The first start fetches one mandatory
 * policy, shows it, and requires consent until it is accepted. The second fetches a changed list
 * in the background and starts no dialog. The third runs after the manager's context is set to the
 * application context by reflection; it starts the host in a new task and shows only the new
 * policy.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.ConsentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgGdpr.bfgGdprDialogHost;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConsentStartTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /**
     * Counts the recorded server requests equal to the policies GET, repeats included.
     */
    private int policyFetches() {
        return Collections.frequency(mTest.server.requests(), POLICIES_GET);
    }

    @Test
    public void firstStartFetchesAndRequiresConsentLaterStartsRecheck() throws Exception {
        mTest = new TestGame(new JsonObject());
        mTest.server.consent().setPolicies(BUNDLE, "[" + mandatory("terms-v1", "Terms", "[]") + "]");
        mTest.create();
        mTest.game.start().resume();

        ActivityController<bfgGdprDialogHost> host = host();
        awaitPolicy(host, "Terms");
        assertEquals(1, policyFetches());
        assertTrue(bfgManager.isShowingPolicies());
        assertTrue(bfgGdprManager.getInstance().isConsentRequired());
        // The fetched list holds no optional policy, so the ads control counts as accepted from
        // the start.
        assertTrue("no optional policy on the first fetch: opted in", bfgManager.didAcceptPolicyControl(ADS));
        click(host, R.id.gdpr_accept_button);
        TestGame.idleUntil(() -> host.get().isFinishing());
        host.pause().stop().destroy();
        assertEquals(false, bfgGdprManager.getInstance().isConsentRequired());

        // A new policy appears: the next start fetches it in the background and keeps it for the
        // session after.
        mTest.server.consent().setPolicies(BUNDLE, "[" + mandatory("terms-v1", "Terms", "[]") + ","
                + mandatory("privacy-v2", "Privacy", "[]") + "]");
        mTest.game.pause().stop().restart().resume();
        TestGame.idleUntil(() -> bfgGdprManager.getInstance().isConsentRequired());
        assertEquals(2, policyFetches());
        // started() only peeks, so null means the second start asked for no activity at all.
        assertNull(started());

        // The manager started with the application context, as its initialize documents, starts
        // the host in a new task
        Field context = bfgGdprManager.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(bfgGdprManager.getInstance(), RuntimeEnvironment.getApplication());
        mTest.game.pause().stop().restart().resume();
        TestGame.idleUntil(() -> started() != null);
        // The mask keeps only the new-task bit, so other flags on the intent do not affect the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<bfgGdprDialogHost> next = host();
        awaitPolicy(next, "Privacy");
        assertEquals(3, policyFetches());
        // terms-v1 was accepted earlier, so only Privacy is shown, and with one page the counter
        // is hidden.
        assertEquals(View.GONE, next.get().findViewById(R.id.gdpr_dialog_number).getVisibility());
    }
}
