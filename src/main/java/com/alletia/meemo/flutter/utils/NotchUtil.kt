/*
 * Returns a height to reserve for a display cutout in the given Activity. On Android P and later,
 * getNotchHeight first asks the platform cutout API. When that yields 0, getNotchHeightCompat
 * matches Build.MANUFACTURER against a fixed list and runs one vendor-specific probe, mostly by
 * reflection on hidden or vendor classes. Each probe returns 0 when it finds no cutout or when it
 * catches a failure.
 */
package com.alletia.meemo.flutter.utils

import android.app.Activity
import android.content.Context
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import androidx.annotation.RequiresApi
import com.alletia.common.log.TLog
import kotlin.math.abs

object NotchUtil {
    const val TAG = "NotchUtil"

    fun getNotchHeight(context: Activity): Int {
        // A 0 from the platform path is not final; it falls through to the vendor probe, so the
        // result is the first non-zero of the two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val height = getNotchHeightNew(context)
            if (height != 0){
                return height;
            }
        }
        return getNotchHeightCompat(context)
    }

    @RequiresApi(Build.VERSION_CODES.P)
    private fun getNotchHeightNew(context: Activity): Int {
        return try{
            val window = context.window ?: return 0
            val decorView = window.decorView
            val windowInsets = decorView.rootWindowInsets ?: return 0
            val cutout = windowInsets.displayCutout ?: return 0
            // The result is the absolute difference of the left and right safe insets, e.g. left
            // 80 and right 0 give 80. Equal side insets give 0, which sends getNotchHeight on to
            // the compat probes.
            abs(cutout.safeInsetLeft - cutout.safeInsetRight)
        }catch(e:Throwable){
            TLog.e(TAG, "getNotchHeightNew: e=$e", )
            return 0
        }
    }

    private fun getNotchHeightCompat(context: Activity): Int{
        var manufacturer = Build.MANUFACTURER ?: ""
        manufacturer = manufacturer.lowercase()
        // Branches are tested in order and the first substring match wins. Lowercasing makes the
        // match case-insensitive, and a manufacturer matching none gets 0.
        if (manufacturer.contains("huawei") or manufacturer.contains("honor")) {
            return getHWNotchCompat(context)
        }
        if (manufacturer.contains("oppo")) {
            return getOppoNotchCompat(context)
        }
        if (manufacturer.contains("xiaomi")) {
            return getMIUINotchCompat(context)
        }
        if (manufacturer.contains("vivo")) {
            return getVivoNotchCompat(context);
        }
        if (manufacturer.contains("samsung")) {
            return getSamsungNotchCompat(context);
        }
        return 0
    }

    private fun getHWNotchCompat(context: Context): Int{
        try {
            val clazz = context.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
            val hasNotchInScreen = clazz.getMethod("hasNotchInScreen")
            // A missing class or method, or a non-Boolean result, throws into the catch and yields
            // 0.
            val res = hasNotchInScreen.invoke(clazz) as Boolean
            if (res) {
                val notchSize = clazz.getMethod("getNotchSize").invoke(clazz) as IntArray
                // Only the element at index 1 of the returned array is used.
                return notchSize[1]
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "get huawei notch err ${e.message}")
        }
        return 0
    }

    private fun getMIUINotchCompat(context: Context): Int {

        try {
            val systemPropertiesClass = Class.forName("android.os.SystemProperties")
            val getIntMethod = systemPropertiesClass.getMethod("getInt", String::class.java, Int::class.javaPrimitiveType)
            // SystemProperties is a hidden platform class, so getInt is reached by reflection. The
            // default 0 means an unset property goes straight to return 0.
            val ret = getIntMethod.invoke(null, "ro.miui.notch", 0) as Int
            if (ret == 1 ) {
                //设置了隐藏刘海区域时，按状态栏高度返回
                if (Settings.Global.getInt(context.contentResolver, "force_black", 0) == 1){
                    return getStatusBarHeight(context)
                }

                // When the notch_height dimension is not defined (id 0), the status bar height is
                // used instead.
                val resourceId = context.resources.getIdentifier("notch_height", "dimen", "android")
                return if (resourceId != 0) {
                    context.resources.getDimensionPixelSize(resourceId)
                } else getStatusBarHeight(context)
            }
            return 0
        } catch (e: Throwable) {
            TLog.e(TAG, "get miui notch err ${e.message}")
        }
        return 0
    }

    private fun getStatusBarHeight(context: Context): Int{
        // An id of 0 means the platform dimension is absent, and the height is reported as 0.
        val resId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resId > 0) {
            return context.resources.getDimensionPixelSize(resId)
        }
        return 0
    }

    private fun getOppoNotchCompat(context: Context): Int{
        if (context.packageManager.hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
            // A fixed value of 80 is returned as is, with no density scaling.
            return 80
        }
        return 0;
    }

    private fun getVivoNotchCompat(context: Context): Int{
        try {
            val clazz = context.classLoader.loadClass("android.util.FtFeature")
            val isFeatureSupport = clazz.getMethod("isFeatureSupport", Int::class.java)
            val res = isFeatureSupport.invoke(clazz, 0x00000020) as Boolean
            if(res){
                // 27 is scaled by screen density and truncated, e.g. density 2.75 gives 74.25,
                // returned as 74.
                return (27*context.resources.displayMetrics.density).toInt();
            }
        } catch (e: Throwable) {
            TLog.e(TAG, "get vivo notch err ${e.message}")
        }
        return 0;
    }

    private fun getSamsungNotchCompat(context: Activity): Int{
        return try {
            val resourceId = context.resources.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android")
            val cutoutSpec = if (resourceId > 0) context.resources.getString(resourceId) else null
            // Runs only when the platform cutout spec string is non-empty. If getDisplayCutout
            // does not exist, or the insets or cutout are null, the reflective calls throw and the
            // catch returns 0.
            if (!TextUtils.isEmpty(cutoutSpec) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val windowInsets = context.window.decorView.rootWindowInsets
                val getDisplayCutoutMethod = context.classLoader.loadClass("android.view.WindowInsets").getMethod("getDisplayCutout")
                val displayCutout = getDisplayCutoutMethod.invoke(windowInsets)
                val displayCutoutClass: Class<out Any> = displayCutout.javaClass
                val left = displayCutoutClass.getDeclaredMethod("getSafeInsetLeft").invoke(displayCutout) as Int
                val right = displayCutoutClass.getDeclaredMethod("getSafeInsetRight").invoke(displayCutout) as Int
                val res = abs(left - right)
                // A zero difference between the side insets, as when both are 0, falls back to the
                // status bar height rather than 0.
                if (res <= 0) getStatusBarHeight(context) else res
            } else {
                0
            }
        } catch (e: Exception) {
            TLog.e(TAG, "get samsung notch err ${e.message}")
            0
        }
    }

}
