/*
 * Callback through which the plugin receives each recognition result.
 */
package com.alletia.meemo.plugins.flutter_voice

interface IRTTSResult {
    //    result 结果
    fun onResult(code: Int, source: String, result: String, duration: Int)
}
