/*
 * OkHttp interceptor that serves requests through TQuicEngine instead of the rest of the chain
 * once the engine reports a successful init. A request goes through chain.proceed instead if init
 * has not succeeded or its URL path ends in qapm/report/send.
 */
package com.alletia.meemo.tquic.okhttp

import com.alletia.meemo.tquic.TQuicEngine
import java.io.IOException
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class TQuicInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        try {
            // Report uploads keep going through the regular OkHttp chain
            return if (TQuicEngine.getInstance().initSuc() && !chain.request().url().url().path.endsWith("qapm/report/send")) {
                val request = chain.request()
                val call = chain.call()
                proceedWithTQuic(request, call)
            } else {
                chain.proceed(chain.request())
            }
        } finally {
        }
   }

    /**
     * Sends through a TquicRequestCallback and blocks the interceptor's thread in waitForDone
     * until it yields the Response.
     */
    private fun proceedWithTQuic(request: Request, call: Call): Response {
        val tQuicRequestCallback = TquicRequestCallback(request, call)
        tQuicRequestCallback.sendRequest(request)
        return tQuicRequestCallback.waitForDone()
    }

    companion object {
        const val TAG = "TQuicInterceptor"
    }
}
