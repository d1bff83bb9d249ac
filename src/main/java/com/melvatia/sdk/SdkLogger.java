/*
 * Sends SDK info and error messages to the Android log under one shared tag.
 */
package com.melvatia.sdk;

import android.util.Log;

public class SdkLogger {
    private static final String TAG = "MelvatiaSdk";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
