/*
 * Times the phases of one OkHttp call and writes the results into its NetEventModel. Each start
 * callback stamps wall-clock milliseconds into a field, and the matching end callback stores the
 * difference in the model. Any duration of MAX_TIME (30 s) or more is stored as 0.
 * EventListenerFactory builds one instance per tagged call, so the start fields are never shared
 * between calls.
 */
package com.alletia.meemo.utils.net

import com.alletia.common.log.TLog

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

class NetEventListener(private val seqId: Long, private val model: NetEventModel) : EventListener() {
    var TAG = "NetEventListener"

    //最大耗时 30秒
    var MAX_TIME = 1000 * 30L
    /**
     * 0 means not yet stamped; requestHeadersStart and responseBodyStart depend on that to detect
     * a missing start.
     */
    private var callStart = 0L//请求开始
    private var dnsStart = 0L

    private var connectStart = 0L
    private var secureConnectStart = 0L
    private var requestStart = 0L
    private var responseStart = 0L

    override fun callStart(call: Call) {
        TLog.d(TAG, "callStart  seqId:${seqId}")

        callStart = System.currentTimeMillis()
    }

    override fun dnsStart(call: Call, domainName: String) {
        TLog.d(TAG, "dnsStart  seqId:${seqId}")
        dnsStart = System.currentTimeMillis()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        TLog.d(TAG, "dnsEnd  seqId:${seqId}")
        model.dnsDuration = System.currentTimeMillis() - dnsStart
        if (model.dnsDuration >= MAX_TIME) {
            model.dnsDuration = 0
        }
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        TLog.d(TAG, "connectStart  seqId:${seqId}")
        connectStart = System.currentTimeMillis()
    }

    override fun secureConnectStart(call: Call) {
        TLog.d(TAG, "secureConnectStart  seqId:${seqId}")
        secureConnectStart = System.currentTimeMillis()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        TLog.d(TAG, "secureConnectEnd  seqId:${seqId}")
        model.sslDuration = System.currentTimeMillis() - secureConnectStart
        if (model.sslDuration >= MAX_TIME) {
            model.sslDuration = 0
        }
    }

    override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
        TLog.d(TAG, "connectEnd  seqId:${seqId}")
        model.conDuration = System.currentTimeMillis() - connectStart
        // A null protocol is recorded as an empty string.
        model.protocol = protocol?.name ?: ""
        if (model.conDuration >= MAX_TIME) {
            model.conDuration = 0
        }
        // OkHttp skips connectStart/connectEnd on a reused connection; requestHeadersStart then
        // sets requestStart.
        requestStart = System.currentTimeMillis()
        model.requestDuration = 0
    }

    override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
        TLog.d(TAG, "connectFailed  seqId:${seqId}")
        // Records the protocol and connect time even for a failed attempt, so the model holds the
        // last attempt's values.
        model.protocol = protocol?.name ?: ""
        model.conDuration = System.currentTimeMillis() - connectStart
        if (model.conDuration >= MAX_TIME) {
            model.conDuration = 0
        }
    }

    override fun requestHeadersStart(call: Call) {
        // This is a fallback for when connectEnd didn't set the start time (a reused connection).
        if (requestStart == 0L) requestStart = System.currentTimeMillis()
    }

    override fun requestHeadersEnd(call: Call, request: Request) {
        // Covers only header writing; for a request with a body, requestBodyEnd overwrites it with
        // the time through the end of the body.
        model.requestDuration = System.currentTimeMillis() - requestStart
        if (model.requestDuration >= MAX_TIME) {
            model.requestDuration = 0
        }
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        model.requestDuration = System.currentTimeMillis() - requestStart
        if (model.requestDuration >= MAX_TIME) {
            model.requestDuration = 0
        }
    }

    override fun responseHeadersStart(call: Call) {
        // Resets the duration so a stale value isn't kept if the response ends early.
        responseStart = System.currentTimeMillis()
        model.responseDuration = 0
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        model.responseDuration = System.currentTimeMillis() - responseStart
        if (model.responseDuration >= MAX_TIME) {
            model.responseDuration = 0
        }
    }

    override fun responseBodyStart(call: Call) {
        // Used only when no headers start was stamped; otherwise body timing shares the headers'
        // start.
        if (responseStart == 0L) responseStart = System.currentTimeMillis()
    }

    override fun responseBodyEnd(call: Call, byteCount: Long) {
        TLog.d(TAG, "responseBodyEnd  seqId:${seqId}")
        // Measured from responseStart, so it covers headers plus body and replaces the header-only
        // value.
        model.responseDuration = System.currentTimeMillis() - responseStart
        if (model.responseDuration >= MAX_TIME) {
            model.responseDuration = 0
        }
        // Time between the request finishing and the response starting, i.e. the wait on the
        // server. With requestStart 1000, requestDuration 20 and responseStart 1150, this gives
        // 130. If requestDuration was capped to 0, the gap includes the request time. Only the
        // upper bound is checked.
        model.serveDuration = responseStart - (requestStart + model.requestDuration)
        if (model.serveDuration >= MAX_TIME) {
            model.serveDuration = 0
        }
    }

    override fun callEnd(call: Call) {
        TLog.d(TAG, "callEnd  seqId:${seqId}")
        // Total time since callStart.
        model.fetchDuration = System.currentTimeMillis() - callStart
        if (model.fetchDuration >= MAX_TIME) {
            model.fetchDuration = 0
        }
    }

    override fun callFailed(call: Call, ioe: IOException) {
        TLog.d(TAG, "callFailed  seqId:${seqId}")
        // Computed the same way as callEnd, so failed calls also get a total.
        model.fetchDuration = System.currentTimeMillis() - callStart
        if (model.fetchDuration >= MAX_TIME) {
            model.fetchDuration = 0
        }
    }
}
