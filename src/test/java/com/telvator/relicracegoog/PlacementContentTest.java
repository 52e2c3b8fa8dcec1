/*
 * Caches placements through bfgInterstitialManager.cachePlacement against one started game that
 * every test in the class shares. A good scenario must end in a cached call. Its scenario is
 * requested with the rave id, game token, placement and time zone, and each of its four overlay
 * images is fetched exactly once. A placement with no scenario, a scenario that breaks the rules,
 * and one whose image is missing each end in an error instead.
 */
package com.telvator.relicracegoog;

import static com.telvator.relicracegoog.PlacementTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.ServerError;
import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgInterstitials.bfgInterstitialManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.TimeZone;

/** A placement's scenario and images are fetched and the game is told whether it is ready. */
@RunWith(RobolectricTestRunner.class)
public class PlacementContentTest {
    /**
     * Static so the game starts once for the class, because JUnit makes a new instance for each
     * test and an instance field would not survive.
     */
    private static TestGame sTest;

    @Before
    public void gameStarted() throws Exception {
        // Whichever test JUnit runs first starts the game, and the later tests reuse it.
        if (sTest == null) {
            sTest = new TestGame(new JsonObject()).create();
            sTest.game.start().resume();
            loginStatusReported();
            // The launch placement the library logs by itself has no scenario here
            waitFor(() -> sTest.server.requests().toString().contains("placement=game_launched"));
        }
    }

    @AfterClass
    public static void stop() {
        // Stopped once after all tests, to match the single start.
        sTest.stop();
    }

    /**
     * Returns as soon as the listener has heard anything, a completion or an error, so callers can
     * check its first entry.
     */
    private static Listener cache(String placement) throws Exception {
        Listener listener = new Listener();
        bfgInterstitialManager.cachePlacement(placement, listener);
        waitFor(() -> !listener.calls.isEmpty());
        return listener;
    }

    @Test
    public void scenarioAndItsImagesAreFetchedForTheGame() throws Exception {
        sTest.server.placements().setScenario(GAME, "level_end", scenario("scn-level", "HARD_CLOSE", "TRIGGER_OVERLAY"));
        Listener listener = cache("level_end");
        assertEquals(Collections.singletonList("cached level_end scn-level"), listener.calls);

        String token = bfgSettings.getString("game_service_token", null);
        // The stored token must carry this game's external id among its claims.
        assertEquals(GAME, sTest.server.gameTokens().claims(token).get("gameExternalId").getAsString());
        // The whole query is compared, so the order of its parameters and the rave id suffix
        // matter.
        assertTrue(sTest.server.requests().contains("GET /scenario/v2/scenario?user=" + bfgRave.sharedInstance().currentRaveId() + ":raveid&gametoken=" + token
                + "&placement=level_end&timezone=" + TimeZone.getDefault().getID()));
        // ov_1 and ov_2, each in landscape 64x36 and portrait 36x64; a frequency of 1 shows that
        // no image was fetched twice.
        for (String image : new String[] {"64x36/scn-level-ov_1-l", "36x64/scn-level-ov_1-p", "64x36/scn-level-ov_2-l", "36x64/scn-level-ov_2-p"}) {
            assertEquals(image, 1, Collections.frequency(sTest.server.requests(), "GET /images/" + image + ".png"));
        }
    }

    @Test
    public void noScenarioAnInvalidOneOrAMissingImageIsAnError() throws Exception {
        Listener none = cache("no_such_placement");
        assertEquals(Collections.singletonList("error no_such_placement"), none.calls);
        // Volley's ServerError covers failures that the server answers with an error status.
        assertTrue(none.errors.get(0) instanceof ServerError);

        // A hotspot whose frame has no area in either orientation
        JsonObject invalid = scenario("scn-bad", "HARD_CLOSE");
        // With x1 and x2 both 0, the portrait frame of the TOP_LEFT hotspot is 0 wide, and the
        // landscape frame is removed below.
        invalid.getAsJsonArray("overlays").get(0).getAsJsonObject().getAsJsonArray("hotspots").get(0).getAsJsonObject()
                .getAsJsonObject("frames").getAsJsonObject("HDP").addProperty("x2", 0);
        invalid.getAsJsonArray("overlays").get(0).getAsJsonObject().getAsJsonArray("hotspots").get(0).getAsJsonObject()
                .getAsJsonObject("frames").remove("HDL");
        sTest.server.placements().setScenario(GAME, "bad", invalid);
        Listener bad = cache("bad");
        assertEquals("Scenario failed to conform to requirements", bad.errors.get(0).getMessage());
        // The scenario is checked before any of its images is requested.
        assertTrue("no image of an invalid scenario is fetched", !sTest.server.requests().toString().contains("scn-bad"));

        // A transition with no type
        JsonObject untyped = scenario("scn-untyped", "HARD_CLOSE");
        // Index 2 is t0, because scenario always puts the start and close transitions first.
        untyped.getAsJsonArray("transitions").get(2).getAsJsonObject().remove("type");
        sTest.server.placements().setScenario(GAME, "untyped", untyped);
        assertEquals("Scenario failed to conform to requirements", cache("untyped").errors.get(0).getMessage());

        JsonObject imageless = scenario("scn-noimg", "HARD_CLOSE");
        // The second overlay's portrait image points at an image that was never set up, so its
        // fetch fails.
        imageless.getAsJsonArray("overlays").get(1).getAsJsonObject().getAsJsonObject("assets").getAsJsonObject("HDP")
                .addProperty("backgroundImageURL", IMAGES + "0x0/gone.png");
        sTest.server.placements().setScenario(GAME, "imageless", imageless);
        Listener missing = cache("imageless");
        assertEquals(Collections.singletonList("error imageless"), missing.calls);
        assertTrue(missing.errors.get(0) instanceof ServerError);
    }
}
