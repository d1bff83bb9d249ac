/*
 * One Handler on the main looper, shared: SimpleClock posts its ticks to it and runOnMain uses it
 * off the main thread.
 */
package com.rallaria.pandora.srp.util;

import android.os.Handler;
import android.os.Looper;

public class SRCommon {

    public static Handler mHandler = new Handler(Looper.getMainLooper());

    // runs at once on the main thread, else posts to it
    public static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mHandler.post(r);
        }
    }
}
