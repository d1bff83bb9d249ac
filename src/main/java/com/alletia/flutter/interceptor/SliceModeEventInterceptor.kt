/*
 * Checks that the sliced app and flutter native libraries in the .so directory match known MD5
 * hashes, then injects that directory into the class loader and reports the result.
 * checkWhetherFlutterAvailable does this work and caches success in canLaunchSuccess.
 * onInterceptGameEvent runs the check for each intent and, when it fails, starts background
 * decompression of any invalid library. A stored app version per library lets later checks skip
 * hashing until the version changes or the file disappears.
 */
package com.alletia.flutter.interceptor

import android.content.Context
import android.content.Intent
import android.util.Log
import com.epicgames.ue4.LibraryLoaderHelper
import com.alletia.common.log.TLog
import com.alletia.flutter.const_.SoConst
import com.alletia.flutter.im.BuildConfig
import com.alletia.flutter.utils.LoadLibrary
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil
import java.io.File

class SliceModeEventInterceptor(context: Context) : BaseEventInterceptor(context) {
    //是否能成功装载app&&flutter.so的标志位
    private var canLaunchSuccess = false

    //是否在解压app.so
    @Volatile
    private var tryingUnzipAppSo = false

    //是否在解压flutter.so
    @Volatile
    private var tryingUnzipFlutterSo = false

    override fun startup() {
        // Only a failed check is reported here; a successful one sends nothing from startup.
        if (!checkWhetherFlutterAvailable()) {
            ReportUtil.reportEvent("ei", hashMapOf("name" to "check_launch", "scence" to "service_on_create", "code" to "-1"))
        }
    }

    override fun checkWhetherFlutterAvailable(): Boolean {
        //so版本无须管理动态加载
        if (!BuildConfig.ENABLE_SLICE_MODE) {
            Log.d(TAG, "not use dynamic so and no need check")
            return true
        }
        //已经检测成功,不需要再检测
        if (canLaunchSuccess) {
            Log.d(TAG, "has checked and can launch success")
            return true
        }
        // Any throwable from hashing or injection is logged, reported and turned into false, so
        // callers never see an exception.
        try {
            val appSoDir = MeemoUtil.getSoDir(appContext)
            //so 检测的起始时间
            val startTime = System.currentTimeMillis()
            //app.so 是否已校验过
            if (!checkSoWhetherValid(KEY_VERIFIED_APP_SO_VER, APP_SO_FILE_NAME)) {
                return false
            }
            val appSoSelfTime = System.currentTimeMillis() - startTime

            //flutter.so 是否已校验过
            if (!checkSoWhetherValid(KEY_VERIFIED_FLUTTER_SO_VER, FLUTTER_SO_FILE_NAME)) {
                return false
            }
            // This isolates the flutter library's share of the time. For example, with 30 ms in
            // total and 10 ms for the app library, it records 20 ms.
            val flutterSoSelfTime = System.currentTimeMillis() - startTime - appSoSelfTime
            Log.d(TAG, "checkWhetherLaunch search dir: ${appSoDir}}")
            val inject_code: Int
            // The injection path is recorded as 2 for path injection only, 3 when the AB install
            // fails and path injection follows, and 4 when the AB install succeeds. The flag
            // defaults to true, so path injection alone is the usual case.
            if (!MMKVUtil.decodeBool("meemo_library_injector", true) && appContext.packageName != "com.hoot.plugin4ue") {
                //先尝试系统加载器注入，失败时回退到路径注入
                if (!LibraryLoaderHelper.installNativeLibraryAB(appContext, appSoDir.absolutePath)) {
                    LoadLibrary.installNativeLibraryPath(appContext.classLoader, appSoDir)
                    inject_code = 3
                } else {
                    inject_code = 4
                }
            } else {
                LoadLibrary.installNativeLibraryPath(appContext.classLoader, appSoDir)
                inject_code = 2
            }

            //类加载器已包含so目录，即视为装载成功
            if (appContext.classLoader != null && appContext.classLoader.toString().contains(appSoDir.path, true)) {
                // The flag only makes later calls skip the whole check; the method still returns
                // true when the class-loader string lacks the directory.
                canLaunchSuccess = true
            }
            val elapsedTime = System.currentTimeMillis() - startTime
            ReportUtil.reportEvent("ei", hashMapOf("name" to "install_so_finish",
                    "duration" to elapsedTime.toString(), "desc" to hashMapOf(
                    "app_so_cost" to appSoSelfTime.toString(),
                    "flutter_so_cost" to flutterSoSelfTime.toString(),
                    "inject_code" to inject_code.toString()).toString()
            ))
            Log.d(TAG, "checkWhetherLaunch canLaunchSuccess: $canLaunchSuccess check cost: $elapsedTime app.so cost:${appSoSelfTime}  flutter.so cost:${flutterSoSelfTime}")
        } catch (e: Throwable) {
            TLog.e(TAG, "checkWhetherLaunch e:${e}")
            ReportUtil.reportEvent("ei", hashMapOf(
                    "name" to "check_launch_failed",
                    "desc" to hashMapOf(
                            "reason" to ReportUtil.toReportExceptionStr(e)
                    ).toString()
            ))
            return false
        }
        return true
    }

    /**
     * Returns true when the library was already verified for the current app version, or when its
     * MD5 now matches. On a match, the version is stored. On a mismatch, the file is deleted, so
     * the next check finds nothing to reuse.
     */
    private fun checkSoWhetherValid(soKey: String, soName: String): Boolean {
        val soDir = MeemoUtil.getSoDir(appContext)
        val soFile = File(soDir, soName)
        if (!isCurVerSoVerified(soKey, soFile)) {
            val startTime = System.currentTimeMillis()
            val archName = MeemoUtil.getFullArchName()
            // The text before the first dash becomes the arch. For example, a full name "x-y"
            // gives "x" and the lookup key "libapp.so_x". split always returns at least one
            // element, so the else branch does not run.
            val arch = if (archName.split("-").isNotEmpty()) archName.split("-")[0] else archName
            // A missing map entry falls back to an empty expected hash.
            val realMd5 = SoConst.MAP_MD5_SO[soName + "_" + arch] ?: ""
            val isMatchMd5 = SliceModeUtil.checkMd5Match(soFile, realMd5)
            Log.d(TAG, "checkWhetherLaunch ${soName} md5 check cost: ${System.currentTimeMillis() - startTime}")
            if (!isMatchMd5) {
                soFile.delete()
                Log.d(TAG, "${soName} is mismatch md5")
                return false
            } else {
                saveVerifiedSoVer(soKey)
            }
        } else {
            Log.d(TAG, "${soName} has verified,no need to check md5")
        }
        return true
    }

    /**
     * Returns true for a null intent. Otherwise it returns true only when the check failed and the
     * action is not "enter_game_lobby". For example, a failed check on "launch_club" gives true,
     * while any passed check gives false. Other actions are still checked but trigger no init,
     * decompression or report.
     */
    override fun onInterceptGameEvent(intent: Intent?): Boolean {
        if (intent == null) {
            return true
        }
        val cmd = intent.action
        TLog.i(TAG, "handleCmd cmd=${cmd}")
        val checkResult = checkWhetherFlutterAvailable()
        if ("launch_club" == cmd) {
            initCore(intent)
            if (!checkResult) {
                tryUnzipSoFromObb()
            }
            ReportUtil.reportEvent("ei", hashMapOf("name" to "check_launch", "scence" to "launch_sdk", "code" to if (!checkResult) "-1" else "1"))
        } else if ("enter_game_lobby" == cmd) {
            initCore(intent)
            if (!checkResult) {
                tryUnzipSoFromObb()
            }
            ReportUtil.reportEvent("ei", hashMapOf("name" to "check_launch", "scence" to "game_lobby", "code" to if (!checkResult) "-1" else "1"))
        }
        return !checkResult && "enter_game_lobby" != cmd
    }

    /**
     * 初始化core包
     */
    private fun initCore(intent: Intent) {
        try {
            val initJson = intent.getStringExtra("init_router")
            // A missing "init_router" extra makes !! throw, which is caught and logged, so the
            // caller continues.
            UserMgr.getInstance().init(initJson!!)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "initCore", e)
        }
    }

    private fun isCurVerSoVerified(verKey: String, soFile: File): Boolean {
        // The stored version is compared ignoring case, and the file must still exist; a deleted
        // file forces a fresh MD5 check.
        return MMKVUtil.decodeString(verKey).equals(UserMgr.getInstance().appVersion, true) && soFile.exists()
    }

    private fun saveVerifiedSoVer(verKey: String) {
        MMKVUtil.encodeString(verKey, UserMgr.getInstance().appVersion)
    }

    companion object {
        const val TAG = "SMInterceptor"

        const val APP_SO_FILE_NAME = "libapp.so"
        const val FLUTTER_SO_FILE_NAME = "libflutter.so"

        /**
         * These keys store the app version for which each library last passed its MD5 check.
         */
        const val KEY_VERIFIED_APP_SO_VER = "slice_app_so_sdk_ver"
        const val KEY_VERIFIED_FLUTTER_SO_VER = "slice_flutter_so_sdk_ver"
    }


    /**
     * Re-runs validation for each library, which deletes any mismatched file, and starts at most
     * one decompression thread per library while its flag is set.
     */
    private fun tryUnzipSoFromObb() {
        Log.d(TAG, "tryUnzipSoFromObb()")
        //是否启动 app.so 解压线程
        if (!checkSoWhetherValid(KEY_VERIFIED_APP_SO_VER, APP_SO_FILE_NAME)) {
            if (tryingUnzipAppSo) {
                Log.d(TAG, "is trying unzip app.so ")
            } else {
                Log.d(TAG, "app mismatch md5 unzip")
                val th = Thread {
                    MeemoUtil.decompressSoFile(appContext, APP_SO_FILE_NAME)
                    // The flag is cleared only after decompression returns, which lets a later
                    // event start a new attempt.
                    tryingUnzipAppSo = false
                }
                // The flag is set before the thread starts, so a concurrent call already sees the
                // work in progress.
                tryingUnzipAppSo = true
                th.start()
            }
        }

        //是否启动 flutter.so 解压线程
        if (!checkSoWhetherValid(KEY_VERIFIED_FLUTTER_SO_VER, FLUTTER_SO_FILE_NAME)) {
            if (tryingUnzipFlutterSo) {
                Log.d(TAG, "is trying unzip flutter.so ");
            } else {
                Log.d(TAG, "flutter mismatch md5 unzip")
                val th = Thread {
                    MeemoUtil.decompressSoFile(appContext, FLUTTER_SO_FILE_NAME)
                    tryingUnzipFlutterSo = false
                }
                tryingUnzipFlutterSo = true
                th.start()
            }
        }
    }
}
