package co.midalor.sdk;

import android.content.Context;

import co.midalor.util.logger.RaveLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The SDK's asset files: scene XML, CSS and strings. A file of the skin downloaded from the server
 * (unzipped by RaveSkinUnzippingService into the skin directory) is taken over the application's
 * asset of the same name.
 *
 * Localized strings are JSON objects of key to text: "Strings_" + language + ".json" (e.g.
 * Strings_fr.json), then "Strings.json". A key found in neither is its own text.
 */
public class RaveAssetsContext {

    private static final String TAG = "RaveAssetsContext";

    /**
     * Relative to the application's files directory.
     */
    private static final String SKIN_DIRECTORY = "rave-skin";
    private static final String STRINGS_FILE = "Strings.json";

    private static final RaveAssetsContext sInstance = new RaveAssetsContext();

    public static RaveAssetsContext getInstance() {
        return sInstance;
    }

    public static File getSkinDirectory(Context context) {
        return new File(context.getFilesDir(), SKIN_DIRECTORY);
    }

    /**
     * Opens the file of the skin, or else the application's asset.
     */
    public InputStream open(Context context, String fileName) throws IOException {
        File skinFile = new File(getSkinDirectory(context), fileName);
        // isFile, so a directory of the same name falls back to the asset.
        if (skinFile.isFile()) {
            return new FileInputStream(skinFile);
        }
        // Throws IOException when neither the skin nor the assets have the file.
        return context.getAssets().open(fileName);
    }

    public CharSequence getString(Context context, CharSequence key) {
        // Read on every call, as are the string files, so a locale change applies to the next
        // lookup. An example language is "fr".
        String language = Locale.getDefault().getLanguage();
        for (String fileName : new String[] { "Strings_" + language + ".json", STRINGS_FILE }) {
            JSONObject strings = readStrings(context, fileName);
            // The language file wins only for the keys it holds. A missing file or key falls
            // through to Strings.json.
            if (strings != null && strings.has(key.toString())) {
                return strings.optString(key.toString());
            }
        }
        return key;
    }

    /**
     * Null when the file does not exist or is not a JSON object.
     */
    private JSONObject readStrings(Context context, String fileName) {
        InputStream in;
        try {
            in = open(context, fileName);
        } catch (IOException e) {
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException e) {
            RaveLog.e(TAG, "Unable to read " + fileName, e);
        } catch (JSONException e) {
            RaveLog.e(TAG, fileName + " is not a JSON object", e);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // nothing left to read
            }
        }
        return null;
    }
}
