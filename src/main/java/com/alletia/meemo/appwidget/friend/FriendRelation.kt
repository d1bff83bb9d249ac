/*
 * Relation types that Gson reads from the string codes "0" to "4"; @Keep keeps the constant names
 * that Gson matches against.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 *@Desc 关系类型
 */
@Keep
enum class FriendRelation {
    @SerializedName("0")
    WIDGET_FRIEND_RELATION_UNKNOWN,

    @SerializedName("1")
    WIDGET_FRIEND_RELATION_LOVER,//恋人

    @SerializedName("2")
    WIDGET_FRIEND_RELATION_FRIEND,//好友

    @SerializedName("3")
    WIDGET_FRIEND_RELATION_SISTER,//好闺蜜

    @SerializedName("4")
    WIDGET_FRIEND_RELATION_BROTHER//好基友
}
