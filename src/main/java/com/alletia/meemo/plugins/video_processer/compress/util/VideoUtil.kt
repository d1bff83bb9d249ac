/*
 * Reads a video's frame rate in two ways: the rate the track format declares, and an average
 * measured from sample timestamps. Each call opens its own MediaExtractor and releases it in
 * finally, so nothing is shared between calls. Both return 0 when there is no video track or not
 * enough data, so callers must treat 0 as unknown.
 */
package com.alletia.meemo.plugins.video_processer.compress.util

import android.media.MediaExtractor
import android.media.MediaFormat
import com.alletia.meemo.plugins.video_processer.compress.VideoProcessor

object VideoUtil {
    /**
     * The frame rate the video track declares, 0 when it declares none.
     */
    fun getFrameRate(source: VideoProcessor.MediaSource): Int {
        val extractor = MediaExtractor()
        try {
            source.setDataSource(extractor)
            // A negative index means no matching video track was found, and the rate is reported
            // as 0.
            val track = VideoProcessor.selectTrack(extractor, "video/")
            if (track < 0) {
                return 0
            }
            val format = extractor.getTrackFormat(track)
            return if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getInteger(MediaFormat.KEY_FRAME_RATE) else 0
        } finally {
            extractor.release()
        }
    }

    /**
     * Frames per second counted over the video track's samples: (frames - 1) / (last - first time).
     */
    fun getAveFrameRate(source: VideoProcessor.MediaSource): Float {
        val extractor = MediaExtractor()
        try {
            source.setDataSource(extractor)
            val track = VideoProcessor.selectTrack(extractor, "video/")
            if (track < 0) {
                return 0f
            }
            // MediaExtractor only yields samples of selected tracks, so the video track must be
            // selected before the loop reads anything.
            extractor.selectTrack(track)
            var frames = 0
            var firstUs = -1L
            var lastUs = -1L
            // The loop ends when samples run out (sampleTrackIndex is then no longer this track)
            // or when advance fails.
            while (extractor.sampleTrackIndex == track) {
                val time = extractor.sampleTime
                if (firstUs < 0) {
                    firstUs = time
                }
                lastUs = time
                frames++
                if (!extractor.advance()) {
                    break
                }
            }
            // One sample, or timestamps that do not increase, give no interval to divide by.
            if (frames < 2 || lastUs <= firstUs) {
                return 0f
            }
            // Intervals are counted, not frames. For example, 31 frames from 0 to 1,000,000 us
            // give 30 intervals over one second, which is 30 fps.
            return (frames - 1) * 1_000_000f / (lastUs - firstUs)
        } finally {
            extractor.release()
        }
    }
}
