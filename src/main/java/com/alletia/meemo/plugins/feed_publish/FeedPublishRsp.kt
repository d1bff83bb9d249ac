/*
 * Adds an iid to the shared Result base; toString also prints the inherited error.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

import com.alletia.meemo.utils.net.Result

@Keep
class FeedPublishRsp() : Result() {
    var iid: String? = null

    override fun toString(): String {
        return "FeedPublishRsp(iid=$iid)${" err=${error}"}"
    }
}
