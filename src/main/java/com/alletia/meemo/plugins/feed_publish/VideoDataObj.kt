/*
 * Pairs text content with a Video that starts as an empty Video object.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

@Keep
class VideoDataObj {
    var content: String = ""
    var video: Video = Video()
    override fun toString(): String {
        return "VideoDataObj(content='$content', video=$video)"
    }
}
