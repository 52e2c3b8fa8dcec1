/*
 * Checks how queued telemetry is sampled, retried, dropped, and kept from being sent twice. Counts
 * come from the events the test server accepted, and queued state is read from the eventQueue
 * setting, where a quoted event name in its JSON text means the event still waits. setOnline
 * replaces the active network on the shadow connectivity manager and broadcasts the change, so the
 * library sees the connection go or come back. The first test runs sampling, server errors,
 * offline deferral and rejection in that order, restoring the server and network after each step.
 * The second reloads saved events while one is in flight.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.relicracegoog.TestGame;
import com.telvator.standin.TelemetryEndpoints;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TelemetryQueueTest {
    private TestGame mTest;
    private TelemetryEndpoints mServer;

    @After
    public void tearDown() {
        mTest.stop();
    }

    /** How many accepted events carry this eventName in their data. */
    private int received(String eventName) {
        int count = 0;
        for (JsonObject event : mServer.events()) {
            JsonObject data = event.getAsJsonObject("data");
            count += data.has("eventName") && data.get("eventName").getAsString().equals(eventName) ? 1 : 0;
        }
        return count;
    }

    private static boolean queued(String eventName) {
        // The quotes prevent partial matches: "\"sampled\"" is not found inside "\"unsampled\"".
        return bfgSettings.getString("eventQueue", "").contains("\"" + eventName + "\"");
    }

    static void setOnline(boolean online) throws Exception {
        Context context = bfgManager.getBaseContext().getApplicationContext();
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !online));
        TestGame.idleUntil(() -> true);
    }

    @Test
    public void customEventsAreSampledAndFailedEventsAreResentOrDiscarded() throws Exception {
        // Naming the failure notification here lets mTest.received report it later.
        mTest = new TestGame(new JsonObject()).create(bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION);
        mTest.game.start().resume();
        mServer = mTest.server.telemetry();

        // reportingPercentage samples custom events only
        bfgSettings.set("reportingPercentage", 50);
        for (int i = 0; i < 100; i++) {
            bfgReporting.sharedInstance().logEvent("sampled");
            bfgReporting.sharedInstance().logBfgCustomEvent("unsampled", null);
        }
        // Waiting for all 100 unsampled events and for an empty queue means every sampled event
        // has been either sent or skipped by then.
        TestGame.idleUntil(() -> received("unsampled") == 100 && bfgSettings.getString("eventQueue", "").equals("[]"));
        assertEquals(100, received("unsampled"));
        // At 50% the count should fall near 50 out of 100; the wide 20 to 80 window keeps a random
        // run from failing.
        assertTrue("about half sent: " + received("sampled"), received("sampled") > 20 && received("sampled") < 80);
        // Back to 100 so every later event in this test is sent.
        bfgSettings.set("reportingPercentage", 100);

        // a server error keeps the event queued, and so does having no connection; both are sent
        // once the connection comes back
        mServer.failWith(503);
        bfgReporting.sharedInstance().logEvent("retried");
        // The failure notification shows that the 503 answer was handled; the event must still be
        // queued.
        TestGame.idleUntil(() -> mTest.received(bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION));
        // Passing 0 lets the server answer normally again, as the later successful sends show.
        mServer.failWith(0);
        // Going offline first keeps both events waiting, so neither is sent until the connection
        // returns.
        setOnline(false);
        bfgReporting.sharedInstance().logEvent("deferred");
        TestGame.idleUntil(() -> queued("deferred"));
        assertTrue(queued("retried"));
        assertEquals(0, received("retried") + received("deferred"));
        // Coming back online sends both queued events, each exactly once.
        setOnline(true);
        TestGame.idleUntil(() -> received("retried") == 1 && received("deferred") == 1 && !queued("deferred") && !queued("retried"));
        assertEquals(1, received("retried"));
        assertEquals(1, received("deferred"));

        // a 400 drops the event: it is not sent again
        mTest.notifications.clear();
        mServer.failWith(400);
        bfgReporting.sharedInstance().logEvent("rejected");
        TestGame.idleUntil(() -> mTest.received(bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION) && !queued("rejected"));
        mServer.failWith(0);
        // Cycling the connection triggers the resend path again, so a 400 event left in the queue
        // would be sent here.
        setOnline(false);
        setOnline(true);
        bfgReporting.sharedInstance().logEvent("after");
        // until its answer is handled: a request left open would hold back the next test's
        // requests to the same address
        TestGame.idleUntil(() -> received("after") == 1 && !queued("after"));
        assertFalse(queued("rejected"));
        assertEquals(0, received("rejected"));
    }

    @Test
    public void reloadingTheQueueDoesNotResendAnEventBeingSent() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        mTest.game.start().resume();
        mServer = mTest.server.telemetry();
        // Startup events must drain first so the queue holds only the event logged below.
        TestGame.idleUntil(() -> bfgSettings.getString("eventQueue", "").equals("[]"));

        // The server's answer waits on the main looper, so the event stays queued and in flight.
        bfgReporting.sharedInstance().logEvent("pending");
        // Polls for up to 500 × 20 ms = 10 s, until the server has received the event while it is
        // still queued.
        for (int i = 0; i < 500 && !(received("pending") == 1 && queued("pending")); i++) {
            Thread.sleep(20);
        }
        // Reloading while the event is in flight must not send it again; the final count of 1
        // checks that.
        bfgMTSEventQueueManager.sharedInstance().loadSavedEvents();
        TestGame.idleUntil(() -> !queued("pending"));
        assertEquals(1, received("pending"));
    }
}
