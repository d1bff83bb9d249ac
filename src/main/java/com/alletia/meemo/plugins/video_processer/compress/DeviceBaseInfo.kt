/*
 * Holds device specs that Gson fills from the deviceInfo JSON in initialize. @Keep keeps the field
 * names so Gson can still match JSON keys when code is shrunk.
 */
package com.alletia.meemo.plugins.video_processer.compress

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
class DeviceBaseInfo {
    var cpuNum = 0 //cpu核心数
    var maxFreq = 0 //cpu的最大主频
    /**
     * Gson reads this field from the JSON key "sdkInt", not "sdkVer".
     */
    @SerializedName("sdkInt")
    var sdkVer = 0 //sdk版本号

    var width = 0 //屏幕宽

    var height = 0 //屏幕高

    override fun toString(): String {
        return "DeviceBaseInfo(" +
                "cpuNum=$cpuNum, " +
                "maxFreq=$maxFreq, " +
                "sdkVer=$sdkVer, " +
                "width=$width, " +
                "height=$height" +
                ")"
    }
}
