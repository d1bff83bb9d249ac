/*
 * Wraps the TDataMaster singleton for the Flutter channel. Construction loads the native library,
 * initializes TDataMaster with the application context and sets its log level. After that,
 * setLogLevel and reportEvent forward calls to it. Both methods check inited first and return
 * early without touching TDataMaster when it is false.
 */
package com.alletia.meemo.tdm_plugin

import android.content.Context
import android.util.Log
import com.getkeepsafe.relinker.ReLinker
import com.tdatamaster.tdm.TDataMaster
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class TDMDelegate(context: Context, debug: Boolean = false) {
    private val tag = "TDMDelegate"
    private val _srcID = 15187
    var inited = false

    init {
        // load so
        try {
            System.loadLibrary("TDataMaster")
        } catch (ignore: Throwable) {
            // If the plain load throws, ReLinker retries loading the same library through the
            // context, and the first error is logged afterwards.
            ReLinker.loadLibrary(context, "TDataMaster")
            Log.e(tag, "loadLibrary error", ignore)
        }
        try {
            TDataMaster.getInstance().initialize(context.applicationContext)
            TDataMaster.getInstance()
                .setLogLevel(if (debug) 0 else 2)
            TDataMaster.getInstance().enableDeviceInfo(true)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        inited = true
    }

    /**
     * 设置日志等级
     * */
    fun setLogLevel(debug: Boolean) {
        if (!inited) {
            Log.w(tag, "setLogLevel called but tdm not init!!!!")
            return
        }
        TDataMaster.getInstance()
            .setLogLevel(if (debug) 0 else 2)
    }

    fun reportEvent(call: MethodCall, result: MethodChannel.Result) {
        if (!inited) {
            Log.w(tag, "reportEvent tdm not init!!!!")
            return
        }
        val eventId = call.argument<String>("eventId")
        val payload = call.argument<Map<*, *>>("payload")
        // Every event goes out under the fixed _srcID. eventId and payload are passed through as
        // read from the call and are null when the argument is absent.
        TDataMaster.getInstance().reportEvent(_srcID, eventId, payload)
        result.success(true)
    }
}
