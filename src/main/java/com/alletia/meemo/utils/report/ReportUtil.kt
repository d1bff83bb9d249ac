/*
 * Flattens event parameters to strings, fills in env and time when they are absent, and hands the
 * result to QAPMReport under the scene number mapped from the event type. init must run first: it
 * sets the application context and whether each report is logged. The lifecycle hooks only log or
 * flush TLog. Pause and stop flush with false, and destroy flushes with true.
 */
package com.alletia.meemo.utils.report

import android.annotation.SuppressLint
import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr

/**
 * The module's event report: each event goes to the APM backend through QAPMReport, one scene per
 * event type ("ei" event, "pi" page, "customPerf" performance). Values are sent as strings.
 */
object ReportUtil {
    const val TAG = "ReportUtil"

    private const val STACK_LIMIT = 600

    /**
     * A type missing from this map is reported under scene 0.
     */
    private val SCENES = mapOf("ei" to 1, "pi" to 2, "customPerf" to 3)

    @SuppressLint("StaticFieldLeak")
    private var context: Context? = null

    private var enableEnvLog = false

    fun init(context: Context, enableEnvLog: Boolean) {
        this.context = context.applicationContext
        this.enableEnvLog = enableEnvLog
    }

    fun reportEvent(type: String, params: Map<String, *>) {
        try {
            val values = HashMap<String, String>()
            // Null values become empty strings. For example, {"id": 5, "x": null} gives {"id":
            // "5", "x": ""}.
            params.forEach { (k, v) -> values[k] = v?.toString() ?: "" }
            // Values supplied by the caller for env or time win; only missing ones are filled in.
            if (!values.containsKey(EventParam.ENV)) values[EventParam.ENV] = UserMgr.getInstance().env.toString()
            if (!values.containsKey(EventParam.TIME)) values[EventParam.TIME] = System.currentTimeMillis().toString()
            if (enableEnvLog) TLog.d(TAG, "reportEvent type:$type params:$values")
            QAPMReport.report(SCENES[type] ?: 0, values)
        } catch (e: Throwable) {
            TLog.e(TAG, "reportEvent error", e)
        }
    }

    /**
     * "Name: message" and the start of the stack, at most 600 characters.
     */
    fun toReportExceptionStr(e: Throwable): String {
        val text = "${e.javaClass.simpleName}: ${e.message}\n${e.stackTraceToString()}"
        // The text is cut with no marker: a 900-character text keeps only its first 600
        // characters.
        return if (text.length <= STACK_LIMIT) text else text.substring(0, STACK_LIMIT)
    }

    fun onStart() {
        TLog.d(TAG, "onStart")
    }

    fun onRestart() {
        TLog.d(TAG, "onRestart")
    }

    fun onResume() {
        TLog.d(TAG, "onResume")
    }

    /**
     * The app may not come back: what is logged so far is written out.
     */
    fun onPause() {
        TLog.appenderFlush(false)
    }

    fun onStop() {
        TLog.appenderFlush(false)
    }

    fun onDestroy() {
        TLog.appenderFlush(true)
    }
}
