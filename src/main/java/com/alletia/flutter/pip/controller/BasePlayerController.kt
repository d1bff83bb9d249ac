/*
 * Base for the per-source picture-in-picture players. showPipPlayVideo builds the overlay window
 * and calls the subclass hooks in a fixed order: initUI with the inflated view, then playUrl once
 * the window is added. removePipPlayVideo calls onDestroy before taking the window down. The
 * player view is the only window state kept in a field, while the layout params live on inside the
 * drag listener's closure. A companion factory maps a source int to its subclass.
 */
package com.alletia.flutter.pip.controller

import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.alletia.common.log.TLog
import com.alletia.flutter.im.R
import com.alletia.flutter.pip.controller.facebook.FacebookPlayerController
import com.alletia.flutter.pip.controller.twitch.TwitchPlayerController
import com.alletia.flutter.pip.controller.youtube.YoutubePlayerController
import com.alletia.flutter.pip.view.CoverView
import com.alletia.flutter.pip.view.OnPositionUpdateListener
import com.alletia.flutter.utils.WindowManagerUtil
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView

/**
 * One picture-in-picture player: inflates the player window, lets the subclass bind its web view,
 * adds the window as an overlay above other apps, moves it when the cover is dragged and takes it
 * away again.
 */
abstract class BasePlayerController(context: Context) {
    /**
     * Subclasses replace it to label their log lines.
     */
    var tag: String = "BasePlayerController"

    /**
     * Falls back to the given context when it has no application context.
     */
    private val mAppContext: Context = context.applicationContext ?: context
    private val mWindowManager = mAppContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * Set only while a window is shown; removePipPlayVideo reads it and clears it.
     */
    private var mPlayerView: View? = null

    fun getMAppContext(): Context? = mAppContext

    abstract fun initUI(playerView: View, isMute: Boolean)

    abstract fun playUrl(url: String)

    abstract fun onDestroy()

    fun showPipPlayVideo(url: String, id: String?, isMute: Boolean, isHardwareAccelerated: Boolean?, args: Map<Any, Any>) {
        val windowType = WindowManagerUtil.getOverlayWindowType(mAppContext)
        // Without overlay permission nothing is inflated and neither hook runs.
        if (windowType == WindowManagerUtil.INVALID_WINDOW_TYPE) {
            TLog.e(tag, "no overlay permission, pip not shown")
            return
        }
        val playerView = LayoutInflater.from(mAppContext).inflate(R.layout.pip_player_layout, null)
        // Only an explicit false forces software rendering of the web view; null or true keeps the
        // default.
        if (isHardwareAccelerated == false) {
            playerView.findViewById<View>(R.id.webView).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        val density = mAppContext.resources.displayMetrics.density
        // The window is 240×135 dp, a 16:9 shape. At density 2.75 that is 660×371 px, because
        // toInt cuts 371.25 down.
        val params = WindowManager.LayoutParams(
            (PIP_WIDTH_DP * density).toInt(), (PIP_HEIGHT_DP * density).toInt(), windowType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        // Top-start gravity makes x and y plain offsets from the screen's top-left. y starts 80 dp
        // down, which is 220 px at density 2.75.
        params.gravity = Gravity.TOP or Gravity.START
        params.y = (PIP_TOP_DP * density).toInt()
        playerView.findViewById<CoverView>(R.id.cover).setOnPositionUpdateListener(object : OnPositionUpdateListener {
            override fun onUpdate(x: Float, y: Float) {
                // The cover reports drag deltas, which are added to the shared params. toInt
                // truncates, so a 0.6 px delta moves nothing.
                params.x += x.toInt()
                params.y += y.toInt()
                mWindowManager.updateViewLayout(playerView, params)
            }
        })
        // initUI runs before addView, so the subclass binds its web view before the window is
        // attached. playUrl runs only once the window is on screen.
        initUI(playerView, isMute)
        mWindowManager.addView(playerView, params)
        mPlayerView = playerView
        TLog.d(tag, "show pip id=$id")
        playUrl(url)
    }

    fun removePipPlayVideo() {
        onDestroy()
        // With nothing shown, only onDestroy runs.
        mPlayerView?.let { mWindowManager.removeView(it) }
        mPlayerView = null
    }

    fun releaseWebViewResource(webView: InAppWebView) {
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.stopLoading()
        webView.webChromeClient = null
        webView.removeAllViews()
        webView.destroy()
    }

    companion object {
        const val SOURCE_YOUTUBE = 0
        const val SOURCE_TWITCH = 1
        const val SOURCE_FACEBOOK = 2

        private const val PIP_WIDTH_DP = 240
        private const val PIP_HEIGHT_DP = 135
        private const val PIP_TOP_DP = 80

        @JvmStatic
        fun createPlayerController(context: Context?, source: Int): BasePlayerController? {
            // Any other source value gives null.
            return when (source) {
                SOURCE_YOUTUBE -> YoutubePlayerController(context)
                SOURCE_TWITCH -> TwitchPlayerController(context)
                SOURCE_FACEBOOK -> FacebookPlayerController(context)
                else -> null
            }
        }
    }
}
