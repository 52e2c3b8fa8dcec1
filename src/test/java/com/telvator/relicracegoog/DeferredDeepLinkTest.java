/*
 * Checks when the deferred deep-link tracker hands a received link to its listener. A link that
 * arrives while the game is resumed is delivered at once. One that arrives while the game is
 * stopped waits for the next resume. A link still waiting when the process is restarted is read
 * back from the settings file and delivered once after the restart, and not again on the resume
 * after that.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkHolder;
import com.telvator.bfglib.deeplinking.bfgDeferredDeepLinkTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeepLinkTest {
    @Test
    public void deferredLinkWaitsForTheGameAlsoOverARestart() throws Exception {
        TestGame test = new TestGame(new JsonObject()).create();
        test.game.start().resume();
        try {
            final List<String> received = new ArrayList<>();
            bfgDeferredDeepLinkTracker.getInstance().setDeferredDeepLinkListener(
                    (link, error, provider, millis) -> received.add(link + " " + error + " " + provider + " " + (millis >= 5000)));
            // The launch time is set 5000 ms back, so the elapsed time given to the listener is at
            // least 5000 and the flag reads true.
            long launch = System.currentTimeMillis() - 5000;

            bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(
                    new bfgDeferredDeepLinkHolder("relicrace://level/3", null, "tune", launch));
            // While the game is resumed, the listener is called before
            // handleDeferredDeepLinkReceived returns, with no idle wait.
            assertEquals("relicrace://level/3 null tune true", received.remove(0));

            // In the background the link waits for the next resume.
            test.game.pause().stop();
            // A holder with a null link and an error text is still delivered, and it prints as
            // "null no link".
            bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(
                    new bfgDeferredDeepLinkHolder(null, "no link", "tune", launch));
            assertTrue(received.isEmpty());
            test.game.restart().resume();
            assertEquals("null no link tune true", received.remove(0));

            // A link that waits when the game is ended is handed over after the restart.
            test.game.pause().stop();
            bfgDeferredDeepLinkTracker.getInstance().handleDeferredDeepLinkReceived(
                    new bfgDeferredDeepLinkHolder("relicrace://level/7", null, "tune", launch));
            // A restart keeps only the settings file: they are read anew, and nothing waits for a resume.
            TestDevice.restartSettings("level\\/7");
            // Dropping the tracker's old observer leaves only the fresh settings read to deliver
            // the waiting link, as in a new process.
            NSNotificationCenter.defaultCenter().removeObserver(bfgDeferredDeepLinkTracker.getInstance());
            bfgDeferredDeepLinkTracker.getInstance().setDeferredDeepLinkListener(
                    (link, error, provider, millis) -> received.add(link + " after restart"));
            assertTrue(received.isEmpty());
            test.game.restart().resume();
            // Delivery after the restart does not come at once, so the test idles until it
            // arrives.
            TestGame.idleUntil(() -> !received.isEmpty());
            assertEquals("relicrace://level/7 after restart", received.remove(0));
            test.game.pause().stop();
            test.game.restart().resume();
            // Once delivered, the link stops waiting, so a later resume calls the listener no
            // more.
            assertTrue(received.isEmpty());
        } finally {
            test.stop();
        }
    }
}
