package com.alletia.flutter_qapm.slow_function

import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicBoolean

object SlowFunctionMonitor {
    private const val TAG = "FlutterQAPMPlugin"

    private var callbackhandler: SendMessageToFlutterHandler? = null
    /**
     * Stays -1 until syncTimeStamp stores a value.
     */
    private var syncTimestamp: Long = -1
    /**
     * The thread that watches the UI thread while a monitor runs.
     */
    @Volatile
    private var watchdog: Thread? = null

    init {
        Log.d(TAG, "slow function native init")
        System.loadLibrary("flutter_qapm")
        nativeInit()
    }

    /**
     * Watches the Flutter UI thread, where Dart's work runs on the main thread's loop, every
     * interval milliseconds; a stall past threshold milliseconds goes to the handler.
     */
    fun startMonitor(interval: Double, threshold: Double) {
        Log.d(TAG, "start monitor")
        stopMonitor()
        findFlutterUIThread()
        val ui = Handler(Looper.getMainLooper())
        watchdog = Thread({ watch(ui, interval.toLong(), threshold.toLong()) }, "SlowFunctionMonitor").apply {
            isDaemon = true
            start()
        }
    }

    fun stopMonitor() {
        Log.d(TAG, "stop monitor")
        watchdog?.let {
            it.interrupt()
            it.join()
        }
        watchdog = null
    }

    /**
     * Posts a beat to the UI thread and waits for it. While a beat waits past the threshold the
     * thread is stalled: its stack is taken each interval, and equal stacks in a row merge into one
     * report of the stack lines and, last, how often it was taken. Ends when interrupted.
     */
    private fun watch(ui: Handler, interval: Long, threshold: Long) {
        var stack: List<String>? = null
        var count = 0
        try {
            while (true) {
                val beat = AtomicBoolean()
                val posted = System.nanoTime()
                ui.post { beat.set(true) }
                Thread.sleep(interval)
                while (!beat.get()) {
                    if ((System.nanoTime() - posted) / 1_000_000 >= threshold) {
                        sendSignal()
                        val sample = slowStackDescription().toList()
                        if (sample != stack) {
                            report(stack, count)
                            stack = sample
                            count = 0
                        }
                        count++
                    }
                    Thread.sleep(interval)
                }
                report(stack, count)
                stack = null
            }
        } catch (ex: InterruptedException) {
            Log.d(TAG, "monitor ended")
        }
    }

    private fun report(stack: List<String>?, count: Int) {
        if (stack != null) callbackhandler?.send(stack + count.toString())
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
