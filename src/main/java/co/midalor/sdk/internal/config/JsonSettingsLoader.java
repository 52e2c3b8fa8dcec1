package co.midalor.sdk.internal.config;

import android.content.Context;

import co.midalor.sdk.RaveSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Loads the settings from a JSON object of setting keys and values, e.g.
 * {"General.ServerURL": "https://...", "General.AutoCrossAppLogin": true}. A null stream means
 * there is no config file, and nothing is loaded.
 */
public class JsonSettingsLoader {

    private final InputStream mConfigStream;

    public JsonSettingsLoader(Context context, InputStream configStream) {
        mConfigStream = configStream;
    }

    /**
     * Reads the whole stream and then closes it, so a loader can load only once. Each key sets the
     * setting of the same name. An empty object sets nothing. Text that is not a JSON object
     * throws JSONException.
     */
    public void loadSettings() throws IOException, JSONException {
        if (mConfigStream == null) {
            return;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = mConfigStream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Closed in finally, so the stream is released even when a read throws.
            mConfigStream.close();
        }

        // Decoded only after every byte is read, so a UTF-8 character split across two 4096-byte
        // reads stays whole.
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Numbers and booleans are kept as text, e.g. true becomes "true". A JSON null sets
            // null rather than the text "null".
            RaveSettings.set(key, json.isNull(key) ? null : String.valueOf(json.get(key)));
        }
    }
}
