package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import co.midalor.sdk.internal.net.action.v2.skin.GGSkinDownloader;
import co.midalor.sdk.service.RaveSkinUnzippingService;

import com.google.gson.JsonObject;
import com.telvator.relicracegoog.TestGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class SkinDownloadTest {
    private TestGame mTest;

    @After
    public void tearDown() {
        mTest.stop();
    }

    @Test
    public void downloadedSkinIsUnzippedWhereTheScenesReadIt() throws Exception {
        mTest = new TestGame(new JsonObject());
        // Both files go into the autumn skin, which the download below fetches as
        // /skins/autumn.zip.
        mTest.server.login().addSkinFile("autumn", "WelcomeBackToastWidget.css", "#toast-label { color: #FF8800; }");
        mTest.server.login().addSkinFile("autumn", "Strings.json", "{\"BFSkinName\": \"Autumn\"}");
        Application app = RuntimeEnvironment.getApplication();

        new GGSkinDownloader().downloadSkin(app, Uri.parse("http://127.0.0.1:18765/skins/autumn.zip"));
        Intent unzip = RaveTests.startedService(RaveSkinUnzippingService.class);
        // Robolectric does not run a started service by itself, so the unzip happens when this
        // intent is handled.
        Robolectric.buildIntentService(RaveSkinUnzippingService.class, unzip).handleIntent();

        try (InputStream css = RaveAssetsContext.getInstance().open(app, "WelcomeBackToastWidget.css")) {
            assertEquals("#toast-label { color: #FF8800; }", new Scanner(css, "UTF-8").useDelimiter("\\A").next());
        }
        // The key from the skin's Strings.json is served as a string.
        assertEquals("Autumn", RaveAssetsContext.getInstance().getString(app, "BFSkinName").toString());
        try (InputStream xml = RaveAssetsContext.getInstance().open(app, "WelcomeBackToastWidget.xml")) {
            // The skin has no XML file, so a nonzero first byte shows the app's own file was
            // opened.
            assertTrue("files the skin lacks stay the app's", xml.read() > 0);
        }
    }
}
