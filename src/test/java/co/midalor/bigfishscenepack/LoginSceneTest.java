/*
 * Tests the e-mail login scene against the test server: field checks, the server's refusal, the
 * unreachable-server and no-network alerts, the forgot-password and sign-up scenes, and a player
 * who signs in while the scene is open. The first test starts one game and every test shares it.
 * SceneTests.reset before each test closes every scene and signs the player out, so each test
 * opens its own fresh login scene through showLogin. Outcomes are read from the scene-complete
 * listener, the alert text, the visibility of error views and the server's records.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.SceneTests.alert;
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
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.midalor.bigfishscenepack.ui.scene.impl.RaveForgotPasswordScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveAlreadyAuthenticatedException;
import co.midalor.sdk.RaveCallbackResult;

import com.telvator.bfglib.bfgSettings;
import com.telvator.relicracegoog.TestGame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginSceneTest {
    private static TestGame sTest;

    @Before
    public void startOnce() throws Exception {
        if (sTest == null) {
            sTest = SceneTests.startGame();
        }
        SceneTests.reset();
    }

    @AfterClass
    public static void stopServer() {
        sTest.stop();
    }

    /**
     * Builds the scene on the game's activity, shows it and returns it so that a test can attach a
     * listener. As the last test shows, the constructor throws RaveAlreadyAuthenticatedException
     * when a player is signed in, so reset must run first.
     */
    private RaveLoginScene showLogin() {
        RaveLoginScene login = new RaveLoginScene(sTest.game.get());
        login.show();
        return login;
    }

    @Test
    public void emailSignInChecksItsFieldsShowsTheServersRefusalAndWelcomesThePlayer() throws Exception {
        List<RaveCallbackResult> results = new ArrayList<>();
        // Collects every result the scene reports; the test expects exactly one, checked at its
        // end.
        showLogin().setSceneCompleteListener((result, signUpData, e) -> results.add(result));
        // An empty e-mail with the untouched password field brings up both primary error lines.
        type("login-email-field", "");
        tap("Sign In");
        assertTrue(visible("primary-email-error") && visible("primary-password-error"));

        type("login-email-field", "ada@example");
        // Both fields fail at once: an address with no top-level domain and a four-character
        // password.
        type("login-password-field", "abcd");
        tap("Sign In");
        assertTrue("a malformed e-mail", visible("primary-email-error"));
        assertTrue("four characters", visible("primary-password-error"));

        type("login-email-field", "ada@example.com");
        type("login-password-field", "wrong1");
        tap("Sign In");
        // The one-element array lets the lambda keep the text it polls for. alert() also closes
        // the dialog, so a message can be read only once.
        String[] refusal = new String[1];
        TestGame.idleUntil(() -> (refusal[0] = alert()) != null);
        assertEquals("the server's message", "Wrong password", refusal[0]);
        assertFalse(MidaLor.isAuthenticated());

        type("login-email-field", "bob@example.com");
        type("login-password-field", "s3cret");
        tap("Sign In");
        // An unknown e-mail shows the secondary error rather than an alert. The social buttons
        // become tappable again, which shows the login attempt has ended.
        TestGame.idleUntil(() -> visible("secondary-email-error"));
        assertTrue("no account has this e-mail", visible("secondary-email-error"));
        assertTrue("the login ended", socialSignInEnabled());

        type("login-email-field", "ada@example.com");
        type("login-password-field", "s3cret");
        tap("Sign In");
        TestGame.idleUntil(() -> scene() instanceof RaveWelcomeScene);
        assertTrue(MidaLor.isAuthenticated());
        // Waits further until the welcome scene's done section is hidden before reading the label
        // and the picture.
        TestGame.idleUntil(() -> !visible("sign-up-done"));
        assertEquals("Ada", text("user-id-label"));
        // SceneTests.pictureWidth gives 48 for the default picture and 8 for the tests' own
        // pictures, so 48 means no custom picture was loaded.
        assertEquals("the default picture", 48, SceneTests.pictureWidth("profile-pic"));
        // The plugin records the address of the last successful e-mail login.
        assertEquals("ada@example.com", BFIDConnectPlugin.getLastUsedEmailAddress());

        tap("Not Now");
        // Not Now closes every scene, and the listener has received exactly one success.
        assertNull("every scene closed", scene());
        assertEquals("[RESULT_SUCCESSFUL]", results.toString());
    }

    @Test
    public void aSignInThatGetsNoAnswerEndsTheLogin() throws Exception {
        // Keeps the configured server domain so that finally can restore it for the later tests,
        // which share the same game.
        Object server = bfgSettings.get("susi_serverdomain");
        // Port 1 on the loopback address refuses the connection, so the sign-in gets no answer.
        bfgSettings.set("susi_serverdomain", "http://127.0.0.1:1");
        try {
            showLogin();
            type("login-email-field", "ada@example.com");
            type("login-password-field", "s3cret");
            tap("Sign In");
            String[] message = new String[1];
            TestGame.idleUntil(() -> (message[0] = alert()) != null);
            // A failed connection is reported as missing internet. The no-network case further
            // down reports the server as unavailable instead.
            assertEquals("No internet connection. Please connect and try again.", message[0]);
            assertTrue("the login ended", socialSignInEnabled());
        } finally {
            bfgSettings.set("susi_serverdomain", server);
        }
    }

    /** Whether the Facebook buttons, which a login in progress disables, can be tapped. */
    private static boolean socialSignInEnabled() {
        return view("facebook-button-google-enabled").isEnabled() && view("facebook-button-google-disabled").isEnabled();
    }

    @Test
    public void forgotPasswordAndSignUpOpenTheirScenes() throws Exception {
        showLogin();
        // Back from forgot password returns to the same login scene, not to the home scene.
        tap("Forgot Password?");
        assertTrue(scene() instanceof RaveForgotPasswordScene);
        tap("Back");
        assertTrue(scene() instanceof RaveLoginScene);
        tap("Create an Account");
        assertTrue(scene() instanceof RaveSignUpEmailScene);
    }

    @Test
    public void forgotPasswordMailsTheResetAndHandsTheEmailBackToTheLogin() throws Exception {
        // Adds the account the reset will target; passwordResets records each address a reset was
        // mailed to.
        sTest.server.login().addAccount("cy@example.com", "pass12", "Cy");
        showLogin();
        tap("Forgot Password?");
        // The forgot-password scene uses the same e-mail field and error ids as the login scene,
        // and its error line starts hidden.
        assertFalse("no error line on open", visible("primary-email-error"));
        type("login-email-field", "ada@example");
        tap("Send");
        assertTrue("a malformed e-mail", visible("primary-email-error"));

        type("login-email-field", "nobody@example.com");
        tap("Send");
        String[] refusal = new String[1];
        TestGame.idleUntil(() -> (refusal[0] = alert()) != null);
        // The server's refusal of an unknown address comes as an alert, not as the inline error.
        assertEquals("No account has this email", refusal[0]);

        type("login-email-field", "cy@example.com");
        tap("Send");
        TestGame.idleUntil(() -> visible("forgot-password-email-sent"));
        // Exactly one reset was sent, to the known address.
        assertEquals("[cy@example.com]", sTest.server.login().passwordResets().toString());
        tap("Back to Sign In");
        assertTrue(scene() instanceof RaveLoginScene);
        // The address typed on the forgot-password scene is carried back into the login scene's
        // field.
        assertEquals("the login has the e-mail", "cy@example.com", text("login-email-field"));
    }

    @Test
    public void noNetworkAndAnAlreadySignedInPlayerAreHandled() throws Exception {
        showLogin();
        type("login-email-field", "ada@example.com");
        type("login-password-field", "s3cret");
        ConnectivityManager connectivity = (ConnectivityManager) sTest.game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Removes the active network only for the duration of the tap. The alert is asserted
        // straight after tap with no idleUntil, so the scene checks the network within the click
        // and the main-loop idle. The network is restored before any later step.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        tap("Sign In");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With no network at tap time, the scene reports the server as unavailable.
        assertEquals("The server is not available. Please try again later.", alert());
        assertFalse(MidaLor.isAuthenticated());

        // Signs a player in behind the open login scene; the next Sign In tap notices this and
        // goes straight to the welcome scene.
        SceneTests.signInAda();
        tap("Sign In");
        assertTrue("a player signed in meanwhile is welcomed", scene() instanceof RaveWelcomeScene);
        try {
            // Constructing a login scene while a player is authenticated throws, and the empty
            // catch is the passing path.
            new RaveLoginScene(sTest.game.get());
            fail("a login scene for a signed-in player");
        } catch (RaveAlreadyAuthenticatedException expected) {
        }
    }
}
