/*
 * Repeats by reposting itself on the shared main Handler: set queues the first run, each run
 * reposts only when the listener asks, and cancel flags the clock and removes any queued run.
 */
package com.rallaria.pandora.srp.util.clock;

import com.rallaria.pandora.srp.util.SRCommon;

/**
 * Ticks on the main looper: first after delay ms, then every period ms while the listener
 * returns true and the clock is not cancelled.
 */
public class SimpleClock implements Clock, Runnable {

    private final int mPeriod;
    private final OnClockListener mListener;
    /**
     * Volatile so a cancel from another thread is seen by the next run on the main thread.
     */
    private volatile boolean mCanceled = false;

    private SimpleClock(int period, OnClockListener listener) {
        mPeriod = period;
        mListener = listener;
    }

    public static SimpleClock set(int period, int delay, OnClockListener listener) {
        SimpleClock clock = new SimpleClock(period, listener);
        SRCommon.mHandler.postDelayed(clock, delay);
        return clock;
    }

    public static void cancel(SimpleClock clock) {
        if (clock != null) {
            clock.cancel();
        }
    }

    @Override
    public void cancel() {
        mCanceled = true;
        SRCommon.mHandler.removeCallbacks(this);
    }

    @Override
    public boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void run() {
        // Ends a clock whose listener cancelled it yet returned true: that repost still happens,
        // and this check stops it.
        if (mCanceled) return;
        if (mListener.onClockArrived(this)) {
            SRCommon.mHandler.postDelayed(this, mPeriod);
        } else {
            mCanceled = true;
        }
    }
}
