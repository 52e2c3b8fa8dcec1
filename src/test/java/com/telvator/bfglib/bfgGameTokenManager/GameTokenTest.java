/*
 * Checks the token fetch made at game start and the later answer from storage. The TestGame's
 * server decodes the stored token's claims. Its request log, compared against TOKEN_REQUEST,
 * counts fetches. into adapts a result list to TokenListener and is shared with
 * GameTokenRefreshTest.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgSettings;
import com.telvator.relicracegoog.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameTokenTest {
    /**
     * Matches request log entries, which are written as the method, a space, then the path.
     */
    static final String TOKEN_REQUEST = "POST /identity/gameTokens";

    /** A listener that adds the token, or the error, to the list. */
    static bfgGameTokenManager.TokenListener into(final List<Object> results) {
        return new bfgGameTokenManager.TokenListener() {
            @Override
            public void onCompletion(String gameToken) {
                results.add(gameToken);
            }

            @Override
            public void onError(Exception e) {
                results.add(e);
            }
        };
    }

    @Test
    public void theGameStartFetchesAndStoresATokenIssuedForThisGame() throws Exception {
        // The names given to create are the notifications that the TestGame records for received.
        TestGame test = new TestGame(new JsonObject()).create(bfgGameTokenManager.REFRESHING_TOKEN_NOTIFICATION);
        try {
            TestGame.idleUntil(() -> bfgSettings.getString("game_service_token", null) != null);
            String token = bfgSettings.getString("game_service_token", null);
            JsonObject claims = test.server.gameTokens().claims(token);
            assertEquals("relic-race", claims.get("gameExternalId").getAsString());
            assertEquals("play", claims.get("marketplace").getAsString());
            // The environment the token was fetched for is stored next to the token.
            assertEquals("en_1.0", bfgSettings.getString("game_service_token_environment", null));
            assertTrue(test.received(bfgGameTokenManager.REFRESHING_TOKEN_NOTIFICATION));

            // Asked for later, the stored token is given without asking the server again.
            List<Object> results = new ArrayList<>();
            bfgGameTokenManager.waitForToken(into(results));
            // The stored token is given at once: the list holds it without any idling.
            assertEquals(Collections.<Object>singletonList(token), results);
            // The count is still only the single request made at start.
            assertEquals(1, Collections.frequency(test.server.requests(), TOKEN_REQUEST));
        } finally {
            test.stop();
        }
    }
}
