/*
 * Bridges a Flutter method channel to `FlutterMSDKShareImpl`. Attaching to the engine creates the
 * channel and the impl. Attaching to an activity stores it, and detaching clears it and destroys
 * the impl. Each of the three share calls reads a map of arguments, sets the sensitive-info
 * switch, initializes MSDK with the current activity and calls the matching impl method. It
 * answers false on any exception and true otherwise. True only means the request was handed to
 * MSDK, since delivery results reach nothing but the impl's log.
 */
package com.alletia.meemo.plugins.msdk_share

import android.app.Activity
import android.content.Context
import android.util.Log
import com.tencent.gcloud.msdk.api.sensitive.MSDKSensitive
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** FlutterMSDKSharePlugin */
class FlutterMSDKSharePlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  private val TAG = "FlutterMSDKSharePlugin"
  private val CHANNEL_PATH = "plugins.meemo.sirius/flutter_msdk_share"
  /**
   * Assigned in `onAttachedToEngine`, before the handler is set, so every handled call sees it.
   */
  private lateinit var channel : MethodChannel
  private lateinit var applicationContext: Context
  /**
   * Null while no activity is attached; a share call then throws at `activity!!`, is caught and
   * answers false.
   */
  private var activity: Activity? = null
  /**
   * Left uninitialized if construction throws; any later use then throws, which the share branches
   * catch and answer false.
   */
  private lateinit var shareImpl: FlutterMSDKShareImpl

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    Log.d(TAG, "onAttachedToEngine")
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_PATH)
    try {
      shareImpl = FlutterMSDKShareImpl()
    } catch (e: Throwable) {
      e.printStackTrace()
    }
    applicationContext = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method ) {
      "shareLink" -> {
        Log.e(TAG, "destroy")
        try{
          // Arguments that are not a map throw `ClassCastException` and answer false.
          val args = call.arguments() as Map<String, Any?>
          Log.d(TAG, "shareLink args: $args")
          // Collection is on only while the caller passes true; an absent or non-Boolean value
          // counts as false.
          val collectSensitive = args["collectSensitive"] as? Boolean ?: false
          MSDKSensitive.setCouldCollectSensitiveInfo(collectSensitive)
          // Runs before the arguments are read, so MSDK is initialized even when a later cast
          // fails.
          shareImpl.init(activity!!)
          // Required keys use `as`, so a missing or mistyped value throws. The optional title,
          // desc and thumbnail use `as?`, so a wrong type becomes null.
          val link = args["link"] as String
          val channel = args["channel"] as String
          val title = args["title"] as? String
          val desc = args["desc"] as? String
          val thumbnail = args["thumbnail"] as? String
          val moment = args["moment"] as Boolean
          // Required here, so the impl's -1 default never applies unless the caller itself sends
          // -1.
          val type = args["type"] as Int
          shareImpl.share(
            link,
            channel,
            title,
            desc,
            thumbnail,
            type,
            moment,
          )
        } catch (e: Exception) {
          Log.e(TAG, "isUploadingVideoFeed e=$e")
          e.printStackTrace()
          result.success(false)
          return
        }
        // Reached only if `share` returned without throwing.
        result.success(true)
      }
      "shareWeChatMiniApp" -> {
        try{
          val args = call.arguments() as Map<String, Any?>
          Log.d(TAG, "shareWeChatMiniApp args: $args")
          val collectSensitive = args["collectSensitive"] as? Boolean ?: false
          MSDKSensitive.setCouldCollectSensitiveInfo(collectSensitive)
          shareImpl.init(activity!!)
          val link = args["link"] as String
          val title = args["title"] as String
          val thumbnail = args["thumbnail"] as String
          val appId = args["appId"] as String
          // An absent key yields null, and the nulls are passed explicitly. This overrides the
          // impl's defaults of 0 and "", so the JSON gets those entries as null.
          val miniProgramType = args["miniProgramType"] as? Int
          val mediaTagName = args["mediaTagName"] as? String
          val gameData = args["gameData"] as? String
          val isUpdatableMessage = args["isUpdatableMessage"] as? Int
          val withShareTicket = args["withShareTicket"] as? Int
          val extraInfo = args["extraInfo"] as? String
          shareImpl.shareWeChatMiniApp(
            link,
            title,
            thumbnail,
            appId,
            miniProgramType,
            mediaTagName,
            gameData,
            isUpdatableMessage,
            withShareTicket,
            extraInfo,
          )
        } catch (e: Throwable) {
          Log.e(TAG, "isUploadingVideoFeed e=$e")
          e.printStackTrace()
          result.success(false)
          return
        }
        result.success(true)
      }
      "shareSilent" -> {
        try{
          val args = call.arguments() as Map<String, Any?>
          Log.d(TAG, "shareSilent args: $args")
          val collectSensitive = args["collectSensitive"] as? Boolean ?: false
          MSDKSensitive.setCouldCollectSensitiveInfo(collectSensitive)
          shareImpl.init(activity!!)
          val gopenid = args["gopenid"] as String
          val link = args["link"] as String
          val title = args["title"] as String
          val desc = args["desc"] as String
          val imagePath = args["imagePath"] as String
          // Required here, although the impl would default it to "".
          val gameTag = args["gameTag"] as String
          shareImpl.shareSilent(
            gopenid,
            link,
            title,
            desc,
            imagePath,
            gameTag,
          )
        } catch (e: Throwable) {
          Log.e(TAG, "shareSilent e=$e")
          e.printStackTrace()
          result.success(false)
          return
        }
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only unhooks the channel; the impl is destroyed on activity detach instead.
    channel.setMethodCallHandler(null)
    Log.d(TAG, "onDetachedFromEngine")

  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    this.activity = binding.activity
    Log.e(TAG, "onAttachedToActivity ${this.activity}")
  }

  /**
   * A configuration change destroys the activity: it is let go as on a detach, and the new one
   * taken as on an attach, so the next share initializes MSDK with it.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    Log.e(TAG, "onDetachedFromActivity")
    this.activity = null
    // `destroy` does nothing unless initialization had succeeded. With `activity` cleared, shares
    // fail until the next attach.
    shareImpl.destroy()
  }
}
