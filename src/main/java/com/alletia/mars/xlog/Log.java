/*
 * Forwards info lines to TLog, so they pass TLog's level filter and reach logcat and, once
 * enabled, its file.
 */
package com.alletia.mars.xlog;

import com.alletia.common.log.TLog;

/**
 * The xlog front the flog plugin writes through; lines go to TLog's appender.
 */
public final class Log {
    private Log() {
    }

    public static void i(String tag, String msg) {
        TLog.i(tag, msg);
    }
}
