/*
 * Bridges Dart code and native Android monitors over the single "flutter_qapm" method channel. On
 * attach it keeps the application context and registers itself as the call handler. It also
 * installs two callbacks: stall stacks from SlowFunctionMonitor go out as "reportStack", and page
 * states from LifecycleHelper go out as "qapm_lifecycle". Incoming calls are dispatched by method
 * name to the root, emulator, VPN, engine-statistics and slow-function helpers. Detaching clears
 * the call handler and both callbacks, so reports stop reaching Dart.
 */
package com.alletia.flutter_qapm

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.alletia.flutter_qapm.slow_function.SendMessageToFlutterHandler
import com.alletia.flutter_qapm.slow_function.SlowFunctionMonitor
import com.alletia.flutter_qapm.trust_fall.Emulator.EmulatorCheck
import com.alletia.flutter_qapm.trust_fall.Rooted.RootedCheck
import com.alletia.flutter_qapm.util.MiscUtils
import com.alletia.flutter_qapm.vpn_checker.VPNChecker

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.util.HashMap
import java.util.UUID

class FlutterQAPMPlugin : FlutterPlugin, MethodCallHandler {
  private lateinit var channel: MethodChannel

  private lateinit var context: Context
  /**
   * Bound to the main looper; both callbacks post through it, so invokeMethod runs on the main
   * thread whatever thread reports.
   */
  private val uiThreadHandler = Handler(Looper.getMainLooper())

  companion object {
    var TAG = "FlutterQAPMPlugin"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_qapm")
    channel.setMethodCallHandler(this)

    //开始监听主线程卡顿
    setupAndStartBlockMonitor()
    setupLifecycleHelper()
  }

  /**
   * Below API 21 no sender is registered, so no "reportStack" calls are ever made.
   */
  private fun setupAndStartBlockMonitor() {
    //只监听android 5.0及以上设备的卡顿
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return
    }
    val sendMessageToFlutterHandler = object : SendMessageToFlutterHandler {
      override fun send(stackList: List<String>) {
        val arguments = HashMap<String, Any>()
        // For example, ["frameA", "frameB", "3"] yields stack [frameA, frameB] and count 3. An
        // empty list still sends "reportStack", with an empty map, and a non-numeric last element
        // makes parseInt throw.
        if (stackList.isNotEmpty()) {
          //最后一个元素为合并的主线程卡顿的次数，其他元素为主线程调用栈
          arguments["stack"] = stackList.subList(0, stackList.size - 1)
          arguments["count"] = Integer.parseInt(stackList[stackList.size - 1])
        }
        uiThreadHandler.post {
          channel.invokeMethod("reportStack", arguments)
        }
      }
    }
    SlowFunctionMonitor.setSendMessageToFlutterHandler(sendMessageToFlutterHandler)
  }

  private fun setupLifecycleHelper() {
    // Each state change is forwarded with "state" and "route" keys on the main thread.
    LifecycleHelper.setLifecycleHandler(object : LifecycleHandler {
      override fun onStateChanged(state: String, route: String) {
        val arguments = HashMap<String, Any>()
        arguments["state"] = state
        arguments["route"] = route
        uiThreadHandler.post {
          channel.invokeMethod("qapm_lifecycle", arguments)
        }
      }
    })
  }

  /**
   * Every branch answers result exactly once, and any unlisted method name gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    } else if (call.method == "isJailBroken") {
      // Answers false when onAttachedToEngine has not yet stored a context.
      if (::context.isInitialized) {
        result.success(RootedCheck.isJailBroken(context))
      } else {
        result.success(false)
      }
    } else if (call.method == "isRealDevice") {
      result.success(!EmulatorCheck.isEmulator())
    } else if (call.method == "isVpnActive") {
      result.success(VPNChecker.isVpnActive())
    } else if (call.method == "syncEngineMonitor") {
      result.success(FlutterMethodBeat.statisticsData())
    } else if (call.method == "syncTimeStamp") {
      // Non-map arguments are ignored but still answered with null; a missing or non-numeric
      // "timestamp" makes the Number cast throw.
      if (call.arguments is Map<*, *>) {
        val timeStamp = (call.arguments as Map<*, *>)["timestamp"]
        Log.d(TAG, "syncTimeStamp-timestamp:" + timeStamp)
        SlowFunctionMonitor.syncTimeStamp((timeStamp as Number).toLong())
      }
      result.success(null)
    } else if (call.method == "startSlowFunctionMonitor") {
      if (call.arguments is Map<*, *>) {
        Log.d(TAG, "start slow function monitor")
        val interval = (call.arguments as Map<*, *>)["interval"]
        val threshold = (call.arguments as Map<*, *>)["threshold"]
        // Reading through Number accepts both Dart ints and doubles before converting to Double.
        SlowFunctionMonitor.startMonitor((interval as Number).toDouble(), (threshold as Number).toDouble())
      }
      result.success(null)
    } else if (call.method == "stopSlowFunctionMonitor") {
      Log.d(TAG, "stop slow function monitor")
      SlowFunctionMonitor.stopMonitor()
      result.success(null)
    } else if(call.method == "getBuildId"){
      //这里先用一个随机字符串代替
      result.success(UUID.randomUUID().toString())
    } else if (call.method == "isAppForeground") {
      result.success(MiscUtils.isAppForeground(this.context))
    } else {
      result.notImplemented()
    }
  }

  /**
   * Nulling both shared callbacks stops the singletons from reaching this plugin's channel after
   * detach.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    LifecycleHelper.setLifecycleHandler(null)
    SlowFunctionMonitor.setSendMessageToFlutterHandler(null)
  }
}
