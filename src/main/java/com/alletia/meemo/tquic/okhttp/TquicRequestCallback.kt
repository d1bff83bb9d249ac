/*
 * Bridges one OkHttp call onto TQuicEngine. sendRequest flattens the request into a header map and
 * body bytes. The engine then calls onResponseStart and onComplete, and waitForDone blocks the
 * caller on a one-shot latch before parsing the raw head text into a Response. The callbacks store
 * the head, body, stats and any error in fields that are read after the latch opens. cancel opens
 * the latch early with an error. The latch counts down only once, so an instance serves a single
 * request.
 */
package com.alletia.meemo.tquic.okhttp

import com.alletia.meemo.tquic.TQuicEngine
import com.tencent.tquic.impl.TnetStats
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CountDownLatch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.StatusLine
import okio.Buffer

/**
 * Sends one OkHttp request through TQuicEngine and turns what comes back (the response head,
 * the body and the stats) into an OkHttp Response. waitForDone blocks until the request is
 * complete; a stream error becomes an IOException.
 */
class TquicRequestCallback(
    private val request: Request,
    private val call: Call,
    private val eventListener: EventListener = EventListener.NONE,
    private val callback: Callback? = null,
) : TQuicEngine.TNetListener {
    /**
     * Opened once, by onComplete or by cancel; after that, waitForDone returns at once.
     */
    private val done = CountDownLatch(1)
    private var sentAtMillis = 0L
    /**
     * Raw response head as set by onResponseStart: the status line, then header lines separated by
     * CRLF, as waitForDone parses it.
     */
    private var header: String? = null
    private var stats: TnetStats? = null
    private var body = ByteArray(0)
    private var error: IOException? = null

    fun sendRequest(request: Request) {
        val headers = HashMap<String, String>()
        // The :method pseudo-header carries the verb. If a header name repeats, only its last
        // value is kept, because the map holds one value per name.
        headers[":method"] = request.method()
        for (i in 0 until request.headers().size()) {
            headers[request.headers().name(i)] = request.headers().value(i)
        }
        var payload: ByteArray? = null
        request.body()?.let {
            val buffer = Buffer()
            // The whole request body is buffered into memory before sending.
            it.writeTo(buffer)
            payload = buffer.readByteArray()
            // putIfAbsent keeps a Content-Type already copied from the request headers; the body's
            // own type only fills the gap.
            it.contentType()?.let { type -> headers.putIfAbsent("Content-Type", type.toString()) }
        }
        // Kept so that the Response's receive time can be derived from it plus the engine's
        // mCompleteMillis.
        sentAtMillis = System.currentTimeMillis()
        TQuicEngine.getInstance().sendRequest(request.url().toString(), null, payload, headers, this)
    }

    override fun onResponseStart(stat: TnetStats, header: String?) {
        this.header = header
        eventListener.responseHeadersStart(call)
    }

    override fun onComplete(stats: TnetStats, rspPayload: ByteArray, streamError: Int, errorStr: String?) {
        this.stats = stats
        body = rspPayload
        // A stream error takes precedence. A clean finish without a head is also a failure,
        // because waitForDone needs the head for the status line.
        if (streamError != 0) {
            error = IOException("tquic stream error $streamError: $errorStr")
        } else if (header == null) {
            error = IOException("tquic response without a head")
        }
        // Exactly one of callFailed or callEnd is reported, before the waiter is woken.
        error?.let { eventListener.callFailed(call, it) } ?: eventListener.callEnd(call)
        done.countDown()
    }

    /** Ends the wait with an IOException unless the request is already complete. */
    fun cancel() {
        // If onComplete has already run, its result stands and cancel does nothing.
        if (done.count == 0L) return
        error = IOException("Canceled")
        done.countDown()
    }

    @Throws(IOException::class)
    fun waitForDone(): Response {
        try {
            done.await()
        } catch (e: InterruptedException) {
            // An interrupt during the wait is rethrown as InterruptedIOException, so callers see
            // an IOException as with other failures.
            throw InterruptedIOException("interrupted")
        }
        // Errors from onComplete or cancel are thrown here, so header and stats are set past this
        // point.
        error?.let { throw it }
        // For example, "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n\r\n" gives the status line
        // "HTTP/1.1 200 OK" and one header. The empty pieces left by the trailing CRLFs are
        // filtered out.
        val lines = header!!.split("\r\n")
        val statusLine = StatusLine.parse(lines[0])
        val headers = Headers.Builder()
        lines.drop(1).filter { it.isNotEmpty() }.forEach { headers.add(it) }
        val responseHeaders = headers.build()
        val contentType = responseHeaders.get("Content-Type")?.let { MediaType.parse(it) }
        // The protocol is QUIC when the stats say QUIC was used, and otherwise the one named in
        // the status line. The receive time is the send time plus the engine's completion millis.
        return Response.Builder()
            .request(request)
            .protocol(if (stats!!.mIsQUIC) Protocol.QUIC else statusLine.protocol)
            .code(statusLine.code)
            .message(statusLine.message)
            .headers(responseHeaders)
            .body(ResponseBody.create(contentType, body))
            .sentRequestAtMillis(sentAtMillis)
            .receivedResponseAtMillis(sentAtMillis + stats!!.mCompleteMillis)
            .build()
    }
}
