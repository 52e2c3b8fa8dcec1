/*
 * Checks that the login library is not initialized before the test game exists. It then checks
 * that creating the game sets up settings, the local database, the API controllers and the server
 * gateway. Finally it checks that starting, pausing and resuming the game's activity move the
 * scene view manager between STARTED and STOPPED.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.sdk.internal.net.action.v2.CommonApiController;
import co.midalor.sdk.internal.net.action.v2.me.MeApiController;
import co.midalor.sdk.internal.net.action.v2.users.UserApiController;
import co.midalor.sdk.ui.RaveSceneViewManager.ViewManagerState;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RaveStartTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void loginLibraryStartsWithTheLibraryAndFollowsTheActivity() throws Exception {
        // These checks must come before TestGame is created. Asking for the Rave id then answers
        // null without throwing.
        assertFalse(MidaLor.isInitialized());
        assertNull("no Rave id, and no failure, before the start", MidaLor.getVolatileRaveId());

        mTest = new TestGame(new JsonObject()).create();
        assertTrue(MidaLor.isInitialized());
        assertEquals("http://127.0.0.1:18765", RaveSettings.get(RaveSettings.General.ServerURL));
        assertTrue(RaveSettings.getAsBoolean(RaveSettings.General.AutoCrossAppLogin));
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath("rave-core-db").exists());
        RaveSystemManager manager = MidaLor.getManager();
        assertNotNull(manager.getRegisteredController(MeApiController.class));
        assertNotNull(manager.getRegisteredController(UserApiController.class));
        assertNotNull(manager.getRegisteredController(CommonApiController.class));
        assertNotNull(manager.getServerGateway());

        // The manager learns the current activity once it is started and resumed.
        mTest.game.start().resume();
        assertSame(mTest.game.get(), manager.getCurrentActivity());
        assertEquals(ViewManagerState.STARTED, manager.getSceneViewManager().getState());
        // Pausing the activity stops the scene view manager, and resuming starts it again.
        mTest.game.pause();
        assertEquals(ViewManagerState.STOPPED, manager.getSceneViewManager().getState());
        mTest.game.resume();
        assertEquals(ViewManagerState.STARTED, manager.getSceneViewManager().getState());
    }
}
