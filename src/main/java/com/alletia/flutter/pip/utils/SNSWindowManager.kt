/*
 * Keeps one process-wide picture-in-picture player. getInstance builds the single instance on
 * first use, and that instance looks up the window service once. showPipPlayVideo removes any
 * current controller, gets a new one from BasePlayerController for the given source and passes it
 * the playback arguments. removePipPlayVideo releases the held controller. That controller is the
 * only shared state, and isPipShow reports whether one is held.
 */
package com.alletia.flutter.pip.utils

import android.content.Context
import android.view.WindowManager
import com.alletia.flutter.pip.controller.BasePlayerController

class SNSWindowManager private constructor(context: Context) {

    private var mAppContext: Context? = context.applicationContext ?: context
    private var mWindowManager: WindowManager? = null
    private var mBasePlayerController: BasePlayerController? = null

    init {
        if (null == mWindowManager) {
            mAppContext?.let {
                mWindowManager = it.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            }
        }
    }

    companion object {
        const val TAG = "SNSWindowManager"

        @Volatile
        private var sSNSWindowManager: SNSWindowManager? = null

        /**
         * Double-checked locking over the volatile field: only the first caller's context is used,
         * and later context arguments are ignored.
         */
        fun getInstance(context: Context): SNSWindowManager {
            if (null != sSNSWindowManager) {
                return sSNSWindowManager!!
            }
            synchronized(SNSWindowManager::class.java) {
                if (null == sSNSWindowManager) {
                    sSNSWindowManager = SNSWindowManager(context.applicationContext)
                }
            }
            return sSNSWindowManager!!
        }
    }

    fun showPipPlayVideo(
        playUrl: String?,
        id: String?,
        source: Int,
        isMute: Boolean,
        isHardwareAccelerated: Boolean?,
        args: Map<Any, Any>?
    ) {
        // Without a window service nothing is shown, and any current player is left in place.
        if (null == mWindowManager) {
            return
        }
        // 如果已经有播放器在显示，那么先移除掉旧的播放器
        mBasePlayerController?.removePipPlayVideo()

        // 依据source不同切换不同的播放器
        mBasePlayerController =
            BasePlayerController.createPlayerController(mAppContext, source)
        // playUrl and args must be non-null here, because !! throws on null.
        mBasePlayerController?.showPipPlayVideo(
            playUrl!!,
            id,
            isMute,
            isHardwareAccelerated,
            args!!
        )
    }

    fun removePipPlayVideo() {
        mBasePlayerController ?: return
        mBasePlayerController?.removePipPlayVideo()
        mBasePlayerController = null
    }

    fun isPipShow(): Boolean {
        return mBasePlayerController != null
    }
}
