/*
 * Runs the game headless from a main method: it starts a StandInServer with one registered app and
 * runs the Game class through JUnit. While the game runs, it prints what the library logs and the
 * game-facing notifications it posts. Afterwards it prints every request the server received and
 * exits 0 or 1 by the outcome.
 */
package com.telvator.relicracegoog;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the game under Robolectric with the stand-in server up, drives its activity
 * through create, resume, pause (to the background) and resume again, and prints what the
 * library logged and posted.
 */
public class GameLauncher {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT).start();
        JsonObject startup = new JsonObject();
        // Startup settings the server returns for the registered app, taken as they stand.
        startup.addProperty("reportingPercentage", 100);
        startup.addProperty("gdnEnabled", 0);
        server.addApp("com.telvator.bfglib", "Google", startup);
        Result result;
        // The finally block prints the received requests and stops the server even when runClasses
        // throws.
        try {
            result = JUnitCore.runClasses(Game.class);
        } finally {
            System.out.println("== stand-in server received ==");
            for (String request : server.requests()) {
                System.out.println(request);
            }
            server.stop();
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The exit status tells a calling script whether play finished without failures.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints each game-facing notification it is told of. */
    public static class GameObserver {
        /**
         * The addObserver calls in play give this method's name as text, so renaming it or
         * changing its signature breaks that registration.
         */
        public void onNotification(NSNotification n) {
            System.out.println("game notified: " + n.getName());
        }
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        @Test
        public void play() throws Exception {
            ShadowLog.stream = System.out;
            ActivityController<RelicRaceActivity> game = Robolectric.buildActivity(RelicRaceActivity.class);
            System.out.println("== create, start, resume ==");
            // Observers are added only after create, so notifications posted during create are not
            // printed; start and resume come after them.
            game.create();
            GameObserver observer = new GameObserver();
            for (String name : new String[] {"bfg_app_resume", "bfg_app_pause", "bfg_new_play_session",
                    "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"}) {
                NSNotificationCenter.defaultCenter().addObserver(observer, "onNotification", name, null);
            }
            game.start().resume();
            idleFor(3000);
            System.out.println("== pause, stop ==");
            game.pause().stop();
            idleFor(500);
            System.out.println("== start, resume ==");
            game.start().resume();
            idleFor(1000);
        }

        /**
         * Drains the main looper over and over for the given wall-clock time, sleeping 50 ms
         * between rounds, so work done on other threads can post back and be run. For 3000 ms that
         * is about 60 rounds.
         */
        private static void idleFor(long millis) throws InterruptedException {
            long end = System.currentTimeMillis() + millis;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
        }
    }
}
