/*
 * Lets code be told that a bind has finished, with no data passed.
 */
package com.belmeno.mgpa.selfadaption.amt;

/**
 * Single callback with no arguments and no result.
 */
public interface BindCallback {
    void onBindFinished();
}
