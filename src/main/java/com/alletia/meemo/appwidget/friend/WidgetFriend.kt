/*
 * Data for one friend shown in the widget: intimacy, identity, avatar, nickname, relation, online
 * state and last login time.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

/**
 * Relation and online state default to their UNKNOWN constants until they are assigned.
 */
@Keep
class WidgetFriend(
    var intimacy: Int = 0,
    var uid: Long = 1L,
    var avatar: String = "",
    var nickname: String = "",
    var relationValue: FriendRelation = FriendRelation.WIDGET_FRIEND_RELATION_UNKNOWN,
    var onlineValue: OnlineType = OnlineType.WIDGET_ONLINE_TYPE_UNKNOWN,
    var lastLoginTime: Long = 7L
)
