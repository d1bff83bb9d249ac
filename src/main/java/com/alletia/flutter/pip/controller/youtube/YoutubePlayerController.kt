/*
 * Plays a YouTube video in picture-in-picture by filling a bundled HTML template and loading it
 * into an embedded web view, with a mute toggle button. initUI stores the starting mute state,
 * sets the button icon, and wires its click to the page's mute() or unMute() script functions.
 * playUrl reads the template asset, substitutes its $-prefixed placeholders and loads the result.
 * isMute is shared by both methods: the button flips it, and playUrl passes its current value to
 * the page. onDestroy releases the web view.
 */
package com.alletia.flutter.pip.controller.youtube

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.widget.ImageView
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView
import com.alletia.common.log.TLog
import com.alletia.flutter.im.R
import com.alletia.flutter.pip.controller.BasePlayerController
import com.alletia.flutter.utils.AssetsUtil
import io.flutter.FlutterInjector
import java.net.URLEncoder

class YoutubePlayerController constructor(context: Context?) : BasePlayerController(context!!) {
    companion object {
        private const val LOG_TAG: String = "YoutubePlayerController"
    }

    private var webView: InAppWebView? = null
    var isMute:Boolean = false
    init {
        tag = LOG_TAG
    }

    override fun initUI(playerView: View, isInitMute: Boolean) {
        this.isMute = isInitMute
        var muteBtn = playerView.findViewById<ImageView>(R.id.mute)
        var muteDrawable = if(isMute) R.drawable.mute else R.drawable.unmute
        muteBtn.setImageResource(muteDrawable)

        this.webView = playerView.findViewById(R.id.webView)
        // The button is shown and given a click handler only when the layout contains a web view.
        if(this.webView != null){
            muteBtn.visibility = View.VISIBLE
            playerView.findViewById<View>(R.id.mute).setOnClickListener {
                TLog.d(tag,"pip click mute")
                // The script is chosen from the state before the flip. If the player is muted,
                // unMute() is sent, then isMute becomes false and the icon switches to unmute.
                var js = if(isMute) "unMute()" else "mute()"
                webView!!.evaluateJavascript(js,null,null)
                isMute = !isMute
                muteDrawable = if(isMute) R.drawable.mute else R.drawable.unmute
                muteBtn.setImageResource(muteDrawable)
            }
        }
    }

    override fun playUrl(vid: String) {
        if (this.webView != null) {
            val loader = FlutterInjector.instance().flutterLoader()
            val key = loader.getLookupKeyForAsset("assets/youtube_player.html")
            val dataString = AssetsUtil.readAssetToString(getMAppContext()!!,key)
            val params =
                mapOf(
                    "sns_vid" to URLEncoder.encode(vid, "UTF-8"),
                    "enableCaption" to 0x3,
                    "autoPlay" to 1,
                    "startAt" to 0,
                    "endAt" to 0,
                    "captionLanguage" to "zh",
                    "isLive" to 1,
                    "isMute" to if(isMute) 1 else 0
                )
            var pageHtml = dataString
            // Each $key is replaced literally at every occurrence. For example, $autoPlay becomes
            // 1, and $isMute becomes 1 when muted.
            params.forEach {
                pageHtml = pageHtml.replace("$" + it.key, it.value.toString(), false)
            }
            this.webView!!.webChromeClient = object :WebChromeClient(){
                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    Log.d(tag,"onConsoleMessage:" + consoleMessage?.lineNumber() + " : " + consoleMessage?.message())
                    return super.onConsoleMessage(consoleMessage)
                }
            }
            // The base URL gives the page a youtube.com origin, and about:blank is used as the
            // history URL.
            this.webView!!.loadDataWithBaseURL("https://www.youtube.com",pageHtml,"text/html","utf8","about:blank")
        }
    }

    override fun onDestroy() {
        val view: InAppWebView = webView ?: return
        releaseWebViewResource(view)
        webView = null
    }

}
