/*
 * Checks how store deep links are rewritten as web links, and how navigateToURL opens each kind of
 * link on a device with a browser but no store app. market links map to store web pages by path,
 * amzn links map to a store web page, and https links pass through unchanged. A referral link goes
 * to the test server with a device id added and ends at its store page. A link with no scheme, or
 * any link while offline, is refused.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    @Test
    public void storeLinksBecomeWebLinksAndEachSchemeOpens() throws Exception {
        // The details path and its query carry over, so id=com.telvator.relicrace ends up at
        // /store/apps/details?id=com.telvator.relicrace.
        assertEquals("http://play.google.com/store/apps/details?id=com.telvator.relicrace",
                bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://details?id=com.telvator.relicrace")));
        assertEquals("http://play.google.com/store/apps/collection/editors_choice",
                bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://apps/collection/editors_choice")));
        assertEquals("http://play.google.com/store/search?q=relic",
                bfgManager.transformDeepLinkToRetailLink(Uri.parse("market://search?q=relic")));
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.telvator.relicrace",
                bfgManager.transformDeepLinkToRetailLink(Uri.parse("amzn://apps/android?p=com.telvator.relicrace")));
        // A plain https link is not a store link and comes back as given.
        assertEquals("https://relicrace.example/news", bfgManager.transformDeepLinkToRetailLink(Uri.parse("https://relicrace.example/news")));

        // A device with a web browser and no store app.
        TestGame test = new TestGame(new JsonObject()).create();
        test.game.start().resume();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // With activity checking on, Robolectric fails any start that no installed activity
            // can resolve, so only intents the browser takes succeed.
            shadowOf(app).checkActivities(true);
            // The only handler takes http and https, so a store scheme can open only after it has
            // been rewritten as a web link.
            TestDevice.installApp("org.browser", "http", "https");
            bfgManager manager = bfgManager.sharedInstance();

            assertTrue(manager.navigateToURL("https://relicrace.example/news"));
            assertEquals("https://relicrace.example/news", TestDevice.nextViewed(test.game.get()));
            assertTrue(manager.navigateToURL("market://details?id=com.telvator.relicrace"));
            assertEquals("http://play.google.com/store/apps/details?id=com.telvator.relicrace", TestDevice.nextViewed(test.game.get()));
            assertTrue(manager.navigateToURL("amzn://apps/android?p=com.telvator.relicrace"));
            assertEquals("http://www.amazon.com/gp/mas/dl/android?p=com.telvator.relicrace", TestDevice.nextViewed(test.game.get()));
            // A referral link goes to its tracker first, with the device's id, and opens where it leads.
            assertTrue(manager.navigateToURL("http://127.0.0.1:18765/track?to=market%3A%2F%2Fdetails%3Fid%3Dcom.telvator.relicrace&bfg_nav_tag=BFG_REDIRECT_URL"));
            String[] viewed = {null};
            // The one-element array lets the lambda keep what it read, since a captured local must
            // be effectively final.
            TestGame.idleUntil(() -> (viewed[0] = TestDevice.nextViewed(test.game.get())) != null);
            assertEquals("http://play.google.com/store/apps/details?id=com.telvator.relicrace", viewed[0]);
            String tracked = test.server.requests().stream().filter(r -> r.startsWith("GET /track?to=")).findFirst().get();
            // The check passes if either of the two device id parameters was appended to the
            // tracker request.
            assertTrue(tracked, tracked.contains("&google_aid=") || tracked.contains("&android_id="));

            // A link without a scheme, which nothing opens, is refused.
            assertFalse(manager.navigateToURL("relicrace.example/news"));

            // Offline, even a link the browser could open is refused.
            TestDevice.setOnline(false);
            assertFalse(manager.navigateToURL("https://relicrace.example/news"));
        } finally {
            test.stop();
        }
    }
}
