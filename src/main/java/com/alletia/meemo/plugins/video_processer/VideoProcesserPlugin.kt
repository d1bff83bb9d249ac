/*
 * Bridges a Flutter method channel to the video compressor: "initialize" parses two JSON strings
 * with Gson and hands the policy, device info and channel to the VideoCompresserManager singleton,
 * and "startCompress" passes a task id and path to it. Each call replies true once the manager
 * call returns, and false on any exception, including a missing key, a wrong type or a null parse.
 * Other method names get notImplemented.
 */
package com.alletia.meemo.plugins.video_processer

import android.content.Context
import android.util.Log

import com.google.gson.Gson
import com.alletia.meemo.plugins.video_processer.compress.DeviceBaseInfo
import com.alletia.meemo.plugins.video_processer.compress.VideoCompresserManager
import com.alletia.meemo.plugins.video_processer.compress.bean.VideoCompresserPolicy
import com.alletia.meemo.plugins.video_processer.compress.util.VCLogUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** VideoProcesserPlugin */
class VideoProcesserPlugin: FlutterPlugin, MethodCallHandler {
  private val TAG = "VideoProcesserPlugin"
  private lateinit var channel : MethodChannel
  private lateinit var applicationContext: Context

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must open a channel with exactly this name, or no calls arrive.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.meemo.sirius/video_processer")
    applicationContext = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "startCompress") {
      try {
        // The !! throws when the call has no arguments; the catch below turns that into a false
        // reply.
        val map = call.arguments<Map<String, Any>>()!!
        val taskId = map["task_id"] as String
        val path = map["path"] as String
        // True only means the manager accepted the call without throwing, not that compression
        // finished.
        VideoCompresserManager.getInstance(applicationContext).startCompress(taskId, path, null)
      } catch (e: Exception) {
        e.printStackTrace()
        Log.e(TAG, "startCompress e=$e")
        result.success(false)
        return
      }
      result.success(true)
    } else if (call.method == "initialize") {
      try {
        val map = call.arguments<Map<String, Any>>()!!
        val debugLog = map["debugLog"] as Boolean
        // The flag is set before the argument log below, so that log already follows it.
        VCLogUtil.setDebugLog(debugLog)
        val processPolicy = map["processPolicy"] as String
        val deviceInfo = map["deviceInfo"] as String
        VCLogUtil.d(TAG, "initialize args=$map")
        // Gson returns null for an empty JSON string; the !! on the next line turns that into a
        // caught exception and a false reply.
        val policy = Gson().fromJson(processPolicy, VideoCompresserPolicy::class.java)
        val info = Gson().fromJson(deviceInfo, DeviceBaseInfo::class.java)
        VideoCompresserManager.getInstance(applicationContext).initialize(policy!!, info!!, channel)
      } catch (e: Exception) {
        Log.e(TAG, "initialize e=$e")
        e.printStackTrace()
        result.success(false)
        return
      }
      result.success(true)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The handler is removed here, but the manager may still hold the channel passed in
    // initialize.
    channel.setMethodCallHandler(null)
  }
}
