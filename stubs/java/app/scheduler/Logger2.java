package app.scheduler;

import android.util.Log;

/*
 * Stand-in (dual-sim SDK internals, not served): the SDK's log, to logcat while enabled.
 */
public class Logger2 {
    private static volatile boolean enabled;

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void info(String tag, String msg) {
        if (enabled) Log.i(tag, msg);
    }

    public static void error() {
        if (enabled) Log.e("Logger2", "error", new Throwable());
    }
}
