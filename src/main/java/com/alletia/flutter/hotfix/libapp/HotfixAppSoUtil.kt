/*
 * Keeps track of a downloaded Flutter patch, which is a libapp.so with optional flutter_assets.
 * Its state lives in MMKV and in a directory under the app data directory. The unzipped patch path
 * is saved under a key that starts with the app version, so each app version reads its own entry.
 * clearFileAndConfigIfVersionChange wipes the directory and the zip MD5 once the saved app version
 * differs from the running one. Both delete methods return early while the Flutter loader reports
 * a non-empty custom assets path, so files the engine is loading are kept.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.flutter.im.ConstKey
import com.alletia.meemo.utils.FileUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import io.flutter.FlutterInjector
import io.flutter.util.PathUtils
import java.io.File

class HotfixAppSoUtil {
    companion object {
        private const val TAG = "HotfixAppSoUtil"

        // 补丁包下载完后，解压后的版本号
        const val HOTFIX_APP_SO_UNZIP_TAG = "hotfix_app_so_version_unzipped"

        /**
         * Name of the directory under the data directory that holds every unzipped patch,
         * whichever app version it came from.
         */
        private const val HOTFIX_APP_SO = "hotfix_app_so"

        // 保存存上一次安装的版本号
        private const val HOTFIX_APP_SO_CURRENT_VERSION_KEY = "hotfixAppSoCurrentVersion"

        /**
         * For app version "2.3.0" the key is "2.3.0_hotfix_app_so_version_unzipped", so a path
         * saved under an older app version is not found after an upgrade.
         */
        fun getHotfixAppSoVersionUnzipKey() : String {
            return "${UserMgr.getInstance().appVersion}_${HOTFIX_APP_SO_UNZIP_TAG}"
        }

        fun getHotfixAppSoPatchCurrentVersionUnzippedPath() : String {
            return MMKVUtil.decodeString(getHotfixAppSoVersionUnzipKey())
        }

        fun getApplyNewPatchTag() : Boolean {
            return MMKVUtil.decodeBool(ConstKey.CONFIG_ARG_APPLY_NEW_APP_SO_TAG, false)
        }

        fun setApplyNewPatchTag(result: Boolean) {
            MMKVUtil.encodeBool(ConstKey.CONFIG_ARG_APPLY_NEW_APP_SO_TAG, result)
        }

        fun getApplyRevokePatchTag() : Boolean {
            return MMKVUtil.decodeBool(ConstKey.CONFIG_ARG_APPLY_REVOKE_APP_SO_TAG, false)
        }

        /**
         * A null md5 is stored as an empty string.
         */
        fun setApplyRevokePatchTag(result: Boolean,md5:String?) {
            MMKVUtil.encodeBool(ConstKey.CONFIG_ARG_APPLY_REVOKE_APP_SO_TAG, result)
            MMKVUtil.encodeString(ConstKey.CONFIG_ARG_APPLY_REVOKE_APP_SO_MD5, md5?:"")
        }

        /**
         * Yields "<flutter data dir>/hotfix_app_so", the parent that removeAllPatchFile deletes
         * and removeExpiredPatchFile scans.
         */
        fun getUnzipParentDirPath(context: Context): String {
            val dir = PathUtils.getDataDirectory(context)
            return dir + File.separator + HOTFIX_APP_SO
        }

        // 清除过期补丁文件
        fun removeExpiredPatchFile(context: Context) {
            // engine 正在使用自定义 assets 目录时不删除
            if (!FlutterInjector.instance().flutterLoader().customAssetsPath.isNullOrEmpty()) {
                TLog.d(TAG, "ignore remove patch file , because engine is using now")
                return
            }

            val localPatchPath = getUnzipParentDirPath(context)
            TLog.d(TAG, "removeExpiredPatchFile localPatchPath: $localPatchPath")
            if (localPatchPath == null) {
                return
            }

            // Each direct child of the patch directory is deleted unless its absolute path equals
            // the unzipped path saved for the current app version.
            val filterPath = getHotfixAppSoPatchCurrentVersionUnzippedPath()
            val directory = File(localPatchPath)
            // If the directory is missing or is not a directory, nothing is deleted and success is
            // still logged.
            if (directory.exists() && directory.isDirectory) {
                directory.listFiles()?.forEach { file ->
                    if (file.absolutePath != filterPath) {
                        FileUtil.deleteFile(file)
                    } else {
                        TLog.d(TAG, "Skipping deletion of filterPath: $filterPath")
                    }
                }
            }
            TLog.d(TAG, "removeExpiredPatchFile success")
        }

        // 清除已下载补丁包及解压文件
        fun removeAllPatchFile(context: Context) {
            // engine 正在使用自定义 assets 目录时不删除
            if (!FlutterInjector.instance().flutterLoader().customAssetsPath.isNullOrEmpty()) {
                TLog.d(TAG, "ignore remove patch file , because engine is using now")
                return
            }

            val localPatchPath = getUnzipParentDirPath(context)
            TLog.d(TAG, "removeAllPatchFile localPatchPath: $localPatchPath")

            if (localPatchPath == null) {
                return
            }

            // Deletes the whole parent directory, including patches from every app version.
            FileUtil.deleteFile(File(localPatchPath))
            TLog.d(TAG, "removeAllPatchFile success")
        }

        /**
         * 当前应用版本改变时，清除已下载的补丁包及解压文件和配置信息
         */
        fun clearFileAndConfigIfVersionChange(context: Context) {
            // Files are removed first, then the zip MD5 is cleared so isPatchMd5Change treats the
            // next patch as new. The running version is saved last, so later calls find no change
            // until the app updates.
            if (isVersionChange()) {
                // 当前应用版本改变，清除 file 和 之前的补丁配置文件
                removeAllPatchFile(context)
                // clear so md5
                MMKVUtil.encodeString(ConstKey.CONFIG_ARG_HOTFIX_APP_SO_ZIP_MD5_KEY, "")

                // save current version
                val currentVersion = UserMgr.getInstance().appVersion
                MMKVUtil.encodeString(HOTFIX_APP_SO_CURRENT_VERSION_KEY, currentVersion)
                MMKVUtil.encodeString("hotfix_app_so_version", "")
            }
        }

        private fun isVersionChange(): Boolean {
            val localVersion = MMKVUtil.decodeString(HOTFIX_APP_SO_CURRENT_VERSION_KEY, "")
            val currentVersion = UserMgr.getInstance().appVersion
            TLog.d(TAG, "saveAppVersion: $localVersion currentVersion $currentVersion")
            return localVersion != currentVersion
        }

        /**
         * Only the top level of the saved directory is checked. With the include-assets flag at 0,
         * a lone libapp.so gives true. With the flag at 1, the same folder gives false until
         * flutter_assets is there too.
         */
        fun isPatchFilesComplete(): Boolean {
            val unzippedAssetsPath = getHotfixAppSoPatchCurrentVersionUnzippedPath()
            if (unzippedAssetsPath.isEmpty()) {
                TLog.i(TAG, "unzippedAssetsPath isEmpty")
                return false
            }

            // Only the value 1 makes flutter_assets required; any other value, the default 0
            // included, needs just libapp.so.
            val pkgContainFlutterAssets = MMKVUtil.decodeInt(ConstKey.CONFIG_ARG_HOTFIX_APP_SO_INCLUDE_FLUTTER_ASSETS_KEY, 0) == 1
            val dir = File(unzippedAssetsPath)
            val files = dir.listFiles()
            // A missing or unreadable directory makes listFiles return null, which counts as
            // incomplete.
            files ?: return false

            var foundAssets = false
            var foundSo = false

            for (file in files) {
                if (file.name == "flutter_assets") {
                    foundAssets = true
                }
                if (file.name == "libapp.so") {
                    foundSo = true
                }
            }
            TLog.i(TAG, "pkgContainFlutterAssets:$pkgContainFlutterAssets foundAssets:$foundAssets foundSo:$foundSo")

            var result = foundSo

            if (pkgContainFlutterAssets) {
                result = foundAssets && foundSo
            }
            return result
        }

        fun isFileMd5Valid(file: File, md5: String?): Boolean {
            val fileMd5 = FileUtil.getFileMd5(file)
            // A null expected md5 is never valid; otherwise the match is exact, so case counts.
            return md5 != null && md5 == fileMd5
        }

        fun isPatchMd5Change(patchMd5: String): Boolean {
            val localAppSoZipMd5 = MMKVUtil.decodeString(ConstKey.CONFIG_ARG_HOTFIX_APP_SO_ZIP_MD5_KEY)
            TLog.d(TAG, "appSoZipMd5: $patchMd5 localAppSoZipMd5 $localAppSoZipMd5")
            // True whenever the stored MD5 differs, including after revokePatch or a version
            // change has cleared it.
            return localAppSoZipMd5 != patchMd5
        }

        /**
         * Only config is reset here: the zip MD5, the version entry and the current app version's
         * unzip path key. The unzipped files on disk are left alone.
         */
        fun revokePatch() {
            MMKVUtil.encodeString(ConstKey.CONFIG_ARG_HOTFIX_APP_SO_ZIP_MD5_KEY, "")
            MMKVUtil.encodeString("hotfix_app_so_version", "")
            MMKVUtil.remove(getHotfixAppSoVersionUnzipKey())
        }
    }
}
