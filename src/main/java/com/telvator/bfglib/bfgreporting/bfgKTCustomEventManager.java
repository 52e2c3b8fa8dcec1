/*
 * Keeps a SQLite-backed queue of event URLs and sends them one at a time as HTTP GET requests.
 * Callers store a URL through writeKontagentEventToDatabase, which caps the table at 1000 rows,
 * and then start the service. Each handled intent takes the row with the latest date and requests
 * its URL. On a 200 or 400 reply it deletes that row and starts the service again, so the queue
 * drains one row per intent. App-resume and connectivity notifications restart the same loop, and
 * the static database helper is shared by the static writers and the service instance.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgutils.IntentUtils;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class bfgKTCustomEventManager extends IntentService {
    /**
     * Serializes the network request and delete step of sendKontagentRequest; the row itself is
     * read before this lock is taken.
     */
    public static final Object LOCK = new Object();

    public static final String TAG = "bfgKTCustomEventManager";

    /**
     * Shared by the static methods and the service; null until onCreate, onHandleIntent or the
     * first write sets it.
     */
    private static bfgKontagentDatabaseHelper sDbHelper;
    /**
     * Row cap: once the table holds this many rows, each new write first removes one row, so the
     * count stays at 1000.
     */
    private static final long MAX_NUMBER_OF_EVENTS = 1000;
    /**
     * Set while sendKontagentRequest runs, and onHandleIntent skips sending while it is true;
     * volatile so a value written on one thread is seen on another.
     */
    private static volatile boolean sQueueRunning = false;

    public bfgKTCustomEventManager() {
        super("bfgKTCustomEventManager");
    }

    /**
     * Convenience method to start this service so that it works through the queued events.
     */
    public static void startService(@NonNull Context context) {
        // Each start queues one intent, and each intent sends at most one event.
        Intent sendQueueIntent = new Intent(context, bfgKTCustomEventManager.class);
        IntentUtils.startService(context, sendQueueIntent);
    }

    /**
     * Synchronized on the class, the same monitor onDestroy takes before closing the helper, so a
     * write and a close do not overlap. If the service has not been created yet, the helper is
     * built from bfgManager's application context. Example: with 1000 rows stored the count check
     * routes to deleteRowAndInsertNewRow and the table stays at 1000; with 999 rows it inserts and
     * grows to 1000. Any exception is logged and swallowed, so callers get no failure signal.
     */
    public static synchronized void writeKontagentEventToDatabase(String url) {
        if (sDbHelper == null) {
            bfgLog.e(TAG, "dbHelper is null, attempting to initialize with bfgManager context");
            sDbHelper = bfgKontagentDatabaseHelper.getInstance(bfgManager.getBaseContext().getApplicationContext());
        }
        try {
            //Check to see if the database already holds 1000 or more events
            if (android.database.DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent") >= MAX_NUMBER_OF_EVENTS) {
                deleteRowAndInsertNewRow(url);
            } else {
                //Insert into db
                if (insertRow(url) == -1L) {
                    bfgLog.e(TAG, "There was an error writing to the database.");
                    //Report error if something went horribly wrong and the event could not be inserted into the database.
                    bfgReporting.sharedInstance().logGenericError("ktCustomEventError", new Hashtable<String, Object>() {{
                        put("error", "could not write to database");
                    }});
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "writeKontagentEventToDatabase() hit exception with: url = [" + url + "] and exception: " + e);
        }
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails or throws.
     */
    private static long insertRow(String url) {
        long rowPosition;
        try {
            // Gets the data repository in write mode
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            Date date = new Date();

            values.put("url", url);
            // Stored as milliseconds since the epoch; both the send query and the eviction query
            // order rows by this column.
            values.put("date", date.getTime());
            // The random UUID is the key later used to delete exactly this row.
            values.put("uuid", UUID.randomUUID().toString());

            rowPosition = db.insert("bfgKontagent", null, values);
        } catch (Exception e) {
            bfgLog.e(TAG, "insertRow() called with: url = [" + url + "], hit exception: " + e);
            rowPosition = -1;
        }
        return rowPosition;
    }

    /**
     * Deletes one row in Custom Event Database and adds a new one.
     *
     * @param url : The url to be inserted into the database.
     */
    private static void deleteRowAndInsertNewRow(String url) {
        Cursor cursor = null;
        try {
            // Gets the data repository in write mode
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            // The first row in this descending order is the one with the latest date.
            cursor = db.rawQuery("SELECT *" +
                    " FROM bfgKontagent" +
                    " ORDER BY date DESC;", null);
            // On an empty table nothing is deleted, but the insert below still runs.
            if (cursor.moveToNext()) {
                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));

                String selection = "uuid = ?";
                String[] selectionArgs = {uuid};
                db.delete("bfgKontagent", selection, selectionArgs);
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "deleteRowAndInsertNewRow() called with: url = [" + url + "] hit exception : " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        //Insert new Row
        insertRow(url);
    }

    /**
     * After removing the row it starts the service again, which is what makes the next queued row
     * get sent.
     */
    private static void deleteRow(String uuid) {
        try {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            String selection = "uuid = ?";
            String[] selectionArgs = {uuid};
            db.delete("bfgKontagent", selection, selectionArgs);

            startService(bfgManager.getBaseContext());
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
    }

    /**
     * Returns the url and uuid of the row with the latest date. A key is left out when its value
     * is empty, and the map is empty when the table is empty or the query throws.
     */
    private static HashMap<String, String> getEventFromDatabase() {
        Cursor cursor = null;
        HashMap<String, String> eventData = new HashMap<>();
        try {
            SQLiteDatabase db = sDbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT *" +
                    " FROM bfgKontagent" +
                    " ORDER BY date DESC;", null);
            if (cursor.moveToNext()) {
                String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                if (!TextUtils.isEmpty(url)) {
                    eventData.put("url", url);
                }

                String uuid = cursor.getString(cursor.getColumnIndexOrThrow("uuid"));
                if (!TextUtils.isEmpty(uuid)) {
                    eventData.put("uuid", uuid);
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventData;
    }

    /**
     * Sends at most one queued event. A missing url or uuid, an invalid URL, or no network means
     * no request is made and the row stays. A 200 or 400 status deletes the row, which restarts
     * the service; any other status or an exception leaves the row for a later attempt.
     */
    public static void sendKontagentRequest() {
        sQueueRunning = true;
        HashMap<String, String> map = getEventFromDatabase();
        String url = map.get("url");
        String uuid = map.get("uuid");
        synchronized (LOCK) {
            if (!TextUtils.isEmpty(url) && URLUtil.isValidUrl(url)) {
                if (!TextUtils.isEmpty(uuid) && bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                    try {
                        HttpClient httpClient = new DefaultHttpClient();
                        HttpGet httpGet = new HttpGet(url);
                        // execute http get
                        HttpResponse httpResponse = httpClient.execute(httpGet);
                        if (httpResponse.getStatusLine().getStatusCode() == 200 ||
                                httpResponse.getStatusLine().getStatusCode() == 400) {
                            deleteRow(uuid);
                        }
                    } catch (Exception e) {
                        bfgLog.e(TAG, "Exception creating or executing http request: " + e);
                    }
                }
            }
            // Cleared inside the lock on each path, including those that send nothing, so the next
            // onHandleIntent may send again.
            sQueueRunning = false;
        }
    }

    /**
     * Registered by name in onCreate for the app-resume notification; the notification argument is
     * not used.
     */
    public static void notification_application_resumed(com.telvator.bfglib.NSNotification notification) {
        startService(bfgManager.getBaseContext());
    }

    /**
     * Restarts the service only when the network is reachable, since onHandleIntent would skip
     * sending otherwise.
     */
    public static void notification_network_changed(com.telvator.bfglib.NSNotification notification) {
        if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
            startService(bfgManager.getBaseContext());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Handler method names are passed as strings below, so they must stay in step with the
        // static methods above.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        if (NSNotificationCenter.defaultCenter() != null){
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_CONNECTIVITY_CHANGED_NOTIFICATION", null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Reset on each intent so the static helper is set even when a static caller arrives
        // before onCreate ran.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        try {
            if (bfgReachability.reachabilityForInternetConnection() != bfgReachability.BFG_NETWORK_NOT_REACHABLE) {
                // The flag also skips sending while another caller of the public
                // sendKontagentRequest is mid-send.
                if (android.database.DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent") > 0 && !sQueueRunning) {
                    sendKontagentRequest();
                }
            }
        } catch (Exception e) {
            bfgLog.e(TAG, "onHandleIntent() hit exception: " + e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared helper once a write in progress is done; later static writes reopen it
        // through getWritableDatabase.
        synchronized (bfgKTCustomEventManager.class) {
            sDbHelper.close();
        }
        // Unregisters this instance so the notification center stops holding it after the service
        // ends.
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }
    }
}
