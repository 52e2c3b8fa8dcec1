package co.midalor.bigfishscenepack;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSceneContext;
import co.midalor.sdk.RaveTests;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.xmlscene.util.XMLSceneUtils;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Test helper for the account scenes: the game started with Ada's e-mail account on the server,
 * and the player's hands on the scene on top.
 */
public class SceneTests {

    /** Starts and resumes the game, which starts the library and the scene pack. */
    public static TestGame startGame() throws Exception {
        // Ada's account is added after the game starts and before the session check, so every test
        // finds her on the server.
        TestGame test = new TestGame(new JsonObject()).create();
        test.game.start().resume();
        test.server.login().addAccount("ada@example.com", "s3cret", "Ada");
        TestGame.idleUntil(MidaLor::isLoggedIn);
        return test;
    }

    /** Closes the scenes and signs the player out, as a fresh start of a test method. */
    public static void reset() throws Exception {
        // Scenes close before the log-out, so no scene from the last test stays on top.
        MidaLor.getManager().getSceneViewManager().dismissAll();
        if (MidaLor.isAuthenticated()) {
            // assertNull fails the reset if the log-out completes with anything but null.
            assertNull(RaveTests.complete(MidaLor.authenticationManager::logOut));
        }
    }

    /** Signs Ada in through the scenes' "BigFish" plugin. */
    public static void signInAda() throws Exception {
        ((BFIDConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish"))
                .cacheToken(RaveTests.usertoken("ada@example.com", "s3cret"));
        // Signs in with the token cached just above.
        assertNull(RaveTests.complete(listener -> MidaLor.authenticationManager.loginWith("BigFish", listener)));
    }

    public static SceneContextView top() {
        // Dialogs are passed over, so an open alert does not hide the scene beneath it.
        return MidaLor.getManager().getSceneViewManager().getTopNonDialogView();
    }

    public static RaveSceneContext scene() {
        // Null when no scene is showing; the tests use this to check that every scene closed.
        return top() == null ? null : top().getSceneContext();
    }

    public static View view(String xmlId) {
        // Searches the top scene only; visible and text expect the id to be there.
        return XMLSceneUtils.findXMLViewById(top(), xmlId);
    }

    public static boolean visible(String xmlId) {
        return view(xmlId).getVisibility() == View.VISIBLE;
    }

    /** The width of the picture the image view draws: 48 for the default picture, 8 for the tests' pictures. */
    public static int pictureWidth(String xmlId) {
        Drawable picture = ((ImageView) view(xmlId)).getDrawable();
        // 0 when the view has no picture.
        return picture == null ? 0 : ((BitmapDrawable) picture).getBitmap().getWidth();
    }

    public static String text(String xmlId) {
        return ((TextView) view(xmlId)).getText().toString();
    }

    /**
     * Sets the text directly, with no key events.
     */
    public static void type(String xmlId, String text) {
        ((EditText) view(xmlId)).setText(text);
    }

    /** Taps the button of the top scene showing this text, then runs what is due on the main thread. */
    public static void tap(String text) {
        View button = find(top(), text);
        assertNotNull("a button \"" + text + "\"", button);
        button.performClick();
        // Idling runs the work the click posted on the main thread; work running elsewhere still
        // needs TestGame.idleUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        // Only a clickable TextView whose text equals the label matches; the search goes
        // depth-first, and the first child in order wins.
        if (view instanceof TextView && view.hasOnClickListeners() && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The message of the alert shown last, which is then closed; null when none is showing. */
    public static String alert() {
        // The latest alert is returned even after it has closed, so isShowing filters it out;
        // after dismiss, the next call gives null until a new alert opens.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        dialog.dismiss();
        return ((TextView) shadowOf(dialog).getView()).getText().toString();
    }
}
