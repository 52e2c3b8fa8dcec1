package com.telvator.relicracegoog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.standin.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: the stand-in server, the game as it starts the library, and a wait that runs the
 * main looper while background requests finish.
 */
public class TestGame {
    public final StandInServer server;
    public ActivityController<RelicRaceActivity> game;
    public final List<NSNotification> notifications = new ArrayList<>();

    /** Starts the stand-in server with this game registered under the given startup settings. */
    public TestGame(JsonObject startupSettings) throws Exception {
        // The port is fixed, so every test must stop the server, in a finally block or After
        // method, before the next test starts one.
        server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        server.addApp("com.telvator.bfglib", "Google", startupSettings);
    }

    /** Creates the game activity (which starts the library) and records the named notifications. */
    public TestGame create(String... observed) {
        // Observers are added after create, so notifications posted during create are not
        // recorded.
        game = Robolectric.buildActivity(RelicRaceActivity.class).create();
        for (String name : observed) {
            // Called by method name, so onNotification must stay public and keep its name.
            NSNotificationCenter.defaultCenter().addObserver(this, "onNotification", name, null);
        }
        return this;
    }

    public void onNotification(NSNotification n) {
        notifications.add(n);
    }

    public boolean received(String name) {
        // Iterates a copy, so a notification added during the loop cannot break the iteration.
        for (NSNotification n : new ArrayList<>(notifications)) {
            if (n.getName().equals(name)) return true;
        }
        return false;
    }

    public void stop() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Timing out throws nothing. The caller's next assertion reports the failure.
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives background requests time to finish between idles.
            Thread.sleep(20);
        }
        // Always one last idle, so a condition that is already true still runs the looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
