/*
 * Fetches a client framework config from the server, then downloads, checks and unpacks a zip of
 * Flutter assets for the running app version, and delivers the result to registered callbacks.
 * assembleAssets starts a run. fetchAssetsInfo parses the config and its ext JSON.
 * downloadAssetsFile resumes or starts the zip download with OkHttp and checks its size and md5.
 * unzipAssetsFile extracts the zip and records the output path in MMKV under a key built from the
 * app version. Results and errors go through loadCallback, which posts them to the main thread and
 * clears the callback list; failed config requests and downloads are retried through delayed
 * main-looper messages, and isLoading and forceQuit carry state across these threads.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.common.log.TLog
import com.alletia.flutter.im.ConstKey
import com.alletia.meemo.utils.FileUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.Const
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil
import io.flutter.util.PathUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Enumeration
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlin.math.pow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Single shared loader; the private constructor means callers reach it only through the
 * companion's instance property.
 */
class AssetsLoader private constructor() {

    /**
     * Config from the latest successful fetch; later steps read fileUrl, fileSize, md5 and extObj
     * from it and fill in localZipPath and localAssetsPath.
     */
    private var assetsInfo: AssetsInfo? = null

    /**
     * Both counters restart at zero on each assembleAssets call, so every run gets the full retry
     * budget; each retry raises its counter before computing the delay.
     */
    private var retryDownloadCount = 0
    private var retryFetchApiCount = 0

    /**
     * startTime times the whole run for reports, while stepTime is reset at each stage (fetch,
     * download, unzip) so each stage's event reports only its own duration.
     */
    private var startTime: Long = 0
    private var stepTime: Long = 0

    /**
     * True from the start of a fetch or download until loadCallback gets any code other than
     * ERR_FORCE_QUIT, or a quit clears it; while set, assembleAssets only registers its callback
     * and starts no new fetch.
     */
    private var isLoading = false
    private lateinit var context: Context

    /**
     * Set by both quit methods and cleared at the start of every run and every download. The
     * download loop stops on it only when the stored stopDownloadWhenUserClose flag is true, and
     * loadCallback turns a later success into ERR_FORCE_QUIT while it is set.
     */
    private var forceQuit = false
    /**
     * In pre-download mode, assembleAssets enforces the stored request limit and
     * reportAssetsLoaded sends nothing.
     */
    private var preDownload = false

    /**
     * Callbacks are added and removed on the caller's thread but read and cleared inside blocks
     * posted to the main looper, so each registration gets at most one final result.
     */
    private var callbacks = mutableListOf<OnAssetCallback>()

    /**
     * Runs retries on the main looper, so a retried fetch or download starts from the main thread,
     * while the first download's response is handled on OkHttp's background thread.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_RETRY_ASSET_API_REQUEST) {
                fetchAssetsInfo()
            } else if (msg.what == MSG_RETRY_DOWNLOAD) {
                downloadAssetsFile()
            }
        }
    }

    /**
     * The what codes tell the two retry messages apart; removeMessages with them cancels a retry
     * that has not fired yet.
     */
    private var MSG_RETRY_DOWNLOAD = 101
    private var MSG_RETRY_ASSET_API_REQUEST = 102

    /**
     * Resets the retry counters and timers for this run. When unzipped assets already exist, the
     * callback is answered at once and no longer registered, and the flow still goes on to fetch
     * the config so a changed package can be picked up.
     */
    fun assembleAssets(context: Context, callback: OnAssetCallback?, preDownload: Boolean) {
        // Per-run state is reset before anything else, so a quit or the retry counts from an
        // earlier run do not carry over.
        retryDownloadCount = 0
        retryFetchApiCount = 0
        this.preDownload = preDownload
        startTime = System.currentTimeMillis()
        stepTime = startTime
        forceQuit = false
        this.context = context

        // Adding only when absent keeps one entry per callback object, even if the same object
        // calls assembleAssets again while a load is in flight.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback)
        }
        // Built only from values stored in MMKV, so it is available without a fresh config
        // request.
        val availableAssets = getUnzippedAssets()
        if (availableAssets != null) {
            TLog.d(TAG, "assembleAssets: resource already unzipped")
            // Removed before being answered, so the background fetch that follows cannot deliver a
            // second result to it through loadCallback.
            callback?.let { callbacks.remove(it) }
            callback?.onSuccess(availableAssets)
            // Code 0 here is reported at most once per app version, and not at all in pre-download
            // mode.
            reportAssetsLoaded(0, "pre-download success")
        } else {
            TLog.d(TAG, "no available assets, check new one")
            // Runs before the count is read below, so a new app version starts its pre-download
            // count from zero.
            updateConfigIfVersionChange()
            // 如果是预请求，看是否超过最大请求次数，超过就不请求了
            if (preDownload) {
                // The count is read and then stored plus one, so the check uses the value from
                // before this request; with a limit of 3, requests that read 0, 1, 2 and 3 go
                // ahead and the one that reads 4 stops.
                val requestPreDownloadCount = MMKVUtil.decodeInt(CURRENT_VERSION_PRE_LOAD_REQUEST_COUNT_EVENT_KEY)
                MMKVUtil.encodeInt(CURRENT_VERSION_PRE_LOAD_REQUEST_COUNT_EVENT_KEY, requestPreDownloadCount + 1)
                val preDownloadMaxCount = MMKVUtil.decodeInt(ConstKey.CONFIG_ARG_PRE_DOWNLOAD_MAX_COUNT, ConstKey.CONFIG_ARG_PRE_DOWNLOAD_MAX_COUNT_VALUE)
                if (requestPreDownloadCount > preDownloadMaxCount) {
                    TLog.d(TAG, "assembleAssets: predownload request count is over limit $preDownloadMaxCount")
                    ReportUtil.reportEvent("ei", mapOf("name" to "assets_predownload_request_overlimit", "desc" to preDownloadMaxCount.toString()))
                    // Returns without a fetch or a callback; the callback stays registered and
                    // gets the result of any later load.
                    return
                }
            }
        }

        // A callback not answered above is already registered, so it will receive the result of the
        // load that is in flight.
        if (isLoading) {
            TLog.i(TAG, "assembleAssets: resource is loading now, wait for callback")
            return
        }

        // Reached both when assets were already unpacked and when they were not, so a changed
        // package md5 on the server can still trigger a new download.
        fetchAssetsInfo()
    }


    /**
     * On a version change, clears the pre-download count, stores the new version and clears the
     * report flag, so reportAssetsLoaded can send one event for the new version.
     */
    private fun updateConfigIfVersionChange() {
        if (isVersionChange()) {
            MMKVUtil.encodeInt(CURRENT_VERSION_PRE_LOAD_REQUEST_COUNT_EVENT_KEY, 0)
            val currentVersion = UserMgr.getInstance().appVersion
            MMKVUtil.encodeString(CURRENT_VERSION_KEY, currentVersion)
            MMKVUtil.encodeBool(HAS_UPLOAD_CURRENT_VERSION_ASSET_LOAD_SUCCESS_EVENT_KEY, false)
        }
    }

    /**
     * Compares the version stored in MMKV with the running one; also used to skip the md5 check
     * when the version changed.
     */
    private fun isVersionChange(): Boolean {
        val savedAppVersion = MMKVUtil.decodeString(CURRENT_VERSION_KEY, "")
        val currentVersion = UserMgr.getInstance().appVersion
        TLog.d(TAG, "saveAppVersion: $savedAppVersion currentVersion $currentVersion")
        return savedAppVersion != currentVersion
    }

    /**
     * Same app version but a package md5 that differs from the stored one resets the pre-download
     * count, so the new package gets a full request budget.
     */
    private fun updateConfigIfCurrentVersionMd5Change() {
        if (isVersionChange()) return
        if (isSubPackageMd5Change()) {
            TLog.d(TAG, "updateConfig as CurrentVersionMd5Change")
            MMKVUtil.encodeInt(CURRENT_VERSION_PRE_LOAD_REQUEST_COUNT_EVENT_KEY, 0)
        }
    }

    /**
     * Sets isLoading and cancels any pending fetch retry before posting, so a retry already
     * scheduled does not also fire alongside this request.
     */
    private fun fetchAssetsInfo() {
        isLoading = true
        handler.removeMessages(MSG_RETRY_ASSET_API_REQUEST)
        CoreNet.getInstance().postAsProfile("config/get_client_framework", null, object : INetCallback<AssetsInfo> {
            override fun onResult(code: Int, msg: String, data: AssetsInfo?) {
                // The reported code is 0 only when the server code is 0, data exists and fileUrl
                // is non-empty; the raw server code goes in third_code.
                ReportUtil.reportEvent("ei", hashMapOf(
                        "name" to "get_assets_info",
                        "duration" to (System.currentTimeMillis() - stepTime).toString(),
                        "code" to if (code == 0 && data != null && data.fileUrl?.isNotEmpty() == true) "0" else ERR_ASSETS_INFO.toString(),
                        "desc" to msg + " retrycount:" + retryFetchApiCount,
                        "extra" to data?.fileUrl.toString(),
                        "third_code" to code.toString()
                ))
                // A null body with code 0 falls into the failure branch below and is retried.
                if (code == 0 && data != null) {
                    assetsInfo = data
                    TLog.i(TAG, "get assets info suc: $data")
                    // A missing or empty ext fails at once with ERR_ASSETS_INFO and schedules no
                    // retry.
                    if ("" == data.ext || data.ext == null) {
                        loadCallback(ERR_ASSETS_INFO, "ext empty", null)
                        return
                    }
                    try {
                        // Malformed JSON throws here and ends in the catch below, which also
                        // schedules no retry.
                        val ext: Ext = Gson().fromJson(data.ext, object : TypeToken<Ext>() {}.type)
                        assetsInfo!!.extObj = ext
                        // 检测当前版本md5是否变化
                        updateConfigIfCurrentVersionMd5Change()
                        // 需要检测subPackage是否变化
                        if (isSubPackageMd5Change()) {
                            // A package md5 that differs from the one stored after the last unzip
                            // forces a new download, even when this version already has unpacked
                            // files.
                            downloadAssetsFile()
                        } else if (getUnzippedAssets() == null) {
                            // Same md5 but nothing usable unpacked for this app version, so the
                            // zip is fetched or reused from disk.
                            downloadAssetsFile()
                        } else {
                            // Nothing to do, so the load ends without calling loadCallback.
                            isLoading = false
                        }
                    } catch (throwable: Throwable) {
                        loadCallback(ERR_ASSETS_INFO, "parse ext error($throwable)", null)
                        TLog.e(TAG, "parse ext exception: $throwable")
                    }
                } else {
                    TLog.e(TAG, "get assets info with err: $code $msg")
                    // Callbacks registered so far are failed and cleared now, before the retry
                    // runs, so a later success reaches only callbacks added after this point.
                    loadCallback(ERR_ASSETS_INFO, "get asset failed($code)", null)
                    retryFetchAssetsInfo()
                }
            }
        }, true, null, true)
    }

    /**
     * The limit comes from the key that downloadAssetsFile writes from the config (10 only when
     * the key was never written). The delay is 1000 × 4^n ms: 4 s for the first retry, 16 s for
     * the second and 64 s for the third. Once the limit is reached, nothing more is scheduled.
     */
    private fun retryFetchAssetsInfo() {
        val retryDownloadMaxCount = MMKVUtil.decodeInt("retryDownloadMaxCount", 10)
        if (retryFetchApiCount < retryDownloadMaxCount) {
            retryFetchApiCount++
            val delayTime = 1000 * 4.0.pow(retryFetchApiCount.toDouble())
            TLog.i(TAG, "retry request asset api time: " + retryFetchApiCount
                            + " delay time:" + delayTime)
            val message = handler.obtainMessage(MSG_RETRY_ASSET_API_REQUEST)
            handler.sendMessageDelayed(message, delayTime.toLong())
        }
    }

    /**
     * Fails with ERR_ASSETS_INFO when there is no config or no file URL; the later steps
     * dereference both.
     */
    private fun checkAssetsFileValid(): Boolean {
        if (assetsInfo == null) {
            TLog.e(TAG, "downloadAssetsFile: assetsInfo error")
            loadCallback(ERR_ASSETS_INFO, "assets error: assetsInfo obj null", null)
            return false
        }
        val fileUrl = assetsInfo!!.fileUrl
        if (fileUrl.isNullOrEmpty()) {
            TLog.e(TAG, "downloadAssetsFile: assetsInfo error:file url empty")
            loadCallback(ERR_ASSETS_INFO, "assets error: file url is empty", null)
            return false
        }
        return true
    }

    /**
     * Reuses a complete zip already on disk, or else resumes a partial one over HTTP. In both
     * cases unzipping starts only after the md5 matches.
     */
    private fun downloadAssetsFile() {
        TLog.i(TAG, "start downloadAssetsFile")
        // Cancels a pending download retry and clears a quit left from before, so only this
        // attempt runs.
        handler.removeMessages(MSG_RETRY_DOWNLOAD)
        isLoading = true
        forceQuit = false

        if (!checkAssetsFileValid()) {
            TLog.e(TAG, "downloadAssetsFile: assetsInfo error $assetsInfo")
            return
        }

        stepTime = System.currentTimeMillis()
        val zipDownloadPath = getAssetsDownloadPath()
        if (zipDownloadPath == null) {
            loadCallback(ERR_DOWNLOAD, "storage available but download path return null", null)
            return
        }

        val zipFile = File(zipDownloadPath)
        // Copies the ext settings into MMKV so that getUnzippedAssets, the retry limits and the
        // stop flags can be read without a fresh config; missing numbers are stored as 0 and
        // missing flags as false.
        if (assetsInfo != null) {
            MMKVUtil.encodeInt("dartVmLeakSwitch", if (assetsInfo?.extObj?.dartVmLeakSwitch != null) assetsInfo?.extObj?.dartVmLeakSwitch!! else 0)
            MMKVUtil.encodeBool("preDownloadSubPackage", assetsInfo?.extObj?.preDownloadSubPackage == 1)
            MMKVUtil.encodeBool("stopDownloadWhenGameStart", assetsInfo?.extObj?.stopDownloadWhenGameStart == 1)
            MMKVUtil.encodeBool("stopDownloadWhenUserClose", assetsInfo?.extObj?.stopDownloadWhenUserClose == 1)
            MMKVUtil.encodeInt("preDownloadMaxCount", if (assetsInfo?.extObj?.preDownloadMaxCount != null) assetsInfo?.extObj?.preDownloadMaxCount!! else 0)
            MMKVUtil.encodeInt("retryDownloadMaxCount", if (assetsInfo?.extObj?.retryDownloadMaxCount != null) assetsInfo?.extObj?.retryDownloadMaxCount!! else 0)
            MMKVUtil.encodeInt("separateSo", if (assetsInfo?.extObj?.separateSo != null) assetsInfo?.extObj?.separateSo!! else 0)
            MMKVUtil.encodeInt("separateAssets", if (assetsInfo?.extObj?.separateAssets != null) assetsInfo?.extObj?.separateAssets!! else 0)
        }
        // Skips the network only when the file length equals fileSize (a missing fileSize counts
        // as 0) and the md5 matches the config.
        if (zipFile.exists() && zipFile.length() == (if (assetsInfo?.fileSize != null) assetsInfo?.fileSize!! else 0).toLong() && isAssetFileMd5Valid(zipFile)) {
            TLog.i(TAG, "assets file already downloaded")
            assetsInfo!!.localZipPath = zipDownloadPath
            unzipAssetsFile()
            return
        }
        if (!assetsInfo!!.fileUrl.isNullOrEmpty()) {
            TLog.i(TAG, "start downloadAssetsFile url not empty")
            zipFile.parentFile?.mkdirs()
            var zipInputStream: InputStream? = null
            // Starts at the bytes already on disk, so progress reports count the whole file and
            // not just this response.
            var finishedLength = 0L
            var startIndex = 0L


            // Opening in "rwd" mode creates the file when it is missing, so the exists check below
            // then holds and startIndex becomes 0 for a new file, or the current length of a
            // partial one.
            val raf = RandomAccessFile(zipFile, "rwd")
            if (zipFile.exists()) {
                startIndex = raf.length()
                finishedLength += startIndex
            }
            TLog.i(TAG, "start downloadAssetsFile startIndex : $startIndex")

            // Requests only the missing tail; for example, with 300 bytes on disk and fileSize
            // 1000, the header is "bytes=300-1000".
            val request = Request.Builder().header("RANGE", "bytes=$startIndex-${assetsInfo!!.fileSize}")
                    .url(assetsInfo!!.fileUrl!!).build()
            OkHttpClient().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    reportDownload(-1, "net or api err")
                    loadCallback(ERR_DOWNLOAD, "download failed: ${e.message}", null)
                    TLog.i(TAG, "OkHttpClient request onFailure")
                    retryDownload()
                }

                // Writes the body from startIndex onward whatever the response code, then checks
                // the md5 of the whole file.
                override fun onResponse(call: Call, response: Response) {
                    TLog.i(TAG, "onResponse : " + response.code())
                    val buffer = ByteArray(1024)
                    val totalSize = assetsInfo!!.fileSize
                    try {
                        zipInputStream = response.body()?.byteStream()
                        // The first read happens before the seek; only the write position matters,
                        // and that is set before any write.
                        var len: Int = zipInputStream!!.read(buffer)
                        raf.seek(startIndex)
                        while (len != -1) {
                            // A user quit stops the loop only when the config enabled
                            // stopDownloadWhenUserClose. The partial file stays on disk for a
                            // later resume, and isLoading is cleared without a callback because
                            // quitByUser has already failed the callbacks.
                            if (forceQuit && MMKVUtil.decodeBool("stopDownloadWhenUserClose", false)) {
                                isLoading = false
                                return
                            } else {
                                raf.write(buffer, 0, len)
                                finishedLength += len.toLong()
                                // Progress is posted once per chunk of up to 1024 bytes; the Long
                                // total is narrowed to Int for the callback.
                                loadOnProgressCallback(finishedLength.toInt(), totalSize)
                                len = zipInputStream!!.read(buffer)
                            }
                        }
                        reportDownload(0, "")
                        // Checks the md5 of the full file, parts from earlier attempts included.
                        // On a mismatch the file is deleted so the next attempt starts from byte
                        // 0, and no retry is scheduled.
                        if (isAssetFileMd5Valid(zipFile)) {
                            TLog.i(TAG, "download assets file finished, unziping...")
                            assetsInfo!!.localZipPath = zipDownloadPath
                            unzipAssetsFile()
                        } else {
                            TLog.i(TAG, "download assets file finished, but md5 not match")
                            loadCallback(ERR_MD5, "md5 invalid", null)
                            zipFile.delete()
                        }
                    } catch (throwable: Throwable) {
                        TLog.e(TAG, "download err", throwable)
                        val code = response.code().toString() + throwable.message
                        reportDownload(-2, code)
                        loadCallback(ERR_DOWNLOAD, "download with exception: ${throwable.message}", null)
                        retryDownload()
                    } finally {
                        // Closes both the body stream and the file on every path out of
                        // onResponse, including the early quit return.
                        try {
                            zipInputStream?.close()
                            raf.close()
                        } catch (throwable: Throwable) {
                            TLog.e(TAG, "io close stream err", throwable)
                            loadCallback(ERR_IO, throwable.message
                                    ?: "io exception", null)
                        }
                    }
                }
            })
        } else {
            TLog.e(TAG, "downloadAssetsFile file url is empty")
            loadCallback(ERR_EMPTY_URL, "asset url is empty", null)
        }
    }

    /**
     * Same backoff as retryFetchAssetsInfo (4 s, 16 s, 64 s, and so on), but the limit is read
     * from ConstKey's retry-count key with ConstKey's default.
     */
    private fun retryDownload() {
        val retryDownloadMaxCount = MMKVUtil.decodeInt(ConstKey.CONFIG_ARG_RETRY_DOWNLOAD_MAX_COUNT, ConstKey.CONFIG_ARG_RETRY_DOWNLOAD_MAX_COUNT_VALUE)
        if (retryDownloadCount < retryDownloadMaxCount) {
            retryDownloadCount++
            val delayTime = 1000 * 4.0.pow(retryDownloadCount.toDouble())
            TLog.i(TAG, "retry download time: " + retryDownloadCount
                            + " delay time:" + delayTime)
            val message = handler.obtainMessage(MSG_RETRY_DOWNLOAD)
            handler.sendMessageDelayed(message, delayTime.toLong())
        }
    }

    /**
     * Also false when there is no config or it has no md5, so a package without an md5 is never
     * accepted.
     */
    private fun isAssetFileMd5Valid(zipFile: File): Boolean {
        val md5 = FileUtil.getFileMd5(zipFile)
        return !(assetsInfo == null || assetsInfo!!.md5 == null || assetsInfo!!.md5 != md5)
    }

    /**
     * Takes the file name after the last "/" of the URL and places it under the external "assets"
     * folder when external free space exceeds one file size, otherwise under the app data
     * directory. For example, a URL ending in "/pkg.zip" gives "<dir>/zip/<REVISION>_pkg.zip".
     */
    private fun getAssetsDownloadPath(): String? {
        val fileUrl = assetsInfo!!.fileUrl!!
        val assetsFileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1)
        var downloadDir: String? = null
        if (isExternalStorageAvailable(1)) {
            downloadDir = context.getExternalFilesDir("assets")?.absolutePath
        }
        if (downloadDir == null) {
            downloadDir = PathUtils.getDataDirectory(context)
        }
        TLog.i(TAG, "getZipDownloadPath $downloadDir")
        return downloadDir + File.separator + "zip" + File.separator + Const.REVISION + "_" + assetsFileName
    }

    /**
     * Prefers the app data directory when internal space holds twice the file size, otherwise the
     * external "assets" folder; null only when that external folder cannot be resolved. The result
     * is the same for every app version.
     */
    private fun getUnzipOutputPath(): String? {
        var path: String? = null
        if (isInternalStorageAvailable(2)) {
            path = PathUtils.getDataDirectory(context)
        } else {
            path = context.getExternalFilesDir("assets")?.absolutePath
        }
        TLog.i(TAG, "getUnzipOutputPath $path")
        return if (path != null) (path + File.separator + CUSTOM_ASSETS) else null
    }

    private fun isStorageAvailable(): Boolean {
        val fileSize = if (assetsInfo?.fileSize != null) assetsInfo?.fileSize!! else 0
        TLog.i(TAG, "storage info: internal " + MeemoUtil.getAvailableInternalStorageSize() + " external "
                + MeemoUtil.getAvailableExternalStorageSize(context.getExternalFilesDir(null)?.absolutePath)
                + ", require " + fileSize)
        // 内部或外部存储有文件大小2倍的空间，或两者各有1倍空间
        return isInternalStorageAvailable(2) || isExternalStorageAvailable(2) || isInternalStorageAvailable(1) && isExternalStorageAvailable(1)
    }

    /**
     * Compares free bytes with fileSize × multiple; a missing fileSize counts as 0, so any free
     * space then passes.
     */
    private fun isInternalStorageAvailable(multiple: Int): Boolean {
        val fileSize = if (assetsInfo?.fileSize != null) assetsInfo?.fileSize!! else 0
        return MeemoUtil.getAvailableInternalStorageSize() > fileSize * multiple
    }

    private fun isExternalStorageAvailable(multiple: Int): Boolean {
        val fileSize = if (assetsInfo?.fileSize != null) assetsInfo?.fileSize!! else 0
        return MeemoUtil.getAvailableExternalStorageSize(context.getExternalFilesDir(null)?.absolutePath) > fileSize * multiple
    }

    /**
     * Reuses this version's unpacked files when they are complete and the md5 is unchanged.
     * Otherwise it clears the output folder, extracts every entry, stores the md5 and the output
     * path, and then notifies callbacks. Any failure removes this version's tag so the files are
     * not treated as ready.
     */
    private fun unzipAssetsFile() {
        try {
            // Reached when the zip is found on disk again after an earlier unzip of the same
            // package, for example after a fetch that saw no unpacked files.
            if (isCurrentVersionAssetsPrepared() && !isSubPackageMd5Change()) {
                TLog.i(TAG, "assets prepared..")
                assetsInfo!!.localAssetsPath = currentVersionUnzippedPath()
                loadCallback(0, "successfully decompressed before", assetsInfo)
                return
            }
            stepTime = System.currentTimeMillis()
            val customAssetsPath = getUnzipOutputPath()
            TLog.i(TAG, "final customAssetsPath: $customAssetsPath")
            if (customAssetsPath == null) {
                loadCallback(ERR_UNZIP_PATH_NULL, "assets file download but unzip path return null", null)
                return
            }
            val output = File(customAssetsPath)
            // 每次解压前删除上一次解压文件
            FileUtil.deleteFile(output)
            if (!output.exists()) {
                output.mkdirs()
            }
            TLog.i(TAG, "start unzip file ${assetsInfo!!.localZipPath} to $customAssetsPath...")
            val zipFile = ZipFile(assetsInfo!!.localZipPath)
            val inner: Enumeration<*> = zipFile.entries()
            var entry: ZipEntry
            while (inner.hasMoreElements()) {
                entry = inner.nextElement() as ZipEntry
                val entryName: String = entry.getName()
                // Resolves each entry against the output folder; an entry such as "../x" ends up
                // outside it, throws SecurityException and is handled by the outer catch as
                // ERR_UNZIP.
                val outputFilePath: String = File(customAssetsPath, entryName).getCanonicalPath()
                if (!outputFilePath.startsWith(output.getCanonicalPath() + File.separator)) {
                    throw SecurityException("Illegal this: $entryName")
                }
                // Empty names and macOS metadata folders are skipped, but only after the path
                // check, so a bad metadata entry still aborts the unzip.
                if (entryName.isEmpty() || entryName.contains("__MACOSX")) {
                    continue
                }
                // mkdir makes a single level, so nested files depend on directory entries that
                // come before them; if FileOutputStream cannot open a path, the exception reaches
                // the outer catch.
                val path = "$customAssetsPath/$entryName"
                if (entry.isDirectory) {
                    File(path).mkdir()
                } else {
                    val ins = zipFile.getInputStream(entry)
                    val bis = BufferedInputStream(ins)
                    val fos = FileOutputStream(path)
                    val buffer = ByteArray(2048)
                    var length: Int
                    while (bis.read(buffer).also { length = it } != -1) {
                        fos.write(buffer, 0, length)
                    }
                    fos.flush()
                    // A close failure ends the unzip with ERR_UNZIP before the md5 and the tag are
                    // stored, so the next run sees the package as not yet unpacked.
                    try {
                        bis.close()
                        fos.close()
                        ins.close()
                    } catch (throwable: Throwable) {
                        TLog.e(TAG, "unzip err", throwable)
                        val errMsg = if (throwable.message != null) throwable.message else ""
                        reportUnzip(-1, "")
                        loadCallback(ERR_UNZIP, "unzip err: $errMsg", null)
                        return
                    }
                }
            }
            reportUnzip(0, "")
            TLog.i(TAG, "unzip file done")
            assetsInfo!!.localAssetsPath = customAssetsPath
            // 更新当前pkg md5到MMKV,成功加载后保存
            if (assetsInfo!!.md5 != null) {
                // This stored md5 is what isSubPackageMd5Change compares the next config against.
                MMKVUtil.encodeString("subPackageMD5", assetsInfo!!.md5!!)
            }
            // 更新当前版本下加载完成到MMKV
            MMKVUtil.encodeString(unzipTag, customAssetsPath)
            // Listeners are told only now, after the md5 and the unzip tag have been stored (the
            // main thread may run them before this thread goes on).
            loadCallback(0, "success", assetsInfo)
            // 解压完成删除zip文件
            TLog.i(TAG, "delete zip file, assets unzip to customAssetsPath:$customAssetsPath")
            // The zip is deleted only after success; after a failure it stays and can be reused if
            // its size and md5 still match.
            File(assetsInfo!!.localZipPath!!).delete()
        } catch (throwable: Throwable) {
            reportUnzip(-2, throwable.message ?: "")
            TLog.e(TAG, "unzip assets file err: ", throwable)
            // Without the tag, isCurrentVersionAssetsPrepared returns false, so half-written files
            // are never handed out.
            MMKVUtil.remove(unzipTag)
            loadCallback(ERR_UNZIP, "unzip failed", null)
        } finally {
            TLog.i(TAG, "clean stale version info")
            // Drops every unzip tag except the current version's, since other versions' tags would
            // point at the same folder that was just cleared.
            MMKVUtil.removeKeyContains { key: String -> (key.contains(UNZIP_TAG)
                            && key != unzipTag) }
        }
    }

    /**
     * Fails all current callbacks at once. loadCallback leaves isLoading set for this code, so a
     * running download keeps blocking new fetches until it ends.
     */
    fun quitByUser() {
        forceQuit = true
        loadCallback(ERR_FORCE_QUIT, "cancel by user", null)
        ReportUtil.reportEvent("ei", mapOf(
                "name" to "assets_user_exit",
                "duration" to (System.currentTimeMillis() - startTime).toString()
        ))

    }

    /**
     * Cancels pending retries without telling callbacks. When something is loading, it sets
     * forceQuit, so a download that still completes is delivered as ERR_FORCE_QUIT.
     */
    fun quitByAutoConfig() {
        handler.removeMessages(MSG_RETRY_ASSET_API_REQUEST)
        handler.removeMessages(MSG_RETRY_DOWNLOAD)
        if (!isLoading) {
            return
        }
        forceQuit = true
        isLoading = false
        ReportUtil.reportEvent("ei", mapOf(
                "name" to "assets_stop_download_when_game_start",
                "duration" to (System.currentTimeMillis() - startTime).toString()
        ))
    }

    /**
     * One key per app version, "<appVersion>_version_unzipped", whose value is the folder the
     * package was unpacked into.
     */
    private val unzipTag: String
        get() = UserMgr.getInstance().appVersion + "_" + UNZIP_TAG

    /**
     * Falls back to an empty path, which isCurrentVersionAssetsPrepared treats as not prepared.
     */
    private fun currentVersionUnzippedPath(): String {
        return MMKVUtil.decodeString(unzipTag) ?: ""
    }

    /**
     * Returns only the local path and the stored ext flags, with no URL or md5, when the current
     * version's files pass the completeness check; callers can use it without a network request.
     */
    fun getUnzippedAssets(): AssetsInfo? {
        if (isCurrentVersionAssetsPrepared()) {
            val assetsInfo = AssetsInfo()
            assetsInfo.localAssetsPath = currentVersionUnzippedPath()
            val ext = Ext()
            ext.separateSo = MMKVUtil.decodeInt("separateSo")
            ext.separateAssets = MMKVUtil.decodeInt("separateAssets")
            ext.dartVmLeakSwitch = MMKVUtil.decodeInt("dartVmLeakSwitch")
            assetsInfo.extObj = ext
            return assetsInfo
        }
        return null
    }

    /**
     * Before any config arrives, assetsInfo is null, so this reports a change whenever an md5 has
     * been stored.
     */
    private fun isSubPackageMd5Change(): Boolean {
        val subPackageMd5 = assetsInfo?.md5
        val localSubPackageMd5 = MMKVUtil.decodeString("subPackageMD5")
        TLog.d(TAG, "subPackageMd5: $subPackageMd5 localSubPackageMd5 $localSubPackageMd5")
        return localSubPackageMd5 != subPackageMd5
    }

    /**
     * Looks only at the top level of the stored folder. Which files are needed depends on the
     * stored flags: separateSo=1 alone needs VmSnapshotData.dat or IsolateSnapshotData.dat,
     * separateAssets=1 alone needs flutter_assets, both need both, and neither always gives false.
     */
    private fun isCurrentVersionAssetsPrepared(): Boolean {
        val versionOutputDirPath = currentVersionUnzippedPath()
        if (versionOutputDirPath.isEmpty()) return false
        val pkgContainSoPart = MMKVUtil.decodeInt("separateSo", 0) == 1
        val pkgContainFlutterAssets = MMKVUtil.decodeInt("separateAssets", 0) == 1
        var foundAssets = false
        var foundSoSnapshot = false
        val dataOutputDir = File(versionOutputDirPath)
        // A missing or unreadable folder lists as null and counts as not prepared.
        val files = dataOutputDir.listFiles() ?: return false
        for (f in files) {
            if (f.name == "flutter_assets") {
                foundAssets = true
            }
            if (f.name == "VmSnapshotData.dat" ||
                    f.name == "IsolateSnapshotData.dat") {
                foundSoSnapshot = true
            }
        }
        TLog.i(TAG, "pkgContainsSoPart: $pkgContainSoPart pkgContainFlutterAssets:" +
                    "$pkgContainFlutterAssets foundAssets:$foundAssets foundSoSnapshot:" +
                    "$foundSoSnapshot")
        if (pkgContainSoPart && pkgContainFlutterAssets) {
            return foundAssets && foundSoSnapshot
        } else if (pkgContainFlutterAssets) {
            return foundAssets
        } else if (pkgContainSoPart) {
            return foundSoSnapshot
        }
        return false
    }

    /**
     * Clears isLoading for every code except ERR_FORCE_QUIT. A success that arrives after a quit
     * calls itself again as ERR_FORCE_QUIT. Delivery is posted to the main looper and the list is
     * cleared there, while the report is sent at once on the calling thread.
     */
    private fun loadCallback(code: Int, msg: String, assets: AssetsInfo?) {
        if (code != ERR_FORCE_QUIT) {
            isLoading = false
        }

        if (forceQuit && code == 0) {
            isLoading = false
            loadCallback(ERR_FORCE_QUIT, "download success but user cancer", null)
            return
        }
        handler.post {
            for (callback in callbacks) {
                if (code == 0) {
                    // Every call with code 0 passes a non-null AssetsInfo.
                    callback.onSuccess(assets!!)
                } else {
                    callback.onFailed(code, msg)
                }
            }
            callbacks.clear()
        }
        reportAssetsLoaded(code, "user see downloading page,$msg")
    }

    /**
     * Posted to the main looper like final results; callbacks cleared by an earlier final result
     * get no further progress.
     */
    private fun loadOnProgressCallback(nowSize: Int, total: Int) {
        handler.post {
            for (callback in callbacks) {
                callback.onProgress(nowSize, total)
            }
        }
    }

    /**
     * Sends at most one event per app version, the first result of any code, because the flag is
     * cleared only on a version change. It is skipped in pre-download mode and also resets the
     * pre-download count.
     */
    private fun reportAssetsLoaded(code: Int, msg: String) {
        if (preDownload) {
            return
        }
        // 上报当前版本是否成功下载完成
        val hasUpload = MMKVUtil.decodeBool(HAS_UPLOAD_CURRENT_VERSION_ASSET_LOAD_SUCCESS_EVENT_KEY)
        if (hasUpload) return
        MMKVUtil.encodeBool(HAS_UPLOAD_CURRENT_VERSION_ASSET_LOAD_SUCCESS_EVENT_KEY, true)
        MMKVUtil.encodeInt(CURRENT_VERSION_PRE_LOAD_REQUEST_COUNT_EVENT_KEY, 0)
        var combineMsg = msg
        // Download and unzip failures get free storage and mount state appended to help tell space
        // problems apart.
        if (code == ERR_UNZIP || code == ERR_DOWNLOAD) {
            combineMsg = "$msg | internalSize " + MeemoUtil.getAvailableInternalStorageSize() + " externalSize " +
                    MeemoUtil.getAvailableExternalStorageSize(context.getExternalFilesDir(null)?.absolutePath) +
                    " mounted " + Environment.getExternalStorageState()
        }
        ReportUtil.reportEvent("ei", mapOf(
                "name" to "assets_loaded",
                "duration" to (System.currentTimeMillis() - startTime).toString(),
                "code" to code.toString(),
                "desc" to combineMsg,
                "sdk_version" to UserMgr.getInstance().appVersion
        ))
    }

    // code == 0 success
    private fun reportDownload(code: Int, msg: String) {
        // The duration runs from the stepTime set when the download began, and the desc carries
        // the current retry count.
        ReportUtil.reportEvent("ei", mapOf(
                "name" to "assets_downloaded",
                "duration" to (System.currentTimeMillis() - stepTime).toString(),
                "code" to code.toString(),
                "desc" to (msg + "recount:" + retryDownloadCount)
        ))
    }

    // code == 0 success
    private fun reportUnzip(code: Int, msg: String) {
        // The duration runs from the stepTime set just before extraction began.
        ReportUtil.reportEvent("ei", mapOf(
                "name" to "assets_unzip",
                "duration" to ((System.currentTimeMillis() - stepTime).toString()),
                "code" to code.toString(),
                "desc" to msg
        ))
    }

    companion object {

        /**
         * MMKV keys for the once-per-version report flag, the pre-download request count and the
         * last seen app version.
         */
        private const val HAS_UPLOAD_CURRENT_VERSION_ASSET_LOAD_SUCCESS_EVENT_KEY = "hasUploadCurrentVersionAssetsLoadSuccessEvent"
        private const val CURRENT_VERSION_PRE_LOAD_REQUEST_COUNT_EVENT_KEY = "preDownloadRequestCountCurrentVersionEvent"
        private const val CURRENT_VERSION_KEY = "currentVersion"

        private const val TAG = "AssetsLoader"

        /**
         * UNZIP_TAG is the suffix of the per-version path key; CUSTOM_ASSETS is the name of the
         * folder the package is unpacked into.
         */
        private const val UNZIP_TAG = "version_unzipped"
        private const val CUSTOM_ASSETS = "meemo_assets"

        /**
         * All error codes are negative, so 0 alone means success in loadCallback and in the
         * callbacks.
         */
        const val ERR_UNKNOWN = -1000
        const val ERR_ASSETS_INFO = -1001
        const val ERR_EMPTY_URL = -1002
        const val ERR_DOWNLOAD = -1003
        const val ERR_IO = -1004
        const val ERR_MD5 = -1005
        const val ERR_UNZIP = -1006
        const val ERR_FORCE_QUIT = -1007
        const val ERR_STORAGE_UNAVAILABLE = -1008
        const val ERR_UNZIP_PATH_NULL = -1009

        /**
         * Static on the JVM so Java callers can use AssetsLoader.getInstance().
         */
        @JvmStatic
        val instance: AssetsLoader
            get() = Instance.getSInstance()
    }

    /**
     * Holder object; its single loader is created when the object is first used.
     */
    private object Instance {
        private val sInstance: AssetsLoader = AssetsLoader()
        fun getSInstance(): AssetsLoader {
            return sInstance
        }
    }
}
