/*
 * Hosts the widget's collection view, passing the intent and application context to a factory that
 * each subclass supplies.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService

/**
 * @Desc widget的列表Service
 */
abstract class BaseListWidgetService : RemoteViewsService() {

    companion object {
        /**
         * Log tag.
         */
        const val TAG = "ListWidgetService"
        /**
         * Intent extra key for the widget id.
         */
        const val KEY_WIDGET_ID = "widget_id"
        /**
         * Intent extra key for the small-widget flag.
         */
        const val KEY_SMALL_WIDGET = "small_widget"
        /**
         * Intent extra key for the friend list data.
         */
        const val KEY_FRIEND_LIST_DATA = "friend_list_data"
    }

    /**
     * The application context is passed on instead of the service itself.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
       return getRemoteViewsFactory(applicationContext,intent)
    }

    abstract fun getRemoteViewsFactory(context: Context, intent: Intent): RemoteViewsFactory
}
