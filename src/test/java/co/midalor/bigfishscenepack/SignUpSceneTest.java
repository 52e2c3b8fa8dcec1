/*
 * Tests the e-mail sign-up scene and the welcome scene's newsletter page against the test server.
 * The first test creates one game, which every test then shares. Before each test, @Before resets,
 * opens a fresh sign-up scene and hooks a listener to it. The listener appends the result, the
 * newsletter choice, the age-check outcome and the birth year to mResults as one space-separated
 * string.
 */
package co.midalor.bigfishscenepack;

import static co.midalor.bigfishscenepack.SceneTests.scene;
import static co.midalor.bigfishscenepack.SceneTests.tap;
import static co.midalor.bigfishscenepack.SceneTests.text;
import static co.midalor.bigfishscenepack.SceneTests.type;
import static co.midalor.bigfishscenepack.SceneTests.view;
import static co.midalor.bigfishscenepack.SceneTests.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import co.midalor.bigfishscenepack.ui.scene.impl.RaveSignUpEmailScene;
import co.midalor.bigfishscenepack.ui.scene.impl.RaveWelcomeScene;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveTests;

import com.telvator.relicracegoog.TestGame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignUpSceneTest {
    private static TestGame sTest;
    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test
     * while sTest stays shared.
     */
    private final List<String> mResults = new ArrayList<>();

    @Before
    public void startOnce() throws Exception {
        if (sTest == null) {
            sTest = SceneTests.startGame();
        }
        SceneTests.reset();
        RaveSignUpEmailScene signUp = new RaveSignUpEmailScene(sTest.game.get(), null);
        // The listener reads fields of data, so every completion the scene reports has to carry
        // sign-up data.
        signUp.setSceneCompleteListener((result, data, e) ->
                mResults.add(result + " " + data.acceptedNewsletter + " " + data.passedCoppaCheck + " " + data.birthYear));
        signUp.show();
    }

    @AfterClass
    public static void stopServer() {
        sTest.stop();
    }

    @Test
    public void aNewAccountIsMadeAndSignedInAndTheSignUpDataReachTheListener() throws Exception {
        type("login-email-field", "ada@example.com");
        type("login-password-field", "dee123");
        // An adult birth year, so the age check passes and the record shows it as true.
        type("birth-year-field", "1990");
        ((CheckBox) view("newsletter-checkbox")).setChecked(true);
        tap("Create Account");
        // The seeded account already uses this address, so the server's refusal shows as the
        // secondary e-mail error.
        TestGame.idleUntil(() -> visible("secondary-email-error"));
        assertTrue("Ada has an account", visible("secondary-email-error"));

        type("login-email-field", "dee@example.com");
        // Three characters fail the local password check before any request is made, so no idle is
        // needed.
        type("login-password-field", "dee");
        tap("Create Account");
        assertTrue(visible("primary-password-error"));

        type("login-password-field", "dee123");
        tap("Create Account");
        TestGame.idleUntil(() -> scene() instanceof RaveWelcomeScene);
        assertTrue(MidaLor.isAuthenticated());
        assertEquals("dee@example.com", MidaLor.getCurrentUser().getEmail());
        assertEquals("dee", text("user-id-label"));
        // A non-null token shows the server accepts the new credentials.
        assertNotNull("the account service has the account", RaveTests.usertoken("dee@example.com", "dee123"));

        tap("Not Now");
        assertNull(scene());
        // Expected record: success, newsletter checked, age check passed, birth year 1990.
        assertEquals("[RESULT_SUCCESSFUL true true 1990]", mResults.toString());
    }

    @Test
    public void aPlayerUnderThirteenGetsNoAccount() throws Exception {
        // For a current year Y this gives Y-12, so the player is 11 or 12 and under thirteen
        // either way.
        String birthYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 12);
        type("login-email-field", "kid@example.com");
        type("login-password-field", "kid123");
        type("birth-year-field", birthYear);
        tap("Create Account");
        // The age check fails on the device and shows the failure section in place of the success
        // one.
        assertTrue(visible("sign-up-coppa-failure"));
        assertFalse(visible("sign-up-successful"));

        tap("Close");
        assertNull(RaveTests.usertoken("kid@example.com", "kid123"));
        assertFalse(MidaLor.isAuthenticated());
        // The scene still reports success, with the newsletter and the age check false and the
        // typed year kept.
        assertEquals("[RESULT_SUCCESSFUL false false " + birthYear + "]", mResults.toString());
    }

    @Test
    public void theNewsletterPageClosesOnDoneAndShowsTheTooYoungPageWhenTheSignUpFailed() throws Exception {
        // Closes the sign-up scene opened by @Before so that the welcome scene is on top.
        SceneTests.reset();
        RaveWelcomeScene newsletter = new RaveWelcomeScene(sTest.game.get());
        // As a newsletter landing page, the welcome scene opens with its done section showing.
        newsletter.setIsNewsletterLandingScene(true);
        newsletter.setSceneCompleteListener((result, data, e) -> mResults.add(result.toString()));
        newsletter.show();
        assertTrue(visible("sign-up-done"));
        tap("Done");
        assertNull(scene());
        assertEquals("[RESULT_SUCCESSFUL]", mResults.toString());

        // The true argument opens the page in its failed-sign-up form, which shows the too-young
        // section.
        RaveWelcomeScene failure = new RaveWelcomeScene(sTest.game.get(), true);
        failure.setIsNewsletterLandingScene(true);
        failure.show();
        assertTrue(visible("sign-up-coppa-failure"));
        assertFalse(visible("sign-up-successful"));
    }
}
