package com.alletia.meemo.foreground_service

import android.content.Context
import android.os.Build
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ForegroundServicePlugin : FlutterPlugin, MethodCallHandler {

    private val TAG: String = "ForegroundServicePlugin";

    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // This name must match the channel name used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "foreground_service")
        channel.setMethodCallHandler(this)
        // Keeps the application context, so starting and stopping the service holds no Activity
        // reference.
        context = flutterPluginBinding.applicationContext;
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        Log.i(TAG, "onMethodCall:${call.method}")
        // Method names other than the three listed answer notImplemented.
        when(call.method){
            "startService" -> { startService(); result.success(null) }
            "stopService" -> { stopService(); result.success(null) }
            "getPlatformVersion" ->result.success("Android ${android.os.Build.VERSION.RELEASE}")
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only the handler is cleared; the stored context stays set.
        channel.setMethodCallHandler(null)
    }

    private fun startService(){
        ServiceDelegate.startService(context);
    }

    private fun stopService(){
        ServiceDelegate.stopService(context);
    }
}
