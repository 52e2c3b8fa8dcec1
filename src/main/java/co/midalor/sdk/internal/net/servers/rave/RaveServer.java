package co.midalor.sdk.internal.net.servers.rave;

import android.content.Context;
import android.text.TextUtils;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the HTTP requests to the Rave server at the setting General.ServerURL. Requests and
 * answers are JSON objects. The session ID, when there is one, goes in the header
 * X-Rave-Session. An error is answered with a non-2xx status and the body
 * {"code": int, "messages": [string, ...]}.
 */
public class RaveServer {

    public static final String SESSION_HEADER = "X-Rave-Session";

    /**
     * Used both as the connect timeout and as the timeout of each read.
     */
    private static final int TIMEOUT_MS = 15000;

    public RaveServer(Context context) {
    }

    /**
     * Sends one request and waits for the answer, so it must not run on the main thread.
     *
     * @param body a JSON object as text, or null for no body
     * @param sid the session ID, or null
     * @return the answer's JSON object (empty for an empty body)
     * @throws IOException when the server could not be reached
     * @throws RaveException when the server answered with an error
     */
    public JSONObject execute(String method, String path, String body, String sid) throws IOException {
        URL url = new URL(RaveSettings.get(RaveSettings.General.ServerURL) + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            if (sid != null) {
                connection.setRequestProperty(SESSION_HEADER, sid);
            }
            if (body != null) {
                // setDoOutput must come before getOutputStream. The stream is closed before
                // getResponseCode, so the whole body is sent first.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            int status = connection.getResponseCode();
            // From status 400 up, HttpURLConnection gives the body through getErrorStream and
            // getInputStream throws. A null error stream reads as empty text.
            String text = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            JSONObject json = parse(text);

            // Any status outside 200-299 is an error, even when its body is a valid JSON object.
            if (status < 200 || status >= 300) {
                throw toException(status, json, text);
            }
            // A 2xx body that is not a JSON object, e.g. a JSON array, ends in RaveException
            // rather than IOException.
            if (json == null) {
                throw new RaveException("Unreadable answer from the server: " + text);
            }
            return json;
        } finally {
            // Runs on every path, including the thrown RaveException.
            connection.disconnect();
        }
    }

    private static RaveException toException(int status, JSONObject json, String text) {
        if (json == null) {
            // With no JSON body the raw text is the message, or "HTTP 503" when the body is empty
            // and the status is 503.
            return new RaveException(status, new String[] { TextUtils.isEmpty(text) ? "HTTP " + status : text });
        }
        JSONArray array = json.optJSONArray("messages");
        String[] messages = new String[array == null ? 0 : array.length()];
        for (int i = 0; i < messages.length; i++) {
            messages[i] = array.optString(i);
        }
        // The body's code wins over the HTTP status. {"code": 12} with status 400 gives code 12
        // and no messages.
        return new RaveException(json.optInt("code", status), messages);
    }

    /**
     * Null when the text is not a JSON object; an empty object for empty text.
     */
    private static JSONObject parse(String text) {
        // Empty text counts as an empty object, so a 2xx answer with no body succeeds.
        if (TextUtils.isEmpty(text)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        // The body is decoded as UTF-8 whatever charset the server declares.
        return out.toString("UTF-8");
    }
}
