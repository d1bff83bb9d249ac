/*
 * Writes debug messages to the Android log; a null message prints as "null".
 */
package com.rallaria.pandora.nsr;

import android.util.Log;

public class Logger {

    private static final String TAG = "NSR";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
