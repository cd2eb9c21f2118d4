/*
 * Stand-in for the Apsalar analytics SDK. Analytics are not sent anywhere here: the session and
 * each event with its arguments are written to the log.
 */
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public final class Apsalar {

    private static final String TAG = "Apsalar";

    public static void startSession(Context context, String apiKey, String secret) {
        Log.i(TAG, "session started for " + context.getPackageName());
    }

    public static void event(String eventName, Object... args) {
        Log.i(TAG, eventName + " " + Arrays.toString(args));
    }
}
