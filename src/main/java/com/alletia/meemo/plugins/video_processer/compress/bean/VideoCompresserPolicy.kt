/*
 * Mutable holder of numeric video compression settings plus a nested DeviceRequire. Every number
 * starts at zero and the requirement starts empty, and toString prints all of them, including the
 * nested requirement.
 */
package com.alletia.meemo.plugins.video_processer.compress.bean

import androidx.annotation.Keep

@Keep
class VideoCompresserPolicy {
    var dataRatePerPix: Double = 0.0
    var deviceRequire: DeviceRequire = DeviceRequire()
    var fileSize: Int = 0
    var frameRate: Int = 0
    var maxWH: Int = 0
    var minRate: Double = 0.0

    override fun toString(): String {
        return "VideoCompresserPolicy(dataRatePerPix=$dataRatePerPix, deviceRequire=$deviceRequire, fileSize=$fileSize, frameRate=$frameRate, maxWH=$maxWH, minRate=$minRate)"
    }
}
