/*
 * Shows the result of one QUIC image request. onCreate reads the "url" and "ip" extras, loads the
 * tquic_jni native library, and, when a url is present, passes the url, ip and a GET header map to
 * the TQuicEngine singleton along with a listener. When the listener's onComplete fires, the
 * timing fields of the returned TnetStats fill three TextViews and the payload bytes are decoded
 * into a bitmap for the quic_image view. Both of these steps run on the UI thread.
 */
package com.alletia.meemo.tquic.demo

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import com.hoot.quic_test.R
import com.alletia.common.log.TLog
import com.alletia.meemo.tquic.TQuicEngine
import com.tencent.tquic.impl.TnetConfig
import com.tencent.tquic.impl.TnetStats
import java.io.ByteArrayOutputStream

class ResultActivity : Activity() {
    private val m_body = ByteArrayOutputStream()
    private val stats: TnetStats = TnetStats()

    /**
     * Decodes the whole array on the calling thread. decodeByteArray returns null for bytes it
     * cannot decode, and setImageBitmap then shows no image. Only the view update goes through
     * runOnUiThread, which runs it at once when the caller is already on the UI thread.
     */
    fun BytesToImage(bytes: ByteArray) {
        val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val imageView = findViewById<ImageView>(R.id.quic_image)
        Log.i("ResultActivity", "before setimage")
        this.runOnUiThread {
            imageView.setImageBitmap(bmp)
        }
        Log.i("ResultActivity", "bytes:" + bytes.size)
    }

    /**
     * Writes to views directly, so it must run on the UI thread. onComplete calls it only from
     * inside runOnUiThread.
     */
    @SuppressLint("SetTextI18n")
    fun setStats(stats: TnetStats) {
        val connect_ms = findViewById<TextView>(R.id.connect_ms)
        connect_ms.text = "connect_ms : ${stats.mConnectMillis}"

        val ttfb_ms = findViewById<TextView>(R.id.ttfb_ms)
        ttfb_ms.text = "ttfb_ms : ${stats.mTTfbMillis}"

        val total_ms = findViewById<TextView>(R.id.total_ms)
        total_ms.text = "total_ms : ${stats.mCompleteMillis}"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.result)

        // Either extra can be null. Only url is checked; ip is passed on exactly as read.
        val url = intent.getStringExtra("url")
        val ip = intent.getStringExtra("ip")

        // load library
        System.loadLibrary("tquic_jni")

        // set QUIC config
        val tnetConfig = TnetConfig.Builder()
            .setCongestionType(TQuicEngine.CONGESTION_TYPE_BBR)
            .setConnectTimeoutMillis(6000)
            .setIdleTimeoutMillis(90000)
            .setTotalTimeoutMillis(TQuicEngine.QUIC_TOTAL_TIMEOUT)
            .setForceZeroRTT(true)
            .setUseSessionReuse(true)
            .setIsCustom(false)
            .build()

        // ":method" is the pseudo-header key form used by HTTP/3 rather than a regular header
        // name.
        val headers = hashMapOf(
            ":method" to "GET",
            "openid" to "OPENID_PLACEHOLDER"
        )
        if (url != null) {
            TQuicEngine.getInstance()
                .sendRequest(url, ip, null, headers, object : TQuicEngine.TNetListener {
                    override fun onComplete(
                        stat: TnetStats,
                        rspPayload: ByteArray,
                        errorCode: Int,
                        err: String?
                    ) {
                        // Both view updates are posted to the UI thread whichever thread invokes
                        // onComplete. errorCode and err are not consulted, so whatever payload
                        // arrives goes to BytesToImage.
                        this@ResultActivity.runOnUiThread {
                            setStats(stat)
                            BytesToImage(rspPayload)
                        }
                    }

                    // Only logs the header; the response body is handled in onComplete.
                    override fun onResponseStart(stat: TnetStats, header: String?) {
                        TLog.d(TAG, "onResponseStart header:${header}")
                    }

                })
        }
    }

    companion object {
        private const val TAG = "ResultActivity"
    }

}
