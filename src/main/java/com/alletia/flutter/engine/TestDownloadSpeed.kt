/*
 * Downloads a given URL once to time it and reports the duration and outcome as a
 * "test_downloaded" event. The body is streamed into a temp file in the external "tmp" directory,
 * renamed, and then the whole directory is deleted. A URL that completed successfully is kept in
 * MMKV under "tested", so a later call with the same URL returns at once. stepTime and
 * hasEnteredClub are shared between download, its background callback and reportDownload, which
 * tags each report "entered" or "not_entered" depending on whether setEnterClub ran first.
 */
package com.alletia.flutter.engine

import android.content.Context
import android.webkit.URLUtil
import com.alletia.common.log.TLog
import com.alletia.meemo.utils.FileUtil
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.report.ReportUtil
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object TestDownloadSpeed {
    private const val testDownloaded = "tested"
    private const val tag = "TestDownloadSpeed"
    fun setEnterClub(){
        try{
            enterClubTime = System.currentTimeMillis()
            hasEnteredClub = true
        }catch(e:Throwable){
            TLog.e(tag, e.message ?: "", e)
        }
    }

    /**
     * Returns null when the external files directory for "tmp" is not available.
     */
    internal fun getDownloadPath(ctx: Context): String? {
        return ctx.getExternalFilesDir("tmp")?.absolutePath
    }

    /**
     * Start time of the latest download call; every reported duration is measured from it.
     */
    private var stepTime = 0L
    private var hasEnteredClub = false
    private var enterClubTime = 0L

    fun download(context: Context, url: String) {
        try {
            // Skips only when this exact URL is the one stored after an earlier success.
            if(MMKVUtil.decodeString(testDownloaded) == url) {
                TLog.d(tag,"has test download")
                return
            }
            stepTime = System.currentTimeMillis()
            val request = Request.Builder().url(url).build()
            val call = OkHttpClient().newCall(request)
            // enqueue returns immediately, and the callbacks below run on an OkHttp worker thread.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // A network failure is only logged and produces no report.
                    TLog.i(tag, "OkHttpClient request onFailure")
                }

                override fun onResponse(call: Call, response: Response) {
                    lateinit var inputStream: InputStream
                    val outDir = File(getDownloadPath(context))
                    // Clears the directory first so files left from earlier runs do not stay
                    // behind.
                    FileUtil.deleteFile(outDir)
                    outDir.mkdirs()
                    val name = URLUtil.guessFileName(url, null, null)
                    val outFile = File(outDir, name)
                    TLog.i(
                        tag, "onResponse : " + response.code() +
                                "  tid: " + Thread.currentThread().id
                    )
                    val buffer = ByteArray(4096)
                    var len: Int
                    var sum = 0
                    // Writing to a temp file and renaming it means outFile only appears after the
                    // whole body is written.
                    val tmpFile = File.createTempFile("test", ".zip", outFile.parentFile)
                    val fos = BufferedOutputStream(FileOutputStream(tmpFile))
                    try {
                        inputStream = response.body()!!.byteStream()
                        // read returns -1 at end of stream; sum counts the bytes written and is
                        // only logged.
                        while (inputStream.read(buffer).also { len = it } != -1) {
                            fos.write(buffer, 0, len)
                            sum += len
                        }
                        fos.flush()
                        TLog.d(
                            tag, "renameSuc: " + tmpFile.renameTo(outFile) + " sum:" + sum +
                                    " outFile:" + outFile + " tmpFile:" + tmpFile +
                                    ", test file will be deleted"
                        )
                        reportDownload(0, "sucess")
                        // The URL is stored only after success, so a failed attempt is retried on
                        // the next call.
                        MMKVUtil.encodeString(testDownloaded, url)
                        FileUtil.deleteFile(outDir)
                    } catch (e: Throwable) {
                        TLog.e(tag, "download err", e)
                        // Code -2 marks a failure while streaming, with the HTTP status code
                        // prefixed to the message.
                        reportDownload(-2, response.code().toString() + e.message)
                    } finally {
                        // If body() failed before inputStream was assigned, this close throws and the
                        // error is ignored.
                        try {
                            inputStream.close()
                        } catch (ignored: Throwable) {}
                        try {
                            fos.close()
                        } catch (ignored: Throwable) {}
                    }
                }
            })
        } catch (e: Throwable) {
            TLog.e(tag, "", e)
            // Code -3 marks a failure before the request is enqueued, for example an invalid URL
            // rejected by Request.Builder.url.
            reportDownload(-3, e.message ?: "")
        }
    }

    internal fun reportDownload(code: Int, msg: String) {
        val extra = if (hasEnteredClub) "entered" else "not_entered"
        ReportUtil.reportEvent(
            "ei",
            mapOf(
                "name" to "test_downloaded", "duration" to (System.currentTimeMillis() - stepTime).toString(),
                "code" to code.toString(), "desc" to msg, "extra" to extra
            )
        )
    }
}
