/*
 * Plays a Twitch channel in an embedded web view for the picture-in-picture player. initUI must
 * run first: it finds the web view in the layout and turns off wide-viewport. playUrl does nothing
 * while that view is null. onDestroy releases the view through the base class and clears the
 * reference.
 */
package com.alletia.flutter.pip.controller.twitch

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.flutter.im.R
import com.alletia.flutter.pip.controller.BasePlayerController

class TwitchPlayerController constructor(context: Context?) : BasePlayerController(context!!) {
    companion object {
        private const val LOG_TAG: String = "TwitchPlayerController"
        private const val TWITCH_VIDEO_URL_TEMPLATE =
            "https://player.twitch.tv/?channel=%s&parent=player.twitch.tv&referrer=player.twitch.tv"
    }

    private var webView: InAppWebView? = null

    init {
        tag = LOG_TAG
    }

    override fun initUI(playerView: View, isMute: Boolean) {
        this.webView = playerView.findViewById(R.id.webView)
        if (webView!!.options == null) {
            webView!!.options = InAppWebViewOptions()
        }
        webView!!.options.useWideViewPort = false

    }

    override fun playUrl(url: String) {
        webView?.apply {
            // The argument fills the channel parameter, so it is treated as a channel name and
            // encoded first. Parent and referrer are fixed to the player's own host.
            val playUrl = String.format(TWITCH_VIDEO_URL_TEMPLATE, Uri.encode(url))
            setBackgroundColor(Color.TRANSPARENT)
            // A fixed custom user agent replaces the web view's default on every call.
            settings.userAgentString = "FUTUREM-MINE-APP"
            loadUrl(playUrl)
        }
    }

    override fun onDestroy() {
        val view: InAppWebView = webView ?: return
        releaseWebViewResource(view)
        webView = null
    }

}
