/*
 * Starts the game with no active network and checks that the consent flow ends at once: the
 * listener hears only completed, and no policies request reaches the server. No dialog host is
 * started, the ads control counts as accepted and consent is not required.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.ConsentTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgGdpr.bfgGdprManager;
import com.telvator.bfglib.bfgManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ConsentOfflineTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void offlineStartCompletesOptedInWithoutAsking() throws Exception {
        // A null active network is how Robolectric's connectivity shadow reports the device
        // offline; it is set before the game is created.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Listener listener = new Listener();
        bfgManager.addPolicyListener(listener);
        mTest = new TestGame(new JsonObject());
        mTest.server.consent().setPolicies(BUNDLE, "[" + optional("ads-v1", "Ads") + "]");
        mTest.create();
        mTest.game.start().resume();
        // Waits for the first listener call. Because willShow never comes offline, that call has
        // to be completed.
        TestGame.idleUntil(() -> !listener.calls.isEmpty());

        assertEquals(Collections.singletonList("completed"), listener.calls);
        assertFalse(mTest.server.requests().contains(POLICIES_GET));
        assertNull("no dialog host", started());
        assertTrue(bfgManager.didAcceptPolicyControl(ADS));
        assertFalse(bfgGdprManager.getInstance().isConsentRequired());
    }
}
