/*
 * Request and reply bodies for the key-value config call; the reply doubles as the JSON format
 * cached in MMKV.
 */
package com.alletia.meemo.utils.config

import androidx.annotation.Keep

import com.alletia.meemo.utils.net.Result

class PBConfigProtocol {

    @Keep
    class ClientKVReq {
        var md5: String = ""
    }

    @Keep
    class ClientKVReply : Result() {
        var kv: Map<String, String>? = null
        var md5: String = ""
        override fun toString(): String {
            return "ClientKVReply(kv=$kv, md5='$md5')"
        }
    }
}
