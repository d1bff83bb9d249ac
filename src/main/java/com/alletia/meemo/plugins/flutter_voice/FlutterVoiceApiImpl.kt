/*
 * Wraps a shared voice engine for a Flutter plugin and turns its asynchronous notifications into
 * results for an IRTTSResult callback. init registers activity lifecycle hooks, builds the
 * recording path, configures and initialises the engine, then configGvoice attaches the listener,
 * starts polling and requests a message key. Recording calls are refused until OnApplyMessageKey
 * has stored that key. A Handler repeatedly calls Poll. The stream speech-to-text or RSTS handler
 * stops polling and hands the result to the stored callback. Activity pause and resume pause or
 * resume both the engine and the polling.
 */
package com.alletia.meemo.plugins.flutter_voice

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.gcloudsdk.gcloud.voice.GCloudVoiceEngine
import com.gcloudsdk.gcloud.voice.IGCloudVoiceNotify
import java.io.File

class FlutterVoiceApiImpl {

    companion object {
        /**
         * Passed to ApplyMessageKey, in milliseconds.
         */
        private const val APPLY_MSG_KEY_TIMEOUT_MS = 5000
        /**
         * Delay between the Poll calls scheduled by pollRunnable.
         */
        private const val POLL_INTERVAL_MS = 200

        /** Global voice engine singleton (shared across plugin instances) */
        var sEngine: GCloudVoiceEngine? = null

        /**
         * %s is filled with the package name, and both recording methods pass this same path each
         * time.
         */
        private const val RECORD_PATH_TEMP =
            "/sdcard/Android/data/%s/files/rec/comment.mp3"

        private const val TAG = "FlutterVoiceApiImpl"
    }

    /**
     * Set by init and cleared by destroy, which returns early while this is null, so calling
     * destroy before init does nothing.
     */
    private var application: Application? = null
    /**
     * Stays null until OnApplyMessageKey delivers a key, and nothing in this class resets it, so
     * the key is requested at most until one arrives.
     */
    private var msgKey: Int? = null
    /**
     * Set when a recording starts and cleared on pause, so a result that arrives after a pause
     * reaches no one.
     */
    private var transCallback: IRTTSResult? = null
    private var recordFilePath: String? = null

    /**
     * Creates the parent directory of the given file path, not the path itself: for
     * ".../rec/comment.mp3" it creates ".../rec". Any Throwable, including one from a path with no
     * parent, is printed and swallowed.
     */
    fun mkdir(path: String) {
        try {
            val file = File(path)
            val parent = File(file.parent)
            if (!parent.exists()) {
                parent.mkdirs()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the engine's Init code. On a nonzero code it returns early, so no listener, polling
     * or key request is set up, while the lifecycle callbacks stay registered.
     */
    fun init(
        context: Application,
        serverInfo: String,
        activity: Activity?,
        appid: String,
        appkey: String,
        userId: String,
        isOverseas: Boolean = true,
    ): Int {
        context.registerActivityLifecycleCallbacks(activityCallback)
        application = context

        recordFilePath = String.format(RECORD_PATH_TEMP, context.packageName)
        mkdir(recordFilePath!!)

        // App info and, for overseas use, server info are set before Init is called.
        sEngine = GCloudVoiceEngine.getInstance()
        sEngine!!.SetAppInfo(appid, appkey, userId)
        if (isOverseas) {
            sEngine!!.SetServerInfo(serverInfo)
        }
        sEngine!!.init(context, activity)

        val code = sEngine!!.Init()
        Log.d(TAG, "initCode:$code isOverseas:$isOverseas serverInfo:$serverInfo")
        if (code != 0) {
            return code
        }
        configGvoice()
        return 0
    }

    /**
     * Unregisters the hooks before dropping the engine, so a later activity pause or resume cannot
     * reach the nulled engine. Polling stops last.
     */
    fun destroy() {
        Log.e(TAG, "destroy")
        val app = application ?: return
        app.unregisterActivityLifecycleCallbacks(activityCallback)
        application = null
        sEngine!!.SetNotify(null)
        sEngine = null
        activityCallback = null
        stopPoll()
    }

    /**
     * The listener is attached before polling starts and before the key is requested, so
     * OnApplyMessageKey has somewhere to deliver the key. Each return code here is only logged.
     */
    private fun configGvoice() {
        val setNotifyCode = sEngine!!.SetNotify(mNotify)
        startPoll()
        val code = sEngine!!.SetMode(3)
        applyMsgKey()
        Log.d(TAG, "code: $code setNotifyCode:$setNotifyCode")
    }

    /**
     * Only requests a key when none is stored. The key arrives later through OnApplyMessageKey,
     * and the return code here is only logged.
     */
    private fun applyMsgKey() {
        if (msgKey == null) {
            val code = sEngine!!.ApplyMessageKey(APPLY_MSG_KEY_TIMEOUT_MS)
            if (code == 4105) {
                Log.e(TAG, "need init first")
            }
            Log.d(TAG, "applyMsgKey ret:$code")
        }
    }

    private fun startPoll() {
        // Removing any pending tick first keeps repeated starts from running two self-rescheduling
        // chains, which would double the poll rate.
        stopPoll()
        handler.post(pollRunnable)
    }

    private fun stopPoll() {
        handler.removeCallbacks(pollRunnable)
    }

    /**
     * Reschedules itself on every tick, even when the engine is null, so only stopPoll ends the
     * chain. Once destroy nulls the engine, ticks skip Poll.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            val engine = sEngine
            if (engine != null) {
                val code = engine.Poll()
                if (code != 0) {
                    Log.d(TAG, "poll code:$code")
                }
            }
            handler.postDelayed(this, POLL_INTERVAL_MS.toLong())
        }
    }

    /**
     * Because the callback is dropped here and resume does not restore it, the result of a
     * recording started before a pause is lost.
     */
    private fun pause() {
        if (sEngine != null) {
            sEngine!!.Pause()
            stopPoll()
            transCallback = null
        }
    }

    private fun resume() {
        if (sEngine != null) {
            sEngine!!.Resume()
            startPoll()
        }
    }

    /**
     * A no-argument Handler is bound to the Looper of the thread that builds this object, so every
     * poll tick runs on that thread.
     */
    private val handler = Handler()

    //region === Engine Notification Callbacks ===

    private val mNotify = object : IGCloudVoiceNotify {
        override fun OnApplyMessageKey(msgkey: Int) {
            Log.d(TAG, "onApplyMessage:$msgkey")
            // Stored key unblocks rstsStartRecord and startRecord.
            msgKey = msgkey
        }

        // Every handler below is a no-op except OnStreamSpeechToText and OnRSTS.
        override fun OnMicState(state: Int) {}

        override fun OnReportPlayer(code: Int, openId: String) {}

        override fun OnRoomMemberInfo(code: Int, roomName: String, roomID: Int, openId: String) {}

        override fun OnStatusUpdate(status: Int, roomName: String, errorCode: Int) {}

        override fun OnSpeechFileTranslate(code: Int, fileid: String, text: String, filepath: String, recordTime: Int) {}

        override fun OnSpeechTranslate(code: Int, fileid: String, text: String, filepath: String, recordTime: Int) {}

        override fun OnSpeechToText(code: Int, fileid: String, result: String) {}

        override fun OnSpeechFileToText(code: Int, filePath: String, text: String, status: Int) {}

        override fun OnMemberVoice(roomName: String, member: Int, status: Int) {}

        override fun OnMemberVoice(roomName: String, openId: String, memberID: Int, status: Int) {}

        override fun OnMemberVoice(array: IntArray, count: Int) {}

        override fun OnRecording(pAudioData: CharArray, nDataLength: Int) {}

        override fun OnPlayingData(pAudioData: CharArray, nDataLength: Int) {}

        override fun OnPlayBGMEnd() {}

        override fun OnUserRndPcm(
            strOpenid: String?,
            channel: Int,
            response_seq: Int,
            rndPcm: CharArray?,
            rndPcmLength: Int,
        ) {
        }

        override fun OnRecordKaraokeDone(file_id: Int) {}

        override fun OnPlayRecordedFile(code: Int, filePath: String) {}

        override fun OnEvent(type: Int, info: String) {}

        override fun OnQuitRoom(code: Int, roomName: String) {}

        override fun OnJoinRoom(code: Int, roomName: String, roomID: Int) {}

        override fun OnRoleChanged(code: Int, roomName: String, roomID: Int, exclusive: Int) {}

        override fun OnEnableRecvMagicVoice(code: Int, bEnable: Boolean) {}

        override fun OnEnableTranslate(code: Int, roomName: String, languageCode: Int) {}

        override fun OnEnableMagicVoice(code: Int, roomName: String, bEnable: Boolean) {}

        override fun OnMagicVoiceMsg(code: Int, message: String) {}

        override fun OnDownloadFile(code: Int, filePath: String, fileID: String) {}

        override fun OnUploadFile(code: Int, filePath: String, fileID: String) {}

        override fun OnTextToSpeechFile(code: Int, text: String, language: Int, filePath: String) {}

        override fun OnTextToSpeech(code: Int, text: String, language: Int, fileID: String) {}

        override fun OnTextTranslate(code: Int, srcLang: Int, srcText: String, targetLang: Int, targetText: String) {}

        override fun OnTextToStreamSpeech(code: Int, text: String, errCode: Int) {}

        override fun OnSTTReport(code: Int, reportMessage: String, data: String, extra: String) {}

        override fun OnRealTimeTranslateText(roomName: String, memberID: Int, openId: String, language: Int, text: String) {}

        override fun OnStreamSpeechToText(code: Int, error: Int, result: String, voicePath: String) {
            Log.i(TAG, "OnStreamSpeechToText code:$code, voicePath:$voicePath result:$result")
            // 0x5001 is treated as success. Other codes are logged but still forwarded, with an
            // empty source text and a duration of 0, while the error argument is not passed on.
            if (code != 0x5001) {
                Log.e(TAG, "OnStreamSpeechToText error code:$code")
            }
            // Polling stops once a result arrives, and the next start call restarts it.
            stopPoll()
            transCallback?.onResult(code, "", result, 0)
        }

        override fun OnRSTSSpeechToSpeech(
            code: Int,
            srcLang: Int,
            targetLang: Int,
            srcText: String,
            targetText: String,
            targetFileID: String,
            srcFileDuration: Int,
            sourceFileId: String,
        ) {
        }

        override fun OnRSTSSpeechToText(
            code: Int,
            srcLang: Int,
            targetLang: Int,
            srcText: String,
            targetText: String,
            srcFileDuration: Int,
            sourceFileId: String,
        ) {
        }

        override fun OnRSTS(
            code: Int,
            srcLang: Int,
            targetLang: Int,
            srcText: String,
            targetText: String,
            targetFileID: String,
            srcFileDuration: Int,
            sourceFileId: String,
        ) {
            Log.d(TAG, "OnRSTS code:$code, sourceFileId:$sourceFileId targetText:$targetText")
            // 0xA001 is treated as success. Any code is forwarded along with the source text, the
            // target text and the source duration.
            if (code != 0xA001) {
                Log.e(TAG, "OnRSTS error code:$code")
            }
            stopPoll()
            transCallback?.onResult(code, srcText, targetText, srcFileDuration)
        }
    }

    //endregion

    //region === Voice Control ===

    fun rstsStartRecord(
        sourceLang: Int,
        destLang: Int,
        callback: IRTTSResult,
    ): Int {
        // The first call after init can fail here with -1 while the requested key is still
        // pending. The caller is expected to retry.
        if (msgKey == null) {
            Log.e(TAG, "startRecord msgKey is null, return")
            applyMsgKey()
            return -1
        }
        // Stored before recording starts so the result handler has a target, and it replaces any
        // earlier callback.
        transCallback = callback
        val destLangs = intArrayOf(destLang)
        // Restarted here because each result handler stops polling.
        startPoll()

        val code = sEngine!!.RSTSStartRecording(
            sourceLang,
            destLangs,
            1,
            0,
            10000,
            recordFilePath,
        )
        Log.d(TAG, "RSTS start code:$code")
        return code
    }

    /**
     * Registered on the whole Application, so pausing or resuming any of its activities pauses or
     * resumes the engine.
     */
    private var activityCallback: Application.ActivityLifecycleCallbacks? =
        object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            }

            override fun onActivityDestroyed(activity: Activity) {
            }

            override fun onActivityPaused(activity: Activity) {
                pause()
            }

            override fun onActivityResumed(activity: Activity) {
                resume()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {
            }
        }

    /**
     * Start standard recording
     * Uses GCloudVoiceEngine.StartRecording
     */
    fun startRecord(callback: IRTTSResult): Int {
        // Same key precondition as rstsStartRecord: without a key it requests one and returns -1.
        if (msgKey == null) {
            Log.e(TAG, "startRecord msgKey is null, return")
            applyMsgKey()
            return -1
        }
        transCallback = callback
        startPoll()

        val code = sEngine!!.StartRecording(recordFilePath)
        Log.d(TAG, "mainlandRecord start code:$code")
        return code
    }

    /**
     * Stop RSTS translation recording
     */
    fun rstsStopRecord() {
        // Neither stop method clears the callback or stops polling, so a later result is still
        // delivered.
        if (sEngine != null) {
            sEngine!!.RSTSStopRecording()
        }
    }

    /**
     * Stop standard recording
     */
    fun stopRecord() {
        // Does nothing once destroy has nulled the shared engine.
        if (sEngine != null) {
            sEngine!!.StopRecording()
        }
    }

    //endregion
}
