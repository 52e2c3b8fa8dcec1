/*
 * Checks two cases where an attribution rule must not be reported. runRules repeats, on a fresh
 * rule engine, the steps a new play session takes in this order: define the rules, record the
 * current period day, disable expired rules, then process what remains. In the first case day 2 is
 * recorded, but the first launch is moved back 49 hours, past the rule's 48-hour limit. In the
 * second, the database is deleted and D1 is put into the history kept in settings.
 */
package com.telvator.bfglib.bfgreporting;

import static com.telvator.bfglib.bfgreporting.UAReportingTest.HOUR;
import static com.telvator.bfglib.bfgreporting.UAReportingTest.rule;
import static com.telvator.bfglib.bfgreporting.UAReportingTest.tracked;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class UARulesTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /** What a new play session does with the rules. */
    private static void runRules(Context context, bfgUAReportingDatabase db) {
        bfgUAReportingRuleEngine engine = new bfgUAReportingRuleEngine(context, db);
        engine.defineRules();
        db.insertSpecificSessionDay(db.getPeriodDay());
        engine.disableExpiredRules();
        engine.processRules();
    }

    @Test
    public void expiredRulesAndRulesAnOlderVersionReportedAreNotReported() throws Exception {
        mTest = new TestGame(UAReportingTest.trackerOn()).create("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        mTest.game.start().resume();
        Context context = bfgManager.getBaseContext();
        bfgUAReportingDatabase db = new bfgUAReportingDatabase(context);
        // Waits for the startup settings and the first session day, so the rules and day 1 exist
        // before the test changes them.
        TestGame.idleUntil(() -> mTest.received("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED")
                && db.executeQuery("SELECT day FROM session_days WHERE day = 1") != null);

        // D1 (day 2, expires after 48 h) matches, but the player is back only after 49 h
        db.insertSpecificSessionDay(2);
        // 49 hours is one hour past the rule's 48-hour limit.
        db.setFirstLaunchDtm(System.currentTimeMillis() - 49 * HOUR);
        runRules(context, db);
        assertFalse(rule(db, 1).isEnabled());
        assertEquals(0, rule(db, 1).getRepeatCnt());
        assertEquals(0, tracked("D1"));
        db.close();

        // an older SDK recorded D1 as reported: the new rules take over day 2 but not the report
        context.deleteDatabase("bfgUAReporting.db");
        bfgUAReportingDatabase fresh = new bfgUAReportingDatabase(context);
        // The history is read from settings and changed in place, stored as a table from event
        // names to times in milliseconds.
        Hashtable<String, Long> history = (Hashtable<String, Long>) bfgSettings.get("hist");
        // A time 30 hours back marks D1 as already reported.
        history.put("D1", System.currentTimeMillis() - 30 * HOUR);
        runRules(context, fresh);
        // Day 2 is recorded again, but the rule is disabled and nothing is tracked.
        assertNotNull(fresh.executeQuery("SELECT day FROM session_days WHERE day = 2"));
        assertFalse(rule(fresh, 1).isEnabled());
        assertEquals(0, tracked("D1"));
        fresh.close();
    }
}
