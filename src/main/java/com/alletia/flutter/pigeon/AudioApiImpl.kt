/*
 * Records microphone audio to AMR files and plays local or http audio for calls that arrive
 * through the Pigeon AudioApi interface. startRecord checks the microphone permission first; when
 * it is missing and the context is an Activity, the permission is requested and false is returned,
 * and the permission callback later calls startRecord again with the saved userId. One
 * MediaRecorder and one MediaPlayer are held in fields. stopRecord hands back the path that
 * startRecord stored and clears it, while playAudio replaces any earlier player. release frees
 * both, and pauseAudio frees the player instead of keeping it paused, so playback cannot be
 * resumed.
 */
package com.alletia.flutter.pigeon

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log
import androidx.core.content.ContextCompat
import com.alletia.common.log.TLog
import com.alletia.flutter.pigeon.Pigeon.BooleanPayload
import com.alletia.flutter.pigeon.Pigeon.IntPayload
import com.alletia.flutter.pigeon.Pigeon.StringPayload
import com.alletia.flutter.utils.PermissionCallback
import com.alletia.flutter.utils.PermissionHelper
import com.alletia.flutter.utils.PermissionRequestCode
import com.alletia.meemo.utils.MeemoUtil
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AudioApiImpl(val context: Context) : Pigeon.AudioApi {
    private val TAG = "AudioApiImpl"
    /**
     * Overwritten on every startRecord call, so a granted permission restarts recording for the
     * most recent caller.
     */
    private var userId: Pigeon.StringPayload = StringPayload()

    private var mMediaRecorder: MediaRecorder? = null
    private var mMediaPlayer: MediaPlayer? = null

    private var mLocalAudioPath: String? = null // 本地录音文件路径

    /**
     * Empty permission or result arrays are ignored, so no toast is shown for them.
     */
    private val audioPermissionCallback: PermissionCallback = object : PermissionCallback {
        override fun onResult(permissions: Array<String>, grantResults: IntArray) {
            if (!(permissions.isEmpty() || grantResults.isEmpty())) {
                // The microphone must be granted. Storage is not needed for the app's own folder
                // and is never granted from API 33 on.
                if (permissions.indices.any { permissions[it] == Manifest.permission.RECORD_AUDIO && grantResults[it] == PackageManager.PERMISSION_GRANTED }) {
                    // 获取到权限，上次传进来的userId此时派上用场了
                    TLog.i(TAG, "audioPermission allow")
                    // The Boolean result of this retry is dropped, because the first call has
                    // already returned false.
                    startRecord(userId)
                } else {
                    TLog.i(TAG, "audioPermission denied")
                    MeemoUtil.toast(
                        context,
                        "please allow permissions to record audio"
                    )
                }
            }
        }

    }

    /**
     * Returns true only after prepare and start succeed. The file is named from the local time to
     * the second plus the userId, for example <time>_u1.amr, or <time>_.amr when content is null.
     */
    override fun startRecord(userId: StringPayload): BooleanPayload {
        this.userId = userId
        if (!enableRecordAudio()) {
            TLog.w(
                TAG,
                "unable to record audio because of permission limit or other reason. permission granted ? ${
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.RECORD_AUDIO
                    )
                }"
            )
            return BooleanPayload().apply {
                this.content = false
            }
        }
        TLog.i(TAG, "trying to record")

        // A recorder left over from an earlier call is reused rather than created again.
        if (mMediaRecorder == null) {
            mMediaRecorder = MediaRecorder()
        }

        try {
            // MediaRecorder needs this order: source, output format, encoder and output file, then
            // prepare and start. Out of order, the calls throw IllegalStateException, which the
            // catch below handles.
            mMediaRecorder?.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AMR_NB)
                setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
                // 8000 Hz is the AMR narrowband sampling rate.
                setAudioSamplingRate(8000)
                // This is an app-specific folder, so only the microphone permission is checked.
                val dir = File(context.getExternalFilesDir(""), "audio")
                if (!dir.exists()) dir.mkdirs()
                val sdf = SimpleDateFormat("yyyy_MM_dd_HHmmss", Locale.getDefault())
                val time = sdf.format(Date())
                val fileName = "${time}_${userId.content ?: ""}.amr"
                val file = File(dir, fileName)
                // Two starts in the same second with the same userId give the same name, and the
                // older file is replaced.
                if (file.exists()) file.delete()
                file.createNewFile()
                file.deleteOnExit()
                mLocalAudioPath = file.absolutePath
                setOutputFile(mLocalAudioPath)
                prepare()
                start()
                TLog.w(TAG, "start record now")
                // Since apply is inline, this return leaves startRecord itself, so the false at
                // the end is reached only after an exception.
                return BooleanPayload().apply {
                    this.content = true
                }
            }
        } catch (e: Throwable) {
            // Cleared so stopRecord never returns the path of a recording that did not start, nor
            // stops a recorder that never started.
            mLocalAudioPath = null
            mMediaRecorder?.release()
            mMediaRecorder = null
            TLog.e(TAG, "startRecordAudio with err", e)
        }
        return BooleanPayload().apply {
            this.content = false
        }
    }

    /**
     * Content is the recorded path, or "" when stop failed. With no recorder, content is left
     * unset. The recorder field is nulled in every case.
     */
    override fun stopRecord(): StringPayload {
        return StringPayload().apply {
            // 返回本地缓存的文件路径
            mMediaRecorder?.let {
                try {
                    it.stop()
                } catch (e: RuntimeException) {
                    // Nothing was recorded (stopped right after the start): no file to hand back.
                    TLog.e(TAG, "stopRecord with err", e)
                    mLocalAudioPath = null
                }
                // Released even when stop threw, so the native recorder is not kept.
                it.release()
                content = mLocalAudioPath ?: ""
                mLocalAudioPath = null
            }
            mMediaRecorder = null
        }
    }

    /**
     * A null content throws at the !!. Values starting with "http" go to the player without a file
     * check. Any other value must name an existing non-directory file, or 0 is returned. prepare
     * is synchronous, so a remote source blocks the caller while it loads.
     */
    override fun playAudio(arg: StringPayload): IntPayload {
        val content = arg.content!!
        if (!content.startsWith("http")) {
            val file = File(content)
            if (!file.exists() || file.isDirectory) {
                TLog.i(TAG, "audio file not exist : $content")
                return IntPayload().apply {
                    this.content = 0L
                }
            }
        }

        // Only one player exists at a time, so the previous sound stops before the new one loads.
        mMediaPlayer?.apply {
            release()
        }
        mMediaPlayer = null
        try {
            mMediaPlayer = MediaPlayer()
            mMediaPlayer?.apply {
                isLooping = false
                setAudioStreamType(AudioManager.STREAM_MUSIC)
                setDataSource(content)
                prepare()
                start()
            }
        } catch (e: IOException) {
            TLog.e(TAG, "audio play err", e)
            // A player that could not load the audio is not kept.
            mMediaPlayer?.release()
            mMediaPlayer = null
        }
        return IntPayload().apply {
            // Duration in milliseconds. 0 when nothing plays.
            this.content = mMediaPlayer?.duration?.toLong() ?: 0L
        }
    }

    override fun pauseAudio() {
        mMediaPlayer?.apply {
            pause()
        }
        mMediaPlayer?.apply {
            release()
        }
        mMediaPlayer = null
    }

    /**
     * Both fields end up null, so the next startRecord or playAudio builds a fresh object.
     */
    override fun release() {
        mMediaRecorder?.apply {
            try {
                stop()
            } catch (e: RuntimeException) {
                // Nothing was recorded yet; the recorder is released all the same.
                TLog.e(TAG, "release with err", e)
            }
        }
        mMediaRecorder?.apply {
            release()
        }
        mMediaRecorder = null

        mMediaPlayer?.apply {
            pause()
        }
        mMediaPlayer?.apply {
            release()
        }
        mMediaPlayer = null
    }

    /**
     * Returns true only when RECORD_AUDIO is already granted. Otherwise it returns false at once,
     * and the answer comes later through audioPermissionCallback. When the context is not an
     * Activity, no request is made and recording simply reports failure.
     */
    private fun enableRecordAudio(): Boolean {
        Log.e("meemo", "146")
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 跳转申请
            if (context is Activity) {
                Log.e("meemo", "148")
                PermissionHelper.requestPermission(
                    context,
                    PermissionRequestCode.AUDIO,
                    arrayOf(
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    audioPermissionCallback
                )
            }
            Log.e("meemo", "150")
            TLog.i(TAG, "no audio permission , try request")
            return false
        }
        return true
    }
}
