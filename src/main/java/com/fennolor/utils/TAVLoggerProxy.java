/*
 * Routes the TAV library's logging to Android Log with a "tav_" tag prefix and can also append
 * each line to a dated file. init must run first: it installs a new instance as the library's log
 * proxy and sets the static flag and directory that every instance reads. Each level method logs
 * to Logcat and, when saving is on, calls saveLog, which timestamps the line and passes it to
 * appendToFile.
 */
package com.fennolor.utils;

import android.util.Log;

import com.tencent.tav.decoder.logger.ILog;
import com.tencent.tav.decoder.logger.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TAVLoggerProxy implements ILog {

    public static final String HEAD = "tav_";
    public static boolean isSaveToLocal;
    public static String LOG_NAME = "";
    public static String LOG_PATH = "";
    private static String INFO = "";
    private static String DEBUG = "";
    private static String WARN = "";
    private static String VERBOSE = "";
    private static String ERROR = "";

    static {
        Date date = new Date();
        // The date in the file name is computed once, when the class loads, so all lines from the
        // process go to that one file.
        LOG_NAME = "log-" + new SimpleDateFormat("yyyy-MM-dd").format(date) + ".log";

        INFO = "info";
        DEBUG = "debug";
        WARN = "warn";
        VERBOSE = "verbose";
        ERROR = "error";
    }

    public static void init(boolean saveToLocal, String path) {
        Logger.setLevel(3);
        Logger.setLogProxy(new TAVLoggerProxy());

        LOG_PATH = path;
        isSaveToLocal = saveToLocal;
    }


    @Override
    public void v(String tag, String msg) {
        Log.v(HEAD + tag, msg);
        if (isSaveToLocal) {
            saveLog(VERBOSE, HEAD + tag + ": " + msg);
        }
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(HEAD + tag, msg);
        if (isSaveToLocal) {
            saveLog(DEBUG, HEAD + tag + ": " + msg);
        }
    }

    @Override
    public void i(String tag, String msg) {
        // Long messages are split into chunks of 2001 minus the tag length; with a 3-character tag
        // a 5000-character message is logged as 1998, 1998 and 1004 characters, while the saved
        // file gets it whole.
        int maxLogLength = 2001 - tag.length();
        String piece = msg;
        while (piece.length() > maxLogLength) {
            Log.i(HEAD + tag, piece.substring(0, maxLogLength));
            piece = piece.substring(maxLogLength);
        }
        Log.i(HEAD + tag, piece);
        if (isSaveToLocal) {
            saveLog(INFO, HEAD + tag + ": " + msg);
        }
    }

    @Override
    public void w(String tag, String msg) {
        Log.w(HEAD + tag, msg);
        if (isSaveToLocal) {
            saveLog(WARN, HEAD + tag + ": " + msg);
        }
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(HEAD + tag, msg);
        if (isSaveToLocal) {
            saveLog(ERROR, HEAD + tag + ": " + msg);
        }
    }

    /**
     * Unlike the other levels, this overload writes only to Logcat, not to the local file.
     */
    @Override
    public void e(String tag, String msg, Throwable throwable) {
        Log.e(HEAD + tag, msg, throwable);
    }

    public void saveLog(String status, String msg) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        String date = sdf.format(new Date(System.currentTimeMillis()));
        // LOG_PATH and LOG_NAME are joined directly, so the path given to init needs its own
        // trailing separator.
        appendToFile(LOG_PATH + LOG_NAME, date + "(" + status + "):" + msg + "\r\n");
    }

    public void appendToFile(String filePath, String info) {
        FileWriter fw = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                // Missing parent directories and the file are created before opening in append
                // mode; the finally block closes the writer even when append fails.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            fw = new FileWriter(file, true);
            fw.append(info);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
