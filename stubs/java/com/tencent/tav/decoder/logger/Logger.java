package com.tencent.tav.decoder.logger;

import android.util.Log;

/**
 * Stand-in for the TAV SDK's logger (vendor SDK, not served): the SDK's own lines go to the installed
 * proxy (logcat when none), those below the level (android.util.Log priorities) dropped.
 */
public class Logger {
    private static volatile int level = Log.INFO;
    private static volatile ILog proxy;

    public static void setLevel(int newLevel) {
        level = newLevel;
    }

    public static void setLogProxy(ILog logProxy) {
        proxy = logProxy;
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) {
            if (proxy != null) proxy.v(tag, msg); else Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) {
            if (proxy != null) proxy.d(tag, msg); else Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) {
            if (proxy != null) proxy.i(tag, msg); else Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) {
            if (proxy != null) proxy.w(tag, msg); else Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable throwable) {
        if (level <= Log.ERROR) {
            if (proxy != null) proxy.e(tag, msg, throwable); else Log.e(tag, msg, throwable);
        }
    }
}
