/*
 * Implements OkHttp's Call on top of TQuicEngine. execute and enqueue each mark the call executed
 * under the object's lock and report callStart to the client's EventListener. Each then creates a
 * TquicRequestCallback, stores it in requestCallback, sends the request and waits inside
 * awaitWithTimeout. The AsyncTimeout is armed in init with the client's call timeout; when it
 * fires it calls cancel, which forwards to whichever callback is stored.
 */
package com.alletia.meemo.tquic.okhttp

import android.util.Log
import com.alletia.meemo.tquic.TQuicEngine
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.EventListener
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.annotations.EverythingIsNonNull
import okio.AsyncTimeout
import okio.Timeout
import java.io.IOException

/**
 * A Call served by TQuicEngine. Both execute and enqueue block the calling thread until the
 * response arrives, or the client's call timeout cancels the call.
 */
@EverythingIsNonNull
class TQuicOkHttpCall(private val client: OkHttpClient, private val engine: TQuicEngine, private val originalRequest: Request) :
    Call {
    /**
     * Guarded by this call's monitor in execute and enqueue. A second execution of either kind
     * throws IllegalStateException.
     */
    private var executed: Boolean = false

    private val eventListener: EventListener
    private val timeout: AsyncTimeout = object : AsyncTimeout() {
        override fun timedOut() {
            this@TQuicOkHttpCall.cancel()
        }
    }

    private var canceled = false
    private var mResponse: Response? = null
    /**
     * Volatile because cancel can run on okio's timeout watchdog thread while another thread is
     * inside execute or enqueue.
     */
    @Volatile private var requestCallback: TquicRequestCallback? = null

    override fun request(): Request {
        return originalRequest
    }


    override fun execute(): Response {
        synchronized(this) {
            check(!executed) { "Already Executed" }
            executed = true
        }

        Log.d(TAG, "execute...")
        // Holds a response with code 0, an empty message and HTTP_1_0 while the request runs.
        // execute returns the callback's result, not this value.
        mResponse = Response.Builder()
            .sentRequestAtMillis(System.currentTimeMillis())
            .request(originalRequest)
            .protocol(Protocol.HTTP_1_0)
            .code(0)
            .message("")
            .build()

        eventListener.callStart(this)
        var tQuicRequestCallback = TquicRequestCallback(originalRequest, this, eventListener, null);
        requestCallback = tQuicRequestCallback
        tQuicRequestCallback.sendRequest(originalRequest);
        return awaitWithTimeout(tQuicRequestCallback)
    }

    /** Waits for the callback's answer while the client's call timeout runs. */
    private fun awaitWithTimeout(callback: TquicRequestCallback): Response {
        // enter schedules timedOut only when a nonzero timeout is set. With OkHttp's default call
        // timeout of 0, this wait has no bound.
        timeout.enter()
        try {
            return callback.waitForDone()
        } finally {
            // exit in finally unschedules the watchdog whether waitForDone returns or throws.
            timeout.exit()
        }
    }

    override fun enqueue(responseCallback: Callback) {
        synchronized(this) {
            check(!executed) { "Already Executed" }
            executed = true
        }

        Log.d(TAG, "enqueue...")
        eventListener.callStart(this)
        try {
            var tQuicRequestCallback = TquicRequestCallback(
                originalRequest,
                this,
                eventListener,
                responseCallback
            );
            requestCallback = tQuicRequestCallback
            tQuicRequestCallback.sendRequest(originalRequest)
            mResponse = awaitWithTimeout(tQuicRequestCallback)
            // onResponse runs on the thread that called enqueue, after the wait completes. Only
            // IOException becomes onFailure; other exceptions propagate to the caller.
            responseCallback.onResponse(this, mResponse!!)

        } catch (e: IOException) {
            responseCallback.onFailure(this, e)
        }
    }


    override fun cancel() {
        // If cancel runs before a callback is stored, only the flag changes and the request sent
        // afterwards is not stopped by it.
        canceled = true
        requestCallback?.cancel()
    }


    override fun isExecuted(): Boolean = executed
    override fun isCanceled(): Boolean = canceled

    override fun timeout(): Timeout {
        return timeout
    }

    /**
     * Returns an unexecuted call for the same client, engine and request. The canceled flag is not
     * carried over.
     */
    override fun clone(): Call = TQuicOkHttpCall(client, engine, originalRequest)

    companion object {
        const val TAG = "TQuicOkHttpCall"
    }

    /**
     * Runs after the property initializers, so timeout already exists here. The Int
     * callTimeoutMillis is widened to Long milliseconds.
     */
    init {
        eventListener = client.eventListenerFactory().create(this)
        timeout.timeout(client.callTimeoutMillis().toLong(), TimeUnit.MILLISECONDS)
    }
}
