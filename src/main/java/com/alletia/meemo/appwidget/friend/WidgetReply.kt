/*
 * Reply payload for the friend widget, adding an optional activity block, a friend list and a jump
 * target to the base reply.
 */
package com.alletia.meemo.appwidget.friend

import androidx.annotation.Keep

import com.alletia.meemo.appwidget.base.BaseWidgetReply

/**
 * activity and friends may be null, so readers must null-check them. jump defaults to empty.
 */
@Keep
class WidgetReply(
        var activity: WidgetActivity? = null,
        var friends: Friends? = null,
        var jump: String = ""
) : BaseWidgetReply()
