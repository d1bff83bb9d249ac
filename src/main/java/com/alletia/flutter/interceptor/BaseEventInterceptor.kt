/*
 * Defines the contract an interceptor follows: start up, report whether Flutter can run, and
 * decide whether to consume a game event.
 */
package com.alletia.flutter.interceptor

import android.content.Context
import android.content.Intent

abstract class BaseEventInterceptor(context: Context) {
    /**
     * Stores the application-wide context when one exists and falls back to the given context
     * otherwise.
     */
    protected var appContext: Context = if (context.applicationContext != null) {
        context.applicationContext
    } else {
        context
    }

    abstract fun startup()

    abstract fun checkWhetherFlutterAvailable(): Boolean

    abstract fun onInterceptGameEvent(intent: Intent?): Boolean
}
