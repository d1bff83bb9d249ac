/*
 * Provides a no-op interceptor: startup does nothing, Flutter is always reported available, and no
 * game event is ever consumed.
 */
package com.alletia.flutter.interceptor

import android.content.Context
import android.content.Intent

class DefaultEventInterceptor(context: Context) : BaseEventInterceptor(context) {
    override fun startup() {
    }

    override fun checkWhetherFlutterAvailable(): Boolean {
        return true
    }

    override fun onInterceptGameEvent(intent: Intent?): Boolean {
        return false
    }
}
