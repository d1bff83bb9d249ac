/*
 * Exposes TDataMaster reporting to Dart over the channel created in onAttachedToEngine. Attachment
 * decides a verbose flag, builds a TDMDelegate with it and only then registers this object as the
 * handler, so onMethodCall is never reached without a delegate. Calls named reportEvent and
 * setLogDebug go to the delegate, and any other name is answered as not implemented.
 */
package com.alletia.meemo.tdm_plugin

import android.content.Context
import android.content.pm.ApplicationInfo
import androidx.annotation.Keep
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.io.File

/**
 * TDM上报Flutter插件
 * */
@Keep
class TdmPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var delegate: TDMDelegate

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        try {
            context = flutterPluginBinding.applicationContext
            var verboseFileExist = false
            // Release builds (FLAG_DEBUGGABLE clear) turn on verbose logging only when a file
            // named verbose exists in the app's external "log" directory. Debuggable builds always
            // turn it on.
            if ((context.applicationInfo.flags and (ApplicationInfo.FLAG_DEBUGGABLE)) == 0) { //release
                verboseFileExist = File(context.getExternalFilesDir("log"), "verbose").exists()
            } else {
                verboseFileExist = true
            }
            delegate = TDMDelegate(context, verboseFileExist)
            channel = MethodChannel(
                flutterPluginBinding.binaryMessenger,
                "com.alletia.meemo/tdm_plugin"
            )
            // The handler is registered last. If anything above throws, the catch leaves no
            // handler and an uninitialized channel, which onDetachedFromEngine checks for.
            channel.setMethodCallHandler(this)
        } catch (e: Throwable) {
            e.printStackTrace();
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "reportEvent" -> {
                delegate.reportEvent(call, result)
            }
            "setLogDebug" -> {
                val debug = call.argument<Boolean>("debug")
                // result.success is sent only when a debug argument is present.
                debug?.let {
                    delegate.setLogLevel(it)
                    result.success(true)
                }
            }
            else -> result.notImplemented()
        }
    }


    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        // This only unregisters the handler. Delegate and TDM stay initialized. No channel was
        // made when the delegate failed during attach.
        if (::channel.isInitialized) channel.setMethodCallHandler(null)
    }
}
