/*
 * OkHttp calls create once per call. It numbers each call from a shared counter, then returns a
 * timing NetEventListener only when the request carries a NetEventModel tag; otherwise it returns
 * the no-op listener.
 */
package com.alletia.meemo.utils.net

import com.alletia.common.log.TLog

import java.util.concurrent.atomic.AtomicLong

import okhttp3.Call
import okhttp3.EventListener

class EventListenerFactory : EventListener.Factory {
    val TAG = "EventListenerFactory"

    /**
     * Atomic, so calls created from different threads still get distinct numbers.
     */
    val seqId = AtomicLong(0)
    override fun create(call: Call): EventListener {
        val request = call.request()
        val model = request.tag(NetEventModel::class.java)
        val callSeqId = seqId.getAndIncrement()
        TLog.d(TAG, "uri:${request.url().url().path} seqId:${callSeqId}")
        model?.let {
            return NetEventListener(callSeqId, it)
        }
        return EventListener.NONE
    }
}
