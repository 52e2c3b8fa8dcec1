/*
 * Stand-in for com.unity3d.player.UnityPlayer of the Unity runtime (its classes.jar comes with a
 * Unity export, from no package registry): the activity the game runs in, and the messages the
 * Java side sends to the game's C# objects, which it logs and keeps in the order sent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    private static final String TAG = "UnityPlayer";

    public static Activity currentActivity;

    /** Each message sent: {game object, method, message}. */
    public static final List<String[]> sentMessages = Collections.synchronizedList(new ArrayList<String[]>());

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(TAG, gameObject + "." + methodName + "(\"" + message + "\")");
        sentMessages.add(new String[] { gameObject, methodName, message });
    }
}
