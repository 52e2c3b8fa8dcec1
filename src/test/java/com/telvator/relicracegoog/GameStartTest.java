package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
    public static class GameObserver {
        final List<String> received = new ArrayList<>();

        public void onNotification(NSNotification n) {
            received.add(n.getName());
        }
    }

    private StandInServer mServer;

    @Before
    public void startServer() throws Exception {
        mServer = new StandInServer(StandInServer.DEFAULT_PORT).start();
        JsonObject startup = new JsonObject();
        startup.addProperty("reportingPercentage", 50);
        mServer.addApp("com.telvator.bfglib", "Google", startup);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void gameStartsLibraryAndPlaySessionFollowsTheActivity() throws Exception {
        ActivityController<RelicRaceActivity> game = Robolectric.buildActivity(RelicRaceActivity.class).create();
        assertTrue(bfgManager.isInitialized());
        assertEquals("http://127.0.0.1:18765", bfgSettings.getString("mts_serverdomain", null));
        assertFalse(bfgConsts.INVALID_BFGUDID.equals(bfgUtils.bfgUDID()));

        final GameObserver observer = new GameObserver();
        for (String name : new String[] {"bfg_app_resume", "bfg_app_pause", "BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"}) {
            NSNotificationCenter.defaultCenter().addObserver(observer, "onNotification", name, null);
        }

        game.start().resume();
        idleUntil(() -> observer.received.contains("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
        assertTrue(mServer.requests().contains("GET /startup/settings/v1/en/com.telvator.bfglib/1.0"));
        assertEquals(50, bfgSettings.getInteger("reportingPercentage", 100));
        String playSessionId = ((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId;

        observer.received.clear();
        game.pause().stop();
        idleUntil(() -> observer.received.contains("bfg_app_pause"));
        assertEquals("[bfg_app_pause]", observer.received.toString());
        assertTrue(bfgSettings.getLong("session_endtime", 0) > 0);

        observer.received.clear();
        game.start().resume();
        idleUntil(() -> observer.received.contains("bfg_app_resume"));
        assertEquals("bfg_app_resume", observer.received.get(0));
        assertEquals("a resume within 30 s keeps the play session", playSessionId, ((bfgManagerInternal) bfgManager.sharedInstance()).playSessionId);
    }
}
