/*
 * Gives the list widget framework a new LargeListRemoteViewsFactory, built from the context and
 * intent, on every call.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent

/**
 * Rows of the large friend widget's list.
 */
class LargeListWidgetService : BaseListWidgetService() {
    override fun getRemoteViewsFactory(context: Context, intent: Intent): RemoteViewsFactory {
        return LargeListRemoteViewsFactory(context, intent)
    }
}
