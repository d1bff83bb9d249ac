package com.alletia.flutter_qapm.slow_function

import android.os.Process
import android.util.Log
import java.io.File
import java.io.RandomAccessFile

object SlowFunctionMonitor {
    private const val TAG = "FlutterQAPMPlugin"

    private var callbackhandler: SendMessageToFlutterHandler? = null
    /**
     * Stays -1 until syncTimeStamp stores a value.
     */
    private var syncTimestamp: Long = -1

    init {
        Log.d(TAG, "slow function native init")
    }

    fun startMonitor(interval: Double, threshold: Double) {
        Log.d(TAG, "start monitor")
    }

    fun stopMonitor() {
        Log.d(TAG, "stop monitor")
    }


    fun syncTimeStamp(timestamp: Long) {
        Log.d(TAG, "sync timestamp")
        this.syncTimestamp = timestamp
    }


    /**
     * Passing null clears the current handler.
     */
    fun setSendMessageToFlutterHandler(handler: SendMessageToFlutterHandler?) {
        Log.d(TAG, "setSendMessageToFlutterHandler")

        callbackhandler = handler
    }

    /**
     * Walks this process's thread directories under /proc and stops at the first thread whose comm
     * name matches; returns quietly when none are listed.
     */
    private fun findFlutterUIThread() {
        val pid = Process.myPid()
        val taskPath = "/proc/$pid/task"

        try {
            val file = File(taskPath)
            val files = file.listFiles()

            if (files.isNullOrEmpty()) return

            for (f in files) {
                // Each directory name is a numeric thread id, later passed to toLong().
                val tid = f.name
                val path = "$taskPath/$tid/comm"

                // True means a match was already registered natively, so the scan ends.
                if (readFile(tid, path)) return
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun readFile(tid: String, name: String): Boolean {
        try {
            val randomAccessFile = RandomAccessFile(name, "r")
            val line = randomAccessFile.readLine()

            // matches() needs the whole line to fit: one digit, any one character, then "ui", e.g.
            // "1.ui".
            if (line.matches("\\d.ui".toRegex())) {
                Log.d(TAG, "tid found!")
                setFlutterUIThread(tid.toLong())
                return true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    private external fun nativeInit()

    private external fun sendSignal()

    private external fun setFlutterUIThread(tid: Long)

    private external fun slowStackDescription(): Array<String>

    external fun getUiThreadId();

}
