/*
 * Provides a process-wide singleton that loads the tquic_jni native library and issues single
 * requests through TnetQuicRequest. sendRequest builds a per-request callback, a fixed
 * configuration and a native request, then starts it. The native side drives the callback, which
 * strips the response header off the incoming bytes, collects the body and reports to the caller's
 * TNetListener. onResponseStart fires at most once per request. onComplete reaches the listener
 * either from the native completion with the body, or from a close that arrives before completion
 * with an error text as payload.
 */
package com.alletia.meemo.tquic

import android.os.Handler
import android.os.Looper
import com.alletia.common.log.TLog
import com.tencent.tquic.impl.TnetConfig
import com.tencent.tquic.impl.TnetQuicRequest
import com.tencent.tquic.impl.TnetStats
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.concurrent.atomic.AtomicLong

/**
 * Quic接口
 * 1. 库加载
 * 2. 单请求
 * */
class TQuicEngine private constructor() {

    private val mHandler = Handler(Looper.getMainLooper())

    var initSuc = false

    companion object {
        const val TAG = "TQuicEngine"

        const val CONGESTION_TYPE_CUBIC = 0
        const val CONGESTION_TYPE_RENO = 1
        const val CONGESTION_TYPE_BBR = 2
        const val CONGESTION_TYPE_PCC = 3
        const val CONGESTION_TYPE_GoogCC = 4

        // quic超时
        const val QUIC_CONN_TIMEOUT = 10000
        const val QUIC_TOTAL_TIMEOUT = 30000

        // quic错误码
        const val ERROR_CODE_QUIC_TIME_OUT = -1
        const val ERROR_CODE_QUIC_FAILED = -2

        // 请求类型
        // 1.Quic
        // 2.Http1.1
        const val RACE_TYPE_QUIC = 0
        const val RACE_TYPE_HTTP = 1


        @Volatile
        private var instance: TQuicEngine? = null

        var seq = AtomicLong()
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set. The
         * second check inside synchronized stops two threads from each building an engine and
         * loading the library.
         */
        fun getInstance(): TQuicEngine {
            return instance ?: synchronized(this) {
                instance ?: TQuicEngine().also { instance = it }
            }
        }
    }

    /**
     * errorStr keeps its empty default on the native completion path, and only the close path
     * passes a message.
     */
    interface TNetListener {
        /**
         * 数据响应头开始接收
         * */
        fun onResponseStart(stat: TnetStats, header: String?)

        /**
         * 完成回调整个请求的生命周期完结会走这里，内部有错误处理
         * */
        fun onComplete(
            stats: TnetStats,
            rspPayload: ByteArray,
            streamError: Int,
            errorStr: String? = ""
        )
    }

    init {
        try {
            System.loadLibrary("tquic_jni")
            // initSuc records whether loading succeeded. Any Throwable is caught, so a failed load
            // does not stop construction.
            initSuc = true
        } catch (e: Throwable) {
            e.printStackTrace()
            initSuc = false
        }
    }

    fun initSuc() = initSuc

    /**
     * title: 请求
     */
    fun sendRequest(
        domain: String,
        ip: String?,
        payload: ByteArray? = null,
        headers: Map<String, String> = emptyMap(),
        listener: TNetListener? = null,
    ) {
        // Advances the engine-wide request counter that prefixes this request's log lines.
        seq.getAndIncrement() //请求序列号

        TLog.d(TAG, "seq: $seq req with url:$domain \n$headers")

        // lateinit because the callback below refers to the request, which is created further
        // down. It is assigned before connectAndSend starts the request.
        lateinit var quicNative: TnetQuicRequest
        // reqFinished lets onClose know whether onComplete already reported. firstByteRecv limits
        // onResponseStart to one call.
        var reqFinished = false
        var firstByteRecv = false

        // 请求响应buffer
        val rspOutStream = ByteArrayOutputStream()

        // 找首部的辅助 Byte Buffer
        val headerOutStream = ByteArrayOutputStream()

        // The buffers and flags above are locals captured by this object, so each request keeps
        // its own.
        val networkCallback = object : TnetQuicRequest.Callback() {

            override fun onConnect(errorCode: Int) {
                val stats = TnetStats()
                (quicNative).GetTnetStates(stats)
                TLog.i("TQuicEngine",
                    "seq: $seq  onConnect errorCode:" + errorCode + " quic:" + stats.mIsQUIC + " 0rtt:" + stats.mIs0rtt)
            }

            override fun onNetworkLinked() {
                TLog.d("TQuicEngine", "seq: $seq  onNetworkLinked")
            }

            // Can be reached from the native side and from onDataRecv once the header boundary is
            // found, and the flag lets only the first caller notify.
            override fun onHeaderRecv(header: String?) {
                // 只告知一次
                if (!firstByteRecv) {
                    val statsHeader = TnetStats()
                    quicNative.GetTnetStates(statsHeader)
                    listener?.onResponseStart(statsHeader, header)
                    firstByteRecv = true
                }
            }

            // foundHeader switches once the blank line ending the header has been seen. After
            // that, every chunk goes straight to the body buffer.
            var foundHeader = false
            var headerEndIndex = 0

            @Throws(IOException::class)
            override fun onDataRecv(body: ByteArray?) {
                if (body == null || body.isEmpty()) {
                    TLog.w("TQuicEngine",
                        "seq: $seq onDataRecv body is null, it should not happen")
                    return
                }
                // Until the boundary is found, chunks accumulate in headerOutStream and the whole
                // buffer is rescanned each time, so a boundary split across chunks is still found.
                // Nothing reaches rspOutStream while no boundary exists.
                if (!foundHeader) {
                    // 当第一个数据包到达时，启动 header 尝试
                    headerOutStream.write(body)

                    val bufDatas = headerOutStream.toByteArray()
                    // ISO-8859-1 maps each byte to exactly one char, so string lengths equal byte
                    // offsets into bufDatas.
                    val bufString =
                        String(bufDatas, StandardCharsets.ISO_8859_1) // Use ISO-8859-1 to avoid byte modification

                    // With a limit of 2, the split happens only at the first blank line, so a size
                    // of 2 means the boundary is present.
                    val headerPartStrs = bufString.split(Regex("\r\n\r\n"), 2).toTypedArray()
                    if (headerPartStrs.size >= 2) {// 找到了
                        val headerStr = headerPartStrs[0]
                        foundHeader = true
                        // Example: a 22-byte buffer made of "HTTP/1.1 200 OK", then CR LF CR LF,
                        // then "abc" gives headerEndIndex 15. Slicing from 15 + 4 = 19 skips the
                        // four separator bytes and leaves "abc" for the body.
                        headerEndIndex = headerStr.length

                        // 通知 head 到达
                        try {
                            onHeaderRecv(headerStr)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }

                        // 拼接首部的剩下部分
                        val restDatas = bufDatas.sliceArray(headerEndIndex + 4 until bufDatas.size)

                        // 将剩余部分写到 body 里面
                        rspOutStream.write(restDatas)
                        return
                    }
                } else {
                    // Later chunks are appended whole. A failed write is logged and that chunk is
                    // left out of the body.
                    try {
                        rspOutStream.write(body)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        TLog.e("TQuicEngine", "", e)
                    }
                }
            }

            // Completion is marked before reporting so that a later onClose does not report again.
            // The native request is destroyed only after the listener has received the full body.
            override fun onComplete(streamError: Int) {
                reqFinished = true
                val stats = TnetStats()
                (quicNative).GetTnetStates(stats)
                TLog.i("TQuicEngine",
                    "seq: $seq onComplete:$streamError quic:${stats.mIsQUIC} 0rtt:${stats.mIs0rtt} conCost:${stats.mConnectMillis} length:${rspOutStream.size()}")
                listener?.onComplete(stats, rspOutStream.toByteArray(), streamError)
                quicNative.Destroy()
            }

            // When the close arrives before completion, the listener still gets onComplete, with
            // empty stats and a short text payload holding the code and message.
            override fun onClose(errorCode: Int, errorStr: String?) {
                TLog.i("TQuicEngine", "seq: $seq onClose $errorCode reqFinished:$reqFinished errorStr:$errorStr")
                val msg = "{code:$errorCode, msg:$errorStr}"
                if (!reqFinished) {
                    listener?.onComplete(TnetStats(), msg.toByteArray(), errorCode, errorStr)
                }
            }
        }

        // Fixed settings for every request: a 10 s connect timeout and a 30 s total timeout,
        // forced 0-RTT, session reuse and BBR congestion control.
        val config = TnetConfig.Builder()
            .setIsCustom(false)
            .setConnectTimeoutMillis(QUIC_CONN_TIMEOUT)
            .setForceZeroRTT(true)
            .setUseSessionReuse(true)
            .setCongestionType(CONGESTION_TYPE_BBR)
            .setTotalTimeoutMillis(QUIC_TOTAL_TIMEOUT)
            .build()

        quicNative = TnetQuicRequest(networkCallback, config, RACE_TYPE_QUIC)

        // 请求 Header
        for (header in headers) {
            quicNative.addHeaders(header.key, header.value)
        }

        // 这里我们使用同一个 Callback 对象
        quicNative.connectAndSend(domain, ip, payload ?: ByteArray(0), payload?.size ?: 0)
    }
}
