/*
 * Fetches a patch description from the server, then downloads, verifies and unpacks the patch
 * archive it points to, and reports each result to registered callbacks. The public entry point
 * resets state, reports any complete local patch and requests the server config. The response
 * decides whether to stop, roll back, skip or download. The download resumes from the bytes
 * already on disk and is checked by md5 before it is extracted into a directory named after that
 * md5, whose path and md5 are then saved in MMKV. isLoading blocks overlapping work, forceQuit
 * stops a running download, and a main-looper handler runs delayed retries and delivers callbacks.
 */
package com.alletia.flutter.hotfix.libapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.im.ConstKey
import com.alletia.meemo.utils.FileUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.Const
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import io.flutter.util.PathUtils
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.util.zip.ZipFile
import kotlin.math.pow
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Single shared instance: the constructor is private and callers go through getInstance.
 */
class HotfixLibAppDownloader private constructor() {
    /**
     * Set only by checkBackDataAndDownload, so the download path and unzip steps need that call to
     * have run first, or this lateinit field throws on access.
     */
    private lateinit var context : Context
    /**
     * Latest successful server response; the download and unzip steps read it with !!, so they run
     * only after it is set.
     */
    private var appSoInfo: AppSoPatchInfo? = null
    /**
     * True while a config request or download is running. checkBackDataAndDownload and
     * downloadPatchZip return early while it is set, and loadCallback, the response handlers and
     * quitByAutoConfig clear it.
     */
    private var isLoading = false
    /**
     * Both retry counters are reset on each checkBackDataAndDownload call and compared against the
     * maximum stored in MMKV.
     */
    private var retryDownloadCount = 0
    private var retryFetchApiCount = 0

    /**
     * Cleared on every checkBackDataAndDownload call, so only the most recent caller's callback
     * receives results.
     */
    private var callbacks: MutableList<OnAppSoPatchCallback> = ArrayList()

    //开启预下载情况下，为true
    private var preDownload = false
    companion object{
        private const val  TAG = "HotfixLibAppDownloader"
        /**
         * Negative codes passed to onFailed; 0 is reserved for success in loadCallback.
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
         * Handler message ids for the two delayed retries.
         */
        const val MSG_RETRY_DOWNLOAD = 101
        const val MSG_RETRY_ASSET_API_REQUEST = 102


        /**
         * The holder object is initialised on first access, so the instance is created once, the
         * first time getInstance is called.
         */
        @JvmStatic
        fun getInstance(): HotfixLibAppDownloader{
            return Instance.instance
        }
    }

    private object Instance{
        val instance = HotfixLibAppDownloader()
    }


    /**
     * Bound to the main looper, so retries and callback delivery always run on the main thread,
     * whichever thread scheduled them.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == MSG_RETRY_ASSET_API_REQUEST){
                requestAppSoConfig()
            }else if (msg.what == MSG_RETRY_DOWNLOAD){
                downloadPatchZip()
            }
        }
    }


    /**
     * Starts a check unless one is already running. If a complete local patch exists, onSuccess
     * fires first with "use_local_patch", and the server is still queried, so a newer patch or a
     * revoke can produce a second callback.
     */
    fun checkBackDataAndDownload(context: Context, callback: OnAppSoPatchCallback?, preDownload: Boolean){
        if (isLoading){
            TLog.i(TAG, "checkBackDataAndDownload: resource is loading now, wait for callback")
            return
        }
        // Set before any asynchronous work, so a second call made before the response arrives is
        // dropped.
        isLoading = true
        retryDownloadCount = 0
        retryFetchApiCount = 0

        this@HotfixLibAppDownloader.preDownload = preDownload
        // stepTime is the baseline for the durations sent with each report, and each later phase
        // resets it.
        startTime = System.currentTimeMillis()
        stepTime = startTime
        forceQuit = false
        this@HotfixLibAppDownloader.context = context
        try {
            callbacks?.clear()
            if (callback != null && !callbacks.contains(callback)) {
                callbacks.add(callback)
            }

            TLog.d(TAG, "no available assets, check new one")

            //版本变化时清理旧补丁文件与配置
            HotfixAppSoUtil.clearFileAndConfigIfVersionChange(context)

            //有已经解压的版本
            getUnzippedHotfixAppSoConfig()?.let {
                TLog.d(TAG, "checkBackDataAndDownload: resource already unzipped")
                loadCallback(0, "use_local_patch", it);
            }

            requestAppSoConfig()


        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        }

    }




    /**
     * The response is handled in a fixed order: an empty URL stops, a rollback flag revokes, the
     * ext JSON is parsed, an unchanged complete patch is skipped, and anything else goes on to
     * download. Pending retry messages are removed first so a scheduled retry does not duplicate
     * this request.
     */
    private fun requestAppSoConfig(){
        isLoading = true
        handler.removeMessages(MSG_RETRY_ASSET_API_REQUEST)
        TLog.i(TAG, "app version: "+ UserMgr.getInstance().appVersion)
        CoreNet.getInstance().postAsProfile("config/client_version_update_appso", null, object : INetCallback<AppSoPatchInfo> {
            override fun onResult(code: Int, msg: String, data: AppSoPatchInfo?) {
                try {
                    // Cleared before branching because downloadPatchZip returns at once while
                    // isLoading is true.
                    isLoading = false
                    if (code == 0 && data != null){
                        TLog.d(TAG, "get app so patch info suc")
                        appSoInfo = data

                        // No callback is sent in this case, and the failure is reported only when
                        // the remote flag is on.
                        if (data.fileUrl.isNullOrEmpty()){
                            TLog.i(TAG, "file url empty")
                            if(PBConfigMgr.getInstance().optBool("report_hotfix_app_so_get_api_optional", false)) {
                                HotfixAppSoReportMgr.reportAppSoApiEvent(0,
                                    "file empty",
                                    (System.currentTimeMillis() - stepTime).toString(),
                                    data.md5.toString()
                                )
                            }
                            return
                        }

                        // A revoke happens only when a patch for the current version is unzipped.
                        // The callback then receives the server data with the message
                        // "revoke_patch".
                        if (data.shouldRollbackFlag){

                            TLog.i(TAG, "receive revoke patch")

                            if (HotfixAppSoUtil.getHotfixAppSoPatchCurrentVersionUnzippedPath().isNotEmpty()){
                                TLog.i(TAG, "execute revoke")
                                HotfixAppSoReportMgr.reportAppSoApiEvent(0, "revoke patch", (System.currentTimeMillis() - stepTime).toString(), data.md5.toString())
                                HotfixAppSoUtil.revokePatch()
                                loadCallback(0, "revoke_patch", data)
                            }else{
                                HotfixAppSoReportMgr.reportAppSoApiEvent(0, "revoke patch ignore", (System.currentTimeMillis() - stepTime).toString(), data.md5.toString())
                                TLog.i(TAG, "no local patch need to revoke")
                            }
                            return
                        }

                        // If parsing fails, the error is reported with code -1 and the flow still
                        // goes on to the md5 check and the download.
                        if (data.ext !="" && data.ext !=null){

                            try {
                                //创建一个Type
                                val typeToken = object : com.google.gson.reflect.TypeToken<Ext>() {}.type
                                //解析
                                val ext: Ext = Gson().fromJson(data.ext, typeToken)
                                appSoInfo!!.extObj = ext
                                //保存扩展配置

                                MMKVUtil.encodeBool("stopDownloadAppSoWhenGameStart", appSoInfo!!.extObj?.stopDownloadAppSoWhenGameStart==1)
                                MMKVUtil.encodeInt("hotfixAppSoIncludeFlutterAssets", appSoInfo!!.extObj?.includeFlutterAssets?:0)


                            }catch (throwable: Throwable){
                                TLog.e(TAG, "parse data error "+throwable)
                                throwable.printStackTrace()
                                HotfixAppSoReportMgr.reportAppSoApiEvent(-1, throwable.message.toString(), (System.currentTimeMillis() - stepTime).toString(), data.md5.toString())
                            }


                        }



                        // 补丁文件完整且md5一致才跳过下载
                        if (HotfixAppSoUtil.isPatchFilesComplete() && !HotfixAppSoUtil.isPatchMd5Change(appSoInfo!!.md5)){
                            if(PBConfigMgr.getInstance().optBool("report_hotfix_app_so_get_api_optional", false)) {
                                HotfixAppSoReportMgr.reportAppSoApiEvent(0,
                                    "patch already exist local",
                                    (System.currentTimeMillis() - stepTime).toString(),
                                    data.md5.toString()
                                )
                            }
                            TLog.d(TAG, "patch not change, ignore")
                            return
                        }

                        HotfixAppSoReportMgr.reportAppSoApiEvent(0, "new patch start download", (System.currentTimeMillis() - stepTime).toString(), data.md5.toString())

                        downloadPatchZip()
                    } else{
                        TLog.e(TAG, "get app so patch info with err: "+code+ " "+msg)

                        // data may be null here, in which case the reported md5 is the string
                        // "null".
                        HotfixAppSoReportMgr.reportAppSoApiEvent(-3, msg, (System.currentTimeMillis() - stepTime).toString(), data?.md5.toString())

                        // onFailed is sent for each failed attempt before the next one is
                        // scheduled.
                        loadCallback(ERR_ASSETS_INFO, "get asset failed($code)", null)

                        //请求失败，延时重试
                        retryRequestAppSoConfig()
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    HotfixAppSoReportMgr.reportAppSoApiEvent(-4, throwable.message.toString(), (System.currentTimeMillis() - stepTime).toString(), data?.md5.toString())
                }
            }
        })
    }

    /**
     * The delay grows as 1000 * 4^n ms: the first retry waits 4000 ms, the second 16000 and the
     * third 64000. Once the count reaches the stored maximum, nothing more is scheduled until the
     * next checkBackDataAndDownload call.
     */
    private fun retryRequestAppSoConfig(){
        // 自动请求重置
        // 最大重试次数，超过次数则不会再自动请求，需要重新进入应用
        val retryDownloadAppSoPatchMaxCount = MMKVUtil.decodeInt(ConstKey.CONFIG_ARG_RETRY_DOWNLOAD_APP_SO_PATCH_MAX_COUNT_KEY, ConstKey.CONFIG_ARG_RETRY_DOWNLOAD_APP_SO_PATCH__MAX_COUNT_DEFAULT_VALUE)
        if (retryFetchApiCount < retryDownloadAppSoPatchMaxCount) {
            retryFetchApiCount++

            // 添加延时
            val delayTimeMillis: Double = 1000 * 4.0.pow(retryFetchApiCount.toDouble())
            TLog.i(TAG, "retry request asset api time: $retryFetchApiCount delay time:$delayTimeMillis")
            val message: Message = handler.obtainMessage(MSG_RETRY_ASSET_API_REQUEST)
            handler.sendMessageDelayed(message, delayTimeMillis.toLong())


        }
    }

    /**
     * A null info or an empty URL sends ERR_ASSETS_INFO through loadCallback, which also clears
     * isLoading.
     */
    private fun checkAppSoInfoValid(): Boolean{
        if (appSoInfo == null) {
            TLog.e(TAG, "downloadPatchZip: AppSoPatchInfox error")
            loadCallback(ERR_ASSETS_INFO, "assets error: AppSoPatchInfox obj null", null)
            return false
        } else if (appSoInfo!!.fileUrl!!.isEmpty()){
            TLog.e(TAG, "downloadPatchZip: appSoInfo error:file url empty")
            loadCallback(ERR_ASSETS_INFO, "assets error: file url is empty", null)
            return false
        }
        return true
    }

    /**
     * Checked once per buffer in the download loop, and checked again in loadCallback to turn a
     * late success into ERR_FORCE_QUIT.
     */
    private var forceQuit = false
    private var startTime: Long = 0
    private var stepTime: Long = 0
    /**
     * Called from the config response and from the retry handler. It reuses a complete file
     * already on disk, and otherwise resumes the download from the current length of that file.
     */
    private fun downloadPatchZip(){
        TLog.i(TAG, "start downloadPatchZip")
        if (isLoading) {
            TLog.i(TAG, "is downloading , return")
            return
        }
        handler.removeMessages(MSG_RETRY_DOWNLOAD)
        isLoading = true
        forceQuit = false

        // The failure callback has already cleared isLoading, so a later retry can get past the
        // guard above.
        if (!checkAppSoInfoValid()){
            TLog.e(TAG, "downloadPatchZip: appSoInfo error ${appSoInfo}")
            HotfixAppSoReportMgr.reportDownload(-1, "app so info not valid", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
            return
        }
        stepTime = System.currentTimeMillis()
        // 补丁zip下载路径（外部存储空间足够时优先使用外部存储）
        val outputPath: String? = getAppSoDownloadPath()

        // A null or empty path sends ERR_DOWNLOAD; nothing is retried.
        if (outputPath.isNullOrEmpty()){
            TLog.e(TAG, "getAppSoDownloadPath is null")
            HotfixAppSoReportMgr.reportDownload(-1, "outputPath error", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
            loadCallback(ERR_DOWNLOAD, "storage available but download path return null", null)
            return
        }
        val outFile = File(outputPath)

        // If the file already on disk matches both the expected size and the md5, the network is
        // skipped and the file goes straight to extraction.
        do{
            //文件已经存在，并且md5一致
            if (outFile.exists() && outFile.length() == (appSoInfo?.fileSize ?: 0L) && HotfixAppSoUtil.isFileMd5Valid(outFile, appSoInfo?.md5)){
                TLog.i(TAG, "assets file already downloaded")
                HotfixAppSoReportMgr.reportDownload(0, "file already exist", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
                appSoInfo!!.localZipPath = outputPath
                unzipAppSoFile(appSoInfo!!.localZipPath)
                return
            }

        }while (false)


        if (!appSoInfo?.fileUrl.isNullOrEmpty()) {
            TLog.i(TAG, "start downloadPatchZip url not empty , outFile is $outFile")

            //初始化文件，创建上级目录，后续才能创建文件
            if (outFile.parentFile != null) {

                outFile.parentFile!!.mkdirs()
            }
            var sum = 0
            // Opening in "rwd" mode creates the file if it is missing and writes content to
            // storage synchronously, so the length read below is 0 for a new file.
            val randomAccessFile = RandomAccessFile(outFile, "rwd")

            //已下载的长度，用于断点续传
            var startIndex: Long = 0
            if (outFile.exists()) {
                startIndex = randomAccessFile.length()
                sum += startIndex.toInt()
            }

            TLog.i(TAG, "start downloadPatchZip startIndex : $startIndex")


            var request: Request? = Request.Builder()
                .header("RANGE", "bytes=" + startIndex + "-" + appSoInfo!!.fileSize)
                .url(appSoInfo!!.fileUrl!!)
                .build()


            //设置OKhttp带有断点续传的功能
            OkHttpClient().newCall(request!!).enqueue(object : Callback {



                // loadCallback clears isLoading before the retry is scheduled, so the delayed
                // downloadPatchZip call can run.
                override fun onFailure(call: Call, e: IOException) {
                    HotfixAppSoReportMgr.reportDownload(-2, "net or api err", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())

                    loadCallback(ERR_DOWNLOAD, "download failed: " + e.message, null)
                    TLog.i(TAG, "OkHttpClient request onFailure")

                    retryDownload()
                }

                // Writes the body in 1024-byte chunks from startIndex onward, then checks the md5
                // of the whole file, including the part downloaded earlier.
                override fun onResponse(call: Call, response: Response) {

                    TLog.i(TAG, "onResponse : " + response.code())


                    //下载多少断多少，保存到文件
                    val bytes = ByteArray(1024)

                    val fileSize = appSoInfo!!.fileSize
                    var inputStream: InputStream? = null
                    try {
                        inputStream = response.body()?.byteStream()

                        var len: Int = inputStream!!.read(bytes)
                        // The seek is needed because the file already holds startIndex bytes and
                        // new data must follow them.
                        randomAccessFile.seek(startIndex)
                        while (len != -1) {

                            //用户强制退出时停止下载
                            if (forceQuit){
                                //正在下载文件，但用户强制退出
                                isLoading = false
                                HotfixAppSoReportMgr.reportDownload(-3, "force quit", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
                                return
                            }

                            randomAccessFile.write(bytes, 0, len)
                            sum += len
                            // One progress post per chunk, with the running total against the
                            // expected file size.
                            loadOnProgressCallback(sum, fileSize)
                            len = inputStream.read(bytes)
                        }


                        //文件下载完成后，自行进行md5校验
                        if (HotfixAppSoUtil.isFileMd5Valid(outFile, appSoInfo?.md5)) {
                            TLog.i(TAG, "download assets file finished, unziping...")
                            HotfixAppSoReportMgr.reportDownload(0, "", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
                            appSoInfo!!.localZipPath = outputPath
                            unzipAppSoFile(appSoInfo!!.localZipPath)


                        } else {
                            TLog.i(TAG, "download assets file finished, but md5 not match")
                            HotfixAppSoReportMgr.reportDownload(-3, "md5 not match", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
                            loadCallback(ERR_MD5, "md5 invalid", null)
                            outFile.delete()

                        }


                    } catch (throwable: Throwable) {
                        TLog.e(TAG, "download err", throwable)
                        HotfixAppSoReportMgr.reportDownload(-4, response.code().toString()+throwable.message, (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
                        loadCallback(ERR_DOWNLOAD, "download with exception: " + throwable.message, null)

                        //处理其他异常情况下，下载失败重试
                        retryDownload()

                    } finally {
                        //释放缓冲
                        try {
                            // Runs after unzipAppSoFile has returned, because extraction happens
                            // inside the try block on this same thread.
                            isLoading = false
                            inputStream?.close()
                            randomAccessFile.close()
                        } catch (throwable: Throwable) {
                            TLog.e(TAG, "io close stream err", throwable)
                            loadCallback(ERR_IO, throwable.message ?: "io exception", null)
                        }
                    }
                }
            })

        } else {
            TLog.e(TAG, "downloadPatchZip file url is empty")
            loadCallback(ERR_EMPTY_URL, "asset url is empty", null)
        }
    }

    /**
     * Uses the same 4000, 16000, 64000 ms backoff and the same stored maximum as
     * retryRequestAppSoConfig, but with its own counter.
     */
    private fun retryDownload(){
        //  自动下载重置
        //  最大重试次数，超过次数则不会再自动下载，需要重新进入应用
        val retryDownloadAppSoPatchMaxCount = MMKVUtil.decodeInt(ConstKey.CONFIG_ARG_RETRY_DOWNLOAD_APP_SO_PATCH_MAX_COUNT_KEY, ConstKey.CONFIG_ARG_RETRY_DOWNLOAD_APP_SO_PATCH__MAX_COUNT_DEFAULT_VALUE)
        if (retryDownloadCount < retryDownloadAppSoPatchMaxCount) {
            retryDownloadCount++

            // 添加延时
            val delayTimeMillis: Double = 1000 * 4.0.pow(retryDownloadCount.toDouble())
            TLog.i(TAG, "retry download time: $retryDownloadCount delay time:$delayTimeMillis")
            val message: Message = handler.obtainMessage(MSG_RETRY_DOWNLOAD)
            handler.sendMessageDelayed(message, delayTimeMillis.toLong())

        }
    }

    // 获取AppSo下载目录
    private fun getAppSoDownloadPath(): String?{

        if (appSoInfo?.fileUrl?.isEmpty() == true) {
            return null
        }
        val zipFileName = appSoInfo?.fileUrl?.substring(appSoInfo?.fileUrl?.lastIndexOf("/")?.plus(1)!!)
        if (zipFileName.isNullOrEmpty()){
            TLog.e(TAG, "zipFileName is null")
            return null
        }

        //优先使用EXTERNAL存储
        val externalFilesDirPath = if (isExternalStorageAvailable(1)) context.getExternalFilesDir("hotfix_app_so")?.absolutePath else null
        val outputPath = externalFilesDirPath ?: PathUtils.getDataDirectory(context)
        TLog.i(TAG, "getZipDownloadPath $outputPath")
        return outputPath + File.separator + "zip" + File.separator + Const.REVISION + "_" + zipFileName
    }

    // 获取存储信息，外部可用空间是否大于 multiple 倍 zip压缩包大小
    private fun isExternalStorageAvailable(multiple: Int): Boolean {
        val fileSize = appSoInfo?.fileSize?:0

        val availableSpace = MeemoUtil.getAvailableExternalStorageSize(context.getExternalFilesDir(null)?.absolutePath)
        return availableSpace > fileSize * multiple
    }


    //解压缩到指定文件下
    private fun unzipAppSoFile(patchFilePath: String?) {
        // This early exit only reports the problem; no callback is sent.
        if (appSoInfo == null || appSoInfo!!.md5 == null || patchFilePath == "") {
            TLog.e(TAG, "unzip file fail")
            HotfixAppSoReportMgr.reportUnzip(-1, "appsoinfo not valid", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
            return
        }

        var objZipFile: ZipFile? = null
        try {
            // An unchanged, complete patch is reported as success again, using the stored path for
            // the current version.
            if ( HotfixAppSoUtil.isPatchFilesComplete() && !HotfixAppSoUtil.isPatchMd5Change(appSoInfo!!.md5)) {
                TLog.d(TAG, "already prepared..")
                HotfixAppSoReportMgr.reportUnzip(0, "already unzipped", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
                appSoInfo!!.localUnzipPath = HotfixAppSoUtil.getHotfixAppSoPatchCurrentVersionUnzippedPath()
                loadCallback(0, "successfully decompressed before", appSoInfo!!)
                return
            }

            stepTime = System.currentTimeMillis()

            val localPatchUnzipFinalPath: String? = "${HotfixAppSoUtil.getUnzipParentDirPath(context)}/${appSoInfo!!.md5}"

            TLog.d(TAG, "final localPatchUnzipFinalPath: $localPatchUnzipFinalPath")
            if (localPatchUnzipFinalPath == null){
                HotfixAppSoReportMgr.reportUnzip(-1, "unzip path return null", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
                loadCallback(ERR_UNZIP_PATH_NULL, "assets file download but unzip path return null", null)
                return
            }

            val destDir = File(localPatchUnzipFinalPath)
            // The directory is wiped first so files from a half-finished earlier extraction do not
            // mix with the new ones.
            FileUtil.deleteFile(destDir)
            if (!destDir.exists()) {
                destDir.mkdirs()
            }

            var strError = ""
            var unzipOk = true

            objZipFile = ZipFile(patchFilePath)
            val zipEntries = objZipFile.entries()
            val buffer = ByteArray(2048)
            while (zipEntries.hasMoreElements()) {

                val entry = zipEntries.nextElement()
                val zipEntryFileName = entry.name
                //防止 路径穿越漏洞
                if (zipEntryFileName != null) {
                    val canonicalPath = File(localPatchUnzipFinalPath, zipEntryFileName).canonicalPath
                    // The separator is appended so that a sibling directory such as "<md5>x" does
                    // not pass the prefix test. The exception reaches the outer catch, which sends
                    // ERR_UNZIP and deletes the directory.
                    if (!canonicalPath.startsWith(destDir.canonicalPath + File.separator)) {
                        HotfixAppSoReportMgr.reportUnzip(-1, "SecurityException", (System.currentTimeMillis() - stepTime).toString(), appSoInfo?.md5.toString())
                        throw SecurityException("Illegal this: $zipEntryFileName")
                    }
                }
                // Entries with an empty name or "__MACOSX" in their path are skipped.
                if (zipEntryFileName.isEmpty() || zipEntryFileName.contains("__MACOSX")) {
                    continue
                }

                val zipEntryFile = File(localPatchUnzipFinalPath, zipEntryFileName)

                //有可能是文件夹，直接创建
                if (entry.isDirectory) {
                    // A directory entry only creates its folder; nothing is written for it.
                    zipEntryFile.mkdir()
                    continue
                }

                val inputStream = objZipFile.getInputStream(entry)
                val bin = BufferedInputStream(inputStream)
                val out: OutputStream = FileOutputStream(zipEntryFile)

                var len = bin.read(buffer)
                while (len != -1) {
                    out.write(buffer, 0, len)
                    len = bin.read(buffer)
                }

                out.flush()

                //关闭数据流
                try {
                    bin.close()
                    out.close()
                    inputStream.close()
                } catch (throwable: Throwable) {
                    TLog.e(TAG, "unzip err", throwable)
                    unzipOk = false
                    strError = throwable.message ?: ""
                    break
                }

            }

            HotfixAppSoReportMgr.reportUnzip(if (unzipOk) 0 else -1, "", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
            if (!unzipOk) {
                //解压失败
                loadCallback(ERR_UNZIP, "unzip err: $strError", null)
                return
            }


            TLog.i(TAG, "unzip file done")

            //解压完成，删除zip文件
            appSoInfo!!.localZipPath?.let { File(it).delete() }

            //存储本次的版本路径
            appSoInfo!!.localUnzipPath = localPatchUnzipFinalPath

            //保存补丁md5、解压路径与补丁版本
            MMKVUtil.encodeString("hotfixAppSoZipMD5", appSoInfo!!.md5)
            // These saved values are what getUnzippedHotfixAppSoConfig and the completeness checks
            // read on a later start.
            HotfixAppSoUtil.getHotfixAppSoVersionUnzipKey().let { MMKVUtil.encodeString(it, localPatchUnzipFinalPath) }
            val hotfixAppSoVersion = appSoInfo!!.extObj?.hotfixAppSoVersion?:""
            MMKVUtil.encodeString("hotfix_app_so_version", hotfixAppSoVersion)
            loadCallback(0, "new_patch", appSoInfo!!)

        } catch (throwable: Throwable) {
            HotfixAppSoReportMgr.reportUnzip(-3, throwable.message ?: "", (System.currentTimeMillis()- stepTime).toString(), appSoInfo?.md5.toString())
            TLog.e(TAG, "unzip assets file err: ", throwable)


            loadCallback(ERR_UNZIP, "unzip failed", null)

            try {
                //尝试删除临时文件（可能还未创建）
                val unzipDirPath = "${HotfixAppSoUtil.getUnzipParentDirPath(context)}/${appSoInfo!!.md5}"
                FileUtil.deleteFile(File(unzipDirPath))
            } catch (deleteThrowable: Throwable) {
                TLog.e(TAG, "delete localPatchUnzipTempPath error: ", deleteThrowable)
            }
        } finally {
            objZipFile?.close()
            //清理其他版本遗留的解压路径记录
            TLog.i(TAG, "clean stale version info")
            // Removes every key containing that name except the current version's key, so only one
            // unzip-path record remains.
            MMKVUtil.removeKeyContains{it.contains("hotfix_app_so_version_unzipped") && it != HotfixAppSoUtil.getHotfixAppSoVersionUnzipKey()}

        }
    }

    //停止重试并中断正在进行的下载
    fun quitByAutoConfig(){
        handler.removeMessages(MSG_RETRY_ASSET_API_REQUEST)
        handler.removeMessages(MSG_RETRY_DOWNLOAD)

        if (isLoading){
            TLog.d(TAG, "quit hotfix app so ByAutoConfig")
            forceQuit = true
            isLoading = false
        }else{
            TLog.i(TAG, "quit hotfix app return , not in loading")
        }

    }

    /**
     * Builds a result from stored values only, with no URL, when the patch files are complete;
     * otherwise it returns null.
     */
    private fun getUnzippedHotfixAppSoConfig():AppSoPatchInfo?{
        if (HotfixAppSoUtil.isPatchFilesComplete()) {

            val appSoPatchInfo = AppSoPatchInfo()
            appSoPatchInfo.localUnzipPath = HotfixAppSoUtil.getHotfixAppSoPatchCurrentVersionUnzippedPath()

            appSoPatchInfo.extObj = Ext()
            appSoPatchInfo.extObj?.includeFlutterAssets = MMKVUtil.decodeInt("hotfixAppSoIncludeFlutterAssets")
            appSoPatchInfo.md5 = MMKVUtil.decodeString("hotfixAppSoZipMD5")
            return  appSoPatchInfo
        }

        return null

    }


    //use callback
    private fun loadCallback(code: Int, msg: String?, assets: AppSoPatchInfo?) {
        isLoading = false
        if (forceQuit && code == 0){
            loadCallback(ERR_FORCE_QUIT, "download success but user cancer", null)
            return
        }
        handler.post {
            for (callback in callbacks) {
                val msgStr = msg ?: ""
                if (code == 0) {
                    callback.onSuccess(assets!!, msgStr)
                } else {
                    callback.onFailed(code, msgStr)
                }
            }
        }

        HotfixAppSoReportMgr.reportProcessPatchEvent(code, msg?:"", assets?.md5.toString())

    }

    //download progress callback
    private fun loadOnProgressCallback(nowSize: Int, total: Long) {
        handler.post {
            for (callback in callbacks) {
                callback.onProgress(nowSize, total)
            }
        }
    }
}
