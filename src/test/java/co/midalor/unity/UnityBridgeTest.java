/*
 * Calls BigFishStatics entry points as Unity would, each from its own thread, and checks the scene
 * it opens and the messages it sends back. The first part runs init, login, sign-up and account
 * info, then compares every message sent. After a reset, the second part registers a cross-app
 * login listener and sends a sticky broadcast naming Ada's uuid. The cross-app check then switches
 * the current user to Ada and notifies the listener.
 */
package co.midalor.unity;

import static co.midalor.bigfishscenepack.SceneTests.scene;
import static co.midalor.bigfishscenepack.SceneTests.tap;
import static co.midalor.bigfishscenepack.SceneTests.type;
import static co.midalor.bigfishscenepack.SceneTests.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import co.midalor.bigfishscenepack.SceneTests;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveTests;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /** Calls the bridge from another thread, as Unity's does, then runs the main thread. */
    static void fromUnity(Runnable call) throws Exception {
        // join waits for the bridge call to return on its own thread, and idling then runs
        // whatever it posted to the main looper.
        Thread unity = new Thread(call);
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages sent to Unity, as "object.method(message)". */
    static String sent() {
        StringBuilder text = new StringBuilder();
        // Each entry holds the object, the method and the message, in that order.
        for (String[] message : UnityPlayer.sentMessages) {
            text.append(message[0]).append('.').append(message[1]).append('(').append(message[2]).append(") ");
        }
        // trim drops the trailing space, and the result is empty if nothing was sent.
        return text.toString().trim();
    }

    @Test
    public void eachCallOpensItsSceneOrRunsItsCheckAndSendsItsResult() throws Exception {
        mTest = SceneTests.startGame();
        UnityPlayer.currentActivity = mTest.game.get();
        fromUnity(() -> BigFishStatics.BigFishInitialize("Game", "OnInit", "1"));
        fromUnity(() -> BigFishStatics.BigFishShowLoginScene("Game", "OnLogin", "2"));
        assertTrue(scene() instanceof RaveLoginScene);
        // While the login scene shows, it takes the back key, so the activity does not finish.
        mTest.game.get().onBackPressed();
        assertFalse("the scene takes the back key", mTest.game.get().isFinishing());

        fromUnity(() -> BigFishStatics.BigFishShowSignUpEmailScene("Game", "OnSignUp", "3"));
        type("login-email-field", "dee@example.com");
        type("login-password-field", "dee123");
        type("birth-year-field", "1990");
        ((CheckBox) view("newsletter-checkbox")).setChecked(true);
        tap("Create Account");
        TestGame.idleUntil(() -> scene() instanceof RaveWelcomeScene);
        tap("Done");

        fromUnity(() -> BigFishStatics.BigFishShowAccountInfoScene("Game", "OnAccount", "4"));
        assertTrue(scene() instanceof RaveAccountInfoScene);
        tap("Close");
        // Each message starts with the id given to its call, followed by "|".
        assertEquals("Game.OnInit(1|) Game.OnLogin(2|1|NULL|) "
                + "Game.OnSignUp(3|0|true<BigFishSignUpData>true<BigFishSignUpData>1990|) Game.OnAccount(4|1|NULL|)", sent());

        // The scenes and messages are reset so that the second sent() comparison covers only the
        // cross-app login calls.
        SceneTests.reset();
        UnityPlayer.sentMessages.clear();
        fromUnity(() -> BigFishStatics.MidaLorRegisterCALEventListener("Game", "OnCAL", "7"));
        String ada = RaveTests.post("/auth/login", "{\"plugin\":\"BigFish\",\"token\":\""
                + RaveTests.usertoken("ada@example.com", "s3cret") + "\"}").getAsJsonObject("user").get("uuid").getAsString();
        JsonObject shared = new JsonObject();
        shared.addProperty("uuid", ada);
        shared.addProperty("is_anonymous", false);
        // The broadcast is sticky, so it is still there for the check that the next call runs.
        mTest.game.get().getApplicationContext().sendStickyBroadcast(
                new Intent("co.midalor.sdk.cal.BROADCAST").putExtra("data", shared.toString()));
        fromUnity(() -> BigFishStatics.MidaLorCheckCrossAppLogin("Game", "OnCheck", "8"));
        // Exactly two messages are expected: the listener's OnCAL and the check's OnCheck.
        TestGame.idleUntil(() -> UnityPlayer.sentMessages.size() == 2);
        assertEquals("another game's player took over", ada, MidaLor.getCurrentUser().getUuid());
        assertEquals("Game.OnCAL(7|CALUserChanged) Game.OnCheck(8|)", sent());
        assertNull(scene());
        // With no scene left, the back key reaches the activity and finishes it.
        mTest.game.get().onBackPressed();
        assertTrue("with no scene, back closes the game", mTest.game.get().isFinishing());
    }
}
