/*
 * Sends the e-mail account calls (sign-in, sign-up, password reset) to the account service and
 * hands each answer to a SignInListener. Each public call builds a JSON body and goes through
 * post, which runs send on one shared background thread, parses the reply with Gson into a
 * SignInResponse and returns it through deliver on the main thread. All three calls share one
 * executor, so requests run one after another in the order they were made. A timeout reaches the
 * listener as a SocketTimeoutException; any other failure reaches it as a null response.
 */
package co.midalor.bigfishscenepack.susi;

import android.os.Handler;
import android.os.Looper;

import co.midalor.bigfishscenepack.BigFishSignUpData;
import co.midalor.bigfishscenepack.susi.listener.SignInListener;
import co.midalor.bigfishscenepack.susi.model.SignInResponse;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.telvator.bfglib.bfgSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The e-mail account service (sign-up and sign-in, "SUSI") that the "BigFish" sign-in goes through.
 * Each call posts JSON to the service on a background thread and answers on the main thread. The
 * service's address is the setting susi_serverdomain, by default the login server's.
 */
public class SusiAPI {

    /**
     * Log tag for failed posts and unreadable replies.
     */
    private static final String TAG = "SusiAPI";
    private static final String SETTING_SERVER_DOMAIN = "susi_serverdomain";
    /**
     * Used for both the connect timeout and the read timeout, so one request can wait up to about
     * 15 s to connect and 15 s more for the reply.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * Created eagerly, so every caller of getInstance shares the same executor and main-thread
     * handler.
     */
    private static final SusiAPI sInstance = new SusiAPI();

    /**
     * A single thread runs requests one at a time; a second call waits until the first reply has
     * been read.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so listeners can update views directly from onResponse.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();

    private SusiAPI() {
    }

    public static SusiAPI getInstance() {
        return sInstance;
    }

    /**
     * POST /susi/signin {"email", "password"}: a user token of the account.
     */
    public void signIn(String email, String password, SignInListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        post("/susi/signin", body, listener);
    }

    /**
     * POST /susi/signup {"email", "password", "newsletter", "birthYear"}: opens the account and
     * answers as a sign-in to it; refused for an e-mail that has an account.
     */
    public void signUp(String email, String password, BigFishSignUpData signUpData, SignInListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("password", password);
        body.addProperty("newsletter", signUpData.acceptedNewsletter);
        body.addProperty("birthYear", signUpData.birthYear);
        post("/susi/signup", body, listener);
    }

    /**
     * POST /susi/forgot {"email"}: mails the account a password reset; answers its "useremail".
     */
    public void requestPasswordReset(String email, SignInListener listener) {
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        post("/susi/forgot", body, listener);
    }

    private void post(final String path, final JsonObject body, final SignInListener listener) {
        // With no network nothing is sent, and the listener gets (null, null), which the scenes
        // show as "no connection". This answer also goes through deliver, so the listener is never
        // called inside the caller's own stack.
        if (!MidaLor.isNetworkAvailable(null)) {
            deliver(listener, null, null);
            return;
        }

        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                SignInResponse response = null;
                SocketTimeoutException timeout = null;
                try {
                    // A reply that parses as JSON but lacks some keys still gives a response; the
                    // missing fields keep Java defaults, such as success false.
                    response = mGson.fromJson(send(path, body.toString()), SignInResponse.class);
                } catch (SocketTimeoutException e) {
                    timeout = e;
                } catch (IOException e) {
                    RaveLog.e(TAG, "POST " + path + " failed", e);
                } catch (JsonParseException e) {
                    RaveLog.e(TAG, "POST " + path + " answered no account answer", e);
                }
                // Runs after every outcome: a parsed answer, a timeout, or a logged failure with
                // both arguments null.
                deliver(listener, response, timeout);
            }
        });
    }

    private String send(String path, String body) throws IOException {
        // The susi_serverdomain setting overrides the login server URL; the path is added straight
        // after it, so the domain is used as given.
        String server = bfgSettings.getString(SETTING_SERVER_DOMAIN, RaveSettings.get(RaveSettings.General.ServerURL));
        HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            // Status codes of 400 and above are read from the error stream, so the service's
            // refusals (success false with field messages) are still parsed. An error stream may
            // be null; the loop then reads nothing and an empty string is returned.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while (in != null && (read = in.read(buffer)) != -1) {
                answer.write(buffer, 0, read);
            }
            return answer.toString("UTF-8");
        } finally {
            // Runs on success and on any exception, so a failed request does not keep its
            // connection open.
            connection.disconnect();
        }
    }

    private void deliver(final SignInListener listener, final SignInResponse response, final SocketTimeoutException timeout) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResponse(response, timeout);
            }
        });
    }
}
