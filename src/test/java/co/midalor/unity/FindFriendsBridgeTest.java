/*
 * Drives the find-friends scene through the Unity bridge with Ada signed in. The first call shows
 * the scene unconnected, and tapping the Facebook button posts a connection and closes the scene.
 * The second call shows the scene already connected. Both calls report to Game.OnFriends with
 * their own ids.
 */
package co.midalor.unity;

import static co.midalor.bigfishscenepack.SceneTests.scene;
import static co.midalor.bigfishscenepack.SceneTests.tap;
import static co.midalor.bigfishscenepack.SceneTests.visible;
import static co.midalor.unity.UnityBridgeTest.fromUnity;
import static co.midalor.unity.UnityBridgeTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import co.midalor.bigfishscenepack.SceneTests;
import co.midalor.bigfishscenepack.ui.scene.impl.FindFriendsScene;

import com.telvator.relicracegoog.TestGame;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindFriendsBridgeTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void findFriendsConnectsFacebookAndTellsUnity() throws Exception {
        mTest = SceneTests.startGame();
        // The test game's activity stands as Unity's current activity for the bridge calls below.
        UnityPlayer.currentActivity = mTest.game.get();
        SceneTests.signInAda();
        fromUnity(() -> BigFishStatics.BigFishShowFindFriendsScene("Game", "OnFriends", "5"));
        assertTrue(scene() instanceof FindFriendsScene);
        // Waiting for the connected view to be hidden means the scene has settled on the
        // not-connected state.
        TestGame.idleUntil(() -> !visible("friends-connected"));
        tap("Find Friends with Facebook");
        TestGame.idleUntil(() -> scene() == null);
        assertTrue(mTest.server.requests().contains("POST /me/connections"));

        fromUnity(() -> BigFishStatics.BigFishShowFindFriendsScene("Game", "OnFriends", "6"));
        TestGame.idleUntil(() -> !visible("connect-to-facebook-options"));
        assertTrue("connected already", visible("friends-connected"));
        tap("Done");
        // Each message carries the id passed as the call's last argument, followed by "|".
        assertEquals("Game.OnFriends(5|) Game.OnFriends(6|)", sent());
        assertTrue(BigFishStatics.BigFishShouldShowFindFriendsScene());
    }
}
