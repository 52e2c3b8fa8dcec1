/*
 * Checks that a game created with no saved session gets an anonymous user from the server. It also
 * checks that the session is stored, so a new mediator over the same database restores it, and
 * that refreshing the current user keeps the same id. Last, it checks that telemetry parameters
 * carry that id. The game is stopped after the test.
 */
package co.midalor.sdk;

import static co.midalor.sdk.RaveTests.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUser.RaveUserState;
import co.midalor.sdk.internal.RaveSessionMediator;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgreporting.bfgMTSWrapperParams;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnonymousSessionTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void deviceGetsAnAnonymousSessionWhoseIdReachesTelemetry() throws Exception {
        // Passing the event to create lets received report it, so the wait below ends once the id
        // change has been announced.
        mTest = new TestGame(new JsonObject()).create(bfgRaveInternal.BFG_RAVE_ID_CHANGED);
        TestGame.idleUntil(() -> mTest.received(bfgRaveInternal.BFG_RAVE_ID_CHANGED));
        assertTrue(mTest.server.requests().contains("POST /auth/anonymous"));
        RaveUser user = MidaLor.getCurrentUser();
        // The id is exactly 32 letters or digits.
        assertTrue(user.getUuid().matches("[0-9a-zA-Z]{32}"));
        assertEquals("Guest", user.getDisplayName());
        assertEquals(RaveUserState.ANONYMOUS, user.getUserState());

        // A new mediator over the same DAO session reads back what a later start of the app would
        // find.
        RaveSessionMediator nextStart = new RaveSessionMediator();
        nextStart.setDaoSession(MidaLor.getManager().getMediator().getDaoSession());
        nextStart.restoreSession();
        assertEquals("kept for the next start", user.getUuid(), nextStart.getCurrentUser().getUuid());
        assertEquals(RaveUserState.ANONYMOUS, nextStart.getCurrentUser().getUserState());

        // Refreshing fetches /me and must leave the uuid unchanged.
        assertNull(complete(MidaLor.usersManager::updateCurrent));
        assertEquals(user.getUuid(), MidaLor.getCurrentUser().getUuid());
        assertTrue(mTest.server.requests().contains("GET /me"));

        bfgMTSWrapperParams telemetry = new bfgMTSWrapperParams();
        // Filling the default values reads the current user's id into raveId.
        telemetry.populateWithDefaultValues();
        assertEquals(user.getUuid(), telemetry.raveId);
    }
}
