/*
 * Builds the RemoteViews for the large friend widget. It inflates the large layout and hands the
 * views, the bg view id, the widget ids and a pixel corner radius to CloudInfinite.downloadBgAsync
 * for the background. It then applies activity info from the current widget reply and puts a
 * bundled blur bitmap into the list background. It reports its type as "large".
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.RemoteViews

import com.alletia.avif.CloudInfinite
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.friend.BaseFriendAppWidget

class MeemoAppLargeWidget : BaseFriendAppWidget() {

    override fun getRemoteViews(
        context: Context,
        noAuth: Boolean,
        appWidgetIds: IntArray
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_layout_friend_large)
        // The radius is the list corner radius already converted to whole pixels, so it can be
        // passed straight to the background loader.
        val radius = context.resources.getDimensionPixelSize(R.dimen.list_corner_radius)
        // The views and the widget ids go to this call together with the target view id, so the
        // loader has everything it needs to place the background. Nothing here waits for it before
        // the views are returned.
        CloudInfinite.downloadBgAsync(
            context,
            AppWidgetHelper.getBigWidgetBg(),
            views,
            radius,
            R.id.bg,
            appWidgetIds
        )
        // widgetReply may be null or carry no activity; in that case null is passed on as it is.
        AppWidgetHelper.setUpActivityInfo(context, views, widgetReply?.activity, appWidgetIds)
        setupNormalListBlurView(views, context)
        return views
    }

    private fun setUpLargeDefaultBackground(
        views: RemoteViews,
        context: Context,
        viewId: Int,
        appWidgetIds: IntArray
    ) {
        try {
            val bitmap = BitmapFactory.decodeResource(context.resources,
                R.drawable.meemo_widget_large_bg, BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                })
            views.setImageViewBitmap(viewId, bitmap)
            AppWidgetManager.getInstance(context)
                .updateAppWidget(appWidgetIds, views)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("BaseAppWidget", "", e)
        }
    }

    private fun setupNormalListBlurView(views: RemoteViews, context: Context) {
        //刷新模糊背景
        val blurBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_list_bg_blur)
        // decodeResource yields null when the drawable can't be decoded. Then list_bg keeps its
        // layout default and only a debug line is logged.
        if (blurBitmap != null) {
            views.setImageViewBitmap(R.id.list_bg, blurBitmap)
        } else {
            Log.d("BaseAppWidget", "setupNormalListBlurView bitmap is null")
        }
    }

    override fun getWidgetType() = "large"
}
