/*
 * Groups a policy's device conditions, namely a list of Cpu entries, a minWH value and an sdkVer
 * value, which default to an empty list and zeros.
 */
package com.alletia.meemo.plugins.video_processer.compress.bean

import androidx.annotation.Keep

@Keep
class DeviceRequire(
    var cpu: MutableList<Cpu> = ArrayList(),
    var minWH: Int = 0,
    var sdkVer: Int = 0
) {
    override fun toString(): String {
        return "DeviceRequire(cpu=$cpu, minWH=$minWH, sdkVer=$sdkVer)"
    }
}
