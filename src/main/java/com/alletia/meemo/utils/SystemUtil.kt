/*
 * Detects a MIUI system and deals with its shortcut permission. isMIUI probes system properties
 * and caches the answer through MMKVUtil. isShortcutPerDenyForXM asks AppOpsManager, via
 * reflection, whether the shortcut operation is blocked. gotoXMPermSetting opens a settings screen
 * where the user can change it. Every method catches all errors and returns false rather than
 * throwing. The cache only takes effect after MMKVUtil.init has succeeded; before that, the
 * properties are read on every call.
 */
package com.alletia.meemo.utils

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

object SystemUtil {
    const val TAG = "SystemUtil"

    private const val KEY_IS_MIUI = "is_miui"
    fun isMIUI(): Boolean {
        return try {
            // The cached value is -1 for unknown, 0 for no and 1 for yes. Only -1 triggers the
            // property lookup, so the answer is worked out once per store.
            val is_miui = MMKVUtil.decodeInt(
                KEY_IS_MIUI, -1
            )
            if (is_miui == -1) {
                val miui_versionCode = ReflectUtil.getProperty("ro.miui.ui.version.code", "")
                val miui_versionName = ReflectUtil.getProperty("ro.miui.ui.version.name", "")
                // Either property being non-empty counts as MIUI.
                val res = miui_versionCode!!.isNotEmpty() || miui_versionName!!.isNotEmpty()
                MMKVUtil.encodeInt(KEY_IS_MIUI, if (!res) 0 else 1)
                res
            } else {
                is_miui == 1
            }
        } catch (err: Throwable) {
            err.printStackTrace()
            Log.e(TAG, "isMIUI e:$err")
            return false
        }
    }

    /**
     * Returns true only when the reflected check gives 1 or 2. It returns false for 0 or any other
     * value, a non-Int result, a missing service, any reflection error, or a device below KitKat.
     */
    fun isShortcutPerDenyForXM(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false
        }
        try {
            val manager =
                (context.getSystemService(Context.APP_OPS_SERVICE)) ?: return false
            if (manager is AppOpsManager) {
                val pkgName = context.applicationContext.packageName
                val uid = context.applicationInfo.uid
                val appopsClazz = manager.javaClass

                val perm = 10017 // 添加快捷方式的code
                // Looked up by reflection with an (int, int, String) signature so that the numeric
                // op code can be passed straight in.
                val checkOp = appopsClazz.getDeclaredMethod(
                    "checkOpNoThrow",
                    Int::class.javaPrimitiveType, // 权限
                    Int::class.javaPrimitiveType, // uid
                    String::class.java // 包名
                )
                var result = (checkOp.invoke(manager, perm, uid, pkgName)) as? Int
                        ?: return false

                if (result == 1 || result == 2) { // 拒绝或询问
                    return true
                }
            }
            return false
        } catch (err: Throwable) {
            err.printStackTrace()
            Log.e(TAG, "hasShortcut2Xiaomi e:$err")
            return false
        }
    }

    /**
     * Tries the MIUI permission editor first. If starting it throws, for example because no
     * activity handles that action, it falls back to the standard app details screen for this
     * package. Returns false only when both attempts fail.
     */
    fun gotoXMPermSetting(context: Context): Boolean {
        try {
            // start up MIUI app permission page
            val intent = Intent("miui.intent.action.APP_PERM_EDITOR")
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.putExtra("extra_pkgname", context.packageName)
            context.startActivity(intent)
            return true
        } catch (err: Throwable) {
            err.printStackTrace()
            Log.e(TAG, "gotoXiaomiPermSetting e:$err")
            // 打开设备系统的应用详情页
            return try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // The package: URI names this app, so the details screen opens on it.
                val uri = Uri.parse("package:" + context.packageName)
                intent.data = uri
                context.startActivity(intent)
                true
            } catch (e: Throwable) {
                Log.e(TAG, "gotoXiaomiPermSetting new e:$e")
                false
            }
        }
    }
}
