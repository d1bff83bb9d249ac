/*
 * Tells whether the app's main process is in the foreground. It reads the package name, lists
 * running processes from the activity manager, and looks for one whose name equals the package
 * name with foreground importance.
 */
package com.alletia.flutter_qapm.util

import android.app.ActivityManager
import android.content.Context
import android.util.Log

class MiscUtils {
    companion object {

        /**
         * 应用是否处于前台，返回 true 说明在前台,false反之
         */
        fun isAppForeground(context: Context): Boolean {
            var result = false
            // A null manager makes appProcesses null below, so the method returns false.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
            val pkgName = getAppPackageName(context)

            // Errors from the process query are logged and treated as no list.
            val appProcesses = try {
                am?.runningAppProcesses
            } catch (e: Throwable) {
                Log.e("QAPMMiscUtils", "[isAppOnForeground] err: $e")
                null
            }

            // A missing process list or a blank package name gives false.
            if (appProcesses == null || pkgName.isNullOrBlank()) {
                Log.e("QAPMMiscUtils", "[isAppOnForeground] appProcesses == null || pkgName.isNullOrBlank()")
                return false
            }

            for (proc in appProcesses) {
                // Only the process named exactly as the package counts, so a process such as
                // pkg:remote never matches.
                if (isMainProcAndForeground(proc, pkgName)) {
                    result = true
                    break
                }
            }

            Log.e("QAPMMiscUtils", "[isAppOnForeground] = $result")
            return result
        }


        /*
     *  判断app是否是主进程，并且是前台
     */
        private fun isMainProcAndForeground(
            process: ActivityManager.RunningAppProcessInfo, pkgName: String
        ): Boolean {
            // 前台应用
            return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    // app包名属于主进程
                    pkgName == process.processName
        }


        /**
         * 提供获取app包名操作
         */
        private fun getAppPackageName(context: Context): String? {
            return try {
                context.packageManager.getPackageInfo(context.packageName, 0).packageName
            } catch (e: Exception) {
                // Returns "unknown" rather than null, so the caller's blank check does not catch
                // this case.
                Log.e("QAPMMiscUtils", "[getAppPackageName] err:$e")
                "unknown"
            }
        }

    }
}
