/*
 * Holds one topic's content text for a publish request's topicCtx list.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

@Keep
class TopicCtxReq() {
    var content: String = ""

    override fun toString(): String {
        return "TopicCtxReq(content='$content')"
    }

}
