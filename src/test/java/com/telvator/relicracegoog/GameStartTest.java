/*
 * Starts the game activity under Robolectric and checks the library's start-up and session life
 * cycle. The first test follows the activity through start, pause and a quick return. Start-up
 * settings come from the server and are stored, the pause stamps a session end time, and the play
 * session id survives the return. The second test calls pauseApp and resumeApp directly on two
 * delegates, one of which removes itself during its callback. It then calls
 * attemptToResumeApplication while the activity is paused and checks the session end event that is
 * left. Each test builds its own TestGame in mTest, which tearDown stops.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgManagerPauseResumeDelegate;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    /**
     * Assigned at the start of each test so that tearDown can stop it.
     */
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void gameStartsLibraryAndPlaySessionFollowsTheActivity() throws Exception {
        JsonObject startup = new JsonObject();
        // The settings the server is set to return; reading reportingPercentage back later as 50,
        // with 100 as the fallback, proves the response was stored.
        startup.addProperty("reportingPercentage", 50);
        // create is given the notification names the test later waits for through received.
        mTest = new TestGame(startup).create("bfg_app_resume", "bfg_app_pause", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        assertTrue(bfgManager.isInitialized());
        assertEquals("http://127.0.0.1:18765", bfgSettings.getString("mts_serverdomain", null));
        // By the time the library reports itself initialised, the device id must already be
        // generated and not left at the invalid marker.
        assertFalse(bfgConsts.INVALID_BFGUDID.equals(bfgUtils.bfgUDID()));

        mTest.game.start().resume();
        // The settings fetch is asynchronous, so the looper runs until the update notification is
        // recorded, and only then are the request log and stored values checked.
        TestGame.idleUntil(() -> mTest.received("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
        assertTrue(mTest.server.requests().contains("GET /startup/settings/v1/en/com.telvator.bfglib/1.0"));
        assertEquals(50, bfgSettings.getInteger("reportingPercentage", 100));
        // Saved so it can be compared after the pause and the return below.
        String playSessionId = ((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId;

        // Cleared so the size check after the pause counts only what the pause posts, which must
        // be exactly one notification.
        mTest.notifications.clear();
        mTest.game.pause().stop();
        TestGame.idleUntil(() -> mTest.received("bfg_app_pause"));
        assertEquals(1, mTest.notifications.size());
        assertTrue(bfgSettings.getLong("session_endtime", 0) > 0);

        mTest.notifications.clear();
        mTest.game.start().resume();
        TestGame.idleUntil(() -> mTest.received("bfg_app_resume"));
        assertEquals("a resume within 30 s keeps the play session", playSessionId,
                ((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId);
    }

    @Test
    public void everyDelegateHearsPauseAndResumeAndAResumeWithoutItsActivityStartsTheSession() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        mTest.game.start().resume();
        // One delegate leaves when told to pause; the other still hears both.
        List<String> heard = new ArrayList<>();
        Delegate staying = new Delegate("staying", heard);
        bfgManager.addPauseResumeDelegate(new Delegate("leaving", heard));
        bfgManager.addPauseResumeDelegate(staying);
        // The expected list requires staying to hear the pause even though leaving removes itself
        // during that same call, and leaving must not hear the resume.
        bfgManager.pauseApp();
        bfgManager.resumeApp();
        bfgManager.removePauseResumeDelegate(staying);
        assertEquals(Arrays.asList("leaving paused", "staying paused", "staying resumed"), heard);

        // The game reports its resume without naming the activity.
        bfgManagerInternal internal = (bfgManagerInternal) bfgManager.sharedInstance();
        // Pausing first means the resume below runs without the activity resuming.
        mTest.game.pause();
        // Seeded with a value other than FAS so the assertion shows that
        // attemptToResumeApplication replaced it.
        internal.sessionEndEvent = "gamefinder";
        internal.attemptToResumeApplication();
        assertEquals("FAS", internal.sessionEndEvent);
    }

    /** Notes what it hears; the one named "leaving" removes itself when told to pause. */
    private static class Delegate implements bfgManagerPauseResumeDelegate {
        /**
         * The label written at the start of each entry this delegate adds.
         */
        private final String mName;
        /**
         * Shared by both delegates of the test, so the order of its entries is the order of the
         * calls.
         */
        private final List<String> mHeard;

        Delegate(String name, List<String> heard) {
            mName = name;
            mHeard = heard;
        }

        @Override
        public void bfgManagerShouldPauseGame() {
            mHeard.add(mName + " paused");
            // Removing itself from inside the pause callback is how the test checks that the
            // remaining delegate is still called.
            if (mName.equals("leaving")) {
                bfgManager.removePauseResumeDelegate(this);
            }
        }

        @Override
        public void bfgManagerShouldResumeGame() {
            mHeard.add(mName + " resumed");
        }
    }
}
