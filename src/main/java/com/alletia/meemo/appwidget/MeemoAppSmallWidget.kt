/*
 * Supplies the small friend widget's views as a bare inflation of the small layout, with no
 * background, activity or blur setup, and reports its type as "small".
 */
package com.alletia.meemo.appwidget

import android.content.Context
import android.widget.RemoteViews

import com.alletia.meemo.appwidget.friend.BaseFriendAppWidget

class MeemoAppSmallWidget : BaseFriendAppWidget() {

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetIds: IntArray
    ): RemoteViews {
        return RemoteViews(context.packageName, R.layout.widget_layout_friend_small)
    }

    override fun getWidgetType() = "small"
}
