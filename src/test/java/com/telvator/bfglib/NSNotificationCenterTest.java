/*
 * Checks how the notification center delivers. Posted notifications reach observers, through the
 * method named at registration, only when the main looper runs. One notification object can be
 * queued twice. dispatchNotification delivers at once, and an observer that throws does not stop
 * delivery to the others. Removal takes effect only with the sender the observer was registered
 * with. initialize and destroy give each test a fresh center.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NSNotificationCenterTest {
    /**
     * Its methods are registered by name as strings, and each takes the notification as its one
     * parameter.
     */
    public static class GameObserver {
        final List<NSNotification> received = new ArrayList<>();

        public void onScore(NSNotification n) {
            received.add(n);
        }

        public void onScoreFails(NSNotification n) {
            // It throws on every call, to show that one observer's failure does not keep the
            // notification from the next.
            throw new IllegalStateException("observer fault");
        }
    }

    @Before
    public void setUp() {
        NSNotificationCenter.initialize();
    }

    @After
    public void tearDown() {
        NSNotificationCenter.destroy();
    }

    @Test
    public void observerReceivesPostedNotificationThroughTheMainLooper() {
        GameObserver game = new GameObserver();
        NSNotificationCenter.defaultCenter().addObserver(game, "onScore", "SCORE", null);

        NSNotificationCenter.defaultCenter().postNotification(NSNotification.notificationWithName("SCORE", 42), 0);
        // Posting only queues the notification, and nothing is delivered until the main looper is
        // idled.
        assertTrue("delivery waits for the looper", game.received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, game.received.size());
        assertEquals("SCORE", game.received.get(0).getName());
        assertEquals(42, game.received.get(0).getObject());
    }

    @Test
    public void sameNotificationCanBeQueuedTwice() {
        GameObserver game = new GameObserver();
        NSNotificationCenter.defaultCenter().addObserver(game, "onScore", "SCORE", null);
        NSNotification n = NSNotification.notificationWithName("SCORE", null);

        NSNotificationCenter.defaultCenter().postNotification(n, 0);
        NSNotificationCenter.defaultCenter().postNotification(n, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, game.received.size());
        // Both deliveries hand over the same object that was posted.
        assertSame(n, game.received.get(1));
    }

    @Test
    public void failingObserverDoesNotStopOthersAndRemovalHonoursSender() {
        GameObserver failing = new GameObserver();
        GameObserver game = new GameObserver();
        Object sender = new Object();
        NSNotificationCenter.defaultCenter().addObserver(failing, "onScoreFails", "SCORE", null);
        // The failing observer is registered with no sender, and game is registered with a
        // specific sender object.
        NSNotificationCenter.defaultCenter().addObserver(game, "onScore", "SCORE", sender);

        // dispatchNotification delivers without the looper, and game still receives the
        // notification although the failing observer threw.
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("SCORE", null));
        assertEquals(1, game.received.size());

        // Removal with a different sender object leaves game's registration in place.
        NSNotificationCenter.defaultCenter().removeObserver(game, "SCORE", new Object());
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("SCORE", null));
        assertEquals("another sender leaves the registration", 2, game.received.size());

        // Removal with the sender game was registered with ends its deliveries, so the count stays
        // at 2.
        NSNotificationCenter.defaultCenter().removeObserver(game, "SCORE", sender);
        NSNotificationCenter.dispatchNotification(NSNotification.notificationWithName("SCORE", null));
        assertEquals(2, game.received.size());
    }
}
