/*
 * Drives bfgGameTokenManager through a language-driven refetch, a server refusal with retries, a
 * caller that asks again from its error, and recovery on the game's next resume. One TestGame is
 * used throughout. Its server's request log and token claims show what was fetched, and the stored
 * "game_service_token" setting shows what the manager kept. The steps depend on each other: the
 * locale set in one step is the one the next fetch must carry.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import static com.telvator.bfglib.bfgGameTokenManager.GameTokenTest.TOKEN_REQUEST;
import static com.telvator.bfglib.bfgGameTokenManager.GameTokenTest.into;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import com.google.gson.JsonObject;
import com.telvator.bfglib.bfgSettings;
import com.telvator.relicracegoog.TestGame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GameTokenRefreshTest {
    /**
     * Returns null while no token is stored.
     */
    private static String token() {
        return bfgSettings.getString("game_service_token", null);
    }

    @Test
    public void theTokenIsRefreshedWhenDueAndARefusalIsReported() throws Exception {
        TestGame test = new TestGame(new JsonObject()).create();
        try {
            // Waits for the fetch that the game start makes.
            TestGame.idleUntil(() -> token() != null);
            String first = token();

            // The player's language changed: the next caller gets a token fetched for it.
            Locale.setDefault(Locale.FRENCH);
            List<Object> results = new ArrayList<>();
            bfgGameTokenManager.waitForToken(into(results));
            TestGame.idleUntil(() -> !results.isEmpty());
            // The caller gets a new token, it is the one now stored, and its claims carry the new
            // language.
            assertNotEquals(first, results.get(0));
            assertEquals(token(), results.get(0));
            assertEquals("fr", test.server.gameTokens().claims(token()).get("languageCode").getAsString());

            // The server refuses (it now knows the game as an Amazon one): after the retries, every
            // waiting caller is told.
            test.server.addApp("com.telvator.bfglib", "Amazon", new JsonObject());
            // Switching to German makes a fetch due again for the two callers below.
            Locale.setDefault(Locale.GERMAN);
            results.clear();
            bfgGameTokenManager.waitForToken(into(results));
            bfgGameTokenManager.waitForToken(into(results));
            // Each pass moves the clock ten seconds so the retry delays can elapse, and idleUntil
            // repeats this until both callers are answered.
            TestGame.idleUntil(() -> {
                shadowMainLooper().idleFor(Duration.ofSeconds(10));
                return results.size() == 2;
            });
            assertEquals(2, results.size());
            assertEquals("Token refresh failed", ((Exception) results.get(1)).getMessage());
            // Worked count: the start fetch and the French fetch make 2, the German first try adds
            // 1, and then come MAX_RETRIES_ALLOWED retries. With three retries allowed, that is 2
            // + 1 + 3 = 6 requests.
            assertEquals(2 + 1 + bfgGameTokenManager.MAX_RETRIES_ALLOWED, Collections.frequency(test.server.requests(), TOKEN_REQUEST));
            // The failure also leaves no stored token.
            assertNull(token());

            // A caller that asks again from its error is told the result of the next try.
            results.clear();
            bfgGameTokenManager.waitForToken(new bfgGameTokenManager.TokenListener() {
                @Override
                public void onCompletion(String gameToken) {
                    results.add(gameToken);
                }

                @Override
                public void onError(Exception e) {
                    results.add(e);
                    // Asking again from inside onError starts a new try, which fails too, so the
                    // list ends with two errors.
                    bfgGameTokenManager.waitForToken(into(results));
                }
            });
            TestGame.idleUntil(() -> results.size() == 2);
            assertEquals(2, results.size());
            assertEquals("Token refresh failed", ((Exception) results.get(1)).getMessage());

            // Served again, the game's next resume fetches the missing token.
            test.server.addApp("com.telvator.bfglib", "Google", new JsonObject());
            test.game.start().resume();
            TestGame.idleUntil(() -> token() != null);
            // The fetch carries "de" because the locale is still German.
            assertEquals("de", test.server.gameTokens().claims(token()).get("languageCode").getAsString());
        } finally {
            test.stop();
        }
    }
}
