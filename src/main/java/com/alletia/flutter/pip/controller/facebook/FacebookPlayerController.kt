/*
 * Plays a Facebook video in an embedded web view for the picture-in-picture player. initUI must
 * run first: it finds the web view in the layout and turns off wide-viewport. playUrl does nothing
 * while that view is null. onDestroy releases the view through the base class and clears the
 * reference.
 */
package com.alletia.flutter.pip.controller.facebook

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.View
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebViewOptions
import com.alletia.flutter.im.R
import com.alletia.flutter.pip.controller.BasePlayerController

class FacebookPlayerController constructor(context: Context?) : BasePlayerController(context!!) {
    companion object {
        private const val LOG_TAG: String = "FacebookPlayerController"
        private const val FB_VIDEO_URL_TEMPLATE =
            "https://www.facebook.com/plugins/video.php?href=%s&autoplay=true&allowfullscreen=true"
    }

    private var webView: InAppWebView? = null

    init {
        tag = LOG_TAG
    }

    override fun initUI(playerView: View, isMute: Boolean) {
        this.webView = playerView.findViewById(R.id.webView)
        // Options are created only when missing, so options already on the view are reused.
        if (webView!!.options == null) {
            webView!!.options = InAppWebViewOptions()
        }
        webView!!.options.useWideViewPort = false

    }

    override fun playUrl(url: String) {
        webView?.apply {
            // Encoding the link stops its own ? and & from splitting the plugin page's query, so
            // it stays whole in href.
            val playUrl = String.format(FB_VIDEO_URL_TEMPLATE, Uri.encode(url))
            setBackgroundColor(Color.TRANSPARENT)
            settings.userAgentString = "Chrome/91.0.4472.114 Safari/537.36"
            loadUrl(playUrl)
        }
    }

    override fun onDestroy() {
        // A call before initUI, or a second call, returns here without releasing anything.
        val view: InAppWebView = webView ?: return
        releaseWebViewResource(view)
        webView = null
    }

}
