/*
 * Decides whether to start the crash reporter for a user and, if so, sets it up. The two entry
 * points, one for the native side and one for Flutter, read separate remote config keys but follow
 * the same flow. Each one stops early if once-per-day mode is on and a start was already stored
 * today, then samples the user by a percentage, then calls init. init stores the start time in
 * MMKV and the user id in cachedOpenId, which the crash callback adds to each crash it handles.
 */
package com.alletia.flutter.utils

import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.tencent.lolm.PrivacyUtils
import com.uqm.crashsight.crashreport.CrashReport
import kotlin.jvm.JvmStatic

object BuglyHelper {
    private const val TAG = "BuglyHelper"
    private const val BUGLY_INIT_TIME = "bugly_init_time"

    /**
     * The crash callback reads this when a crash happens, so a later setUserIdForNative changes
     * what subsequent crashes carry.
     */
    private var cachedOpenId: String = ""
    fun initInProvider(context: Context, openId: String) {
        val lastInitTime = MMKVUtil.decodeLong(BUGLY_INIT_TIME, 0)
        val onceTime = PBConfigMgr.getInstance().optBool("native_bugly_init_once", true)
        // isToday is false for the default of 0, so the first run on a device always goes on to
        // the sampling step.
        if (onceTime && DateUtils.isToday(lastInitTime)) {
            Log.d(TAG, "bugly was inited today")
            return
        }
        val sampleRation = getWidgetReportRation()
        if (enableBugly(openId, sampleRation)) {
            init(context, openId)
        } else {
            TLog.e(TAG, "initInProvider disable bulgy  env:${UserMgr.getInstance().env}")
        }
    }

    private fun getWidgetReportRation(): Double {
        return PBConfigMgr.getInstance().optDouble("widget_bugly_report_ratio", 0.0)
    }

    @JvmStatic
    fun initInFlutter(context: Context, openId: String) {
        val lastInitTime = MMKVUtil.decodeLong(BUGLY_INIT_TIME, 0)
        val onceTime = PBConfigMgr.getInstance().optBool("flutter_bugly_init_once", true)
        if (onceTime && DateUtils.isToday(lastInitTime)) {
            Log.d(TAG, "bugly was inited today")
            return
        }
        val sampleRation = PBConfigMgr.getInstance().optDouble("flutter_bugly_report_ratio", 0.0)
        if (enableBugly(openId, sampleRation)) {
            init(context, openId)
        } else {
            TLog.e(TAG, "initInFlutter disable bulgy")
        }
    }

    /**
     * An empty openId returns before the time is stored, so the daily guard stays unset and a
     * later call will try again.
     */
    private fun init(context: Context, openId: String) {
        cachedOpenId = openId
        Log.d(TAG, "init bugly with openid:$cachedOpenId")
        if (openId.isEmpty()) {
            Log.d(TAG, "init bugly with openid:$cachedOpenId")
            return
        }
        // The time is stored before the reporter starts, so the daily guard holds even if the
        // setup below throws.
        MMKVUtil.encodeLong(BUGLY_INIT_TIME, System.currentTimeMillis())
        CrashReport.setServerUrl("https://android.crashsight.qq.com/pb/async")
        val strategy = CrashReport.UserStrategy(context)
        strategy.crashHandleCallback = object : CrashReport.CrashHandleCallback() {
            @Synchronized
            override fun onCrashHandleStart(
                crashType: Int,
                errorType: String,
                errorMessage: String,
                errorStack: String,
            ): Map<String, String> {
                // Keeps any fields the superclass returns, or starts from an empty map if it
                // returns none, then adds userId.
                val map: MutableMap<String, String> = super.onCrashHandleStart(
                    crashType,
                    errorType,
                    errorMessage,
                    errorStack
                ) ?: HashMap()
                map["userId"] = cachedOpenId
                return map
            }
        }
        strategy.deviceModel = PrivacyUtils.getModel()
        strategy.deviceID = openId
        val env = UserMgr.getInstance().env
        // An env of 0 selects the first app id, and every other value selects the second.
        val buglyAppId = when (env) {
            0 -> "YOUR_CRASHSIGHT_APP_ID_1"
            else -> "YOUR_CRASHSIGHT_APP_ID_2"
        }
        Log.d(TAG, "init with env $env , bugly appId:$buglyAppId")
        CrashReport.initCrashReport(context, buglyAppId, true, strategy)
        CrashReport.setUserId(openId)
    }

    fun setUserIdForNative(userId: String) {
        val sampleRation = getWidgetReportRation()
        // Uses the same widget ratio as initInProvider. A user outside the sample leaves both
        // cachedOpenId and the reporter's user id unchanged.
        if (enableBugly(userId, sampleRation)) {
            cachedOpenId = userId
            CrashReport.setUserId(userId)
        } else {
            TLog.e(TAG, "disable bulgy")
        }
    }

    @Suppress("unused")
    fun javaCrash() {
        CrashReport.testJavaCrash()
    }

    @Suppress("unused")
    fun nativeCrash() {
        CrashReport.testNativeCrash()
    }

    /**
     * sampleRation is a percentage. Values at or below 0, or above 100, disable reporting. A valid
     * value is divided by 100, so 25.0 becomes 0.25, and passed to MeemoUtil.shouldReport along
     * with uid. If that check throws, the method returns true.
     */
    private fun enableBugly(uid: String, sampleRation: Double): Boolean {
        try {
            if (sampleRation == 0.0) {
                TLog.e(TAG, "enableBugly ration is $sampleRation")
            }
            if (sampleRation <= 0.0 || sampleRation > 100.0) {
                return false
            }
            val startTime = System.currentTimeMillis()
            val ratio = sampleRation / 100
            val shouldReport = MeemoUtil.shouldReport(uid, ratio)
            TLog.i(
                TAG,
                "shouldReport:" + shouldReport + " ration:" + sampleRation + " ratio:" + ratio + " takes:" + (System.currentTimeMillis() - startTime)
            )
            return shouldReport
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
        return true
    }
}
