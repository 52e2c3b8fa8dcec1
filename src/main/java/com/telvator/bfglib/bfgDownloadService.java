package com.telvator.bfglib;

import android.app.IntentService;
import android.content.Intent;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one URL per start (extras "url", "filename", "component", "resume" = "yes"/"no") into
 * the file, a path of its own or a name in the app's files folder. The status is kept in
 * bfgDownloadDb, and each change is broadcast as NOTIFY so bfgManagerInternal checks the database.
 */
public class bfgDownloadService extends IntentService {
    private static final String TAG = "bfgDownloadService";

    public static final String ACTION_NOTIFY = "com.telvator.bfglib.bfgDownloadService.NOTIFY";

    public bfgDownloadService() {
        super("bfgDownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("url");
        String filename = intent.getStringExtra("filename");
        String component = intent.getStringExtra("component");
        boolean resume = "yes".equals(intent.getStringExtra("resume"));

        // The "filename" extra is required; new File(null) throws NullPointerException.
        File file = new File(filename);
        // A relative name goes under the app's files folder, e.g. "pack.zip" becomes <files
        // dir>/pack.zip.
        if (!file.isAbsolute()) {
            file = new File(getFilesDir(), filename);
        }

        bfgDownloadDb db = new bfgDownloadDb(getApplicationContext());
        db.open();
        try {
            // Recorded and broadcast before the network is touched, so listeners see the download
            // start.
            db.setDownload(url, component, bfgDownloadDb.STATUS_IN_PROGRESS);
            notifyStatusChanged();

            // Stays STATUS_FAILED unless download returns normally.
            int status = bfgDownloadDb.STATUS_FAILED;
            try {
                download(url, file, resume);
                status = bfgDownloadDb.STATUS_COMPLETED;
            } catch (IOException e) {
                bfgLog.e(TAG, "Download of " + url + " failed", e);
            }

            db.setDownload(url, component, status);
        } finally {
            db.close();
        }
        // Sent after the database is closed, once the final status is stored.
        notifyStatusChanged();
    }

    /**
     * When resuming, asks only for the bytes after those already in the file, and appends them if
     * the server sends a partial answer; otherwise the file is written anew.
     */
    private void download(String url, File file, boolean resume) throws IOException {
        // 0 when not resuming or with no file yet; with 1048576 bytes present the request sends
        // "Range: bytes=1048576-".
        long existing = resume && file.exists() ? file.length() : 0;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            // Any 2xx is accepted; a 200 answering a range request is the whole file.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }

            InputStream in = connection.getInputStream();
            // Appends only on 206 Partial Content; any other success rewrites the file from the
            // start.
            OutputStream out = new FileOutputStream(file, code == HttpURLConnection.HTTP_PARTIAL);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void notifyStatusChanged() {
        // setPackage limits the broadcast to receivers in this app.
        sendBroadcast(new Intent(ACTION_NOTIFY).setPackage(getPackageName()));
    }
}
