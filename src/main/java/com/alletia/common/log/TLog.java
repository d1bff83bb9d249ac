/*
 * Static logging front. Each call passes a level filter, always goes to logcat, and is then
 * appended as a formatted line to an optional file writer. The writer and its file are shared
 * state guarded by the TLog class monitor. Both the synchronized static methods and the block in
 * log take that monitor, so a line is never written while enableFileAppender or appenderClose is
 * swapping or closing the writer. File output starts only after enableFileAppender. Before that,
 * appenderFlush and appenderClose find no writer and do nothing.
 */
package com.alletia.common.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The module's log: every line goes to logcat, and once enableFileAppender has run also to a
 * file "<prefix>_<yyyyMMdd>.xlog" in the given folder. Lines below the set level are dropped.
 * Works before any setup, with no native library.
 */
public final class TLog {
    /**
     * The default VERBOSE passes every line until setLevel raises it.
     */
    private static Level level = Level.VERBOSE;
    private static Writer appender;
    private static File appenderFile;
    /**
     * Set by enableFileAppender. When true, every file line is flushed at once; otherwise only
     * ERROR and FATAL lines are flushed.
     */
    private static boolean debug;

    private TLog() {
    }

    public static synchronized void enableFileAppender(Context context, boolean isDebug, String logDir, String prefix) {
        enableFileAppender(context, isDebug, logDir, prefix, 0, 0);
    }

    /**
     * cacheDays and maxFileSize are kept by the native appender; this one writes one file a day.
     */
    public static synchronized void enableFileAppender(Context context, boolean isDebug, String logDir, String prefix,
                                                       int cacheDays, int maxFileSize) {
        debug = isDebug;
        // Closing first keeps a second call from leaving the earlier writer open, and close also
        // writes out that writer's buffered lines.
        closeAppender();
        try {
            File dir = new File(logDir);
            // The result of mkdirs is not checked. A folder that still doesn't exist makes the
            // FileWriter below throw, which lands in the catch.
            dir.mkdirs();
            // The day is taken once, here. Lines keep going to this file until enableFileAppender
            // runs again, whatever the date is by then.
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            appenderFile = new File(dir, prefix + "_" + day + ".xlog");
            // Opens in append mode, so enabling again on the same day adds to the existing file
            // instead of truncating it.
            appender = new FileWriter(appenderFile, true);
        } catch (IOException e) {
            Log.e("TLog", "enableFileAppender failed", e);
            // On failure both fields are cleared, so log falls back to logcat only.
            appender = null;
            appenderFile = null;
        }
    }

    public static File getAppenderFile() {
        return appenderFile;
    }

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static Level getLevel() {
        return level;
    }

    /**
     * Writes the buffered lines to the file; isSync has no other effect here.
     */
    public static synchronized void appenderFlush(boolean isSync) {
        if (appender == null) {
            return;
        }
        try {
            appender.flush();
        } catch (IOException e) {
            Log.e("TLog", "flush failed", e);
        }
    }

    public static synchronized void appenderClose() {
        closeAppender();
    }

    /**
     * Callers hold the TLog monitor. appenderFile is left untouched, so getAppenderFile still
     * names the last file after a close.
     */
    private static void closeAppender() {
        if (appender != null) {
            try {
                appender.close();
            } catch (IOException ignored) {
            }
            appender = null;
        }
    }

    public static void v(String tag, String msg) {
        log(Level.VERBOSE, Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(Level.DEBUG, Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(Level.INFO, Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        log(Level.WARN, Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        log(Level.ERROR, Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        // A null message becomes empty and a null throwable gives an empty stack, so e(tag, null,
        // null) writes just a newline.
        log(Level.ERROR, Log.ERROR, tag, (msg == null ? "" : msg) + "\n" + stackOf(t));
    }

    public static void printStackTrace(Throwable t) {
        log(Level.ERROR, Log.ERROR, "TLog", stackOf(t));
    }

    private static String stackOf(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private static void log(Level lv, int priority, String tag, String msg) {
        // This compare relies on Level's declaration order. With the level set to WARN (ordinal
        // 3), a DEBUG line (1) returns here, while an ERROR line (4) goes on.
        if (lv.ordinal() < level.ordinal()) {
            return;
        }
        String text = msg == null ? "null" : msg;
        // Logcat gets the line outside the lock, so only file writes are serialised.
        Log.println(priority, tag, text);
        // This is the same monitor the synchronized static methods use, so the writer can't be
        // closed or replaced in the middle of a write.
        synchronized (TLog.class) {
            if (appender == null) {
                return;
            }
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                // A file line looks like "[W][<yyyy-MM-dd HH:mm:ss.SSS>][Net] timeout". The first
                // bracket holds the level's initial, which differs for every level.
                appender.write("[" + lv.name().charAt(0) + "][" + time + "][" + tag + "] " + text + "\n");
                // Other lines stay in the writer's buffer until a later flush, a close, or an
                // error line.
                if (debug || lv.ordinal() >= Level.ERROR.ordinal()) {
                    appender.flush();
                }
            } catch (IOException e) {
                // A failed write is reported to logcat only, and the writer stays in place for the
                // next line.
                Log.e("TLog", "write failed", e);
            }
        }
    }
}
