/*
 * Copies the negotiated TLS version and cipher suite from a response's handshake onto the
 * NetEventModel attached as the request's tag.
 */
package com.alletia.meemo.utils.net

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class SSLHandshakeInterceptor : Interceptor {
    private val TAG = "SSLHandShake"

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val model = chain.request().tag(NetEventModel::class.java)
        // The handshake exists only once the call has proceeded. A non-TLS response has a null
        // handshake, and a request without the tag has no model. Either case leaves nothing
        // written.
        val response = chain.proceed(chain.request())
        val handshake = response.handshake()
        if (handshake != null && model != null) {
            model.apply {
                tlsVer = handshake.tlsVersion().toString()
                cipherSuite = handshake.cipherSuite().toString()
            }
        }
        return response
    }
}
