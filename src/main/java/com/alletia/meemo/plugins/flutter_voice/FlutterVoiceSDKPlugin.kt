/*
 * Bridges a Flutter method channel to FlutterVoiceApiImpl for speech recognition, which is either
 * real-time recognition with source and target languages or single-sentence recognition.
 * onAttachedToEngine creates the channel and the implementation and stores the application
 * context, while the activity callbacks keep the current activity or null. Each incoming call
 * reads its arguments from a map, calls the implementation and replies true or false. Any
 * exception is logged and becomes a false reply rather than a platform error. Recognition results
 * flow back later: each start call registers an IRTTSResult callback that sends a map to Dart with
 * invokeMethod on the same channel.
 */
package com.alletia.meemo.plugins.flutter_voice

import android.app.Activity
import android.app.Application
import android.content.Context
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

public class FlutterVoiceSDKPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private val TAG = "FlutterVoiceSDKPlugin"

    /**
     * 渠道
     */
    private val CHANNEL_PATH = "plugins.meemo.sirius/flutter_voice"

    /**
     * Assigned in onAttachedToEngine; the result callbacks also use it to call back into Dart.
     */
    public lateinit var channel: MethodChannel

    /**
     * Created in onAttachedToEngine. If that constructor throws, the property stays unset and any
     * later access throws, which the handlers' catch blocks turn into a false reply.
     */
    private lateinit var gvoiceImpl: FlutterVoiceApiImpl

    private lateinit var applicationContext: Context;
    /**
     * Null until an activity attaches, and again during configuration changes or after detach.
     * init passes whatever value it holds at that moment.
     */
    private var activity: Activity? = null;

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "init" -> {
                try {
                    // A null arguments value fails the !!, and a missing or wrong-typed key fails
                    // its cast. Both land in the catch and reply false.
                    val params: Map<String, Any?> = call.arguments()!!

                    val serverInfo = params["server_info"] as String
                    val appId = params["appid"] as String
                    val appKey = params["app_key"] as String
                    val userId = params["user_id"] as String
                    val isOverSea = params["is_overseas"] as Boolean
                    // The application context is cast to Application, and activity may be null
                    // here if none is attached.
                    gvoiceImpl.init(context = applicationContext as Application,
                            serverInfo = serverInfo,
                            activity = activity,
                            appid = appId,
                            appkey = appKey,
                            userId = userId,
                            isOverseas = isOverSea)
                } catch (e: Throwable) {
                    // Catching Throwable here, unlike the Exception catches below, turns Errors as
                    // well as Exceptions into a false reply.
                    e.printStackTrace()
                    Log.e(TAG, "gvoice init e=$e")
                    result.success(false)
                    return
                }
                // True only means init returned without throwing.
                result.success(true)
                return
            }

            //开始语音转文本-实时语音识别
            "rsttRecord" -> {
                try {
                    val params: Map<String, Any?> = call.arguments()!!
                    val seq = params["seq"] as Int
                    val srcLang = params["srcLang"] as Int
                    val destLang = params["destLang"] as Int
                    // The reply goes out as soon as this call returns. Each recognition result
                    // arrives later and separately as onRsttResult on the channel.
                    gvoiceImpl.rstsStartRecord(srcLang, destLang,
                            callback = object : IRTTSResult {
                                override fun onResult(code: Int, source: String, result: String, duration: Int) {
                                    // The request's seq is copied into every result so results can
                                    // be paired with their request. For example, a call with seq 3
                                    // yields results all tagged seq 3.
                                    val callbackParams = mapOf(
                                            "seq" to seq,
                                            "code" to code,
                                            "result" to result,
                                            "source" to source,
                                            "duration" to duration)
                                    channel.invokeMethod("onRsttResult", callbackParams)
                                }
                            })
                } catch (e: Exception) {
                    Log.e(TAG, "isUploadingVideoFeed e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
                return
            }

            //停止实时语音识别
            "stop" -> {
                try {
                    gvoiceImpl.rstsStopRecord()
                } catch (e: Exception) {
                    Log.e(TAG, "stop e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
                return
            }

            //释放录音资源
            "destroy" -> {
                Log.e(TAG, "destroy")
                try {
                    gvoiceImpl.destroy()
                } catch (e: Exception) {
                    Log.e(TAG, "isUploadingVideoFeed e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
                return
            }

            //开始国内语音转文本-一句话识别
            "mainlandRecord" -> {
                try {
                    val params: Map<String, Any?> = call.arguments()!!
                    val seq = params["seq"] as Int
                    // Same callback shape as rsttRecord, but results go to OnStreamSpeechToText
                    // and no language arguments are read.
                    gvoiceImpl.startRecord(callback = object : IRTTSResult {
                        override fun onResult(code: Int, source: String, result: String, duration: Int) {
                            val callbackParams = mapOf(
                                    "seq" to seq,
                                    "code" to code,
                                    "result" to result,
                                    "source" to source,
                                    "duration" to duration)
                            channel.invokeMethod("OnStreamSpeechToText", callbackParams)
                        }
                    })
                } catch (e: Exception) {
                    Log.e(TAG, "isUploadingVideoFeed e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
                return
            }

            //停止国内语音转文本-一句话识别
            "mainlandStopRecord" -> {
                try {
                    gvoiceImpl.stopRecord()
                } catch (e: Exception) {
                    Log.e(TAG, "stop e=$e")
                    e.printStackTrace()
                    result.success(false)
                    return
                }
                result.success(true)
                return
            }

            else -> {
                // Unknown method names get notImplemented instead of a true or false reply.
                result.notImplemented()
            }
        }
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.d(TAG, "onAttachedToEngine")
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_PATH)

        try {
            // A failure is only printed, which leaves gvoiceImpl uninitialized for every later
            // call.
            gvoiceImpl = FlutterVoiceApiImpl()

        } catch (t: Throwable) {
            t.printStackTrace()
        }

        applicationContext = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The handler is cleared before destroy so no new calls reach a released implementation.
        // Failures in destroy are only logged.
        channel.setMethodCallHandler(null)
        Log.d(TAG, "onDetachedFromEngine")
        try {
            gvoiceImpl.destroy()
        } catch (t: Throwable) {
            Log.e(TAG, "", t)
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.e(TAG, "onAttachedToActivity")
        // Kept so that a later init call can hand the activity to the implementation.
        activity = binding.activity;
    }

    override fun onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity;
    }

    override fun onDetachedFromActivity() {
        Log.e(TAG, "onDetachedFromActivity")
        activity = null;
    }
}
