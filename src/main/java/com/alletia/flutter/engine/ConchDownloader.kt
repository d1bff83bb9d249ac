/*
 * Fetches patch metadata from the server, but only in builds with CONCH_MODE set, and keeps a
 * local copy of the patch under the app's external "conch" directory. A response with a rollback
 * flag or an empty URL turns the feature off and deletes that directory. Otherwise the archive is
 * downloaded into a zip named by its md5, verified, and unzipped into a folder with the same md5
 * name. The enable flag and the md5 are persisted in MMKV. init must run before any call that
 * touches storage. stepTime, isDownLoading and stopDownloadTaskTag are shared between the caller
 * and the OkHttp callback thread, and each step is timed into a report event.
 */
package com.alletia.flutter.engine

import android.annotation.SuppressLint
import android.content.Context

import com.alletia.common.log.TLog
import com.alletia.flutter.im.BuildConfig
import com.alletia.meemo.utils.FileUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Enumeration
import java.util.HashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

@SuppressLint("StaticFieldLeak")
object ConchDownloader {
    /**
     * MMKV key for the enable flag. It is set true on a usable response, false on rollback, and to
     * the unzip result after a verified download.
     */
    private val conchOn = "conch_on"
    /**
     * MMKV key that stores the patch md5 after an md5-verified download, whatever the unzip result
     * was.
     */
    private val conchMd5 = "conch_md5"
    private val tag: String = "ConchDownloader"

    /**
     * lateinit, so any storage call made before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    /**
     * Start time of the current timed step. Download and unzip reset it, and the report methods
     * subtract it from the current time, so the first get_conch_info duration is measured from
     * object initialization.
     */
    private var stepTime = System.currentTimeMillis()

    /**
     * The context is only used to resolve getExternalFilesDir.
     */
    fun init(context: Context) {
        this.context = context
    }

    fun getPatchInfo() {
        if (!BuildConfig.CONCH_MODE) {
            TLog.i(tag, "non conch mode, version: ${UserMgr.getInstance().appVersion}")
            return
        }

        CoreNet.getInstance()
            .post("config/client_version_update",
                null,
                object : INetCallback<PatchInfo> {
                    override fun onResult(code: Int, msg: String, datas: PatchInfo?) {
                        val report = HashMap<String, String>()
                        report["name"] = "get_conch_info"
                        report["duration"] = (System.currentTimeMillis() - stepTime).toString()
                        // The report code is -1001 when the server code is nonzero, the data is
                        // null or the URL is empty, and 0 otherwise. For example, code 0 with an
                        // empty fileUrl reports -1001 and still goes through the disable branch
                        // below.
                        report["code"] = when {
                            code != 0 || datas == null || datas.fileUrl.isEmpty() -> {
                                -1001
                            }
                            else -> {
                                0
                            }
                        }.toString()
                        report["desc"] = msg
                        // When datas is null this records the literal string "null".
                        report["extra"] = datas?.fileUrl.toString()
                        ReportUtil.reportEvent("ei", report)

                        TLog.d(tag, "conch update data: $datas")
                        if (datas == null) {
                            TLog.e(tag, "get patch file error:code:$code msg:$msg")
                            return
                        }

                        // Rollback or an empty URL asks any running download to stop, turns the
                        // flag off and removes the whole download directory.
                        if (datas.shouldRollbackFlag || datas.fileUrl.isEmpty()) {
                            TLog.e(tag, "disable conch")
                            stopDownloadTask()
                            MMKVUtil.encodeBool(conchOn, false)
                            FileUtil.deleteFile(File(getDownloadPath()))
                        } else {
                            MMKVUtil.encodeBool(conchOn, true)
                            // Only one download runs at a time, and a response that arrives during
                            // a download is dropped, not queued.
                            if (!isDownLoading) {
                                downloadAssetsFile(datas)
                            } else {
                                TLog.d(tag, "now is DownLoading, wait current task finish")
                            }
                        }
                    }
                })
    }

    /**
     * Returns false whenever the patch or its md5 is null. Otherwise it compares the md5 with the
     * digest that FileUtil computes for the file.
     */
    private fun isAssetFileMd5Valid(file: File, patchInfo: PatchInfo?): Boolean =
        patchInfo?.md5 != null && patchInfo.md5 == FileUtil.getFileMd5(file)

    /**
     * Returns null when the external files directory cannot be obtained.
     */
    private fun getDownloadPath(): String? {
        return context.getExternalFilesDir("conch")?.absolutePath
    }

    /**
     * Resolves <downloadPath>/<md5> and creates it if it is missing, so even a read-only check
     * through this method leaves the folder behind.
     */
    private fun getUnzipOutputPath(md5: String?): String {
        val downloadPath = getDownloadPath()
        return File(downloadPath, md5).run {
            if (!this.exists()) {
                this.mkdirs()
            }
            return this.absolutePath
        }
    }

    /**
     * Set by stopDownloadTask and polled once per buffer in onResponse. It is reset to false when
     * a download starts.
     */
    private var stopDownloadTaskTag = false
    /**
     * True from the time a request is enqueued until its callback finishes, and gates new
     * downloads in getPatchInfo.
     */
    private var isDownLoading = false

    /**
     * Does nothing when no download is running. Otherwise the read loop exits before its next
     * write.
     */
    private fun stopDownloadTask() {
        TLog.d(tag, "try to stop download task")
        if (isDownLoading) {
            stopDownloadTaskTag = true
        }
    }

    private fun downloadAssetsFile(patchInfo: PatchInfo) {
        stepTime = System.currentTimeMillis()

        val assetsPath = getDownloadPath()
        if (assetsPath == null) {
            TLog.i(tag, "storage available but download path return null")
            return
        }
        val outFile = File(assetsPath, "${patchInfo.md5}.zip")
        // True when the md5-named folder exists. Because getUnzipOutputPath creates that folder,
        // an earlier unzip attempt is enough to make this true.
        val cacheValid = File(assetsPath, "${patchInfo.md5}").exists()
        // The zip is reused only if it exists, its length equals fileSize, its md5 matches and the
        // folder exists. For example, a matching zip without the folder is downloaded again.
        if (outFile.exists()
            && outFile.length() == patchInfo.fileSize.toLong()
            && isAssetFileMd5Valid(outFile, patchInfo)
            && cacheValid
        ) {
            TLog.i(tag, "conch file already downloaded")
            patchInfo.zipPath = outFile.absolutePath
            unzipAssetsFile(patchInfo)
            return
        }

        TLog.i(tag, "start download conch file cacheValid: $cacheValid outFile len:${outFile.length()}")

        // The parent must exist before createTempFile writes into it.
        outFile.parentFile?.mkdirs()

        val okHttpClient = OkHttpClient()
        val request = Request.Builder()
            .url(patchInfo.fileUrl)
            .build()
        // Runs before the download so that only this patch's files and the kept names remain in
        // the directory.
        cleanStalePatch(patchInfo.md5)
        // Both flags are set before enqueue so that a getPatchInfo call in the meantime sees the
        // download as running and does not start another.
        isDownLoading = true
        stopDownloadTaskTag = false
        okHttpClient.newCall(request).enqueue(object : Callback {
            // A network failure clears the running flag and reports code -1.
            override fun onFailure(call: Call, e: IOException) {
                isDownLoading = false
                reportDownload(-1, "net or api err")
                TLog.i(tag, "OkHttpClient request onFailure")
            }

            override fun onResponse(call: Call, response: Response) {
                TLog.i(tag, "onResponse : ${response.code()}  tid: ${Thread.currentThread().id}")
                var bodyStream: InputStream? = null
                val buf = ByteArray(4096)
                // The temp file sits in the same directory as outFile, so renameTo moves it in
                // place, and outFile only appears once every byte has been written.
                val tmpFile = File.createTempFile("conch", ".zip", outFile.parentFile)
                val out = BufferedOutputStream(FileOutputStream(tmpFile))
                try {
                    bodyStream = response.body()?.byteStream()
                    val inputStream = bodyStream!!
                    var len = inputStream.read(buf)
                    var sum = len
                    while (len != -1) {
                        // On stop the method returns from inside try, so finally still closes the
                        // streams and clears the flag. The partial temp file is never renamed.
                        if (stopDownloadTaskTag) {
                            TLog.d(tag, "download task is stopped")
                            isDownLoading = false
                            return
                        }
                        out.write(buf, 0, len)
                        len = inputStream.read(buf)
                        sum += len
                    }
                    out.flush()

                    // The rename outcome is reported as 0 or 1, and the md5 check below runs on
                    // outFile either way.
                    val renameSuc = tmpFile.renameTo(outFile)
                    reportDownload(if (renameSuc) 0 else 1, "")
                    TLog.d(tag, "renameSuc: $renameSuc sum:$sum outFile:$outFile tmpFile:$tmpFile")

                    // An md5 mismatch deletes the zip and leaves both MMKV values untouched.
                    if (isAssetFileMd5Valid(outFile, patchInfo)) {
                        TLog.i(tag, "download assets file finished, unziping...")
                        patchInfo.zipPath = outFile.absolutePath
                        val unzipResult = unzipAssetsFile(patchInfo)
                        TLog.i(tag, "unzip result:$unzipResult")
                        // The enable flag becomes the unzip outcome, which overrides the true
                        // written in getPatchInfo.
                        MMKVUtil.encodeBool(conchOn, unzipResult)
                        MMKVUtil.encodeString(conchMd5, patchInfo.md5)
                    } else {
                        TLog.i(tag, "download assets file finished, but md5 not match")
                        outFile.delete()
                    }
                } catch (t: Throwable) {
                    TLog.e(tag, "download err", t)
                    isDownLoading = false
                    val msg = response.code().toString() + t.message
                    reportDownload(-2, msg)
                } finally {
                    isDownLoading = false
                    try {
                        bodyStream?.close()
                        out.close()
                    } catch (t: Throwable) {
                        TLog.e(tag, "io close stream err", t)
                    }
                }
            }
        })
    }

    /**
     * Deletes every entry in the download directory whose path does not end with md5, md5.zip,
     * "debug" or ".json". For example, with md5 "abc" the entries "abc", "abc.zip" and "x.json"
     * are kept, while "old.zip" and a leftover "conch123.zip" are deleted. Failures, including a
     * missing directory, are logged and swallowed.
     */
    private fun cleanStalePatch(md5: String) {
        try {
            val patchsDir = getDownloadPath()
            val patchArr = File(patchsDir).listFiles()!!
            patchArr.forEach {
                val path = it.absolutePath
                if (!path.endsWith(md5) &&
                    !path.endsWith("$md5.zip") &&
                    !path.endsWith("debug") &&
                    !path.endsWith(".json")
                ) {
                    TLog.d(tag, "delete stale file $path")
                    FileUtil.deleteFile(it)
                }
            }
        } catch (t: Throwable) {
            TLog.e(tag, "clean stale patch failed", t)
        }
    }

    /**
     * Returns true when the assets are already prepared or every entry has been extracted. It
     * returns false on a stream-close error or on any exception, and the zip is always closed in
     * finally.
     */
    private fun unzipAssetsFile(patchInfo: PatchInfo): Boolean {
        var zipFile: ZipFile? = null
        return try {
            // This early return sends no unzip report and does not reset stepTime.
            if (isConchAssetsPrepared(patchInfo)) {
                TLog.e(tag, "conch unzipped, skip")
                return true
            }

            stepTime = System.currentTimeMillis()
            val unzipOutputPath = getUnzipOutputPath(patchInfo.md5)
            if (unzipOutputPath == null) {
                TLog.e(tag, "assets file download but unzip path return null")
                return false
            }

            var fileinputStream: InputStream?
            var inputStream: InputStream?
            val buffer = ByteArray(2048)
            var outputStream: OutputStream?
            var zipEntry: ZipEntry?
            var innerFile: File?
            var readLength: Long
            var errMsg = ""
            var unzipErr = false

            val unzipFolderFile = File(unzipOutputPath)
            // Deletes the folder and creates it again, so no files from an earlier partial
            // extraction remain.
            FileUtil.deleteFile(unzipFolderFile)
            if (!unzipFolderFile.exists()) {
                unzipFolderFile.mkdirs()
            }

            TLog.i(tag, "start unzip file ${patchInfo.zipPath} ...")
            zipFile = ZipFile(patchInfo.zipPath)
            var zipEntryEnumeration: Enumeration<*> = zipFile.entries()
            while (zipEntryEnumeration.hasMoreElements()) {
                zipEntry = zipEntryEnumeration.nextElement() as ZipEntry
                val innerFileName = zipEntry.getName()
                // Entries with empty names and macOS metadata entries are skipped.
                if (innerFileName.isEmpty() || innerFileName.contains("__MACOSX")) {
                    continue
                }
                innerFile = File(unzipOutputPath, innerFileName)
                // Directory entries use mkdir, not mkdirs. A file entry is written directly, so
                // its parent must already exist as the root or from an earlier directory entry, or
                // FileOutputStream throws into the outer catch.
                if (zipEntry.isDirectory()) {
                    innerFile.mkdir()
                } else {
                    // Reject entries that resolve outside the output directory
                    val fileName = File(unzipOutputPath, innerFileName).canonicalPath
                    if (!fileName.startsWith(unzipFolderFile.canonicalPath + File.separator)) {
                        throw SecurityException("Illegal this: $innerFileName")
                    }
                    fileinputStream = zipFile.getInputStream(zipEntry)
                    inputStream = BufferedInputStream(fileinputStream)
                    outputStream = FileOutputStream(innerFile)
                    readLength = inputStream.read(buffer).toLong()
                    while (readLength != -1L) {
                        outputStream.write(buffer, 0, readLength.toInt())
                        readLength = inputStream.read(buffer).toLong()
                    }
                    outputStream.flush()

                    // A failure while closing stops extraction and marks the whole unzip as
                    // failed.
                    try {
                        inputStream.close()
                        outputStream.close()
                        fileinputStream.close()
                    } catch (t: Throwable) {
                        TLog.e(tag, "unzip err", t)
                        unzipErr = true
                        errMsg = t.message ?: ""
                        break
                    }
                }
            }
            // Reports 0 on success and -1 after a close failure.
            reportUnzip(if (unzipErr) -1 else 0, "")

            if (unzipErr) {
                TLog.e(tag, "unzip err: $errMsg")
                false
            } else {
                TLog.i(tag, "unzip file done")
                true
            }
        } catch (t: Throwable) {
            reportUnzip(-2, t.message ?: "")
            TLog.e(tag, "unzip assets file err: ", t)
            false
        } finally {
            zipFile?.close()
        }
    }

    /**
     * Prepared means the md5 folder exists and holds both conch_result_main.dat and
     * page_config.json.
     */
    private fun isConchAssetsPrepared(patchInfo: PatchInfo): Boolean {
        val unzipOutputPath = getUnzipOutputPath(patchInfo.md5)
        val unzipFolderFile = File(unzipOutputPath)
        val unzipFolderFileValid = unzipFolderFile.exists()
        var conchFileExists = File(unzipFolderFile, "conch_result_main.dat").exists()
        val configFileExists = File(unzipFolderFile, "page_config.json").exists()
        return unzipFolderFileValid && conchFileExists && configFileExists
    }

    /**
     * The duration is measured from stepTime, which downloadAssetsFile set when the download step
     * began.
     */
    private fun reportDownload(code: Int, msg: String) {
        ReportUtil.reportEvent("ei", mapOf(
            "name" to "conch_downloaded",
            "duration" to (System.currentTimeMillis() - stepTime).toString(),
            "code" to code.toString(),
            "desc" to msg
        ))
    }

    /**
     * The duration is measured from stepTime, which unzipAssetsFile reset before extraction,
     * except when the prepared check skipped it.
     */
    private fun reportUnzip(code: Int, msg: String) {
        ReportUtil.reportEvent("ei", mapOf(
            "name" to "conch_unzip",
            "duration" to (System.currentTimeMillis() - stepTime).toString(),
            "code" to code.toString(),
            "desc" to msg
        ))
    }

}
