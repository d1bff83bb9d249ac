/*
 * Static logging helpers that build each message with String.format and write it to the Android
 * log under one fixed tag. Only debug output checks the enabled flag; error, info and warn always
 * log.
 */
package com.belmeno.mgpa.selfadaption.amt;

import android.util.Log;

public final class AmtLogger {
    private static final String TAG = "AMT";
    /**
     * Public, mutable and not volatile, so any caller can turn debug output off at run time.
     */
    public static boolean enabled = true;

    /**
     * debug
     */
    public static void debug(String message, Object... params) {
        if (enabled) {
            // String.format throws if the format and arguments don't match, so text that contains
            // a '%' and was concatenated before the call needs no arguments to match it.
            message = String.format(message, params);
            if (enabled && message != null) {
                Log.d(TAG, message);
            }
        }
    }

    /**
     * 错误输出
     *
     * @param message 信息
     */
    public static void error(String message, Object... params) {
        message = String.format(message, params);
        if (message != null) {
            Log.e(TAG, message);
        }
    }

    /**
     * info
     */
    public static void info(String message, Object... params) {
        message = String.format(message, params);
        if (message != null) {
            Log.i(TAG, message);
        }
    }

    /**
     * warning, not gated by enabled
     */
    public static void warn(String message, Object... params) {
        message = String.format(message, params);
        if (message != null) {
            Log.w(TAG, message);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
