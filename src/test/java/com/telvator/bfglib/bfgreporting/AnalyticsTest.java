/*
 * Checks the path of one analytics event. It is logged through bfgKontagent, stored as a row in
 * the bfgKontagent table, sent by the bfgKTCustomEventManager service, received by the TestGame's
 * telemetry server, and then removed from the table. The static helpers are shared with
 * AnalyticsQueueTest. analyticsOn builds the startup settings that turn analytics on, queuedRows
 * counts stored rows, and runSenderUntil plays Android's part in starting the sender service.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Hashtable;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /** Startup settings that turn the analytics on with these api keys. */
    static JsonObject analyticsOn(String... apiKeys) {
        JsonObject settings = new JsonObject();
        settings.addProperty("start_datetime", "2020-01-01T00:00:00+0000");
        settings.addProperty("end_datetime", "2099-01-01T00:00:00+0000");
        for (int i = 0; i < apiKeys.length; i++) {
            settings.addProperty("api_key" + (i + 1), apiKeys[i]);
        }
        JsonObject vendor = new JsonObject();
        vendor.addProperty("vendor", "kontagent");
        vendor.add("settings", settings);
        JsonArray tracking = new JsonArray();
        tracking.add(vendor);
        JsonObject startup = new JsonObject();
        startup.add("tracking", tracking);
        return startup;
    }

    static long queuedRows() {
        // Counts the rows of the bfgKontagent table through the helper singleton's readable
        // database.
        return DatabaseUtils.queryNumEntries(
                bfgKontagentDatabaseHelper.getInstance(bfgManager.getBaseContext()).getReadableDatabase(), "bfgKontagent");
    }

    /**
     * Runs the main looper and, as Android would, each start of the analytics sender the library
     * asks for, until the condition holds.
     */
    static void runSenderUntil(Callable<Boolean> condition) throws Exception {
        TestGame.idleUntil(() -> {
            // Each pass takes the next started-service intent; intents for other services are
            // taken and dropped.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null && bfgKTCustomEventManager.class.getName().equals(intent.getComponent().getClassName())) {
                // Creates the service and delivers one start with flags 0 and start id 1, as the
                // system would when starting it.
                Robolectric.buildService(bfgKTCustomEventManager.class, intent).create().startCommand(0, 1);
            }
            return condition.call();
        });
    }

    @Test
    public void analyticsEventsAreStoredSentAndRemovedOnceSent() throws Exception {
        mTest = new TestGame(analyticsOn("key1")).create("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        mTest.game.start().resume();
        // The event is logged only after the startup settings that turn analytics on have been
        // applied.
        TestGame.idleUntil(() -> mTest.received("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));

        Hashtable<String, Object> data = new Hashtable<>();
        data.put("coins", 10);
        assertTrue(bfgKontagent.logCustomEvent("level_up", 5, 3, "forest", "boss", null, data));
        // The event is stored first, as one row for the single key.
        TestGame.idleUntil(() -> queuedRows() == 1);
        runSenderUntil(() -> mTest.server.telemetry().analytics().size() == 1 && queuedRows() == 0);

        JsonObject event = mTest.server.telemetry().analytics().get(0);
        assertEquals("key1", event.get("apiKey").getAsString());
        assertEquals("level_up", event.get("n").getAsString());
        assertEquals("5", event.get("v").getAsString());
        assertEquals("3", event.get("l").getAsString());
        assertEquals("forest", event.get("st1").getAsString());
        assertEquals("boss", event.get("st2").getAsString());
        // The null third detail is sent as an empty string.
        assertEquals("", event.get("st3").getAsString());
        JsonObject sent = event.getAsJsonObject("data");
        assertEquals(10, sent.get("coins").getAsInt());
        // The caller's data is sent with platform, bfgudid and sessionId added alongside it.
        assertEquals("android", sent.get("platform").getAsString());
        assertEquals(bfgUtils.bfgUDID(), sent.get("bfgudid").getAsString());
        assertEquals(bfgSettings.getString("session_id", null), sent.get("sessionId").getAsString());
        assertEquals("the sent row is removed", 0, queuedRows());
    }
}
