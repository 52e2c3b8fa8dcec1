/*
 * Checks that the privacy, terms and support calls open the in-app browser at pages on the local
 * test server. It also checks that a VAR_COUNTRY_CODE placeholder in a link is filled in and that
 * backing out of the browser posts the closed notification. Last, it checks that navigateToURL
 * hands a web link to an outside viewer. Pages are read from the startURL extra of each started
 * intent; TestDevice.nextStarted passes by screens of other classes.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * Posted when the in-app browser closes; the test waits for it.
     */
    private static final String CLOSED = "BFGPROMODASHBOARD_NOTIFICATION_WEBBROWSER_CLOSED";

    @Test
    public void privacyTermsAndSupportOpenInTheBrowserWhoseCloseIsPosted() throws Exception {
        TestGame test = new TestGame(new JsonObject()).create(CLOSED);
        try {
            test.game.start().resume();
            bfgManager manager = bfgManager.sharedInstance();
            manager.showPrivacy();
            assertEquals("http://127.0.0.1:18765/company/privacy.html", startedPage(test));
            manager.showTerms();
            assertEquals("http://127.0.0.1:18765/company/terms.html", startedPage(test));
            manager.showSupport();
            // The support page carries the rn and style query parameters.
            assertEquals("http://127.0.0.1:18765/help/index.html?rn=com.telvator.bfglib&style=mobile", startedPage(test));
            manager.showWebBrowser("http://127.0.0.1:18765/company/terms.html?domain=VAR_COUNTRY_CODE");
            Intent intent = TestDevice.nextStarted(test.game.get(), bfgWebBrowser.class);
            // In this test environment the placeholder is filled in with "com".
            assertEquals("http://127.0.0.1:18765/company/terms.html?domain=com", intent.getStringExtra("startURL"));

            // The browser loads its page; backing out of it closes it and tells the game.
            test.game.pause();
            // Robolectric only records started intents, so the browser is built from the captured
            // intent by hand.
            ActivityController<bfgWebBrowser> browser = Robolectric.buildActivity(bfgWebBrowser.class, intent)
                    .create().start().resume();
            // The browser's WebView is the first child of the content view.
            WebView web = (WebView) ((ViewGroup) browser.get().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("http://127.0.0.1:18765/company/terms.html?domain=com", shadowOf(web).getLastLoadedUrl());
            browser.get().onBackPressed();
            assertTrue(browser.get().isFinishing());
            // Browser pause, game resume, then browser stop and destroy follow Android's order
            // when returning to the previous screen.
            browser.pause();
            test.game.resume();
            browser.stop().destroy();
            // The notification may come from a later lifecycle step or a posted message, so the
            // looper is run until it arrives.
            TestGame.idleUntil(() -> test.received(CLOSED));
            assertTrue(test.received(CLOSED));

            // A web link opens in the player's browser app.
            assertTrue(manager.navigateToURL("http://127.0.0.1:18765/company/privacy.html"));
            assertEquals("http://127.0.0.1:18765/company/privacy.html", TestDevice.nextViewed(test.game.get()));
        } finally {
            test.stop();
        }
    }

    private static String startedPage(TestGame test) {
        // Expects a browser intent to have been started; if none was, getStringExtra is called on
        // null and throws.
        return TestDevice.nextStarted(test.game.get(), bfgWebBrowser.class).getStringExtra("startURL");
    }
}
