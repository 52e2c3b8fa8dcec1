/*
 * Checks that bfgKontagent refuses malformed events, queues valid ones in its database while
 * offline, keeps rows whose send fails, and sends newest first once the server answers. Analytics
 * are turned on with two api keys, so each event becomes two rows. The sender is run through
 * AnalyticsTest.runSenderUntil, and online state is set with TelemetryQueueTest.setOnline. The
 * server's request log and analytics list show what went out.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;
import com.telvator.standin.TelemetryEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsQueueTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    private long analyticsRequests() {
        // Analytics sends appear in the log as GET requests under /kontagent/.
        return mTest.server.requests().stream().filter(r -> r.startsWith("GET /kontagent/")).count();
    }

    @Test
    public void badEventsAreRefusedAndQueuedEventsAreSentNewestFirstOncePossible() throws Exception {
        mTest = new TestGame(AnalyticsTest.analyticsOn("key1", "key2")).create("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        mTest.game.start().resume();
        TestGame.idleUntil(() -> mTest.received("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
        TelemetryEndpoints server = mTest.server.telemetry();

        // names and details are checked before anything is stored
        assertFalse(bfgKontagent.logCustomEvent("bad name!", 1, 1, null, null, null, null));
        // A second detail given without a first one is refused.
        assertFalse(bfgKontagent.logCustomEvent("ok", 1, 1, null, "detail2", null, null));

        // offline, each event is stored once per api key and kept
        TelemetryQueueTest.setOnline(false);
        for (String name : Arrays.asList("first", "second", "third")) {
            long rows = AnalyticsTest.queuedRows();
            bfgKontagent.logCustomEvent(name, 1, 1, null, null, null, null);
            // Waits for this event's two rows, one per key.
            TestGame.idleUntil(() -> AnalyticsTest.queuedRows() == rows + 2);
            Thread.sleep(5);
        }
        // Runs the sender for a second of wall time to show that nothing is sent while offline: 3
        // events times 2 keys gives 6 rows and no requests.
        long settled = System.currentTimeMillis() + 1000;
        AnalyticsTest.runSenderUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(6, AnalyticsTest.queuedRows());
        assertEquals(0, analyticsRequests());

        // a failed send keeps the row
        server.failWith(503);
        TelemetryQueueTest.setOnline(true);
        // Waits for a first attempt, then a further second so that the 503 answers arrive; all 6
        // rows are still queued.
        AnalyticsTest.runSenderUntil(() -> analyticsRequests() > 0);
        long answered = System.currentTimeMillis() + 1000;
        TestGame.idleUntil(() -> System.currentTimeMillis() > answered);
        assertEquals(6, AnalyticsTest.queuedRows());

        // once the server answers, the queue drains, newest first
        server.failWith(0);
        // Going offline and back online again lets the sender run once more, now with the server
        // answering.
        TelemetryQueueTest.setOnline(false);
        TelemetryQueueTest.setOnline(true);
        AnalyticsTest.runSenderUntil(() -> AnalyticsTest.queuedRows() == 0);
        List<String> names = new ArrayList<>();
        for (JsonObject event : server.analytics()) {
            names.add(event.get("n").getAsString());
        }
        // Each name appears twice, once per key, with the newest event first.
        assertEquals(Arrays.asList("third", "third", "second", "second", "first", "first"), names);
        // The two rows of the newest event carry both keys, in either order, so they are compared
        // as sets.
        assertEquals(new HashSet<>(Arrays.asList("key1", "key2")),
                new HashSet<>(Arrays.asList(server.analytics().get(0).get("apiKey").getAsString(),
                        server.analytics().get(1).get("apiKey").getAsString())));
    }
}
