/*
 * Checks how settings come together and persist. Values in a saved settings file are kept, keys
 * absent from it get values the library loads itself, and the server's startup settings replace
 * saved ones once fetched. Values the game sets are written when it goes to the background and
 * read back after TestDevice.restartSettings. That helper waits until the file holds the given
 * text and stops changing, then rebuilds the settings from it.
 */
package com.telvator.relicracegoog;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void fileSavedAndServerSettingsCombineAndSurviveARestart() throws Exception {
        // What an earlier run of this version saved.
        FileOutputStream out = new FileOutputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bfglib_settings"));
        // UID 7 and reportingPercentage 10 are checked below; hist.st is the first-launch time in
        // milliseconds.
        out.write(("{\"app_version\": \"1\", \"UID\": 7, \"reportingPercentage\": 10, \"hist\": {\"st\": 1700000000000},"
                + " \"bfg_privacy_url\": \"http://127.0.0.1:18765/company/privacy.html?v=2\"}").getBytes("UTF-8"));
        out.close();
        JsonObject startup = new JsonObject();
        startup.addProperty("reportingPercentage", 50);
        TestGame test = new TestGame(startup).create("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED");
        try {
            // Saved values stay, the settings file adds what is missing, the server has the last word.
            assertEquals(7, bfgSettings.getLong("UID", 0));
            // The time manager takes its first-launch date from hist.st.
            assertEquals(1700000000000L, bfgTimeManager.sharedInstance().getFirstLaunchDateTime());
            assertEquals("http://127.0.0.1:18765/company/privacy.html?v=2", bfgSettings.getString("bfg_privacy_url", null));
            // app_store is not in the saved file, so its value comes from what the library loads
            // at start.
            assertEquals("google", bfgSettings.getString("app_store", null));
            // Before the server answers, the saved 10 holds; after the update it becomes the
            // server's 50.
            assertEquals(10, bfgSettings.getInteger("reportingPercentage", 0));
            test.game.start().resume();
            TestGame.idleUntil(() -> test.received("BFG_NOTIFICATION_STARTUP_SETTINGS_UPDATED"));
            assertEquals(50, bfgSettings.getInteger("reportingPercentage", 0));

            // What the game keeps there is written when it goes to the background.
            Hashtable<String, Object> relic = new Hashtable<>();
            relic.put("name", "Sun Disc");
            relic.put("level", 3);
            // A Vector of Hashtables is the shape getDictionaryArray returns, so the round trip
            // can be compared with equals.
            Vector<Hashtable<String, Object>> relics = new Vector<>(Arrays.asList(relic));
            bfgSettings.set("relics", relics);
            bfgSettings.set("unlocked", new Vector<>(Arrays.asList("desert", "jungle")));
            bfgSettings.set("sound", false);
            test.game.pause().stop();

            // Only the game set "Sun Disc", so once it appears in the file the background write
            // has finished.
            TestDevice.restartSettings("Sun Disc");
            assertEquals(relics, bfgSettings.getDictionaryArray("relics", null));
            assertEquals(Arrays.asList("desert", "jungle"), bfgSettings.getStringVector("unlocked", null));
            assertEquals(false, bfgSettings.getBoolean("sound", true));
            // hist was not touched in this run and survives the write unchanged.
            assertEquals(1700000000000L, ((Hashtable<?, ?>) bfgSettings.get("hist")).get("st"));
            assertEquals(50, bfgSettings.getInteger("reportingPercentage", 0));
            // notification_channels is not in the saved file; restartSettings loads
            // bfg_first_launch_settings, whose first channel has the id "rewards".
            assertEquals("rewards", bfgSettings.getDictionaryArray("notification_channels", null).get(0).get("id"));
        } finally {
            test.stop();
        }
    }
}
