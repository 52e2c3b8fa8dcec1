/*
 * Drives the account-info scene under Robolectric against the server started by SceneTests. The
 * tests open the scene and work its fields and buttons by their names through the SceneTests
 * helpers. They then check the scene's views, the alerts it shows, the results its listener gets,
 * the current user and the requests the server recorded. One test follows a good edit, save and
 * sign-out; the other makes the save fail by stopping the server.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.SceneTests.alert;
import static co.midalor.bigfishscenepack.SceneTests.pictureWidth;
import static co.midalor.bigfishscenepack.SceneTests.scene;
import static co.midalor.bigfishscenepack.SceneTests.tap;
import static co.midalor.bigfishscenepack.SceneTests.text;
import static co.midalor.bigfishscenepack.SceneTests.type;
import static co.midalor.bigfishscenepack.SceneTests.view;
import static co.midalor.bigfishscenepack.SceneTests.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import co.midalor.bigfishscenepack.ui.scene.impl.RaveAccountInfoScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignOutScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCallbackResult;

import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AccountInfoSceneTest {
    /**
     * Set by each test; tearDown stops it after every test.
     */
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void accountShowsThePlayerSavesANameAndAPictureAndSignsOut() throws Exception {
        mTest = SceneTests.startGame();
        SceneTests.signInAda();
        Activity game = mTest.game.get();
        List<RaveCallbackResult> results = new ArrayList<>();
        RaveAccountInfoScene account = new RaveAccountInfoScene(game);
        account.setSceneCompleteListener((result, signUpData, e) -> results.add(result));
        account.show();
        assertEquals("ada@example.com", text("email-address-label"));
        assertEquals("Ada", text("login-email-field"));
        assertFalse("no error line on open", visible("primary-email-error"));
        // 48 is the width the scene shows before any picture is picked.
        assertEquals("the default picture", 48, pictureWidth("primary-profile-picture-view"));

        view("profile-picture-widget").performClick();
        // Tapping the picture widget must start a content picker for a result; that request is
        // answered below.
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // An 8x8 PNG, so pictureShows can tell the picked picture from the 48-wide default by its
        // width.
        File picture = File.createTempFile("picture", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertTrue("the picked picture shows", pictureShows());

        type("login-email-field", "Bo");
        tap("Save");
        // A two-character name is refused: the error line appears.
        assertTrue("a name of 2 characters", visible("primary-email-error"));

        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The network is off only for this save, then put back. The expected alert proves the
        // scene checks the connection before it sends.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        type("login-email-field", "Captain Ada");
        tap("Save");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals("No internet connection. Please connect and try again.", alert());

        // With the network back, the same edits are saved. The test waits until the listener has
        // received a result.
        tap("Save");
        TestGame.idleUntil(() -> !results.isEmpty());
        assertEquals("Captain Ada", MidaLor.getCurrentUser().getDisplayName());
        assertTrue(mTest.server.requests().contains("PUT /me/picture"));
        assertEquals("[RESULT_SUCCESSFUL]", results.toString());

        // A new scene must show the picture the server now holds, not the one picked in this
        // scene.
        new RaveAccountInfoScene(game).show();
        assertTrue("the server's picture shows", pictureShows());
        assertEquals("Captain Ada", text("login-email-field"));

        // The first Sign Out opens the confirming scene; the second tap, made in that scene, signs
        // out and closes both.
        tap("Sign Out");
        assertTrue(scene() instanceof RaveSignOutScene);
        tap("Sign Out");
        TestGame.idleUntil(() -> scene() == null);
        assertNull("the sign-out and account scenes closed", scene());
        assertFalse(MidaLor.isAuthenticated());
        assertTrue(MidaLor.getCurrentUser().isGuest());
    }

    @Test
    public void aSaveThatFailsLeavesTheSceneOpenWithTheEdits() throws Exception {
        // No sign-in here, so the save is made as the user startGame leaves current.
        mTest = SceneTests.startGame();
        String name = MidaLor.getCurrentUser().getDisplayName();
        List<RaveCallbackResult> results = new ArrayList<>();
        RaveAccountInfoScene account = new RaveAccountInfoScene(mTest.game.get());
        account.setSceneCompleteListener((result, signUpData, e) -> results.add(result));
        account.show();
        // With the server stopped, the save fails with the same alert text as when the device is
        // offline.
        mTest.server.stop();
        type("login-email-field", "Captain Ada");
        tap("Save");
        TestGame.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No internet connection. Please connect and try again.", alert());
        // After a failed save, the scene stays open with the typed name, and the user and listener
        // are unchanged.
        assertEquals(account, scene());
        assertEquals("Captain Ada", text("login-email-field"));
        assertEquals(name, MidaLor.getCurrentUser().getDisplayName());
        assertTrue("no completion result", results.isEmpty());
        mTest.game.get().onBackPressed();
        assertNull("after a failed save, Back closes the scene", scene());
    }

    /**
     * Waits for the picture loader, whose completions wait on the clock, which advances here.
     */
    private static boolean pictureShows() throws Exception {
        // At most 40 rounds, each moving the looper clock 250 ms, about 10 s of looper time in
        // all. The 20 ms real sleeps give the loader's background work time to finish.
        for (int i = 0; i < 40 && pictureWidth("primary-profile-picture-view") != 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        return pictureWidth("primary-profile-picture-view") == 8;
    }
}
