/*
 * Call.Factory that hands out TQuicOkHttpCall instances bound to the TQuicEngine singleton. It
 * falls back to the client's own newCall when getInstance returns null.
 */
package com.alletia.meemo.tquic.okhttp

import com.alletia.meemo.tquic.TQuicEngine
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.internal.annotations.EverythingIsNonNull

@EverythingIsNonNull
class TQuicOkHttpCallFactory(private val client: OkHttpClient) : Call.Factory {

    override fun newCall(request: Request): Call {
        val engine = TQuicEngine.getInstance()
        return if (engine != null) {
            TQuicOkHttpCall(client, engine, request)
        } else {
            client.newCall(request)
        }
    }

}
