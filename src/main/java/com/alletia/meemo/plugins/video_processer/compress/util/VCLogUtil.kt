/*
 * Holds one process-wide switch for the compressor's debug logging, which is set from outside and
 * checked before each debug line is printed.
 */
package com.alletia.meemo.plugins.video_processer.compress.util

import android.util.Log

/**
 * Debug log of the video compressor: d() prints only while the "debugLog" flag from Dart is set.
 */
object VCLogUtil {
    /**
     * Volatile so that a switch made on one thread is seen by compressor threads that log on other
     * threads.
     */
    @Volatile
    private var debugLog = false

    fun setDebugLog(enable: Boolean) {
        debugLog = enable
    }

    fun isEnableDebugLog(): Boolean = debugLog

    fun d(tag: String, msg: String) {
        if (debugLog) {
            Log.d(tag, msg)
        }
    }
}
