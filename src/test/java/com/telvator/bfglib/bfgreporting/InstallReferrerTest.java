/*
 * Checks the install event sent when no store referrer service is available. After start, the test
 * waits for exactly one install and one session start at the test server's telemetry endpoints. It
 * then reads the install event's data and checks the event name, the reason given in place of a
 * referrer URL, and the two zero timestamps.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;
import com.telvator.standin.TelemetryEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void withNoStoreReferrerServiceTheInstallEventCarriesTheReason() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        TelemetryEndpoints server = mTest.server.telemetry();
        mTest.game.start().resume();
        // Waiting for the session start as well gives any second install report time to arrive, so
        // the size check at the end can catch a duplicate.
        TestGame.idleUntil(() -> server.events("install").size() == 1 && server.events("sessionStart").size() == 1);

        JsonObject data = server.events("install").get(0).getAsJsonObject("data");
        assertEquals("googleReferrer", data.get("eventName").getAsString());
        JsonObject referrer = data.getAsJsonObject("eventData");
        assertEquals("unknownNotSupported", referrer.get("referrerUrl").getAsString());
        assertEquals("0", referrer.get("referrerClickTimestampUTC").getAsString());
        assertEquals("0", referrer.get("installationStartedTimestampUTC").getAsString());
        // Checked after the other reads: still a single install, even after the session start was
        // reported.
        assertEquals(1, server.events("install").size());
    }
}
