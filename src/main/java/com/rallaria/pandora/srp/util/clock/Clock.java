/*
 * Handle for stopping a repeating timer and checking whether it stopped.
 */
package com.rallaria.pandora.srp.util.clock;

public interface Clock {
    void cancel();
    boolean isCanceled();
}
