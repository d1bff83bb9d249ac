/*
 * Tick callback; it receives the clock so it can cancel or query it.
 */
package com.rallaria.pandora.srp.util.clock;

public interface OnClockListener {
    /** @return true to keep ticking, false to stop the clock */
    boolean onClockArrived(Clock clock);
}
