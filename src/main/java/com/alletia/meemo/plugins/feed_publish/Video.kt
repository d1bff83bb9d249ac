/*
 * Holds one video's duration, file size, dimensions, vid, and image and video URLs, all as plain
 * mutable defaults.
 */
package com.alletia.meemo.plugins.feed_publish

import androidx.annotation.Keep

@Keep
class Video {
    var duration: Int = 0
    var filesize: Int = 0
    var height: Int = 0
    var img_url: String = ""
    var vid: String = ""
    var video_url: String = ""
    var width: Int = 0

    override fun toString(): String {
        return "Video(duration=$duration, filesize=$filesize, height=$height, img_url='$img_url', vid='$vid', video_url='$video_url', width=$width)"
    }
}
