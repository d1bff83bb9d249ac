/*
 * Implements the native side of a Pigeon NativeApi that the Flutter layer calls. Both
 * sendBroadcast and getData read a String under the "action" key of a MapPayload's content map and
 * dispatch on it case-insensitively. sendBroadcast causes side effects such as picture-in-picture
 * playback, overlay permission requests, screen flags, orientation changes and widget pinning.
 * getData answers queries by nesting a small result map under "content" and passing it to
 * MapPayload.fromMap. The instance keeps the application context for app-wide services, and keeps
 * an Activity only when it was constructed from one; window-level calls (screen flags,
 * orientation, full screen, the permission-setting page) are skipped or answer false without it.
 */
package com.alletia.flutter.pigeon

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import com.alletia.common.log.TLog
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.im.ThemeUtil
import com.alletia.flutter.pip.utils.SNSWindowManager
import com.alletia.flutter.utils.BuglyHelper
import com.alletia.flutter.utils.WindowManagerUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.MeemoAppLargeWidget
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.SystemUtil
import java.lang.reflect.Method

class NativeApiImpl(context: Context) : Pigeon.NativeApi {
    /**
     * Assigned once in init and never reassigned; many branches dereference it with !!, so they
     * rely on init having set it.
     */
    private var appContext: Context? = null
    /**
     * Stays null unless the constructor received an Activity; a plain application Context leaves
     * it null, which turns the window-level handlers into no-ops.
     */
    private var activity: Activity? = null

    init {
        if (context is Activity) {
            this.activity = context
        }
        // Falls back to the given context when applicationContext is null, so appContext is
        // non-null after construction.
        this.appContext = context.applicationContext ?: context
    }

    override fun exitFlutter() {
    }

    override fun sendBroadcast(arg: Pigeon.MapPayload) {
        TLog.d(TAG, "native send broadcast arg=${arg.content}")

        // Null content returns early after logging, before any handler reads the map.
        if (arg.content == null) {
            TLog.i(TAG, "native send broadcast arg is null")
            return
        }

        // Any Exception from a handler, such as a failed conversion or a !! on a null value, is
        // logged together with the payload and swallowed, so the Flutter call still returns
        // normally.
        try {
            val action = arg.content!![KEY_ACTION]
            // A missing or non-String action falls through silently, with no log entry.
            if (action is String) {
                val actionCode = action.toString()
                // Branches are tried in order with ignoreCase, so "SNS.ACTION.SHOW_PIP" selects
                // the same branch as the lower-case constant.
                when {
                    actionCode.equals(ACTION_SHOW_PIP, true) -> {
                        handlePipPlay(arg.content!!)
                    }
                    actionCode.equals(ACTION_DISMISS_PIP, true) -> {
                        SNSWindowManager.getInstance(appContext!!).removePipPlayVideo()
                    }
                    actionCode.equals(ACTION_REQUEST_OVERLAY_PERM, true) -> {
                        // Passes the Activity when there is one, otherwise the application
                        // context.
                        WindowManagerUtil.requestOverlaysPermission((activity ?: appContext)!!, WindowManagerUtil.OVERLAY_REQUEST_CODE)
                    }
                    actionCode.equals(ACTION_NEED_KEEP_SCREEN_ON, true) -> {
                        needKeepScreenOn(arg.content!!)
                    }
                    actionCode.equals(ACTION_SET_ORIENTATION, true) -> {
                        setOrientation(arg.content!!)
                    }
                    actionCode.equals(ACTION_SIMULATOR_CRASH, true) -> {
                        // crashType falls back to 0 when it is absent or cannot be converted,
                        // which lands in the else branch. The value 100 triggers a Java crash, 101
                        // a native crash, and any other value throws on a new background thread.
                        when (MeemoUtil.objToInt(arg.content!!["crashType"], 0)) {
                            100 -> {
                                BuglyHelper.javaCrash()
                            }
                            101 -> {
                                BuglyHelper.nativeCrash()
                            }
                            else -> {
                                Thread{
                                    // Deliberately dereferences null to simulate a crash
                                    val value: String? = null
                                    Log.d(TAG, "notifyPublishEvent test crash ${value!!}")
                                }.start()
                            }
                        }
                    }
                    // 小组件添加
                    actionCode.equals(ACTION_ADD_WIDGET, true) -> {
                        // Widget pinning is attempted only on API 26 (O) and above; on older
                        // devices the request is ignored.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            val type = MeemoUtil.objToInt(arg.content!!["type"], 0)
                            // type is compared with the ordinal of the PK enum entry. A match pins
                            // the PK widget provider, and any other value pins the large widget;
                            // in both cases the same type is passed along.
                            if (type == AppWidgetHelper.AppWidgetType.PK.ordinal) {
                                AppWidgetHelper.pinAppWidget(appContext!!, MeemoPopularVSWidget::class.java, type)
                            } else {
                                AppWidgetHelper.pinAppWidget(appContext!!, MeemoAppLargeWidget::class.java, type)
                            }
                        }
                    }
                    // 创建快捷方式
                    actionCode.equals(ACTION_CREATE_SHORTCUT, true) -> {
                        MeemoUtil.objToString(arg.content!!["name"], "PUBG MOBILE Club")
                    }
                    else -> {
                        // Unrecognised action strings are only logged at debug level.
                        TLog.d(TAG, "notifyPublishEvent sendBroadcast other ac:$actionCode")
                    }
                }
            }
        } catch (e: Exception) {
            TLog.e(TAG, "sendBroadcast error arg=${arg.content} e=$e")
        }
    }

    override fun getData(arg: Pigeon.MapPayload?): Pigeon.MapPayload? {
        // Returns null for a null payload, null content, a non-String action or an unrecognised
        // action, so null covers every query that gets no answer.
        if (arg?.content == null) return null

        val action = arg.content!![KEY_ACTION]
        if (action !is String) return null

        val actionCode = action.toString()
        when {
            actionCode.equals(ACTION_CHECK_CAN_DRAW_OVERLAYS, true) -> {
                // This layout is shared by each query below: an outer map whose "content" entry is
                // the inner result map. The inner map is filled after it is attached because the
                // outer map holds it by reference.
                val pigeonMap = HashMap<String, Any>()
                val argMap = HashMap<Any, Any>()
                pigeonMap["content"] = argMap
                argMap[KEY_CAN_DRAW_OVERLAYS] = WindowManagerUtil.canDrawOverlays(appContext!!)

                return Pigeon.MapPayload.fromMap(pigeonMap)
            }
            actionCode.equals(ACTION_PKG_STATUS, true) -> {
                val argMap = HashMap<String, Any>()

                // The cast throws if "pkg" is absent or not a String. getData has no catch, so
                // that exception reaches the caller.
                val pkgName = arg.content!![KEY_PKG_NAME] as String

                // The result is keyed by the queried package name rather than by b_result; for
                // example, pkg "a.b" yields content {"a.b": true} when that package is installed.
                argMap[pkgName] = isPackageInstalled(pkgName, appContext!!.packageManager)

                val pigeonMap = HashMap<String, Any>()
                pigeonMap["content"] = argMap

                return Pigeon.MapPayload.fromMap(pigeonMap)
            }
            actionCode.equals(ACTION_NEED_REQ_SHORTCUT_PERM, true) -> {
                val pigeonMap = HashMap<String, Any>()
                val argMap = HashMap<Any, Any>()
                pigeonMap["content"] = argMap
                // Below API 26 the answer is false and the helper is not consulted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    argMap[KEY_BOOL_RESULT] = AppWidgetHelper.needReqShortcutPermForWidget(appContext!!)
                } else {
                    argMap[KEY_BOOL_RESULT] = false
                }
                return Pigeon.MapPayload.fromMap(pigeonMap)
            }
            actionCode.equals(ACTION_CHECK_IS_MIUI, true) -> {
                val pigeonMap = HashMap<String, Any>()
                val argMap = HashMap<Any, Any>()
                pigeonMap["content"] = argMap

                argMap[KEY_BOOL_RESULT] = SystemUtil.isMIUI()

                return Pigeon.MapPayload.fromMap(pigeonMap)
            }
            actionCode.equals(ACTION_GOTO_SHORTCUT_PERM_SETTING, true) -> {
                val pigeonMap = HashMap<String, Any>()
                val argMap = HashMap<Any, Any>()
                pigeonMap["content"] = argMap
                // Requires both API 26+ and an Activity; if either is missing the answer is false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && activity != null) {
                    argMap[KEY_BOOL_RESULT] = SystemUtil.gotoXMPermSetting(activity!!)
                } else {
                    argMap[KEY_BOOL_RESULT] = false
                }
                return Pigeon.MapPayload.fromMap(pigeonMap)
            }
        }

        return null
    }

    private fun handlePipPlay(args: Map<Any, Any?>) {
        // Values are converted with the MeemoUtil helpers. Hardware acceleration is given null as
        // its default, so an absent key stays null, while mute defaults to false and is then
        // asserted non-null.
        val playUrl = MeemoUtil.objToString(args[KEY_VIDEO_DATA])
        val feedId = MeemoUtil.objToString(args[KEY_ID])
        val source = MeemoUtil.objToInt(args[KEY_MEDIA_SOURCE])
        val isHardwareDecoderMode = MeemoUtil.objToBool(args[KEY_HARDWARE_ACCELERATION], null)
        val isMute = MeemoUtil.objToBool(args[KEY_IS_MUTE], false)!!

        Log.d(TAG, "sendBroadcast: playUrl=$playUrl feedId=$feedId source=$source")
        // The whole argument map is also forwarded, cast to a map of non-null values.
        SNSWindowManager.getInstance(appContext!!).showPipPlayVideo(playUrl, feedId, source, isMute, isHardwareDecoderMode, args as Map<Any, Any>)
    }

    private fun needKeepScreenOn(args: Map<Any, Any?>) {
        val isNeedKeepScreenOn = args[KEY_NEED_KEEP_SCREEN_ON]
        Log.d(TAG, "needKeepScreenOn: isNeedKeepScreenOn=$isNeedKeepScreenOn activity=$activity")
        // Only a genuine Boolean has an effect; a missing key, a String "true" or a null Activity
        // leaves the window flags unchanged.
        if (activity != null && isNeedKeepScreenOn is Boolean) {
            if (isNeedKeepScreenOn) {
                Log.d(TAG, "needKeepScreenOn: add")
                activity!!.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                Log.d(TAG, "needKeepScreenOn: clear")
                activity!!.window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }
    }

    private fun setOrientation(args: Map<Any, Any?>) {
        val orientation = args[KEY_ORIENTATION]
        // A missing or unconvertible is_lock counts as false, so an orientation request without it
        // unlocks.
        val isLock = MeemoUtil.objToBool(args[KEY_IS_LOCK], false)!!

        // Only an SNSFlutterActivity offers setOrientationLock and requestedScreenOrientation, so
        // any other host skips the whole step.
        if (activity != null && activity is SNSFlutterActivity) {
            val act = activity as SNSFlutterActivity
            // The lock state is applied first and regardless of the orientation value, even when
            // that value matches none of the cases below.
            act.setOrientationLock(isLock)
            TLog.d(TAG, "setOrientation orientation=$orientation requestedOrientation=${act.requestedOrientation} ")
            // orientation is compared with Int constants, so it only matches when it arrives as an
            // Int: 1 requests sensor landscape, 2 fixed portrait and 3 full sensor, while other
            // values or types (a Long 1, for example) change nothing.
            when (orientation) {
                ORIENTATION_SENSOR_LANDSCAPE -> {  // 横屏
                    // The request is sent only when it differs from the current
                    // requestedOrientation; the same check guards the two branches below.
                    if (act.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                        act.requestedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
                    }
                }
                ORIENTATION_SENSOR_PORTRAIT -> { // 竖屏
                    if (act.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                        act.requestedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    }
                }
                ORIENTATION_FULL_SENSOR -> { // 根据传感器判断屏幕朝向，但可以包括 0，90，180，270 86 自由方向
                    if (act.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR) {
                        act.requestedScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
                    }
                }
            }
        }
    }

    private fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            // Flag 0 requests no extra package details; only whether the lookup succeeds matters.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            // Only NameNotFoundException maps to false; any other exception propagates to
            // getData's caller.
            false
        }
    }

    override fun fullScreen() {
        // Does nothing when the instance was constructed without an Activity.
        activity?.let {
            ThemeUtil.fullScreen(it)
        }
    }

    override fun isPad(): Pigeon.BooleanPayload {
        var result = false
        // Any Throwable from the reflective lookup or the invocation is ignored and leaves result
        // false.
        try {
            val classType = Class.forName("android.os.SystemProperties")
            val getMethod: Method = classType.getMethod("get", String::class.java)
            // ro.build.characteristics 的值可以有多个，用","隔开，如 default,nosdcard,pad
            val name = "ro.build.characteristics"
            // A null property value becomes an empty string, which splits into a single empty
            // token and so yields false.
            val properties = getMethod.invoke(classType, name)?.toString() ?: ""
            for (s in properties.split(",")) {
                // For example, "default,nosdcard,tablet" splits into three tokens and the third
                // matches case-insensitively, so result becomes true. Tokens are not trimmed, so "
                // tablet" with a leading space would not match.
                if ("tablet".equals(s, true)) {
                    result = true
                    break
                }
            }
            Log.d(TAG, "deviceType judge pad ? $result $properties")
        } catch (ignore: Throwable) {
        }
        Log.d(TAG, "final judge pad ? $result")
        val payload = Pigeon.BooleanPayload()
        payload.content = result
        return payload
    }

    companion object {
        private const val TAG = "NativeApiImpl"

        // args key
        private const val KEY_ACTION = "action"
        /**
         * Keys read from the content map by the handlers; each must match the name the Flutter
         * side sends.
         */
        private const val KEY_IS_MUTE = "is_mute"
        private const val KEY_ID = "id"
        private const val KEY_VIDEO_DATA = "videoData"
        private const val KEY_MEDIA_SOURCE = "mediaSource"
        private const val KEY_NEED_KEEP_SCREEN_ON = "is_need_screen_on"
        private const val KEY_ORIENTATION = "orientation"
        private const val KEY_IS_LOCK = "is_lock"
        /**
         * Result keys written by getData: can_draw_overlays for the overlay check, and b_result
         * for the other Boolean queries.
         */
        private const val KEY_CAN_DRAW_OVERLAYS = "can_draw_overlays"
        private const val KEY_PKG_NAME = "pkg"
        private const val KEY_BOOL_RESULT = "b_result"
        private const val KEY_HARDWARE_ACCELERATION = "hardwareAcceleration"
        private const val KEY_TYPE = "type"
        private const val KEY_NAME = "name"
        /**
         * Action strings compared case-insensitively in sendBroadcast and getData;
         * ACTION_PKG_STATUS has no "sns.action." prefix, so callers must send it exactly as
         * "pkg_installed", ignoring case.
         */
        private const val ACTION_SIMULATOR_CRASH = "sns.action.simulator_crash"
        // 检测是否有悬浮窗权限
        private const val ACTION_CHECK_CAN_DRAW_OVERLAYS = "sns.action.CHECK_CAN_DRAW_OVERLAYS"
        // 申请悬浮窗权限
        private const val ACTION_REQUEST_OVERLAY_PERM = "sns.action.REQUEST_OVERLAY_PERM"
        // 小组件添加
        private const val ACTION_ADD_WIDGET = "sns.action.add_widget"
        // 快捷方式创建
        private const val ACTION_CREATE_SHORTCUT = "sns.action.create_shortcut"
        // check to req shortcut perm
        private const val ACTION_NEED_REQ_SHORTCUT_PERM = "sns.action.NEED_REQ_SHORTCUT_PERM"
        // check is miui
        private const val ACTION_CHECK_IS_MIUI = "sns.action.CHECK_IS_MIUI"
        // go to miui perm setting page.
        private const val ACTION_GOTO_SHORTCUT_PERM_SETTING = "sns.action.GO_TO_SHORTCUT_PERM_SETTING"
        // 检测应用是否已安装
        private const val ACTION_PKG_STATUS = "pkg_installed"
        // 播放视频画中画
        private const val ACTION_SHOW_PIP = "sns.action.SHOW_PIP"
        // 清理画中画
        const val ACTION_CLOSE_PIP = "sns.action.CLOSE_PIP"
        /**隐藏画中画*/
        private const val ACTION_DISMISS_PIP = "sns.action.DISMISS_PIP"
        /**保持屏幕常亮，或清除常亮*/
        private const val ACTION_NEED_KEEP_SCREEN_ON = "sns.action.NEED_KEEP_SCREEN_ON"
        /**设置全屏横屏或竖屏的状态*/
        private const val ACTION_SET_ORIENTATION = "sns.action.set_orientation"
        /***横屏锁定*/
        private const val ORIENTATION_SENSOR_LANDSCAPE = 1
        /***竖屏锁定*/
        private const val ORIENTATION_SENSOR_PORTRAIT = 2
        /***根据传感器判断屏幕朝向，但可以包括 0，90，180，270 86 自由方向*/
        private const val ORIENTATION_FULL_SENSOR = 3
        /** 播放内置视频直播 */
        private const val ACTION_SHOW_LIVE = "sns.action.SHOW_LIVE"
        /** 关闭内置视频直播 */
        private const val ACTION_CLOSE_LIVE = "sns.action.CLOSE_LIVE"
        private const val ACTION_SHOW_DANMU = "sns.action.SHOW_DANMU"
        /** 清理浮窗直播弹幕 */
        private const val ACTION_CLOSE_DANMU = "sns.action.CLOSE_DANMU"
        /** 直播账号变更 */
        private const val ACTION_LIVE_ACCOUNT_BIND_CHANGE = "sns.action.LIVE_ACCOUNT_BIND_CHANGE"

    }
}
