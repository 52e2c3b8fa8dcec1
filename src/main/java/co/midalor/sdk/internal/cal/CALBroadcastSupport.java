/*
 * Shares one cross-app login account between apps through a sticky broadcast action, keeping a
 * copy in this app's private shared preferences. Each instance registers a receiver when it gets a
 * context; any sticky broadcast already pending is handled at once. Received JSON is parsed into a
 * CALData and passed to writeCALData, which stores and rebroadcasts it only when it differs from
 * the stored copy, so an unchanged account is not sent out again. A broadcast without data makes
 * receivers clear their stored copy, which is how logOut reaches other apps.
 */
package co.midalor.sdk.internal.cal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;

import co.midalor.sdk.internal.RaveCrossAppLoginManager.CALData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The CALBroadcastSupport class handles the broadcasting of cross-app login data broadcasts through a sticky
 * intent.
 */
public class CALBroadcastSupport {
    private static final String CAL_BROADCAST = "co.midalor.sdk.cal.BROADCAST";
    private static final String CAL_APP = "app";
    private static final String CAL_DATA = "data";
    private static final String CAL_SERVER = "server";
    private static final String CAL_USERNAME = "username";
    private static final String CAL_UUID = "uuid";
    private static final String CAL_DISPLAYNAME = "displayname";
    private static final String CAL_IS_ANONYMOUS = "is_anonymous";
    private static final String CAL_LAST_MODIFIED = "last_modified";

    private static final String CAL_FILE_PREFIX = "co.midalor.sdk.cal";

    /**
     * putOpt skips null fields, and a JSON error leaves a partly filled object that is still sent.
     * The app field carries the sender's package name. With null calData, the intent has no data
     * extra.
     */
    static void broadcastCALData(Context context, CALData calData) {
        Intent intent = new Intent();
        intent.setAction(CAL_BROADCAST);
        if (calData != null) {
            JSONObject data = new JSONObject();
            try {
                data.putOpt(CAL_SERVER, calData.server);
                data.putOpt(CAL_UUID, calData.uuid);
                data.putOpt(CAL_USERNAME, calData.username);
                data.putOpt(CAL_DISPLAYNAME, calData.displayName);
                data.putOpt(CAL_IS_ANONYMOUS, calData.isAnonymous);
                data.putOpt(CAL_LAST_MODIFIED, calData.lastModified);
                data.putOpt(CAL_APP, context.getApplicationContext().getPackageName());
            } catch (JSONException jsonException) {
            }
            intent.putExtra(CAL_DATA, data.toString());
        }
        // Because the broadcast is sticky, an app that registers later still receives the last
        // account sent.
        context.sendStickyBroadcast(intent);
    }

    /**
     * Each key missing from the file keeps the default from a new CALData, so an empty or cleared
     * file yields a default-constructed CALData.
     */
    static CALData readCALData(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CAL_FILE_PREFIX, Context.MODE_PRIVATE);
        CALData calData = new CALData();
        calData.server = sharedPreferences.getString(CAL_SERVER, calData.server);
        calData.username = sharedPreferences.getString(CAL_USERNAME, calData.username);
        calData.displayName = sharedPreferences.getString(CAL_DISPLAYNAME, calData.displayName);
        calData.uuid = sharedPreferences.getString(CAL_UUID, calData.uuid);
        calData.isAnonymous = sharedPreferences.getBoolean(CAL_IS_ANONYMOUS, calData.isAnonymous);
        calData.lastModified = sharedPreferences.getLong(CAL_LAST_MODIFIED, calData.lastModified);
        return calData;
    }

    private static void writeCALData(Context context, CALData calData) {
        // Null wipes every key in the file; apply writes asynchronously, so the change reaches
        // disk after this returns.
        if (calData == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(CAL_FILE_PREFIX, Context.MODE_PRIVATE);
            sharedPreferences.edit().clear().apply();
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(CAL_FILE_PREFIX, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(CAL_SERVER, calData.server);
            editor.putString(CAL_USERNAME, calData.username);
            editor.putString(CAL_DISPLAYNAME, calData.displayName);
            editor.putString(CAL_UUID, calData.uuid);
            editor.putBoolean(CAL_IS_ANONYMOUS, calData.isAnonymous);
            editor.putLong(CAL_LAST_MODIFIED, calData.lastModified);
            editor.apply();
        }
    }

    // uuids read from the saved cal data
    private static List<String> already = new ArrayList<>();

    private BroadcastReceiver receiver;
    private Context context;

    public CALBroadcastSupport(Context context) {
        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent != null) {
                    // An intent without the data extra leaves calData null, which clears the
                    // stored account below.
                    String data = intent.getStringExtra(CAL_DATA);
                    CALData calData = null;
                    if (data != null) {
                        try {
                            calData = new CALData();
                            // If the string is not valid JSON, the constructor throws before any
                            // field is set, so calData stays a default-constructed CALData and is
                            // still written.
                            JSONObject jsonData = new JSONObject(data);
                            // optString yields an empty string for a missing key, optBoolean false
                            // and optLong zero, so a partial message overwrites absent fields with
                            // these values.
                            calData.server = jsonData.optString(CAL_SERVER);
                            calData.uuid = jsonData.optString(CAL_UUID);
                            calData.username = jsonData.optString(CAL_USERNAME);
                            calData.displayName = jsonData.optString(CAL_DISPLAYNAME);
                            calData.isAnonymous = jsonData.optBoolean(CAL_IS_ANONYMOUS);
                            calData.lastModified = jsonData.optLong(CAL_LAST_MODIFIED);
                        } catch (JSONException jsonException) {
                            // parsing error
                        }
                    }

                    writeCALData(calData);
                }
            }
        };

        // Registration happens through setContext, so a receiver exists and is registered as soon
        // as the constructor returns with a non-null context.
        setContext(context);
    }

    public void setContext(Context context) {
        // Unregisters from the previous context first so one receiver is never left registered on
        // two contexts; passing null just unregisters.
        if (this.context != null && receiver != null) {

            this.context.unregisterReceiver(receiver);
        }

        this.context = context;

        if (this.context != null && receiver != null) {
            

            // read cal data saved in file
            CALData calData = readCALData();

            // add the previously saved uuid into the "already" list
            already.add(calData.uuid);

            IntentFilter filter = new IntentFilter();
            filter.addAction(CAL_BROADCAST);
            // a pending sticky broadcast is returned and handled right away
            // other games send it, so from Android 14 on the receiver must be registered as exported
            Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
                    : context.registerReceiver(receiver, filter);

            if (intent != null) {
                // registerReceiver returns the current sticky intent if one exists, and feeding it
                // to onReceive applies the last account broadcast without waiting for a new one.
                receiver.onReceive(context, intent);
            }
        }
    }

    public CALData readCALData() {
        return readCALData(context);
    }

    public void writeCALData(CALData calData) {
        // When calData.equals returns true for the stored copy, nothing is written or broadcast,
        // so an app that receives an account does not send it out again. Null always clears the
        // file without broadcasting.
        if (calData == null || !calData.equals(readCALData())) {
            writeCALData(context, calData);
            if (calData != null) {
                broadcastCALData(context, calData);
            }
        }
    }

    public void clearCALData() {
        // Affects only this app: no broadcast is sent, so other apps keep their stored account.
        writeCALData(context, null);
    }

    /**
     * Clears the shared account here and, through a broadcast without data, in the other apps.
     */
    public void logOut() {
        writeCALData(context, null);
        // Sends an intent without the data extra, and each receiving app's onReceive turns that
        // into a cleared store.
        broadcastCALData(context, null);
    }
}
