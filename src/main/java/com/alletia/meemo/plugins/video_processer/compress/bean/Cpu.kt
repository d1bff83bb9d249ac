/*
 * Holds a CPU core count and frequency as a mutable pair that @Keep protects from code shrinking.
 */
package com.alletia.meemo.plugins.video_processer.compress.bean

import androidx.annotation.Keep

@Keep
class Cpu(
    var cpuNum: Int = 0,
    var cpuFreq: Double = 0.0,
) {
    override fun toString(): String {
        return "Cpu(cpuNum=$cpuNum, cpuFreq=$cpuFreq)"
    }
}
