/*
 * Stand-in for the Unity engine's UnityPlayer. The engine is not rebuilt here: a message sent to
 * a Unity object is written to the log and goes nowhere else.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
    }
}
