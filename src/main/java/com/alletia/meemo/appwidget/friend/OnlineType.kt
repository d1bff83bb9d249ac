/*
 * Online states that Gson reads from the string codes "0" to "4"; @Keep keeps the constant names
 * that Gson matches against.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 *@Desc 在线状态类型
 */
@Keep
enum class OnlineType {
    @SerializedName("0")
    WIDGET_ONLINE_TYPE_UNKNOWN,

    @SerializedName("1")
    WIDGET_ONLINE_TYPE_ONLINE,//在线

    @SerializedName("2")
    WIDGET_ONLINE_TYPE_OFFLINE,//离线

    @SerializedName("3")
    WIDGET_ONLINE_TYPE_GAMING,//游戏中

    @SerializedName("4")
    WIDGET_ONLINE_TYPE_IDLE//闲置
}
