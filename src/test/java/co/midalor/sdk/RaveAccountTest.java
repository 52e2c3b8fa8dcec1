package co.midalor.sdk;

import static co.midalor.sdk.RaveTests.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import co.midalor.sdk.connect.StandInConnectPlugin;
import co.midalor.sdk.core.RaveAuthentication;
import co.midalor.sdk.core.RaveUser;
import co.midalor.sdk.core.RaveUsersManager.RaveUserChanges;
import co.midalor.sdk.login.RaveLoginStatusListener.RaveLoginStatus;

import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.bfgAuthFlow.WelcomeToast;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfgunityandroid.bfgRaveAppDataKeysUnityWrapper;
import com.telvator.relicracegoog.TestGame;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RaveAccountTest {
    /**
     * This is static so that the game and server outlive each test, because JUnit makes a new
     * instance for every test method.
     */
    private static TestGame sTest;
    /**
     * The statuses are cleared before each test, so index 0 is the first status that test caused.
     */
    private static final List<RaveLoginStatus> sStatuses = new ArrayList<>();

    /** The game, started once for the class, with Ada's e-mail account on the server. */
    @Before
    public void startOnce() throws Exception {
        // Only the first test builds the game and adds Ada's account. The three names passed to
        // create are the notification names that appDataKeysFollowTheSignedInPlayer later reads
        // through payload.
        if (sTest == null) {
            sTest = new TestGame(new JsonObject()).create("FETCH_CURRENT_APP_DATA_KEY", "SELECT_RAVE_APP_DATA_KEY",
                    "LISTEN_FOR_STATE_CHANGE");
            sTest.game.start().resume();
            sTest.server.login().addAccount("ada@example.com", "s3cret", "Ada");
            MidaLor.addLoginStatusListener((status, exception) -> sStatuses.add(status));
        }
        TestGame.idleUntil(MidaLor::isLoggedIn);
        // A test that signed in leaves Ada authenticated, so logging out here hands the next test
        // a guest.
        if (MidaLor.isAuthenticated()) {
            assertNull(complete(MidaLor.authenticationManager::logOut));
        }
        // With a null token the plugin fetches Ada's token from the account service on
        // authenticate. Registering a new one also undoes a test that registered a plugin with a
        // bad token.
        MidaLor.authenticationManager.registerConnectPlugin(new RaveTests.TokenPlugin(null));
        sStatuses.clear();
        sTest.notifications.clear();
    }

    @AfterClass
    public static void stopServer() {
        sTest.stop();
    }

    @Test
    public void emailAccountSignsInThroughTheServerAndOut() throws Exception {
        String guest = MidaLor.getCurrentUser().getUuid();
        assertNull(complete(listener -> MidaLor.authenticationManager.loginWith("BigFish", listener)));
        RaveUser ada = MidaLor.getCurrentUser();
        assertTrue(MidaLor.isAuthenticated());
        assertEquals("Ada", ada.getDisplayName());
        assertEquals("ada@example.com", ada.getEmail());
        assertNotNull(ada.getThirdPartyId());
        assertEquals("big_fish", bfgRave.sharedInstance().getCurrentAuthenticatedPlugin());
        assertEquals(ada.getUuid(), bfgRave.sharedInstance().currentRaveId());
        assertEquals(RaveLoginStatus.LOGGED_IN, sStatuses.get(0));
        try {
            // A second sign-in must throw at once; the listener fails the test if it is ever
            // called.
            MidaLor.authenticationManager.loginWith("BigFish", listener -> fail());
            fail("signed in twice");
        } catch (RaveAlreadyAuthenticatedException expected) {
        }

        assertNull(complete(MidaLor.authenticationManager::logOut));
        assertTrue(MidaLor.getCurrentUser().isGuest());
        assertNotEquals(ada.getUuid(), MidaLor.getCurrentUser().getUuid());
        assertEquals("none", bfgRave.sharedInstance().getCurrentAuthenticatedPlugin());
        // Logging out through the authentication manager reaches TokenPlugin.logOut, which nulls
        // the token.
        assertNull("the plugin forgot its token",
                ((RaveTests.TokenPlugin) MidaLor.authenticationManager.getConnectPlugin("BigFish")).token);

        // This token was never issued by the account service, so the server answers 401 and the
        // status listener records ERROR last.
        MidaLor.authenticationManager.registerConnectPlugin(new RaveTests.TokenPlugin("not-a-usertoken"));
        RaveException refused = complete(listener -> MidaLor.authenticationManager.loginWith("BigFish", listener));
        assertEquals(401, refused.getErrorCode());
        assertEquals("The BigFish sign-in is not valid", refused.getMessages()[0]);
        assertEquals(RaveLoginStatus.ERROR, sStatuses.get(sStatuses.size() - 1));
        assertFalse(MidaLor.isAuthenticated());
        // The guest present before sign-in and Ada's account have different uuids.
        assertNotEquals(guest, ada.getUuid());
    }

    @Test
    public void displayNameIsPushedAndAnEmailAccountIsLookedUp() throws Exception {
        final List<Collection<String>> changes = new ArrayList<>();
        // The observer receives the collection of changed field names for each update of the
        // current user.
        MidaLor.usersManager.addCurrentUserObserver(changes::add);
        RaveUserChanges rename = new RaveUserChanges();
        rename.setDisplayName("Captain Ada");
        assertNull(complete(listener -> MidaLor.usersManager.pushUserChanges(rename, listener)));
        assertEquals("Captain Ada", MidaLor.getCurrentUser().getDisplayName());
        assertTrue(changes.get(0).contains("displayName"));
        assertNull(complete(MidaLor.usersManager::updateCurrent));
        assertEquals("the server kept it", "Captain Ada", MidaLor.getCurrentUser().getDisplayName());

        // The same changes object is reused with a longer name. The server refuses it with 440,
        // the first message names the field, and the local name is left as it was.
        rename.setDisplayName("A name far longer than the server takes");
        RaveException refused = complete(listener -> MidaLor.usersManager.pushUserChanges(rename, listener));
        assertEquals(440, refused.getErrorCode());
        assertTrue(refused.getMessages()[0].startsWith("displayName"));
        assertEquals("Captain Ada", MidaLor.getCurrentUser().getDisplayName());

        final boolean[] answers = new boolean[4];
        MidaLor.usersManager.checkThirdPartyAccountExists("ADA@example.com", (exists, hasPassword, e) -> {
            answers[0] = exists;
            answers[1] = hasPassword;
        });
        MidaLor.usersManager.checkThirdPartyAccountExists("bob@example.com", (exists, hasPassword, e) -> {
            answers[2] = !exists;
            answers[3] = true;
        });
        TestGame.idleUntil(() -> answers[3]);
        assertTrue(answers[0] && answers[1] && answers[2]);
    }

    @Test
    public void welcomeBackToastShowsTheSignedInNameAndLeaves() throws Exception {
        WindowManager windowManager = (WindowManager) sTest.game.get().getSystemService(Context.WINDOW_SERVICE);
        WelcomeToast.showIfLoggedIn(sTest.game.get());
        // No window is added while the current user is a guest.
        assertEquals("no toast for a guest", 0, windows(windowManager).size());

        assertNull(complete(listener -> MidaLor.authenticationManager.loginWith("BigFish", listener)));
        WelcomeToast.showIfLoggedIn(sTest.game.get());
        List<View> windows = windows(windowManager);
        assertEquals(1, windows.size());
        // The added window's first child is the toast group, and its first child is the label
        // holding the greeting.
        ViewGroup toast = (ViewGroup) ((ViewGroup) windows.get(0)).getChildAt(0);
        assertEquals("Welcome back, Ada!", ((TextView) toast.getChildAt(0)).getText().toString());
        assertEquals("styled by its style sheet", 0xCC000000, ((ColorDrawable) toast.getBackground()).getColor());

        // Advancing the looper clock by five seconds lets the toast's scheduled removal run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, windows(windowManager).size());
    }

    @Test
    public void appDataKeysFollowTheSignedInPlayer() throws Exception {
        String guest = MidaLor.getCurrentUser().getUuid();
        bfgRaveAppDataKeysUnityWrapper.listenForStateChange();
        bfgRaveAppDataKeysUnityWrapper.fetchCurrentAppDataKey();
        bfgRaveAppDataKeysUnityWrapper.selectRaveAppDataKey("second-save");
        assertNull(complete(listener -> MidaLor.authenticationManager.loginWith("BigFish", listener)));
        String ada = MidaLor.getCurrentUser().getUuid();
        // The test waits for at least five recorded notifications. Because payload keeps the last
        // match per name, the LISTEN_FOR_STATE_CHANGE payload read below is the one sent after
        // sign-in.
        TestGame.idleUntil(() -> sTest.notifications.size() >= 5);

        Map<?, ?> fetched = payload("FETCH_CURRENT_APP_DATA_KEY");
        // Before any selection, the current app-data key is the guest's uuid.
        assertEquals(guest, fetched.get("currentAppDataKey"));
        Map<?, ?> selected = payload("SELECT_RAVE_APP_DATA_KEY");
        assertEquals("second-save", selected.get("currentAppDataKey"));
        assertEquals(guest, selected.get("previousAppDataKey"));
        Map<?, ?> signedIn = payload("LISTEN_FOR_STATE_CHANGE");
        // After sign-in the key follows Ada's uuid and the previous key is the one selected. An
        // empty exception string stands for no failure.
        assertEquals(ada, signedIn.get("currentAppDataKey"));
        assertEquals("second-save", signedIn.get("previousAppDataKey"));
        assertEquals("", signedIn.get("exception"));
    }

    @Test
    public void providerAccountsSignInAndConnect() throws Exception {
        StandInConnectPlugin bobsFacebook = new StandInConnectPlugin("Facebook", "Bob");
        MidaLor.authenticationManager.registerConnectPlugin(bobsFacebook);
        assertNull(complete(listener -> MidaLor.authenticationManager.loginWith("Facebook", listener)));
        assertEquals("Bob", MidaLor.getCurrentUser().getDisplayName());
        assertEquals("facebook", bfgRave.sharedInstance().getCurrentAuthenticatedPlugin());
        assertNull(complete(MidaLor.authenticationManager::logOut));

        assertNull(complete(listener -> MidaLor.authenticationManager.loginWith("BigFish", listener)));
        MidaLor.authenticationManager.registerConnectPlugin(new StandInConnectPlugin("Google+", "Ada G"));
        assertNull(complete(listener -> MidaLor.connectTo("Google+", listener)));
        final String[] connected = new String[1];
        RaveAuthentication.fetchConnectStateOf("Google+", (isConnected, networkUserId, e) ->
                connected[0] = isConnected ? networkUserId : "not connected");
        TestGame.idleUntil(() -> connected[0] != null);
        // The value is either the network user id or "not connected", so a length of 32 shows that
        // an id was reported.
        assertEquals(32, connected[0].length());

        // Facebook is already bound to Bob's account, so the server refuses with 442.
        RaveException taken = complete(listener -> MidaLor.connectTo("Facebook", listener));
        assertEquals("Bob's Facebook account is his", 442, taken.getErrorCode());
    }

    private static List<View> windows(WindowManager windowManager) {
        // These are the views added through this window manager, as Robolectric's shadow records
        // them.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The payload of the last notification of that name. */
    private static Map<?, ?> payload(String name) {
        // Later matches overwrite earlier ones, so the last notification of that name wins, and
        // the result is null if there is none.
        Map<?, ?> payload = null;
        for (NSNotification n : sTest.notifications) {
            if (n.getName().equals(name)) {
                payload = (Map<?, ?>) n.getObject();
            }
        }
        return payload;
    }
}
