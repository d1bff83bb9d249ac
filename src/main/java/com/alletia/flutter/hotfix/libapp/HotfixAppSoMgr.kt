/*
 * Decides when a downloaded libapp.so patch takes effect, and reports it. downloadAppSo starts the
 * download. On success, the callback first stores an upgrade or revoke tag through
 * HotfixAppSoUtil, then calls checkShouldKillProcess. That call restarts the process, or defers
 * the restart through needKillProcess while the club is in front or when the download was not a
 * preDownload. On a later start, checkIfReportApplyPatchEvent turns the stored tag into a single
 * report. getFlutterShellArgs points the Flutter engine at the unzipped patch library and, if
 * flagged, its flutter_assets; an incomplete patch is revoked and deleted instead.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Process

import com.alletia.common.log.TLog
import com.alletia.flutter.im.BuildConfig
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterShellArgs

import java.io.File

object HotfixAppSoMgr {
    private val TAG = "HotfixAppSoMgr"
    /**
     * Set when a restart is owed but held back. It is only acted on by a later
     * checkShouldKillProcess call with preDownload true and a msg that is neither upgrade nor
     * revoke, and only while the club is not in front.
     */
    private var needKillProcess = false

    //检查是否上报应用补丁事件
    fun checkIfReportApplyPatchEvent() {
        // The upgrade tag is checked before the revoke tag. Each tag is cleared before reporting,
        // so it reports at most once. The report goes out only if the patch file state matches the
        // tag: complete after an upgrade, incomplete after a revoke.
        if (HotfixAppSoUtil.getApplyNewPatchTag()) {
            HotfixAppSoUtil.setApplyNewPatchTag(false)
            if (HotfixAppSoUtil.isPatchFilesComplete()) {
                val md5 = MMKVUtil.decodeString("hotfixAppSoZipMD5")
                HotfixAppSoReportMgr.reportApplyPatchEvent(
                    HotfixAppSoReportMgr.NEW_PATCH_TYPE_UPGRADE,
                    md5
                )
            }
        } else if (HotfixAppSoUtil.getApplyRevokePatchTag()) {
            HotfixAppSoUtil.setApplyRevokePatchTag(false, "")
            if (!HotfixAppSoUtil.isPatchFilesComplete()) {
                //补丁已回退，上报
                val md5 = MMKVUtil.decodeString("hotfixAppSoApplyRevokePatchMD5")
                HotfixAppSoReportMgr.reportApplyPatchEvent(
                    HotfixAppSoReportMgr.NEW_PATCH_TYPE_REVOKE,
                    md5
                )
            }
        }
    }

    //标记应用补丁，在下次进程启动时上报事件
    private fun recordApplyNewPatch() {
        HotfixAppSoUtil.setApplyNewPatchTag(true)
    }

    //回退标记
    private fun recordApplyRevokePatch(md5: String) {
        HotfixAppSoUtil.setApplyRevokePatchTag(true, md5)
    }

    //标记应用补丁，在下次进程启动时上报事件
    fun recordApplyPatch(assets: AppSoPatchInfo, msg: String) {
        // Any msg other than the two patch types records nothing.
        if (msg == HotfixAppSoReportMgr.NEW_PATCH_TYPE_REVOKE) {
            recordApplyRevokePatch(assets.md5)
        } else if (msg == HotfixAppSoReportMgr.NEW_PATCH_TYPE_UPGRADE) {
            recordApplyNewPatch()
        }
    }

    private fun killProcess() {
        // Waits 1000 ms on the main looper and checks the club again, since it may have come to
        // front during the delay; if so, the kill is deferred once more.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!MeemoUtil.isClubInFront) {
                TLog.d(TAG, "kill process")
                Process.killProcess(Process.myPid())
            } else {
                TLog.d(TAG, "ignore kill process, in club now")
                // Left for the next preDownload callback, as when the club was in front already.
                needKillProcess = true
            }
        }, 1000)
    }

    /**
     * Example traces: preDownload true with msg new_patch and the club not in front kills after 1
     * s; the same with the club in front only sets needKillProcess. preDownload false never kills
     * here and only marks needKillProcess for a changed patch. preDownload true with any other msg
     * kills only if a kill is owed and the club is not in front.
     */
    fun checkShouldKillProcess(preDownload: Boolean, msg: String) {
        val patchChanged = msg == HotfixAppSoReportMgr.NEW_PATCH_TYPE_UPGRADE
                || msg == HotfixAppSoReportMgr.NEW_PATCH_TYPE_REVOKE
        if (preDownload) {
            if (patchChanged) {
                TLog.d(TAG, "after download patch, kill process to enable")
            } else {
                if (needKillProcess) {
                    TLog.d(TAG, "after download patch, kill process to enable")
                    if (!MeemoUtil.isClubInFront) {
                        needKillProcess = false
                        killProcess()
                    }
                }
                return
            }
            if (MeemoUtil.isClubInFront) {
                needKillProcess = true
                TLog.d(TAG, "ignore, club is in front now,wait for kill next time")
                return
            }
            killProcess()
        } else {
            if (patchChanged) {
                needKillProcess = true
            }
        }
    }


    /**
     * preDownload goes both to the downloader and, captured by the callback, to
     * checkShouldKillProcess. onFailed only logs, and progress is ignored.
     */
    fun downloadAppSo(context: Context, preDownload: Boolean) {
        HotfixLibAppDownloader.getInstance()
            .checkBackDataAndDownload(context, object : OnAppSoPatchCallback {

                override fun onSuccess(assets: AppSoPatchInfo, msg: String) {
                    TLog.d(TAG, "onSuccess msg is $msg")
                    //记录应用补丁
                    recordApplyPatch(assets, msg)
                    //校验是否需要杀死进程
                    checkShouldKillProcess(preDownload, msg)
                }

                override fun onFailed(code: Int, msg: String) {
                    TLog.d(TAG, "onFailed msg is $msg")
                }

                override fun onProgress(downloaded: Int, total: Long) {

                }
            }, preDownload)
    }


    /**
     * Starts from the launching Intent's args; with the build flag off, the patch is not used at
     * all.
     */
    fun getFlutterShellArgs(context: Context, intent: Intent): FlutterShellArgs {
        val args = FlutterShellArgs.fromIntent(intent)
        if (!BuildConfig.ENABLE_HOTFIX_APP_SO) {
            return args
        }
        if (HotfixAppSoUtil.isPatchFilesComplete()) {
            // Expired patch files are removed before the current version's unzip path is read.
            HotfixAppSoUtil.removeExpiredPatchFile(context)
            val patchUnzipPath: String = HotfixAppSoUtil.getHotfixAppSoPatchCurrentVersionUnzippedPath()
            val patchAppSoFile = "${patchUnzipPath}/libapp.so"
            // If libapp.so is missing here, the bundled library stays in use, yet flutter_assets
            // below can still be redirected.
            if (File(patchAppSoFile).exists()) {
                TLog.d(TAG, "use patch file app so file")
                args.add("--aot-shared-library-name=$patchAppSoFile")
            }
            val flutterAssetsCode = MMKVUtil.decodeInt("hotfixAppSoIncludeFlutterAssets", 0)
            // Only the value 1 enables patched assets; the default 0 covers an unset key.
            if (flutterAssetsCode == 1) {
                val flutterAssetsPath = patchUnzipPath + "/flutter_assets"
                FlutterInjector.instance().flutterLoader().setCustomAssetsPath(flutterAssetsPath)
                TLog.d(TAG, "use patch flutter_assets")
            }
        } else {
            // An incomplete patch is revoked and all its files are removed, and the unmodified
            // args are returned.
            TLog.e(TAG, "hotfix app so is enable, but patch file is not complete")
            //回退补丁
            HotfixAppSoUtil.revokePatch()
            HotfixAppSoUtil.removeAllPatchFile(context)
        }
        return args
    }

    /**
     * Read once at object initialisation, from the same build flag that getFlutterShellArgs
     * checks.
     */
    val enableHotfixAppSo: Boolean = BuildConfig.ENABLE_HOTFIX_APP_SO
}
