/*
 * Follows one play session from launch to end and back. The first start must send a session start
 * typed as a launch and one install, and must record in settings that the install was reported.
 * After about 2.5 s of play, pausing and stopping must send a session end and SDK stats. The end's
 * duration and play time must agree and match the stored total play time. A second start must be
 * reported as a resume, without a second install.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgSettings;
import com.telvator.relicracegoog.TestGame;
import com.telvator.standin.TelemetryEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionReportingTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void playSessionsAreReportedWithTheirPlayTimeAndTheFirstLaunchAsAnInstall() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        TelemetryEndpoints server = mTest.server.telemetry();
        mTest.game.start().resume();
        TestGame.idleUntil(() -> server.events("sessionStart").size() == 1 && server.events("install").size() == 1);
        JsonObject start = server.events("sessionStart").get(0);
        assertEquals("/reporting/sessionStart/v1/", start.get("endpoint").getAsString());
        assertEquals("launch", start.getAsJsonObject("data").get("sessionStartedType").getAsString());
        assertEquals(0, start.getAsJsonObject("data").get("retentionDay").getAsInt());
        assertEquals(1, start.getAsJsonObject("data").get("online").getAsInt());
        assertEquals("/reporting/install/v1/", server.events("install").get(0).get("endpoint").getAsString());
        assertTrue("the install is recorded as reported", bfgSettings.getBoolean("first_launch", false));

        // Real time passes so the session lasts at least 2 s; the assertion below reads the
        // duration in whole seconds.
        Thread.sleep(2500);
        mTest.game.pause().stop();
        TestGame.idleUntil(() -> server.events("sessionEnd").size() == 1 && server.events("sdkStats").size() == 1);
        JsonObject end = server.events("sessionEnd").get(0).getAsJsonObject("data");
        long duration = end.get("sessionDuration").getAsLong();
        long playTime = end.get("playTime").getAsLong();
        assertTrue("duration " + duration, duration >= 2);
        // The one-second tolerance absorbs rounding: a duration of 3 with a play time of 2 passes,
        // while 3 with 1 fails.
        assertTrue("the first session's play time is its duration, counted once: " + playTime + " vs " + duration,
                Math.abs(playTime - duration) <= 1);
        assertEquals(bfgSettings.getLong("game_playtime", 0), playTime);
        assertEquals("FAS", end.get("sessionEndedType").getAsString());
        // The end carries the same start timestamp as its start event, which pairs the two.
        assertEquals(start.getAsJsonObject("data").get("sessionStartTimestamp").getAsLong(), end.get("sessionStartTimestamp").getAsLong());

        mTest.game.start().resume();
        TestGame.idleUntil(() -> server.events("sessionStart").size() == 2);
        // The second start in the same process is typed resume, not launch.
        assertEquals("resume", server.events("sessionStart").get(1).getAsJsonObject("data").get("sessionStartedType").getAsString());
        assertEquals("one install per first launch", 1, server.events("install").size());
    }
}
