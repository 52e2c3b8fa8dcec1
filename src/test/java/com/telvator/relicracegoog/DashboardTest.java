package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgwebview.bfgControllerInterfaceForJavaScript;
import com.telvator.bfglib.bfgwebview.bfgWebGDNViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    /**
     * The notification sent when the dashboard lets the game go on.
     */
    private static final String CONTINUE = "BFGPROMODASHBOARD_NOTIFICATION_CONTINUE";
    private static final String RESUMED = "BFGPROMODASHBOARD_NOTIFICATION_APPLICATION_RESUMED";

    private TestGame mTest;

    @Test
    public void dashboardIsPreloadedThenShownFromTheServerAndSkippedOffline() throws Exception {
        JsonObject startup = new JsonObject();
        // Startup settings with gdnEnabled set to 1; everything below depends on it.
        startup.addProperty("gdnEnabled", 1);
        mTest = new TestGame(startup).create(CONTINUE, RESUMED, "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        try {
            // The game shows the dashboard on every resume.
            bfgSettings.set("dashboard_timeout", 0);
            mTest.game.start().resume();
            // Startup settings arrive asynchronously; dashboard_active is read only after they
            // have been applied.
            TestGame.idleUntil(() -> mTest.received("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
            assertTrue(mTest.received(CONTINUE));
            assertEquals(1, bfgSettings.getInteger("dashboard_active", 0));

            // Nothing is cached yet: the dashboard closes at once and the page is preloaded.
            // (Robolectric's web views load nothing: the test plays their engine, finishing each
            // load and running the page check the library injects.)
            mTest.notifications.clear();
            // Cleared so that received() reflects only this round.
            ActivityController<bfgWebGDNViewController> gdn = resumeIntoDashboard();
            // Nothing is cached yet, so the dashboard finishes at once.
            assertTrue(gdn.get().isFinishing());
            closeDashboard(gdn);
            WebView loader = preloader();
            String pageUrl = shadowOf(loader).getLastLoadedUrl();
            // The page comes from the local test server, with the store and app version in its
            // query.
            assertTrue(pageUrl, pageUrl.startsWith("http://127.0.0.1:18765/gdn/?appStore=google&appVersion=1&"));
            shadowOf(loader).getWebViewClient().onPageFinished(loader, pageUrl);
            TestGame.idleUntil(() -> mTest.server.requests().contains(pageUrl.replace("http://127.0.0.1:18765", "GET ")));

            // Now the dashboard shows the preloaded page, once the page's own marker is found.
            mTest.notifications.clear();
            gdn = resumeIntoDashboard();
            // This time the dashboard stays open.
            assertFalse(gdn.get().isFinishing());
            // The web view is the first child of the activity's content view.
            WebView view = (WebView) ((ViewGroup) gdn.get().findViewById(android.R.id.content)).getChildAt(0);
            ShadowWebView page = shadowOf(view);
            assertEquals(pageUrl, page.getLastLoadedUrl());
            // The page was found in the app's HTTP cache, which a web view does not read, so a
            // view that reads only its own cache could not load it.
            assertNotEquals(WebSettings.LOAD_CACHE_ONLY, view.getSettings().getCacheMode());
            page.getWebViewClient().onPageFinished(view, pageUrl);
            // This name must equal the one the library registers the interface under.
            bfgControllerInterfaceForJavaScript js = (bfgControllerInterfaceForJavaScript) page.getJavascriptInterface("bfgWebGDNViewControllerInterface");
            // The test plays the library's page check: valid only if the cached page holds the
            // gdn-webview marker.
            if (readFromCache(pageUrl).contains("class=\"gdn-webview\"")) {
                js.ReportPageValid();
            } else {
                js.ReportPageInvalid();
            }
            // After a valid report the library calls sdkReady in the page, which shows up as the
            // last loaded url.
            TestGame.idleUntil(() -> "javascript:sdkReady();".equals(page.getLastLoadedUrl()));
            // The view is visible only once the page has been reported valid.
            assertEquals(View.VISIBLE, view.getVisibility());
            // The player taps Continue, which closes it.
            page.getWebViewClient().shouldOverrideUrlLoading(view, "bfgsdk://close");
            assertTrue(gdn.get().isFinishing());
            // RESUMED is not sent when the dashboard closes, only once the game itself is resumed
            // in closeDashboard.
            assertFalse(mTest.received(RESUMED));
            closeDashboard(gdn);

            // Offline the dashboard is not opened and the game goes on.
            mTest.notifications.clear();
            mTest.game.pause().stop();
            // Going offline while stopped means the next resume sees no network.
            TestDevice.setOnline(false);
            mTest.game.restart().resume();
            TestGame.idleUntil(() -> mTest.received(RESUMED));
            assertTrue(mTest.received(RESUMED));
            // No dashboard start was asked for.
            assertNull(TestDevice.nextStarted(mTest.game.get(), bfgWebGDNViewController.class));
        } finally {
            mTest.stop();
        }
    }

    /** Brings the game back to the front, and opens the dashboard it asks for over it. */
    private ActivityController<bfgWebGDNViewController> resumeIntoDashboard() throws Exception {
        // A full stop and restart counts as coming back to the front, which is when the dashboard
        // is asked for.
        mTest.game.pause().stop();
        mTest.game.restart().resume();
        Intent intent = TestDevice.nextStarted(mTest.game.get(), bfgWebGDNViewController.class);
        // The game is paused before the dashboard is built, as it would be with another activity
        // on top.
        mTest.game.pause();
        return Robolectric.buildActivity(bfgWebGDNViewController.class, intent).create().start().resume();
    }

    private void closeDashboard(ActivityController<bfgWebGDNViewController> gdn) throws Exception {
        // Android's order when a top activity finishes: it pauses, the one below resumes, and only
        // then is it stopped and destroyed.
        gdn.pause();
        mTest.game.resume();
        gdn.stop().destroy();
        TestGame.idleUntil(() -> mTest.received(RESUMED));
        assertTrue(mTest.received(RESUMED));
    }

    /** The hidden web view the library preloads the dashboard page in. */
    private static WebView preloader() throws Exception {
        // A private static field read by name; renaming it breaks this test.
        Field field = bfgManagerInternal.class.getDeclaredField("sGdnLoader");
        field.setAccessible(true);
        return (WebView) field.get(null);
    }

    /** What the app's HTTP cache holds for the url, as the cache check finds it. */
    private static String readFromCache(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Asks for the cached copy only, so the check sees what the cache holds rather than a
        // fresh download.
        connection.addRequestProperty("Cache-Control", "only-if-cached");
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter makes the whole stream one token; an empty body makes next()
            // throw.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }
}
