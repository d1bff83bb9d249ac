/*
 * Compresses a video on a background thread after checking the policy, the device and the source
 * video against thresholds. It reports progress, success or failure to a listener and to a Flutter
 * method channel, always on the main thread. One shared instance comes from getInstance, and
 * initialize supplies the policy, device info and channel before use. startCompress clears old
 * output, checks its input and picks a cache directory with room. It then runs
 * isCompressPolicyValid and isMatchCompressPolicy and hands a VideoProcessor built by
 * createVideoProcessor to a worker thread. videoInfo is shared state: isMatchCompressPolicy fills
 * it and every success or failure callback receives it.
 */
package com.alletia.meemo.plugins.video_processer.compress

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.alletia.meemo.plugins.video_processer.compress.bean.VideoCompresserPolicy
import com.alletia.meemo.plugins.video_processer.compress.util.FileUtil
import com.alletia.meemo.plugins.video_processer.compress.util.VCLogUtil
import com.alletia.meemo.plugins.video_processer.compress.util.VideoUtil
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.math.ceil
import kotlin.math.max

/**
 * 负责压缩视频，压缩在子线程执行，所有回调都切换到主线程返回
 */
class VideoCompresserManager private constructor(context: Context) {
    /**
     * Holds a policy built with the no-argument constructor until initialize replaces it, so
     * isCompressPolicyValid judges whatever defaults that constructor sets.
     */
    private var policy: VideoCompresserPolicy = VideoCompresserPolicy()
    /**
     * Falls back to the given context when applicationContext is null.
     */
    private val appContext = context.applicationContext ?: context
    private var deviceBaseInfo = DeviceBaseInfo()
    private var methodChannel: MethodChannel? = null

    companion object {
        private const val tag = "VideoCompresserManager"

        @Volatile
        private var instance: VideoCompresserManager? = null
        /**
         * Double-checked locking: the fast path reads the volatile field without locking, and the
         * synchronized recheck lets only one racing thread construct. Later calls return the first
         * instance whatever context they pass.
         */
        fun getInstance(context: Context): VideoCompresserManager {
            instance?.let {
                return it
            }
            synchronized(VideoCompresserManager::class.java) {
                if (instance == null) {
                    instance = VideoCompresserManager(context.applicationContext)
                }
            }
            return instance!!
        }
    }


    /**
     * Bound to the main looper so callbacks raised on the worker thread can be posted there.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * Replaces all three settings at once. createVideoProcessor reads policy on the worker thread,
     * so a call made while a task runs can change the values that task uses.
     */
    fun initialize(
        policy: VideoCompresserPolicy,
        deviceBaseInfo: DeviceBaseInfo,
        methodChannel: MethodChannel?
    ) {
        this.policy = policy
        this.deviceBaseInfo = deviceBaseInfo
        this.methodChannel = methodChannel
    }

    /**
     * Cleared at the start of each startCompress and shared by every task of this single instance.
     */
    private val videoInfo = HashMap<String, String>()

    /**
     * Returns as soon as the worker thread starts, so results arrive only through the listener and
     * the channel. Checks that fail before the thread starts report inline when called on the main
     * thread.
     */
    fun startCompress(
        taskId: String?,
        path: String?,
        compresserListener: CompresserListener?
    ) {
        videoInfo.clear()

        var compressFile: File? = null
        try {
            // Removes compress_video directories, with their files, from earlier runs.
            deleteVideoCompressDir()

            // A null task id is reported as an empty string.
            if (taskId.isNullOrEmpty() || path.isNullOrEmpty()) {
                handleFail(
                    taskId ?: "", VideoCompresserConstants.ERRCODE_INVALID_PARAM, "path:$path",
                    compresserListener
                )
                return
            }

            if (!File(path).exists()) {
                handleFail(
                    taskId, VideoCompresserConstants.ERRCODE_SRC_NOT_EXIST, "path:$path",
                    compresserListener
                )
                return
            }

            // A directory path yields size 0, so any free-space check below passes for it.
            val fileSize = File(path).run {
                if (isFile) {
                    length()
                } else {
                    0L
                }
            }

            if (VCLogUtil.isEnableDebugLog()) {
                VCLogUtil.d(
                    tag, "startCompress fileSize=${
                        fileSize / 1024.0 / 1024.0
                    } exter=${
                        FileUtil.getAvailableStorageSize(
                            appContext.externalCacheDir?.path
                        ) / 1024.0 / 1024.0
                    }" +
                            " inter=${FileUtil.getAvailableStorageSize(appContext.cacheDir.path) / 1024.0 / 1024.0}"
                )
            }

            // Prefers external cache when it is mounted and its free space strictly exceeds the
            // source size. For example, a 50 MB source with 40 MB free externally and 200 MB
            // internally goes to the internal cache.
            val saveDir = if (
                (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())
                && FileUtil.getAvailableStorageSize(appContext.externalCacheDir?.path) > fileSize
            ) {
                File(
                    appContext.externalCacheDir,
                    "compress_video/"
                )
            } else if (FileUtil.getAvailableStorageSize(
                    appContext.cacheDir.path
                ) > fileSize
            ) {
                File(
                    appContext.cacheDir,
                    "compress_video/"
                )
            } else {
                handleFail(
                    taskId, VideoCompresserConstants.ERRCODE_NOT_ENOUGH_SPACE, "path:$path",
                    compresserListener
                )
                return
            }

            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            // Output name is the current millis plus the source extension, such as <millis>.mp4. A
            // source with no extension gives a name ending in a dot.
            compressFile = File(
                saveDir, "${System.currentTimeMillis()}.${
                    File(path).extension
                }"
            )
            val videoCompressOutputPath = compressFile.path
            VCLogUtil.d(tag, "startCompress videoCompressOutputPath=$videoCompressOutputPath")

            // Runs after the output path is chosen but before anything is written, so failing here
            // leaves at most an empty directory.
            if (!isCompressPolicyValid()) {
                handleFail(
                    taskId, VideoCompresserConstants.ERRCODE_INVALID_POLICY, "path:$path",
                    compresserListener
                )
                return
            }

            if (!isMatchCompressPolicy(path)) {
                handleFail(
                    taskId, VideoCompresserConstants.ERRCODE_NOT_MATCH_COMPRESS_POLICY, "path:$path",
                    compresserListener
                )
                return
            }

            // A new plain thread per call. handleSuccess runs as soon as process returns, so the
            // output is treated as complete at that point.
            Thread {
                try {
                    val begin = System.currentTimeMillis()
                    VCLogUtil.d(tag, "startCompress start")
                    createVideoProcessor(path).taskId(taskId).output(videoCompressOutputPath)
                        .progressListener { progress ->
                            handleProgress(taskId, progress, compresserListener)
                        }.process(compresserListener)
                    File(path).length()
                    if (VCLogUtil.isEnableDebugLog()) {
                        val outputFileSize = File(videoCompressOutputPath).length()
                        VCLogUtil.d(
                            tag, "startCompress end 耗时:${
                                (System.currentTimeMillis() - begin) / 1000f
                            }  " +
                                    "原始文件大小:${fileSize / 1000f / 1000f}" +
                                    " 压缩之后的文件大小:${
                                        outputFileSize / 1000f / 1000f
                                    }"
                        )
                    }
                    handleSuccess(taskId, videoCompressOutputPath, compresserListener)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Passing compressFile deletes any partial output left by the failed run.
                    handleFail(
                        taskId, VideoCompresserConstants.ERRCODE_THROW_EXCEPTION, e.toString(),
                        compresserListener,
                        compressFile
                    )
                }
            }.start()
        } catch (e: Exception) {
            // Catches synchronous failures, including missing metadata read with !! in
            // isMatchCompressPolicy. The message carries up to 256 characters of stack trace.
            e.printStackTrace()
            handleFail(
                taskId ?: "", VideoCompresserConstants.ERRCODE_THROW_EXCEPTION, "$e stack:${
                    e.toReportExceptionStr()
                }",
                compresserListener,
                compressFile
            )
        }

    }

    /**
     * Keeps only the first 256 characters of the stack trace text.
     */
    private fun Throwable.toReportExceptionStr(): String {
        val str = stackTraceToString()
        return if (str.length > 256) {
            str.substring(0, 256)
        } else {
            str
        }
    }

    // 清除压缩缓存文件夹
    private fun deleteVideoCompressDir() {
        // Deletes both candidate output directories, so a file returned by an earlier success is
        // gone once the next compression starts. Callers must consume it before then.
        val saveDir = File(
            appContext.externalCacheDir,
            "compress_video/"
        )
        if (saveDir.exists()) {
            saveDir.deleteRecursively()
        }

        val compressDir = File(
            appContext.cacheDir,
            "compress_video/"
        )
        if (compressDir.exists()) {
            compressDir.deleteRecursively()
        }
    }

    /**
     * The !! reads throw when a metadata key is missing, and the worker thread's catch reports
     * that as ERRCODE_THROW_EXCEPTION.
     */
    private fun createVideoProcessor(videoPath: String): VideoProcessor.Processor {

        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(videoPath)
        // 第一步设置长宽,确保不超过最大值
        val videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
            .toInt()
        val videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
            .toInt()
        val videoBitRate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)!!
            .toDouble()
        mmr.release()

        var outWidth: Float = videoWidth.toFloat()
        var outHeight: Float = videoHeight.toFloat()
        val maxLineLen = max(videoWidth, videoHeight)
        // Scales the longer side down to maxWH and keeps the aspect ratio. For example, 1920x1080
        // with maxWH 1280 gives times 1.5 and an output of 1280x720. Portrait and square videos
        // take the height branch.
        if (maxLineLen > policy.maxWH && policy.maxWH > 0) {
            val times = maxLineLen.toFloat() / policy.maxWH
            if (videoWidth > videoHeight) {
                outWidth = policy.maxWH.toFloat()
                outHeight /= times
            } else {
                outHeight = policy.maxWH.toFloat()
                outWidth /= times
            }
        }

        // 步骤二: 计算大概需要的视频码率
        val source = VideoProcessor.MediaSource(videoPath)
        // A non-positive header frame rate falls back to the average frame rate, rounded up.
        var oriFrameRate = VideoUtil.getFrameRate(source)
        if (oriFrameRate <= 0) {
            oriFrameRate = ceil(VideoUtil.getAveFrameRate(source)).toInt()
        }
        // Caps the frame rate at the policy value: a 60 fps source with policy 30 yields 30.
        var targetFrameRate = if (oriFrameRate > policy.frameRate) {
            policy.frameRate
        } else {
            oriFrameRate
        }

        // 每个像素点占用的码数
        val oriPerPixDataRate =
            if ((outWidth * outHeight) > 0 && targetFrameRate > 0) videoBitRate / (outWidth * outHeight) / targetFrameRate else 0.0

        // 修正码率
        val targetBitRate = if (oriPerPixDataRate > policy.dataRatePerPix) {
            // With dataRatePerPix 0.1 the example becomes 0.1 × 921600 × 30 = 2,764,800 bps.
            // Sources already at or below the limit keep their own bit rate.
            policy.dataRatePerPix * (outWidth * outHeight) * targetFrameRate
        } else {
            videoBitRate
        }

        if (VCLogUtil.isEnableDebugLog()) {
            VCLogUtil.d(
                tag,
                "before Compress args size:${videoWidth}X${videoHeight} bitRate:${videoBitRate / 1000.0 / 1000.0} frameRate:$oriFrameRate"
            )
            VCLogUtil.d(
                tag,
                "after Compress args size:${outWidth}X${outHeight} bitRate:${targetBitRate / 1000.0 / 1000.0} frameRate:$targetFrameRate"
            )
        }

        // Float sizes and the bit rate are truncated to Int, and processing starts at 0 ms.
        return VideoProcessor.processor(appContext).input(videoPath)
            .outWidth(outWidth.toInt()).outHeight(outHeight.toInt())
            .bitrate(targetBitRate.toInt()).frameRate(targetFrameRate).startTimeMs(0)
    }


    /**
     * Delivers the callback inline on the main thread and posts it otherwise. The delete below
     * runs on the calling thread, so it can happen before a posted callback runs.
     */
    private fun handleFail(
        taskId: String, code: Int, errorMsg: String, compresserListener: CompresserListener?,
        compressFile: File? = null
    ) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            handleFailOnUiThread(taskId, code, errorMsg, compresserListener)
        } else {
            uiHandler.post {
                handleFailOnUiThread(taskId, code, errorMsg, compresserListener)
            }
        }
        compressFile?.delete()
    }

    private fun handleFailOnUiThread(
        taskId: String,
        code: Int,
        errorMsg: String,
        compresserListener: CompresserListener?
    ) {
        // The listener is called before the channel. The channel payload nests code, task_id and
        // msg under "data" and does not include videoInfo.
        compresserListener?.onFail(taskId, code, errorMsg, videoInfo)

        val data = mapOf(
            "code" to code,
            "task_id" to taskId,
            "msg" to errorMsg,
        )
        methodChannel?.invokeMethod("onFail", mapOf("data" to data))
    }

    private fun handleSuccess(
        taskId: String,
        path: String,
        compresserListener: CompresserListener?
    ) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            handleSuccessOnUiThread(taskId, path, compresserListener)
        } else {
            uiHandler.post {
                handleSuccessOnUiThread(taskId, path, compresserListener)
            }
        }
    }

    /**
     * Same order as the failure path: listener first, then the channel event with task_id and path
     * under "data".
     */
    private fun handleSuccessOnUiThread(
        taskId: String,
        path: String,
        compresserListener: CompresserListener?
    ) {
        compresserListener?.onSuccess(taskId, path, videoInfo)
        val data = mapOf(
            "task_id" to taskId,
            "path" to path,
        )
        methodChannel?.invokeMethod("onSuccess", mapOf("data" to data))
    }

    /**
     * Each update is posted separately, and the main looper queue keeps them in order.
     */
    private fun handleProgress(
        taskId: String,
        progress: Float,
        compresserListener: CompresserListener?
    ) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            handleProgressOnUiThread(taskId, progress, compresserListener)
        } else {
            uiHandler.post {
                handleProgressOnUiThread(taskId, progress, compresserListener)
            }
        }
    }

    private fun handleProgressOnUiThread(
        taskId: String,
        progress: Float,
        compresserListener: CompresserListener?
    ) {
        // Progress reaches only the listener and is never sent over the method channel.
        compresserListener?.onProgress(taskId, progress)
    }

    /**
     * 判断压缩策略是否合法
     */
    private fun isCompressPolicyValid(): Boolean {
        // The frame rate must be strictly above 20, the other numeric limits positive and the cpu
        // list non-empty. sdkVer and minRate are not checked here.
        return policy.frameRate > 20 && policy.dataRatePerPix > 0.0 && policy.maxWH > 0
                && policy.fileSize > 0 && policy.deviceRequire.minWH > 0 &&
                policy.deviceRequire.cpu.isNotEmpty() && policy.dataRatePerPix > 0.0
    }

    /**
     * 判断当前视频是否满足压缩策略
     */
    private fun isMatchCompressPolicy(videoPath: String): Boolean {

        val mmr = MediaMetadataRetriever()
        mmr.setDataSource(videoPath)
        val videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!
            .toInt()
        val videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!
            .toInt()
        val videoBitRate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)!!
            .toDouble()

        if (VCLogUtil.isEnableDebugLog()) {
            VCLogUtil.d(tag, "isMatchCompressPolicy policy=$policy deviceBaseInfo=$deviceBaseInfo")
        }

        val fileSize = File(videoPath).run {
            if (isFile) {
                length()
            } else {
                0L
            }
        }
        // Filled before any rejection so failure callbacks still get the details. fps is added
        // only if the frame-rate step is reached.
        videoInfo.put("origin_file_size", fileSize.toString())
        videoInfo.put("resolution", "${videoWidth}x$videoHeight")
        videoInfo.put("bitRate", "$videoBitRate")
        videoInfo.put("bitRate", "$videoBitRate")
        videoInfo.put("cpuNum", deviceBaseInfo.cpuNum.toString())
        videoInfo.put("maxFreq", deviceBaseInfo.maxFreq.toString())
        videoInfo.put("sdkVer", deviceBaseInfo.sdkVer.toString())
        videoInfo.put("device_size", "${deviceBaseInfo.width}x${deviceBaseInfo.height}")

        // 文件大小满足
        if (fileSize / 1000 / 1000 < policy.fileSize) {
            // Size is in whole decimal megabytes by integer division. 9,999,999 bytes becomes 9,
            // so with fileSize 10 the video is rejected.
            return false
        }

        // SDK版本满足
        if (deviceBaseInfo.sdkVer < policy.deviceRequire.sdkVer) {
            return false
        }

        // 分辨率满足
        if (max(deviceBaseInfo.width, deviceBaseInfo.height) <= policy.deviceRequire.minWH) {
            // The device's longer screen side must strictly exceed minWH.
            return false
        }

        // cpu 满足
        var maxNeedCoreNum = 0
        var isMatchOtherCondition = false
        // Tracks the largest core count any entry asks for and stops at the first entry whose core
        // count and scaled frequency the device both meet.
        for (cpu in policy.deviceRequire.cpu) {
            if (cpu.cpuNum > maxNeedCoreNum) {
                maxNeedCoreNum = cpu.cpuNum
            }

            if (deviceBaseInfo.cpuNum >= cpu.cpuNum
                && deviceBaseInfo.maxFreq.toDouble() / 1000 / 1000 >= cpu.cpuFreq
            ) {
                isMatchOtherCondition = true
                break
            }
        }
        // A device with more cores than every entry asks for passes whatever its frequency. For
        // example, with entries (4, 2.0) and (8, 1.5), a 6-core device at 1.8 matches neither
        // entry and 6 ≤ 8, so it is rejected. A 10-core device passes.
        if (deviceBaseInfo.cpuNum <= maxNeedCoreNum && !isMatchOtherCondition) {
            return false
        }

        // 视频指标满足
        if (videoWidth <= 0 || videoHeight <= 0) {
            mmr.release()
            return false
        }
        val maxLineLen = max(videoWidth, videoHeight)
        // A longer side above maxWH alone justifies compression, and the frame-rate and bit-rate
        // tests are skipped.
        if (maxLineLen > policy.maxWH) {
            mmr.release()
            return true
        }

        val source = VideoProcessor.MediaSource(videoPath)
        var frameRate = VideoUtil.getFrameRate(source)
        if (frameRate <= 0) {
            frameRate = ceil(VideoUtil.getAveFrameRate(source)).toInt()
        }
        videoInfo.put("fps", frameRate.toString())
        if (frameRate <= 0) {
            mmr.release()
            return false
        }

        // A frame rate above the policy cap also justifies compression on its own.
        if (frameRate > policy.frameRate) {
            mmr.release()
            return true
        }

        if (videoBitRate > 0 && videoWidth > 0 && videoHeight > 0 && frameRate > 0) {
            // Measured at the source size, unlike createVideoProcessor, which uses the output
            // size.
            val curDataRatePerPix = videoBitRate / (videoWidth * videoHeight * frameRate)
            // Relative bit-rate saving: a current 0.3 against a policy 0.1 gives (0.3 − 0.1) / 0.3
            // ≈ 0.667, which is compressed if minRate ≤ 0.667. A current rate below the policy
            // gives a negative value.
            val ratePerPix = (curDataRatePerPix - policy.dataRatePerPix) / curDataRatePerPix
            if (ratePerPix >= policy.minRate) {
                mmr.release()
                return true
            }
        }

        mmr.release()
        return false
    }

    /**
     * onProgress has an empty default, so implementers may omit it. extra is the manager's own
     * videoInfo map, which the next startCompress clears, so copy it to keep it.
     */
    interface CompresserListener {
        /**
         * 任务失败
         */
        fun onFail(taskId: String, code: Int, errorMsg: String, extra: Map<String, String>?)

        /**
         * 返回压缩进度
         */
        fun onProgress(taskId: String, progress: Float) {}

        /**
         * 任务成功
         */
        fun onSuccess(taskId: String, path: String, extra: Map<String, String>?)
    }
}
