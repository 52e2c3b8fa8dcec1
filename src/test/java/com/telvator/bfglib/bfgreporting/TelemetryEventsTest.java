/*
 * Sends a custom event and purchase errors through the reporting singleton, then checks what the
 * test server's telemetry endpoints received. find scans the accepted events in order and returns
 * the first whose data names the wanted event, which picks one event out of the session and
 * install traffic. Logging starts only once a Rave id exists. The test then waits until both
 * events have arrived and the saved event queue reads as an empty JSON array, which shows answered
 * events are removed from it.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfgunityandroid.bfgReportingUnityWrapper;
import com.telvator.relicracegoog.TestGame;
import com.telvator.standin.TelemetryEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class TelemetryEventsTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /** The first event the server accepted whose data carries this eventName, or null. */
    static JsonObject find(TelemetryEndpoints server, String eventName) {
        for (JsonObject event : server.events()) {
            JsonObject data = event.getAsJsonObject("data");
            // The has check skips events whose data carries no eventName; for those, get would
            // return null.
            if (data.has("eventName") && data.get("eventName").getAsString().equals(eventName)) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void gameEventsAreQueuedAndReachTheServerWithTheStandardParameters() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        mTest.game.start().resume();
        TelemetryEndpoints server = mTest.server.telemetry();
        // The raveId field checked later must equal this id, so nothing is logged until it exists.
        TestGame.idleUntil(() -> bfgReportingUnityWrapper.getRaveId() != null);

        Hashtable<String, Object> data = new Hashtable<>();
        data.put("level", 3);
        bfgReporting.sharedInstance().logCustomEvent("level_complete", data);
        // The assertions below find 7 as storeCode and 3 as purchasePhase; the receipt product id
        // is passed empty.
        bfgReporting.sharedInstance().logPurchaseError(4, 7, 3, "", "gems_100");
        // Waiting for the queue to read "[]" as well means the later queue check sees the state
        // after both answers were handled.
        TestGame.idleUntil(() -> find(server, "level_complete") != null && find(server, "error") != null
                && bfgSettings.getString("eventQueue", "").equals("[]"));

        JsonObject custom = find(server, "level_complete");
        assertEquals("custom", custom.get("eventType").getAsString());
        assertEquals("/telemetry/custom/v1/", custom.get("endpoint").getAsString());
        assertEquals(3, custom.getAsJsonObject("data").getAsJsonObject("eventData").get("level").getAsInt());
        // Bundle id and OS sit inside data, while the session, play-session and Rave ids and the
        // environment sit at the event's top level.
        assertEquals("com.telvator.bfglib", custom.getAsJsonObject("data").get("bundleId").getAsString());
        assertEquals("android", custom.getAsJsonObject("data").get("osInfo").getAsString());
        assertEquals(bfgSettings.getString("session_id", null), custom.get("sessionId").getAsString());
        assertEquals(((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId, custom.get("playSessionId").getAsString());
        assertEquals(bfgReportingUnityWrapper.getRaveId(), custom.get("raveId").getAsString());
        assertEquals("prod", custom.get("environment").getAsString());

        JsonObject error = find(server, "error");
        assertEquals("/telemetry/error/v1/", error.get("endpoint").getAsString());
        JsonObject errorData = error.getAsJsonObject("data").getAsJsonObject("eventData");
        assertEquals("gems_100", errorData.get("intendedProductId").getAsString());
        assertEquals(7, errorData.get("storeCode").getAsInt());
        assertEquals(3, errorData.get("purchasePhase").getAsInt());
        assertEquals("every answered event leaves the queue", "[]", bfgSettings.getString("eventQueue", null));

        // an error before any receipt exists has no receipt product id
        bfgReporting.sharedInstance().logPurchaseError(4, -1, 1, null, "gems_200");
        // The error endpoint also holds the earlier error, so the new one is found by its product
        // id in the event's JSON text.
        TestGame.idleUntil(() -> server.events("error").toString().contains("gems_200"));
        JsonObject noReceipt = server.events("error").stream().filter(e -> e.toString().contains("gems_200"))
                .findFirst().get().getAsJsonObject("data").getAsJsonObject("eventData");
        assertEquals("gems_200", noReceipt.get("intendedProductId").getAsString());
        // A null receipt id reaches the server as an empty string.
        assertEquals("", noReceipt.get("receiptProductId").getAsString());
    }
}
