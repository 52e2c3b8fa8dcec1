/*
 * Drives the home and welcome scenes end to end in one test method against the game's local test
 * server. First it signs the seeded account in and checks that the welcome scene's connect flow
 * posts a connection. Then it walks the home scene's e-mail sign-in and account-creation buttons,
 * the two links in the privacy statement, and both provider sign-ins. SceneTests.reset runs
 * between stages, so each stage starts with no scene and no signed-in player.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.SceneTests.scene;
import static co.midalor.bigfishscenepack.SceneTests.tap;
import static co.midalor.bigfishscenepack.SceneTests.text;
import static co.midalor.bigfishscenepack.SceneTests.view;
import static co.midalor.bigfishscenepack.SceneTests.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import co.midalor.bigfishscenepack.ui.scene.impl.RaveAuthHomeScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveLoginScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.sdk.MidaLor;

import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.relicracegoog.TestGame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeSceneTest {
    private static TestGame sTest;

    @Before
    public void start() throws Exception {
        sTest = SceneTests.startGame();
    }

    @AfterClass
    public static void stopServer() {
        sTest.stop();
    }

    /**
     * One method, as the activity started by a link is recorded only in the first method's
     * Android environment.
     */
    @Test
    public void homeAndWelcomeChoicesLinksAndProviderButtonsLeadWhereTheCodeSays() throws Exception {
        SceneTests.signInAda();
        new RaveWelcomeScene(sTest.game.get()).show();
        // Waits until the welcome scene has its done section hidden before tapping the connect
        // button.
        TestGame.idleUntil(() -> !visible("sign-up-done"));
        tap("Connect to Facebook");
        // The done section reappearing marks the end of the connect flow, so the server's request
        // log can be checked right after.
        TestGame.idleUntil(() -> visible("sign-up-done"));
        assertTrue(sTest.server.requests().contains("POST /me/connections"));
        tap("Done");
        // Done closes the welcome scene, leaving no non-dialog scene on top.
        assertNull(scene());

        // Closes the scenes and signs out, so the home scene opens for a signed-out player.
        SceneTests.reset();
        new RaveAuthHomeScene(sTest.game.get()).show();
        tap("Sign In with E-mail");
        assertTrue(scene() instanceof RaveLoginScene);
        // Each Back returns to the home scene, so the next tap finds its buttons on top.
        tap("Back");
        tap("Create an Account");
        assertTrue(scene() instanceof RaveSignUpEmailScene);
        tap("Back");

        TextView statement = (TextView) view("privacy-statement");
        // The spans come in text order: the first opens the terms page and the second the privacy
        // page, as the asserted URLs show.
        ClickableSpan[] links = ((Spanned) statement.getText()).getSpans(0, statement.length(), ClickableSpan.class);
        // The click starts an activity whose startURL extra names the page. getNextStartedActivity
        // consumes it, so each assertion sees the activity started by its own click.
        links[0].onClick(statement);
        assertEquals("http://127.0.0.1:18765/company/terms.html",
                shadowOf(sTest.game.get()).getNextStartedActivity().getStringExtra("startURL"));
        links[1].onClick(statement);
        assertEquals("http://127.0.0.1:18765/company/privacy.html",
                shadowOf(sTest.game.get()).getNextStartedActivity().getStringExtra("startURL"));

        tap("Sign In with Facebook");
        // Provider sign-in completes asynchronously, and the welcome scene appears only once it
        // has.
        TestGame.idleUntil(() -> scene() instanceof RaveWelcomeScene);
        assertEquals("facebook", bfgRave.sharedInstance().getCurrentAuthenticatedPlugin());
        // The connected account resolves to the seeded player, whose display name the label then
        // shows.
        assertEquals("the player of the connected account", "ada@example.com", MidaLor.getCurrentUser().getEmail());
        assertEquals("Ada", text("user-id-label"));

        SceneTests.reset();
        new RaveAuthHomeScene(sTest.game.get()).show();
        // Confirms the enabled variant of the provider section is showing before its button is
        // tapped.
        assertTrue(visible("google-enabled"));
        tap("Sign In with Google");
        TestGame.idleUntil(() -> scene() instanceof RaveWelcomeScene);
        assertEquals("google", bfgRave.sharedInstance().getCurrentAuthenticatedPlugin());
        assertEquals("Google Player", text("user-id-label"));
    }
}
