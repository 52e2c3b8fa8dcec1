/*
 * Checks the attribution rules that report day-based events through the tracker. trackerOn builds
 * startup settings with one tracking vendor active over a date window around the test run. rule
 * finds a rule by id in the database. tracked counts the log lines under the tracker's tag that
 * record a given event. newPlaySession ends the session, moves the saved end time back a minute
 * and restarts, so the return counts as a new play session. The test moves the first launch back
 * 25 and then 73 hours and checks that each rule is reported once.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UAReportingTest {
    /**
     * One hour in milliseconds: 60 × 60 × 1000 = 3,600,000.
     */
    static final long HOUR = 60L * 60 * 1000;
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /** Startup settings that make the attribution tracker available. */
    static JsonObject trackerOn() {
        JsonObject settings = new JsonObject();
        // The start and end bound the window in which the vendor's tracking is on; it is chosen to
        // contain the time the test runs.
        settings.addProperty("start_datetime", "2020-01-01T00:00:00+0000");
        settings.addProperty("end_datetime", "2099-01-01T00:00:00+0000");
        JsonObject vendor = new JsonObject();
        vendor.addProperty("vendor", "hasoffers");
        vendor.add("settings", settings);
        JsonArray tracking = new JsonArray();
        tracking.add(vendor);
        JsonObject startup = new JsonObject();
        startup.add("tracking", tracking);
        return startup;
    }

    static bfgUAReportingRule rule(bfgUAReportingDatabase db, int ruleId) {
        for (bfgUAReportingRule rule : db.getRules().getRules()) {
            if (rule.getRuleId() == ruleId) return rule;
        }
        return null;
    }

    static int tracked(String event) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("bfgHasOffers")) {
            // The closing quote in the prefix keeps 'D1' from counting a line for a name such as
            // 'D10'.
            count += item.msg.startsWith("Tracked event '" + event + "'") ? 1 : 0;
        }
        return count;
    }

    /** Ends the play session and starts a new one, as a return after more than 30 s does. */
    private void newPlaySession() throws Exception {
        mTest.notifications.clear();
        mTest.game.pause().stop();
        TestGame.idleUntil(() -> mTest.received("bfg_app_pause"));
        // Moving the saved end time back 60 s makes the gap longer than 30 s, so the restart
        // counts as a new play session.
        bfgSettings.set("session_endtime", bfgSettings.getLong("session_endtime", 0) - 60000);
        mTest.game.restart().resume();
    }

    @Test
    public void rulesMatchTheRecordedSessionDaysAndAreReportedOnce() throws Exception {
        mTest = new TestGame(trackerOn()).create("bfg_app_pause");
        mTest.game.start().resume();
        bfgUAReportingDatabase db = new bfgUAReportingDatabase(bfgManager.getBaseContext());
        // Waits until rule 2 is loaded and day 1 is recorded for the first session, so both exist
        // before the test moves the clock.
        TestGame.idleUntil(() -> rule(db, 2) != null && db.executeQuery("SELECT day FROM session_days WHERE day = 1") != null);
        assertEquals(1, db.getRules().getVersion());
        assertEquals(0, tracked("D1"));

        // the player comes back the next day: D1 matches once
        db.setFirstLaunchDtm(System.currentTimeMillis() - 25 * HOUR);
        newPlaySession();
        TestGame.idleUntil(() -> rule(db, 1).getRepeatCnt() == 1);
        assertNotNull(db.executeQuery("SELECT day FROM session_days WHERE day = 2"));
        assertEquals(1, tracked("D1"));
        assertFalse("repeatMax 1 is reached", rule(db, 1).isEnabled());
        // The rule records the calendar day it was reported on.
        assertEquals(db.getCalendarDay(), rule(db, 1).getLastReportedDay());

        // and again two days later: D3 matches, D1 is not reported again
        db.setFirstLaunchDtm(System.currentTimeMillis() - 73 * HOUR);
        newPlaySession();
        TestGame.idleUntil(() -> rule(db, 2).getRepeatCnt() == 1);
        assertEquals(1, tracked("D3"));
        assertEquals(1, tracked("D1"));
        assertTrue(rule(db, 1).getRepeatCnt() == 1 && !rule(db, 2).isEnabled());
        // Closes the test's own database handle.
        db.close();
    }
}
