/*
 * The friend list section of a reply; a null list means no friends were sent.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

@Keep
class Friends {
    var jump: String = ""
    var list: List<WidgetFriend>? = null
    var onlineFriends:Int = 0
}
