/*
 * Bridges Flutter calls to the native video feed publisher. On attach it opens a command channel,
 * calls VodPublisherManager init and gives the FeedVideoPublishManager singleton a second channel
 * through which it can reach Flutter. On detach it unhooks the handler and clears that channel.
 * Each call goes to the same singleton, looked up with the stored context, and gets one reply,
 * which is false if the manager throws.
 */
package com.alletia.meemo.plugins.feed_publish

import android.content.Context
import android.util.Log

import com.alletia.cloud_vod_upload_sdk.VodPublisherManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FeedPublishPlugin : FlutterPlugin, MethodCallHandler {
    
    private val TAG = "FeedPublishPlugin"
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Set on attach and reused on every call, because each manager lookup takes a context.
     */
    private lateinit var applicationContext: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.meemo.sirius/feed_publish")
        // Assigned before the handler is registered, so no call can reach onMethodCall while this
        // lateinit is still unset.
        applicationContext = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
        try {
            // If this throws, the next lines are skipped and the manager never gets its reply
            // channel.
            VodPublisherManager.getInstance().init(applicationContext)

            val feedPublishChannel =
                MethodChannel(flutterPluginBinding.binaryMessenger, "meemo.flutter/native_video_feed_publish")
            FeedVideoPublishManager.getInstance(applicationContext).setMethChannel(feedPublishChannel)

        } catch (e: Throwable) {
            // upload SDK setup failures are ignored
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "takeOverVideoFeedPublishing") {
            try {
                // Null arguments make the !! throw, and the catch turns that into a false reply.
                val reqJson: Map<String, Any> = call.arguments()!!
                FeedVideoPublishManager.getInstance(
                    applicationContext)
                    .takeOverVideoFeedPublishing(reqJson)
            } catch (e: Exception) {
                e.printStackTrace()
                android.util.Log.e(TAG, "takeOverVideoFeedPublishing e=$e");
                result.success(false)
                return
            }
            // Reached only when the takeover returned without throwing.
            result.success(true)
        } else if (call.method == "isUploadingVideoFeed") {
            val uploading: Boolean
            try {
                // Only a Boolean true enables the warning; null or any other value gives false.
                val withWarn = call.arguments<Any>() == true
                uploading = FeedVideoPublishManager.getInstance(
                    applicationContext)
                    .isUploadingFeedVideo(withWarn)
            } catch (e: Exception) {
                android.util.Log.e(TAG, "isUploadingVideoFeed e=$e");
                e.printStackTrace()
                result.success(false)
                return
            }
            result.success(uploading)
        } else {
            result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)

        try {
            FeedVideoPublishManager.getInstance(applicationContext)
                .setMethChannel(null)
        } catch (e: Throwable) {
        }
    }
}
