/*
 * Gives the list widget framework a new SmallListRemoteViewsFactory, built from the context and
 * intent, on every call.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 * Rows of the small friend widget's list.
 */
class SmallListWidgetService : BaseListWidgetService() {
    override fun getRemoteViewsFactory(context: Context, intent: Intent): RemoteViewsFactory {
        return SmallListRemoteViewsFactory(context, intent)
    }
}
