/*
 * Checks the clock delta the time manager keeps. A delta saved by an earlier run is in effect at
 * start, and one HEAD /time/ request replaces it; the new delta is saved and posted with the
 * update notification. After going offline, a resume sends nothing until connectivity returns.
 * Fetches are counted in the server's log of request lines.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {
    @Test
    public void clockIsCorrectedFromTheServerDateAndFetchedAgainOnceBackOnline() throws Exception {
        // An earlier run stored a device clock one hour ahead of the server.
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfglib_settings"));
        // 3600000 ms is one hour; the file is written before the activity exists, so the library
        // reads it at start.
        out.write("{\"time_manager_delta\": 3600000}".getBytes("UTF-8"));
        out.close();
        TestGame test = new TestGame(new JsonObject()).create(bfgTimeManager.NOTIFICATION_DID_UPDATE);
        try {
            bfgTimeManager time = bfgTimeManager.sharedInstance();
            // No request has been made yet, so this is the value read from the file.
            assertEquals(3600000L, time.getForgivingDeltaInMilliseconds());

            test.game.start().resume();
            TestGame.idleUntil(() -> test.received(bfgTimeManager.NOTIFICATION_DID_UPDATE));
            // Exactly one matching entry shows the first resume fetched the time once.
            assertEquals(1, Collections.frequency(test.server.requests(), "HEAD /time/"));
            long delta = time.getForgivingDeltaInMilliseconds();
            // The Date header counts whole seconds, and both clocks are this machine's.
            assertTrue("delta " + delta, delta > -1000 && delta < 2000);
            assertEquals(delta, bfgSettings.getLong("time_manager_delta", 0));
            NSNotification update = test.notifications.get(0);
            // The notification's object is a Hashtable carrying the same delta as the setting.
            assertEquals(delta, ((Hashtable<?, ?>) update.getObject()).get(bfgTimeManager.NOTIFICATION_TIME_MANAGER_DELTA_KEY));
            assertTrue(time.getDidUpdateThisSession());
            // The adjusted date is the given time minus the delta: with a delta of 500, 1000000
            // becomes 999500.
            assertEquals(1000000L - delta, time.adjustedDate(1000000L).getTime());

            // Offline the resume asks nothing, and the time is fetched when the network is back.
            test.notifications.clear();
            test.game.pause().stop();
            // Going offline before the restart means the resume already sees no network.
            TestDevice.setOnline(false);
            test.game.restart().resume();
            TestGame.idleUntil(() -> true);
            assertFalse(time.getDidUpdateThisSession());
            // The count is still one, so the offline resume made no request.
            assertEquals(1, Collections.frequency(test.server.requests(), "HEAD /time/"));
            TestDevice.setOnline(true);
            // setOnline sends the connectivity broadcast, and that alone brings the second fetch.
            TestGame.idleUntil(() -> test.received(bfgTimeManager.NOTIFICATION_DID_UPDATE));
            assertEquals(2, Collections.frequency(test.server.requests(), "HEAD /time/"));
            assertTrue(time.getDidUpdateThisSession());
        } finally {
            test.stop();
        }
    }
}
