/*
 * Receives the change in raw screen position between successive drag events.
 */
package com.alletia.flutter.pip.view

interface OnPositionUpdateListener {
    fun onUpdate(x: Float, y: Float)
}
