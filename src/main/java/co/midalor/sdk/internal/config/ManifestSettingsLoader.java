package co.midalor.sdk.internal.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import co.midalor.sdk.RaveSettings;
import co.midalor.util.logger.RaveLog;

/**
 * Loads the settings given as application meta-data in the manifest. A meta-data named
 * "RaveSettings.General.ServerURL" sets the setting "General.ServerURL".
 */
public class ManifestSettingsLoader {

    private static final String TAG = "ManifestSettingsLoader";
    private static final String PREFIX = "RaveSettings.";

    private final Context mContext;

    public ManifestSettingsLoader(Context context) {
        mContext = context;
    }

    /**
     * Only meta-data whose name starts with PREFIX is taken, and other entries are ignored. If the
     * package cannot be found, the error is logged and nothing is loaded.
     */
    public void loadSettings() {
        Bundle metaData;
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            RaveLog.e(TAG, "Unable to read the manifest meta-data", e);
            return;
        }

        // metaData is null when the application declares no meta-data at all.
        if (metaData == null) {
            return;
        }

        for (String name : metaData.keySet()) {
            // PREFIX is 13 characters long, so "RaveSettings.General.ServerURL" loses its first 13
            // and sets "General.ServerURL".
            if (name.startsWith(PREFIX)) {
                // Values such as "true" or numbers come typed; settings are kept as strings.
                RaveSettings.set(name.substring(PREFIX.length()), String.valueOf(metaData.get(name)));
            }
        }
    }
}
