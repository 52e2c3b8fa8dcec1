package co.midalor.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import co.midalor.sdk.connect.RaveConnectPlugin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvator.relicracegoog.TestGame;

import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Scanner;
import java.util.function.Consumer;

/**
 * Test helper for the login library: calls to the stand-in login server as another app or the
 * scenes' account service client would make them, and a wait for a completion listener.
 */
public class RaveTests {

    /** Posts the JSON body to the stand-in server and answers its JSON answer. */
    public static JsonObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18765" + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Codes of 400 and above have no input stream; the error stream carries the JSON error
        // body.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (Scanner scanner = new Scanner(in, "UTF-8")) {
            // With "\\A" as the delimiter, next() reads the whole body as one token.
            return JsonParser.parseString(scanner.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** The account service's token for the e-mail account, as the scenes' sign-in gets it. */
    public static String usertoken(String email, String password) throws Exception {
        JsonObject answer = post("/susi/signin", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}");
        // Null when the account service refuses the sign-in.
        return answer.get("success").getAsBoolean() ? answer.get("usertoken").getAsString() : null;
    }

    /** Runs the call and waits for its listener; answers the exception it was given. */
    public static RaveException complete(Consumer<RaveCompletionListener> call) throws Exception {
        // One-element arrays let the listener lambda hand results to the code waiting below.
        final RaveException[] result = new RaveException[1];
        final boolean[] done = new boolean[1];
        call.accept(exception -> {
            result[0] = exception;
            done[0] = true;
        });
        TestGame.idleUntil(() -> done[0]);
        // If the wait ends without a call, this fails, instead of returning null that would read
        // as success.
        assertTrue("the listener was called", done[0]);
        // Null means the call succeeded.
        return result[0];
    }

    /** Waits until the app starts the service; answers the intent it was started with. */
    public static Intent startedService(Class<?> service) throws Exception {
        final Intent[] found = new Intent[1];
        TestGame.idleUntil(() -> {
            // Each started service is taken off the queue once. Services started before the wanted
            // one are skipped and dropped.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (started != null && service.getName().equals(started.getComponent().getClassName())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        assertNotNull(service.getSimpleName() + " started", found[0]);
        return found[0];
    }

    /**
     * Plays the scenes' "BigFish" plugin for Ada's account: it keeps the token it is given, or
     * else gets one from the account service, until logOut.
     */
    public static class TokenPlugin extends RaveConnectPlugin {
        public String token;

        public TokenPlugin(String token) {
            super("BigFish");
            this.token = token;
        }

        @Override
        public void authenticate(AuthenticationListener listener) {
            try {
                // Without a token the plugin signs in to the account service. The token is then
                // kept until logOut.
                if (token == null) {
                    token = usertoken("ada@example.com", "s3cret");
                }
            } catch (Exception e) {
                // A failed fetch reaches the library as the listener's exception, not as a thrown
                // one.
                listener.onComplete(null, null, new RaveException(e));
                return;
            }
            // The token goes with an empty map of extra data.
            listener.onComplete(token, new HashMap<String, String>(), null);
        }

        @Override
        public void logOut() {
            token = null;
        }

        @Override
        public boolean isServiceAvailable() {
            return true;
        }
    }
}
