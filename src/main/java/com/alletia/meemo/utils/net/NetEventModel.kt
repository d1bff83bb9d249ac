/*
 * Mutable holder for one request's network timings and TLS details, found by interceptors as the
 * request's tag of this class. SSLHandshakeInterceptor writes tlsVer and cipherSuite into it after
 * the response arrives.
 */
package com.alletia.meemo.utils.net

import androidx.annotation.Keep
import com.google.gson.annotations.Expose

@Keep
class NetEventModel {
    var protocol = ""
    var fetchDuration = 0L

    var dnsDuration = 0L
    var conDuration = 0L
    var sslDuration = 0L

    var requestDuration = 0L

    var responseDuration = 0L
    var serveDuration = 0L

    var tlsVer: String = ""
    var cipherSuite: String = ""

    /**
     * Set to wall-clock milliseconds when the model is constructed.
     */
    @field:Expose(serialize = false, deserialize = false)
    var start = System.currentTimeMillis()

    /**
     * Omits start and prints protocol under the label proto.
     */
    override fun toString(): String {
        return "NetEventModel(" +
                "proto=$protocol" +
                " fetchDuration=$fetchDuration" +
                ", dnsDuration=$dnsDuration" +
                ", conDuration=$conDuration" +
                ", sslDuration=$sslDuration" +
                ", requestDuration=$requestDuration" +
                ", responseDuration=$responseDuration" +
                ", serveDuration=$serveDuration" +
                ", tlsVer='$tlsVer'" +
                ", cipherSuite='$cipherSuite'" +
                ")"
    }
}
