/*
 * Checks where the device id comes from. In a running game it equals the advertising id, and after
 * logout the server links the device to the new current user. With the advertising id and
 * ANDROID_ID both blank, a manager built directly generates a lowercase hex id. tearDown stops a
 * game only when one was created, because the second test creates none.
 */
package co.midalor.sdk;

import static co.midalor.sdk.RaveTests.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import co.midalor.sdk.internal.RaveDeviceIDManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        if (mTest != null) {
            mTest.stop();
        }
    }

    @Test
    public void deviceIdIsTheAdvertisingIdAndNamesTheDeviceToTheServer() throws Exception {
        mTest = new TestGame(new JsonObject()).create();
        RaveDeviceIDManager ids = MidaLor.getManager().getDeviceIdManager();
        // The id is resolved asynchronously, so the wait covers both the id and the login.
        TestGame.idleUntil(() -> ids.getDeviceId() != null && MidaLor.isLoggedIn());
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(RuntimeEnvironment.getApplication()).getId(),
                ids.getDeviceId());

        assertNull(complete(MidaLor.authenticationManager::logOut));
        // The server maps this device id to the user left after logout, so the id names the device
        // in the server's records.
        assertEquals(MidaLor.getCurrentUser().getUuid(), mTest.server.login().deviceUser(ids.getDeviceId()));
        assertFalse(MidaLor.getManager().getMediator().getSession().getDeviceIdDeferred());
    }

    @Test
    public void withoutAnAdvertisingIdOrAnAndroidIdTheDeviceIdIsRandom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Stores an empty advertising id, and below an empty ANDROID_ID, so neither source gives a
        // usable id. commit writes synchronously, before init runs.
        app.getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE).edit()
                .putString("advertising_id", "").commit();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "");
        RaveDeviceIDManager ids = new RaveDeviceIDManager(app);
        ids.init();
        TestGame.idleUntil(() -> ids.getDeviceId() != null);
        // The id itself is the failure message; only lowercase hex digits pass.
        assertTrue(ids.getDeviceId(), ids.getDeviceId().matches("[0-9a-f]+"));
    }
}
