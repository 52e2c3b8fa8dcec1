/*
 * Checks that a display-name change pushed while the device has no active network fails with
 * RaveNoNetworkException, leaves the local user unchanged and sends nothing to the server. It then
 * checks that the queued change is sent once the network returns. Robolectric's connectivity
 * shadow turns the network off and on. A connectivity broadcast and an idle main looper lead to
 * the pending-actions service being started, and the test runs that service's intent by hand.
 */
package co.midalor.sdk;

import static co.midalor.sdk.RaveTests.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import co.midalor.sdk.core.RaveUsersManager.RaveUserChanges;
import co.midalor.sdk.internal.net.action.v2.pending.PendingActionsSendingService;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void nameChangedOfflineIsSentWhenTheNetworkReturns() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        mTest.game.start().resume();
        TestGame.idleUntil(MidaLor::isLoggedIn);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so that the same one can be restored after the offline
        // step.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        RaveUserChanges rename = new RaveUserChanges();
        rename.setDisplayName("Offline Ada");
        RaveException offline = complete(listener -> MidaLor.usersManager.pushUserChanges(rename, listener));
        assertTrue(offline instanceof RaveNoNetworkException);
        // The name stays the guest's, because nothing is applied locally until the server accepts
        // the change.
        assertEquals("Guest", MidaLor.getCurrentUser().getDisplayName());
        assertFalse(mTest.server.requests().contains("PUT /me"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The broadcast tells the library that the network is back, and idling the main looper
        // delivers it. After that the pending-actions service is expected to have been started.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        Intent sending = RaveTests.startedService(PendingActionsSendingService.class);
        // Robolectric does not run a started service by itself, so its intent is handled here, and
        // this is where PUT /me is sent.
        Robolectric.buildIntentService(PendingActionsSendingService.class, sending).handleIntent();
        assertTrue(mTest.server.requests().contains("PUT /me"));
        // Refreshing the user from the server shows that the queued name was stored there, not
        // only set locally.
        assertNull(complete(MidaLor.usersManager::updateCurrent));
        assertEquals("Offline Ada", MidaLor.getCurrentUser().getDisplayName());
    }
}
