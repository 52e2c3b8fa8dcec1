/*
 * Tests taking over an account that another game on the device shares through the sticky cross-app
 * broadcast. The account is signed in on the server and shared before the game is created, so
 * startup adopts it without requesting an anonymous session. The later steps call
 * checkCrossAppLogin directly. They show that an explicit logout is not undone, that an anonymous
 * game takes a shared signed-in account, and that a shared anonymous account does not replace a
 * signed-in one. Each step builds on the state the one before leaves, so their order matters.
 */
package co.midalor.sdk;

import static co.midalor.sdk.RaveTests.complete;
import static co.midalor.sdk.RaveTests.post;
import static co.midalor.sdk.RaveTests.usertoken;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import co.midalor.sdk.internal.RaveCommonManager;
import co.midalor.sdk.internal.cal.CALBroadcastSupport;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrossAppLoginTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void accountSignedInByAnotherGameIsTakenOver() throws Exception {
        // The game is constructed but not yet created, so the broadcast is in place before startup
        // reads it.
        mTest = new TestGame(new JsonObject());
        mTest.server.login().addAccount("ada@example.com", "s3cret", "Ada");
        // Logs in through the server directly, as the other game would, to learn the account's
        // uuid.
        String ada = post("/auth/login", "{\"plugin\":\"BigFish\",\"token\":\"" + usertoken("ada@example.com", "s3cret") + "\"}")
                .getAsJsonObject("user").get("uuid").getAsString();
        shareFromAnotherGame(ada, false);

        mTest.create();
        TestGame.idleUntil(MidaLor::isLoggedIn);
        assertEquals(ada, MidaLor.getCurrentUser().getUuid());
        assertTrue(MidaLor.isAuthenticated());
        // The absence of an anonymous-session request shows that startup used the shared account.
        assertFalse(mTest.server.requests().contains("POST /auth/anonymous"));

        RaveCommonManager common = MidaLor.getManager().getCommonManager();
        // After logout the same sticky broadcast is still present, yet the check leaves the player
        // a guest.
        assertNull(complete(MidaLor.authenticationManager::logOut));
        assertNull(complete(common::checkCrossAppLogin));
        assertTrue("signed out stays signed out", MidaLor.getCurrentUser().isGuest());

        // Shares the account again with a new last_modified, and this time the anonymous game
        // takes it.
        shareFromAnotherGame(ada, false);
        assertNull(complete(common::checkCrossAppLogin));
        assertEquals("an anonymous game takes a signed-in account", ada, MidaLor.getCurrentUser().getUuid());
        assertTrue(MidaLor.isAuthenticated());

        // Creates an anonymous account on the server and shares it flagged as anonymous.
        shareFromAnotherGame(post("/auth/anonymous", "{}").getAsJsonObject("user").get("uuid").getAsString(), true);
        assertNull(complete(common::checkCrossAppLogin));
        assertEquals("an anonymous account does not replace a signed-in one", ada, MidaLor.getCurrentUser().getUuid());

        // With this property set, Robolectric validates the export flags of registered receivers,
        // and constructing CALBroadcastSupport must not throw under it. finally clears the
        // property so later tests run without the check.
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            new CALBroadcastSupport(RuntimeEnvironment.getApplication());
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    /** Shares the account as another game of the device does, in its sticky broadcast. */
    private static void shareFromAnotherGame(String uuid, boolean anonymous) {
        // The payload names the local test server and a different app package, and last_modified
        // is the current time in milliseconds.
        JsonObject data = new JsonObject();
        data.addProperty("server", "http://127.0.0.1:18765");
        data.addProperty("uuid", uuid);
        data.addProperty("username", anonymous ? "" : "Ada");
        data.addProperty("displayname", anonymous ? "Guest" : "Ada");
        data.addProperty("is_anonymous", anonymous);
        data.addProperty("last_modified", System.currentTimeMillis());
        data.addProperty("app", "com.telvator.othergame");
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent("co.midalor.sdk.cal.BROADCAST").putExtra("data", data.toString()));
        // Runs the queued main-thread work so that receivers have handled the broadcast before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
