/*
 * Runs one short-video feed post at a time: optional compression, upload through the VOD
 * publisher, then a POST of the feed request carrying the returned video and cover URLs.
 * takeOverVideoFeedPublishing fills the shared task fields (task id, start time, paths, signature,
 * timeout) and starts compression or upload. The compression listener hands off to upload, the
 * upload listener hands off to startPublishVideoFeedFlow, and publishFeed's network callback ends
 * the task. Every stage reports through notifyPublishEvent, which records metrics and forwards to
 * the Flutter MethodChannel. reset clears the task state; while a task is marked running, new
 * requests are refused unless that task has passed its timeout.
 */
package com.alletia.meemo.plugins.feed_publish

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.google.gson.Gson
import com.alletia.cloud_vod_upload_sdk.VodPublisherManager
import com.alletia.cloud_vod_upload_sdk.util.Util
import com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublish
import com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublishTypeDef
import com.alletia.common.log.TLog
import com.alletia.meemo.plugins.video_processer.compress.VideoCompresserManager
import com.alletia.meemo.utils.FileUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.net.CoreNet
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * 短视频发Feed流管理
 */
class FeedVideoPublishManager private constructor(context: Context) {
    /**
     * Application context kept by the singleton and handed to the compressor manager.
     */
    private val appContext: Context
    /**
     * Raw arguments of the current task, read again by startPublishVideoFeedFlow after the upload
     * finishes; reset sets it to null, and that step then does nothing.
     */
    private var curContent: Map<String, Any?>? = null
    /**
     * When null, progress events are dropped and all other events are only recorded, not forwarded
     * to Flutter.
     */
    private var methodChannel: MethodChannel? = null

    /**
     * Busy guard: set true when a task is taken over and cleared only by reset.
     */
    private var isCurTaskPublishingFeed = false// 当前是否正在发送Feed
    /**
     * Start time in ms of the current task, or 0 when idle; used for the timeout check and the
     * total_cost metric.
     */
    private var curTaskStartTime: Long = 0L
    /**
     * Callbacks compare their task id with this value to ignore results from a task that is no
     * longer current; empty after reset.
     */
    private var curTaskId: String = ""
    /**
     * Timeout in ms taken from the latest request; 0 after reset, which makes isUploadingFeedVideo
     * skip its expiry check.
     */
    private var timeout: Int = 0
    /**
     * Original video path, which is also the upload source when compression fails.
     */
    private var curVideoFilePath: String = ""


    /**
     * Start times of the upload and feed-POST stages, used to compute each stage's reported
     * duration.
     */
    private var startUploadTime = 0L
    private var startPublishVideoTime = 0L

    /**
     * Reported as equipment_from only when the request body has an itemId greater than 0.
     */
    private var equipmentFrom: Int = 0
    /**
     * Parsed in startPublishVideoFeedFlow; reportVideoFeedPublishEvent reads its itemId and
     * showItemOwned. reset does not clear it.
     */
    private var feedPublishRequestBody: FeedPublishReq? = null // 发送饭团的请求body，停车时需要拿到改请求body中的item_id
    /**
     * Reported as thirdCode 1 on upload success when true.
     */
    private var usePrefetchVideoSign: Boolean = false
    /**
     * Reported as useOldVodSign in upload metrics.
     */
    private var useOldSign = false
    /**
     * Upload signature copied into the upload parameters.
     */
    private var signature: String = ""
    /**
     * Local cover image, attached to the upload only if the path is non-empty and the file exists.
     */
    private var coverPath: String = ""
    /**
     * Main-looper handler; takeOverVideoFeedPublishing posts its work here, so the task fields are
     * changed on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var startCompressVideoTime = 0L // 开始压缩视频时间
    /**
     * Decides how upload progress maps onto overall progress and which file size the upload
     * metrics use.
     */
    private var isCompressVideoSuc = false // 是否压缩成功
    /**
     * Temporary compressed file; it is deleted when the upload completes and again on reset.
     */
    private var curCompressVideoFilePath: String? = null // 当前需要处理和上传的视频路径

    /**
     * Size of the original file, or 0 when no path was given.
     */
    private var curFileOriginSize = 0L // 当前要发布的视频源大小
    private var curCompressedFileSize = 0L//当前开始要发布的视频压缩后的大小
    /**
     * Time of the last progress event; the compression and upload listeners both use it for
     * throttling.
     */
    private var videoProgressUpdateTime = 0L // 上次更新视频上传进度时间

    init {
        // Falls back to the given context when applicationContext is null.
        appContext = context.applicationContext ?: context
    }


    companion object {
        /**
         * Volatile so the double-checked lock in getInstance never sees a half-built instance.
         */
        @Volatile
        private var instance: FeedVideoPublishManager? = null
        const val KEY_FILE_PATH = "file_path"
        const val KEY_COVER_PATH = "coverPath"
        const val KEY_NEED_COMPRESS_VIDEO = "needCompressVideo"
        const val KEY_TASK_ID = "task_id"
        const val KEY_PUBLISH_TIMEOUT = "publish_timeout"
        const val KEY_REQUEST_BODY = "request_body"

        const val KEY_USE_OLD_SIGN = "useOldVodSign"
        const val KEY_SIGNATURE = "signature"
        const val KEY_USE_PREFETCH_VIDEO_SIGN = "usePrefetchVideoSign"
        const val TAG = "FeedVideoPublishManager"
        const val KEY_EQUIPMENT_FROM = "equipment_from"
        const val TYPE_VIDEO = 8
        const val DEFAULT_PUBLISH_TIMEOUT = 600000 //10分钟超时,单位毫秒
        /**
         * Negative codes sent in the code field of events for failures the manager raises itself.
         */
        const val ERR_CODE_UNKNOWN = -2011001
        const val ERR_CODE_EXCEPTION = -2011002
        const val ERR_CODE_EVICTED = -2011003
        const val ERR_CODE_USER_CANCEL = -2011004
        const val ERR_CODE_EMPTY_REQUEST_BODY = -2011005 // 发送短视频饭团请求body为空
        const val ERR_CODE_EMPTY_RESULT = -2011006 // 上传视频返回空结果
        /**
         * thirdCode value marking an upload that finished without a video URL.
         */
        const val ERR_THIRD_CODE_EMPTY_URL = 1 // 上传视频返回空视频url
        const val PUBLISH_SUCCESS = "feed_publish_success" // 发Feed就流程成功
        const val PUBLISH_FAILED = "feed_publish_fail" // 发Feed就流程失败
        const val PUBLISH_CANCEL = "feed_publish_cancel" // 发Feed就流程取消,如：超时
        const val VIDEO_UPLOAD_SUC = "video_upload_suc" // 视频上传成功
        const val VIDEO_UPLOAD_FAIL = "video_upload_failed" // 视频上传失败

        const val VIDEO_COMPRESS_PERCENTAGE = 0.3 // 短视频发Feed总进度中视频压缩占的比例，视频上传占0.7
        const val VIDEO_COMPRESS_SUC = "video_compress_suc" // 视频压缩成功
        const val VIDEO_COMPRESS_FAIL = "video_compress_failed" // 视频压缩失败
        const val VIDEO_PROCESS_PROGRESS = "video_process_progress" // 短视频发Feed-- 视频处理中进度，压缩、上传
        /**
         * Minimum gap in ms between two progress events.
         */
        const val PROGRESS_UPDATE_PERIOD = 300 // 上报进度间隔
        const val VIDEO_PROCESS_INIT_PROGRESS = 0.01 // 开始发Feed 前置 0.01
        /**
         * Double-checked locking; the context is used only when the instance is first created, and
         * later calls ignore it.
         */
        fun getInstance(context: Context): FeedVideoPublishManager {
            if (instance == null) {
                synchronized(FeedVideoPublishManager::class.java) {
                    if (instance == null) {
                        instance = FeedVideoPublishManager(context.applicationContext)
                    }
                }
            }
            return instance!!
        }
    }

    /**
     *  压缩进度监听
     */
    private val compresserListener = object : VideoCompresserManager.CompresserListener {
        // Stores the compressed path and marks compression done, starts the upload only if the
        // task is still current, then reports the bytes saved and the speed in bytes per ms.
        // Example: 10,000,000 bytes compressed to 4,000,000 in 2000 ms gives optimize_file_size
        // 6000000 and compress_speed 3000.00.
        override fun onSuccess(taskId: String, path: String, extra: Map<String, String>?) {
            TLog.d(TAG, "compress onSuccess curTaskId=$curTaskId  taskId=$taskId  path:$path ")
            curCompressVideoFilePath = path
            isCompressVideoSuc = true
            if (curTaskId == taskId) {
                startUploadVideoFlow(taskId, path)
            }
            // The compressed size is read after the upload has started; it feeds this report and
            // the later upload metrics.
            curCompressedFileSize = FileUtil.getFileSize(path)
            val optimizeSize = curFileOriginSize - curCompressedFileSize
            val compressSpeed = optimizeSize.toFloat() / (System.currentTimeMillis() - startCompressVideoTime)
            val duration = System.currentTimeMillis() - startCompressVideoTime
            val fileSize = curCompressedFileSize
            val map = mutableMapOf<String, String>()
            extra?.let { map.putAll(it) }
            map["optimize_file_size"] = optimizeSize.toString()
            map["compress_speed"] = "%.2f".format(compressSpeed)
            reportVideoProcessEvent(VIDEO_COMPRESS_SUC, "", duration = duration, fileSize = fileSize, extra = map)
            startCompressVideoTime = 0L
        }

        // Compression failure does not end the task: the upload falls back to the original file.
        override fun onFail(taskId: String, code: Int, errorMsg: String, extra: Map<String, String>?) {
            isCompressVideoSuc = false
            TLog.d(TAG, "compress onFail curTaskId=$curTaskId  taskId=$taskId  code:$code errorMsg=$errorMsg")
            if (curTaskId == taskId) {
                startUploadVideoFlow(taskId, curVideoFilePath)
            }
            reportVideoProcessEvent(
                VIDEO_COMPRESS_FAIL,
                errorMsg,
                code,
                duration = System.currentTimeMillis() - startCompressVideoTime,
                extra = extra
            )
            startCompressVideoTime = 0L
        }

        // Compression progress fills the first 30% of the overall bar, so 0.5 here is sent as
        // 0.15; events closer together than 300 ms are skipped.
        override fun onProgress(taskId: String, progress: Float) {
            super.onProgress(taskId, progress)
            if (System.currentTimeMillis() - videoProgressUpdateTime > PROGRESS_UPDATE_PERIOD) {
                notifyPublishEvent(VIDEO_PROCESS_PROGRESS, process = progress * VIDEO_COMPRESS_PERCENTAGE)
                videoProgressUpdateTime = System.currentTimeMillis()
            }
        }
    }


    /**
     *  视频上传监听
     */
    private val videoPublishListener: TXUGCPublish.TXVideoPublishListenerWrapper =
        object : TXUGCPublish.TXVideoPublishListenerWrapper() {
            // The totalBytes > 0 check prevents dividing by zero. Example: half uploaded gives 0.5
            // * 0.7 + 0.3 = 0.65 after compression, or 0.5 when the original file is uploaded.
            override fun onPublishProgress(taskId: String?, uploadBytes: Long, totalBytes: Long) {
                super.onPublishProgress(taskId, uploadBytes, totalBytes)
                if (System.currentTimeMillis() - videoProgressUpdateTime > PROGRESS_UPDATE_PERIOD && totalBytes > 0) {
                    val process = if (isCompressVideoSuc) {
                        uploadBytes.toDouble()
                            .div(totalBytes) * 0.7 + VIDEO_COMPRESS_PERCENTAGE // 压缩完成后，上传进度映射到总进度 0.3~1
                    } else {
                        uploadBytes.toDouble().div(totalBytes)
                    }
                    notifyPublishEvent(VIDEO_PROCESS_PROGRESS, process = process)
                    videoProgressUpdateTime = System.currentTimeMillis()
                }
            }

            override fun onPublishComplete(result: TXUGCPublishTypeDef.TXPublishResult?) {
                super.onPublishComplete(result)
                // The compressed temp file is deleted on every completion, before the result is
                // checked.
                curCompressVideoFilePath?.let {
                    if (it.isNotEmpty()) {
                        File(it).delete()
                    }
                }
                // A null result is treated as an upload failure with no URL, and the task is
                // reset.
                if (result == null) {
                    notifyPublishEvent(
                        name = VIDEO_UPLOAD_FAIL,
                        code = ERR_CODE_EMPTY_RESULT,
                        thirdCode = ERR_THIRD_CODE_EMPTY_URL
                    )
                    reset()
                }
                if (result != null) {
                    try {
                        TLog.d(
                            TAG,
                            "publishVideoFeed onPublishComplete result=code:${result.retCode} descMsg:${result.descMsg} curTaskId=$curTaskId  taskId=${result.taskId}"
                        )
                        // A success code with an empty URL still counts as failure; thirdCode then
                        // tells the two cases apart.
                        if (result.retCode != 0 || TextUtils.isEmpty(result.videoURL)) {// 视频上传失败
                            notifyPublishEvent(
                                VIDEO_UPLOAD_FAIL,
                                result.retCode,
                                result.descMsg,
                                if (TextUtils.isEmpty(result.videoURL)) ERR_THIRD_CODE_EMPTY_URL else 0
                            )
                            reset()

                        } else {// 视频上传成功，发Feed
                            notifyPublishEvent(VIDEO_UPLOAD_SUC, thirdCode = if (usePrefetchVideoSign) 1 else 0)
                            // The feed POST starts only if the upload result belongs to the
                            // current task.
                            if (curTaskId == result.taskId) {
                                startPublishVideoFeedFlow(curTaskId, result.videoURL, result.coverURL)
                            }
                        }
                    } catch (e: Throwable) {
                        // Any exception while handling the result ends the task as a feed failure.
                        notifyPublishEvent(
                            name = PUBLISH_FAILED,
                            code = ERR_CODE_EXCEPTION,
                            msg = e.message ?: ""
                        )
                        reset()
                        TLog.e(TAG, "publishVideoFeed onPublishComplete e=$e")
                    }
                }
            }
        }


    /**
     * 接管短视频发Feed流程
     */
    fun takeOverVideoFeedPublishing(arg: Map<String, Any?>?) {
        // Null or empty arguments are only logged; otherwise the work runs later on the main
        // handler.
        if (arg != null && arg.isNotEmpty()) {
            handler.post {
                try {
                    val needCompress = MeemoUtil.objToBool(arg[KEY_NEED_COMPRESS_VIDEO], false)
                    val taskId = MeemoUtil.objToString(arg[KEY_TASK_ID], "")
                    // The timeout is stored before the busy check, so the new request's timeout
                    // decides whether the running task has expired. Example: a task started 700000
                    // ms ago is cancelled under a 600000 ms timeout but blocks the new request
                    // under 800000 ms.
                    timeout = MeemoUtil.objToInt(arg[KEY_PUBLISH_TIMEOUT], DEFAULT_PUBLISH_TIMEOUT)
                    val feedRequestBodyJson = MeemoUtil.objToString(arg[KEY_REQUEST_BODY], "")
                    TLog.d(
                        TAG,
                        "publishVideoFeed timeout:$timeout curTaskPublishTime:$curTaskStartTime isCurTaskPublishingFeed:$isCurTaskPublishingFeed taskId:$taskId feedRequestBodyJson=$feedRequestBodyJson"
                    )
                    if (isCurTaskPublishingFeed) {//当进行中的任务超时时，需要取消正在进行的任务
                        if (curTaskStartTime > 0 && System.currentTimeMillis() - curTaskStartTime > timeout
                            && curTaskId.isNotEmpty()
                        ) {
                            TLog.w(TAG, "publish timeout")
                            // The cancel event goes out before reset clears curTaskId, so it
                            // carries the old task's id.
                            cancelPublishVideoFeed(curTaskId)// 请求取消上一次任务 && reset
                            reset()
                        } else {
                            TLog.w(TAG, "video feed is publishing return")
                            return@post
                        }
                    }
                    // Detaches any upload listener left on the previous task id before the id is
                    // replaced.
                    VodPublisherManager.getInstance().setVideoPublishListener(curTaskId, null)
                    curVideoFilePath = MeemoUtil.objToString(arg[KEY_FILE_PATH], "")
                    curFileOriginSize = 0
                    if (!TextUtils.isEmpty(curVideoFilePath)) {
                        curFileOriginSize = File(curVideoFilePath).length()
                    }

                    // The task id is set before compression or upload starts, so their callbacks
                    // match it.
                    curTaskId = taskId
                    TLog.d(TAG, "publishVideoFeed payload curTaskId=$curTaskId")
                    curTaskStartTime = System.currentTimeMillis()
                    isCurTaskPublishingFeed = true
                    curContent = arg
                    usePrefetchVideoSign = MeemoUtil.objToBool(arg[KEY_USE_PREFETCH_VIDEO_SIGN], false) == true
                    useOldSign = MeemoUtil.objToBool(arg[KEY_USE_OLD_SIGN], false) == true
                    signature = MeemoUtil.objToString(arg[KEY_SIGNATURE])
                    coverPath = MeemoUtil.objToString(arg[KEY_COVER_PATH])
                    // Sends a small non-zero progress value right away, before any real progress
                    // arrives.
                    notifyPublishEvent(VIDEO_PROCESS_PROGRESS, process = VIDEO_PROCESS_INIT_PROGRESS)
                    if (needCompress == true) {
                        startCompressVideoFlow(taskId, curVideoFilePath)
                    } else {
                        startUploadVideoFlow(taskId, curVideoFilePath)
                    }
                } catch (e: Throwable) {
                    // A failure while setting up resets the partial state; no event is sent to
                    // Flutter.
                    TLog.e(TAG, "publishVideoFeed payload error e=$e")
                    reset()
                }
            }
        } else {
            TLog.e(TAG, "publishVideoFeed payload error")
        }
    }

    /**
     *  开始压缩视频流程
     *      @param taskId 任务ID
     *      @param filePath 要压缩的文件路径
     */
    private fun startCompressVideoFlow(taskId: String, filePath: String) {
        // Start time used for the compression duration and speed.
        startCompressVideoTime = System.currentTimeMillis()
        VideoCompresserManager.getInstance(appContext)
            .startCompress(
                taskId,
                filePath,
                compresserListener
            )
    }

    /**
     *  开始上传视频流程
     */
    private fun startUploadVideoFlow(taskId: String, filePath: String) {
        // Start time read by notifyPublishEvent to compute upload duration and speed.
        startUploadTime = System.currentTimeMillis()
        val param = TXUGCPublishTypeDef.TXPublishParam()
        param.signature = signature
        param.videoPath = filePath
        // The uploaded name is the current time in ms plus the source file's suffix, such as
        // "<millis>.mp4".
        param.fileName = "${System.currentTimeMillis()}.${FileUtil.getFileSuffix(filePath)}"
        param.taskId = taskId
        if (!TextUtils.isEmpty(coverPath) && Util.isFileExist(coverPath)) {
            param.coverPath = coverPath
        }
        // The single shared upload listener receives progress and completion for this task.
        VodPublisherManager.getInstance().uploadVideo(taskId, param, videoPublishListener)
    }


    /**
     * 视频上传完成 开始发送
     */
    private fun startPublishVideoFeedFlow(taskId: String, videoURL: String, coverURL: String) {
        // Start time used for the duration of feed publish events.
        startPublishVideoTime = System.currentTimeMillis()
        curContent?.let {
            try {
                equipmentFrom = MeemoUtil.objToInt(it[KEY_EQUIPMENT_FROM], 0)
                usePrefetchVideoSign = MeemoUtil.objToBool(it[KEY_USE_PREFETCH_VIDEO_SIGN], false) == true
                val feedRequestBodyJson = MeemoUtil.objToString(it[KEY_REQUEST_BODY], "")
                // Gson returns null for an empty JSON string, which ends the task with
                // ERR_CODE_EMPTY_REQUEST_BODY.
                feedPublishRequestBody = Gson().fromJson(feedRequestBodyJson, FeedPublishReq::class.java)
                if (feedPublishRequestBody == null) {
                    notifyPublishEvent(PUBLISH_FAILED, ERR_CODE_EMPTY_REQUEST_BODY)
                    reset()
                    return
                }
                // videoDataObj is a JSON string nested in the body; it is decoded, given the
                // uploaded URLs, and encoded back before sending.
                val videoDataObj = Gson().fromJson(feedPublishRequestBody!!.videoDataObj, VideoDataObj::class.java)
                //根据上传结果更新视频信息
                videoDataObj.video.video_url = videoURL
                videoDataObj.video.img_url = coverURL
                feedPublishRequestBody!!.videoDataObj = Gson().toJson(videoDataObj)
                publishFeed(feedPublishRequestBody!!)
            } catch (e: Exception) {
                // Parse or update errors end the task as a feed failure with the exception
                // message.
                notifyPublishEvent(PUBLISH_FAILED, ERR_CODE_EXCEPTION, e.message ?: "")
                reset()
                TLog.e(TAG, "startPublishVideoFeedFlow payload error e=$e")
            }
        }
    }

    /**
     * 取消视频发布
     * @param taskId 要取消视频发布的任务Id
     */
    private fun cancelPublishVideoFeed(taskId: String) {
        // With an empty id nothing is cancelled and no cancel event is sent.
        if (taskId.isNotEmpty()) {
            VodPublisherManager.getInstance().cancelPublish(taskId)
            notifyPublishEvent(
                PUBLISH_CANCEL, ERR_CODE_EVICTED, "", 0
            )
        }
    }


    /**
     * 发送Feed
     */
    private fun publishFeed(feedPublishRequestBody: FeedPublishReq) {
        TLog.d(TAG, "publishFeed  req=$feedPublishRequestBody")
        // The callback ends the task through reset whatever the result code is.
        CoreNet.getInstance().post("/feed/sendfeed", feedPublishRequestBody, object : INetCallback<FeedPublishRsp> {
            override fun onResult(code: Int, msg: String, data: FeedPublishRsp?) {
                TLog.d(TAG, "feed publish code:$code msg:$msg} data=$data")
                // Code 0 means success; the feed id comes from data.iid, or is empty when data is
                // null.
                notifyPublishEvent(if (code == 0) PUBLISH_SUCCESS else PUBLISH_FAILED, code, msg, feedId = data?.iid ?: "")
                reset()
            }
        })
    }

    /**
     * 上报视频处理事件（压缩+上传）
     */
    private fun reportVideoProcessEvent(
        name: String,
        msg: String,
        code: Int = 0,
        thirdCode: Int = 0,
        duration: Long = 0L,
        fileSize: Long = 0L,
        extra: Map<String, String>? = null
    ) {
        // Builds a performance event whose desc field is a JSON map; extra entries are added last,
        // so they can override the default keys.
        try {
            val eventData = HashMap<String, String>()
            val map = HashMap<String, String>()
            map["platform"] = "native"
            map["msg"] = msg
            map["origin_file_size"] = curFileOriginSize.toString()
            // Reflects the compression flag at the moment of reporting.
            map["is_compress"] = if (isCompressVideoSuc) "1" else "0" // 0：无压缩，1：压缩
            extra?.let { map.putAll(it) }
            eventData["name"] = name
            eventData["size"] = fileSize.toString()
            eventData["code"] = code.toString()
            eventData["third_code"] = thirdCode.toString()
            eventData["desc"] = Gson().toJson(map).toString()
            eventData["duration"] = duration.toString()
            ReportUtil.reportEvent("customPerf", eventData)
        } catch (e: Throwable) {
            TLog.e(TAG, "reportVideoUploadEvent error e=$e")
        }
    }

    /**
     * 上报发送Feed 事件
     */
    private fun reportVideoFeedPublishEvent(
        name: String,
        msg: String,
        code: Int = 0,
        feedId: String = "",
        duration: Long = 0L,
        extra: Map<String, String>? = null
    ) {
        // Builds a feed event whose desc JSON carries the task id and, when present, item fields.
        try {
            val map = HashMap<String, String>()
            map["platform"] = "native"
            map["msg"] = msg
            map["task_id"] = "$curTaskId"
            feedPublishRequestBody?.itemId?.let {
                // Item fields are added only for a positive itemId.
                if (it > 0) {// 发送饭团时有停车
                    map["tag_id"] = it.toString()
                    map["equipment_from"] = equipmentFrom.toString()
                    map["is_owned"] = if (feedPublishRequestBody?.showItemOwned == true) "1" else "0"
                }
            }
            extra?.let { map.putAll(it) }
            val eventData = HashMap<String, String>()
            eventData["name"] = name
            eventData["id"] = feedId
            eventData["code"] = code.toString()
            eventData["type"] = TYPE_VIDEO.toString()
            eventData["duration"] = duration.toString()
            eventData["desc"] = Gson().toJson(map).toString()
            ReportUtil.reportEvent("ei", eventData)
        } catch (e: Throwable) {
            // A failure while reporting also resets the task.
            reset()
            e.printStackTrace()
            TLog.e(TAG, "reportVideoFeedPublishEvent error e=$e")
        }
    }

    /**
     * Records metrics for upload and feed events, then forwards every event to Flutter with the
     * event name as the method name.
     */
    private fun notifyPublishEvent(
        name: String, code: Int = 0, msg: String = "", thirdCode: Int = 0, feedId: String = "", process: Double = 0.0
    ) {
        try {
            // Progress events need a channel; all other events are still recorded without one.
            if (name == VIDEO_PROCESS_PROGRESS && methodChannel == null) {// 无Flutter通道时不处理进度消息
                return
            }
            TLog.d(
                TAG,
                "notifyPublishEvent name=$name process=$process code=$code msg=$msg"
            )
            when {
                name.equals(VIDEO_UPLOAD_SUC, ignoreCase = true) || name.equals(
                    VIDEO_UPLOAD_FAIL,
                    ignoreCase = true
                ) -> {
                    // Upload speed in bytes per ms. Example: 4,000,000 bytes over 2000 ms gives
                    // 2000.00.
                    val fileSize = if (isCompressVideoSuc) curCompressedFileSize else curFileOriginSize
                    val duration = System.currentTimeMillis() - startUploadTime
                    val uploadSpeed = fileSize.toFloat() / duration
                    val totalCost = System.currentTimeMillis() - curTaskStartTime
                    val map = mutableMapOf<String, String>()
                    map["upload_speed"] = "%.2f".format(uploadSpeed)
                    map["total_cost"] = totalCost.toString()
                    map["useOldVodSign"] = if (useOldSign) "1" else "0"
                    if (name.equals(VIDEO_UPLOAD_SUC, ignoreCase = true) && isCompressVideoSuc) {
                        // Estimated time saved: time to upload the original at the measured speed
                        // minus the total time spent. Example: 10,000,000 / 2000 = 5000 ms minus
                        // 3500 ms gives 1500.00.
                        val optimizeTime = curFileOriginSize / uploadSpeed - totalCost
                        map["optimize_time"] = "%.2f".format(optimizeTime)
                    }
                    reportVideoProcessEvent(name, msg, code, thirdCode, duration, fileSize, map)
                    if (name.equals(VIDEO_UPLOAD_FAIL, ignoreCase = true)) {// 视频上传失败，发Feed不会走到PUBLISH_SUCCESS或PUBLISH_FAILED 分支
                        reportVideoFeedPublishEvent(PUBLISH_FAILED, msg, code, feedId)
                    }
                }

                name.equals(PUBLISH_SUCCESS, ignoreCase = true) || name.equals(
                    PUBLISH_FAILED,
                    ignoreCase = true
                ) || name.equals(PUBLISH_CANCEL, ignoreCase = true) -> {
                    reportVideoFeedPublishEvent(
                        name,
                        msg,
                        code,
                        feedId,
                        System.currentTimeMillis() - startPublishVideoTime,
                        mapOf("total_cost" to (System.currentTimeMillis() - curTaskStartTime).toString())
                    )
                }

                else -> TLog.d(TAG, "notifyPublishEvent $name don't need report")
            }
            // Payload sent to Flutter for every event, progress included.
            val content = HashMap<String, String>()
            content["msg"] = msg
            content["code"] = code.toString()
            content["progress"] = process.toString()
            content["task_id"] = "$curTaskId"
            methodChannel?.invokeMethod(name, content)
        } catch (e: Throwable) {
            e.printStackTrace()
            // Any error here resets the task.
            reset()
            TLog.e(TAG, "publishFeed payload error e=$e")
        }
    }

    /**
     * Passing null turns off forwarding to Flutter and drops progress events.
     */
    fun setMethChannel(channel: MethodChannel?) {
        methodChannel = channel
    }

    /**
     * 是否当前有短视频发Feed任务
     */
    fun isUploadingFeedVideo(intentPublishFeed: Boolean): Boolean {
        // Only when intentPublishFeed is true does it expire a timed-out task; a timeout of 0
        // skips the check.
        TLog.d(TAG, "isUploadingFeedVideo isCurTaskPublishingFeed:$isCurTaskPublishingFeed")
        if (intentPublishFeed && curTaskStartTime > 0 && timeout > 0
            && System.currentTimeMillis() - curTaskStartTime > timeout
            && curTaskId.isNotEmpty()
        ) {// 当前任务已超时，取消并重置
            cancelPublishVideoFeed(curTaskId)
            reset()
        }
        return isCurTaskPublishingFeed
    }

    /**
     * Detaches the listener before curTaskId is cleared and deletes the compressed file.
     * signature, coverPath and the parsed request body are left as they are until the next task
     * sets them.
     */
    private fun reset() {
        VodPublisherManager.getInstance().setVideoPublishListener(curTaskId, null)
        curCompressVideoFilePath?.let {
            if (it.isNotEmpty()) {
                File(it).delete()
            }
        }
        isCurTaskPublishingFeed = false
        curTaskStartTime = 0
        curTaskId = ""
        timeout = 0
        startUploadTime = 0L
        startCompressVideoTime = 0L
        startPublishVideoTime = 0L
        curCompressVideoFilePath = null
        curVideoFilePath = ""
        curContent = null
        videoProgressUpdateTime = 0
        curCompressedFileSize = 0
        isCompressVideoSuc = false
    }
}
