/*
 * Bridges three bfgRaveAppDataKeys calls to notifications: each static method starts the call and,
 * in its callback, packs the results into a map posted on the default NSNotificationCenter under a
 * fixed name. A null string becomes "" and an exception becomes its simple class name, or "" when
 * there is none, so every key is always present. Only the state-change listener adds
 * unresolvedAppDataKeys; the other two maps carry exception, currentAppDataKey and
 * previousAppDataKey.
 */
package com.telvator.bfgunityandroid;

import android.util.Log;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgreporting.bfgRaveAppDataKeys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class bfgRaveAppDataKeysUnityWrapper {


    /**
     * Log tag shared by the warnings of all three callbacks.
     */
    private static final String TAG = "bfgRaveAppDataKeys";

    /**
     * Registers one callback; each run of it builds a new map and posts one
     * LISTEN_FOR_STATE_CHANGE notification.
     */
    public static void listenForStateChange() {
        bfgRaveAppDataKeys.listenForStateChange( new bfgRaveAppDataKeys.Callback() {
            public void onComplete(String currentAppDataKey , String previousAppDataKey ,
                                   List<String> unresolvedAppDataKeys , Exception exception ) {
                Map<String, Object> stateChangeMap = new HashMap<String, Object>();
                if (exception != null) {
                    Log.w(TAG, "listenForStateChange method had an exception.");
                    exception.printStackTrace();
                    // Only the class name is sent, so an IOException arrives as "IOException"; the
                    // message and stack trace stay on the device's error output.
                    stateChangeMap.put("exception", exception.getClass().getSimpleName());
                }else{
                    stateChangeMap.put("exception", "");
                }

                // The value type differs by case: a List of keys when present, otherwise the
                // string "", so receivers must check the type before use.
                if (unresolvedAppDataKeys != null) {
                    stateChangeMap.put("unresolvedAppDataKeys", unresolvedAppDataKeys );
                }else{
                    stateChangeMap.put("unresolvedAppDataKeys", "");
                }

                 if (currentAppDataKey != null) {
                     stateChangeMap.put("currentAppDataKey", currentAppDataKey );
                }else{
                     stateChangeMap.put("currentAppDataKey", "");
                }

                 if (previousAppDataKey != null) {
                     stateChangeMap.put("previousAppDataKey", previousAppDataKey );
                }else{
                     stateChangeMap.put("previousAppDataKey", "");
                }

                // Posted only after all four keys are set, so receivers always find each one.
                NSNotification notification = NSNotification.notificationWithName("LISTEN_FOR_STATE_CHANGE", stateChangeMap);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        });
    }

    /**
     * Passes the requested key through unchanged; the outcome arrives only through the
     * SELECT_RAVE_APP_DATA_KEY notification, not as a return value.
     */
    public static void selectRaveAppDataKey(String appDataKeyToSelect) {
        bfgRaveAppDataKeys.selectRaveAppDataKey(appDataKeyToSelect, new bfgRaveAppDataKeys.Callback() {
            public void onComplete(String currentAppDataKey ,String previousAppDataKey,
                                   List<String> unresolvedAppDataKeys, Exception e) {
                // The unresolvedAppDataKeys argument is not copied here, so this map has three
                // keys.
                Map<String, Object> fetchAppDataKeyMap = new HashMap<String, Object>();
                if (e != null) {
                    Log.w(TAG, "selectRaveAppDataKey method had an exception.");
                    e.printStackTrace();
                    fetchAppDataKeyMap.put("exception", e.getClass().getSimpleName());
                }else{
                    fetchAppDataKeyMap.put("exception", "");
                }



                 if (currentAppDataKey != null) {
                     fetchAppDataKeyMap.put("currentAppDataKey", currentAppDataKey );
                }else{
                     fetchAppDataKeyMap.put("currentAppDataKey", "");
                }

                 if (previousAppDataKey != null) {
                     fetchAppDataKeyMap.put("previousAppDataKey", previousAppDataKey );
                }else{
                     fetchAppDataKeyMap.put("previousAppDataKey", "");
                }


                NSNotification notification = NSNotification.notificationWithName("SELECT_RAVE_APP_DATA_KEY", fetchAppDataKeyMap);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);

            }
        });
    }

    /**
     * Follows the same pattern as selectRaveAppDataKey, reporting under
     * FETCH_CURRENT_APP_DATA_KEY.
     */
    public static void fetchCurrentAppDataKey() {
        bfgRaveAppDataKeys.fetchCurrentAppDataKey(new bfgRaveAppDataKeys.Callback() {
            public void onComplete(String currentAppDataKey, String previousAppDataKey,
                                   List<String> unresolvedAppDataKeys, Exception e) {

                Map<String, Object> currentAppDataKeyMap = new HashMap<String, Object>();
                if (e != null) {
                    Log.w(TAG, "fetchCurrentAppDataKey method had an exception.");
                    e.printStackTrace();
                    currentAppDataKeyMap.put("exception", e.getClass().getSimpleName());
                }else{
                    currentAppDataKeyMap.put("exception", "");
                }

                // A null current key is sent as "", so receivers cannot tell a missing key from an
                // empty one.
                if (currentAppDataKey != null) {
                    currentAppDataKeyMap.put("currentAppDataKey", currentAppDataKey);
                }else{
                    currentAppDataKeyMap.put("currentAppDataKey", "");
                }

                if (previousAppDataKey != null) {
                    currentAppDataKeyMap.put("previousAppDataKey", previousAppDataKey);
                }else{
                    currentAppDataKeyMap.put("previousAppDataKey", "");
                }


                NSNotification notification = NSNotification.notificationWithName("FETCH_CURRENT_APP_DATA_KEY", currentAppDataKeyMap);
                NSNotificationCenter.defaultCenter().postNotification(notification, 0);
            }
        });
    }
}
