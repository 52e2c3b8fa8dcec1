package co.midalor.sdk.service;

import android.app.IntentService;
import android.content.Intent;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unzips a downloaded skin (the zip file at the path of the extra gg_skin_file_path_bundle_key)
 * into the skin directory, whose files RaveAssetsContext then takes over the application's
 * assets. The files of the new skin replace those of the same name.
 */
public class RaveSkinUnzippingService extends IntentService {

    private static final String TAG = "RaveSkinUnzippingService";

    private static final String SKIN_FILE_PATH_KEY = "gg_skin_file_path_bundle_key";

    public RaveSkinUnzippingService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String skinFilePath = intent.getStringExtra(SKIN_FILE_PATH_KEY);
        File skinDirectory = RaveAssetsContext.getSkinDirectory(this);

        try {
            // The trailing separator makes the prefix check exact. Without it, a sibling "skin2"
            // would pass a check against "skin".
            String skinDirectoryPath = skinDirectory.getCanonicalPath() + File.separator;
            ZipInputStream zip = new ZipInputStream(new FileInputStream(skinFilePath));
            try {
                byte[] buffer = new byte[8192];
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    // The entry name is taken relative to the skin directory and may hold ".."
                    // parts, which the check below catches.
                    File file = new File(skinDirectory, entry.getName());
                    // An entry naming a place outside the skin directory is left out.
                    if (!file.getCanonicalPath().startsWith(skinDirectoryPath)) {
                        RaveLog.e(TAG, "Skipping skin entry " + entry.getName());
                        continue;
                    }
                    if (entry.isDirectory()) {
                        file.mkdirs();
                        continue;
                    }
                    // A zip may list a file without an entry for its directory, so the parents are
                    // made here.
                    file.getParentFile().mkdirs();
                    // An existing file of the same name is overwritten.
                    OutputStream out = new FileOutputStream(file);
                    try {
                        int read;
                        // zip.read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while ((read = zip.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        out.close();
                    }
                }
            } finally {
                zip.close();
            }
            RaveLog.i(TAG, "Skin unzipped into " + skinDirectory);
        } catch (IOException e) {
            RaveLog.e(TAG, "Unable to unzip the skin " + skinFilePath, e);
        }
    }
}
