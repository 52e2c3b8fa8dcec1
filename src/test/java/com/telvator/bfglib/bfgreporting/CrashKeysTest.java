/*
 * Starts a game with empty startup settings and checks that the crash reporter ends up holding the
 * library's identifiers: the device id, the stored session id, the SDK version and, as its user
 * identifier, the Rave id. Each key is compared with the value the library itself reports.
 */
package com.telvator.bfglib.bfgreporting;

import static org.junit.Assert.assertEquals;

import com.crashlytics.android.Crashlytics;
import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashKeysTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void theLibrarysIdentifiersReachTheCrashReporter() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        mTest.game.start().resume();
        // The keys may be set some time after start, so the test waits for the device id key to be
        // non-null before comparing.
        TestGame.idleUntil(() -> Crashlytics.getString("BFGUDID") != null);

        assertEquals(bfgUtils.bfgUDID(), Crashlytics.getString("BFGUDID"));
        assertEquals(bfgSettings.getString("session_id", null), Crashlytics.getString("session_id"));
        // The version is formatted as eight zero-padded lowercase hex digits, so a value of 0x1A
        // would be expected as "0000001a".
        assertEquals(String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT), Crashlytics.getString("bfgSdkVersion"));
        assertEquals(bfgRave.sharedInstance().currentRaveId(), Crashlytics.getUserIdentifier());
    }
}
