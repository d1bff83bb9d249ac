/*
 * Supplies the rows of a friend-list app widget collection from a JSON list passed in the service
 * intent. onCreate clears the avatar load-state map and parses the intent extras once; getCount
 * and getViewAt then build one RemoteViews per friend with name, divider, online status and
 * avatar. Avatars load either blocking inside getViewAt or asynchronously, depending on the
 * SYNC_LOAD_HEAD config. In async mode loadStatusMap tracks each avatar URL, and a finished load
 * calls notifyAppWidgetViewDataChanged on large widgets so rows are rebuilt and the avatar is read
 * from Glide's cache.
 */
package com.alletia.meemo.appwidget.friend

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.util.ArrayMap
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.alletia.avif.CloudInfinite
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.MeemoAppLargeWidget
import com.alletia.meemo.appwidget.R
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.getLastOnlineText
import com.alletia.meemo.appwidget.image.ImageUtil
import com.alletia.meemo.utils.UserMgr

abstract class BaseListRemoteViewsFactory(private val context: Context, private val intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {
    /**
     * Parsed once in getData; it stays null if the extra is missing or malformed, which makes
     * getCount return 0.
     */
    private var friendList: List<WidgetFriend>? = null
    private var isSmallWidget: Boolean = false
    private var appWidgetId: Int? = null

    /**
     * Keyed by avatar URL: absent means not requested, false means an async load is in flight, and
     * true means it finished (success or failure). Cleared only in onCreate.
     */
    private var loadStatusMap: MutableMap<String, Boolean> = ArrayMap()

    override fun onCreate() {
        loadStatusMap.clear()
        TLog.d("ListWidgetService", "onCreate, clear loadStatusMap")
        getData()
    }

    private fun getData() {
        try {
            val type = object : TypeToken<List<WidgetFriend>>() {}.type
            val friendStr = intent.getStringExtra("friend_list_data")
            isSmallWidget = intent.getBooleanExtra("small_widget", false)
            appWidgetId = intent.getIntExtra("widget_id", 0)
            friendList = Gson().fromJson<List<WidgetFriend>>(friendStr, type)
            TLog.w(
                "ListWidgetService",
                "get friendList size: ${friendList?.size} content length: ${friendStr?.length} appWidgetId:$appWidgetId"
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("ListWidgetService", "getData", e)
        }
    }

    /**
     * Nothing is reloaded here; refreshes reuse the list parsed in onCreate and only rebuild rows,
     * so updated avatar state is picked up in getViewAt.
     */
    override fun onDataSetChanged() {
        TLog.i("ListWidgetService", "onDataSetChanged friendList:${friendList?.size}")
    }

    override fun onDestroy() {
        TLog.w("ListWidgetService", "onDestroy ")
    }

    override fun getCount(): Int {
        TLog.d("ListWidgetService", "getCount:${friendList?.size}")
        return friendList?.size ?: 0
    }

    override fun getViewAt(position: Int): RemoteViews {
        try {
            if (friendList.isNullOrEmpty()) {
                return RemoteViews(context.packageName, R.layout.online_friend_item_large)
            }
            // An out-of-range position throws here and is caught, falling back to a blank large
            // row.
            val friend = friendList!![position]
            return getCustomView(friend, position)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e("ListWidgetService", "getViewAt ", e)
        }

        return RemoteViews(context.packageName, R.layout.online_friend_item_large)
    }


    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getLoadingView(): RemoteViews {
        return RemoteViews(context.packageName, R.layout.online_friend_item_loading)
    }

    /**
     * Ids are positions, so with hasStableIds true a row's id follows its index, not the friend it
     * shows.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    open fun getCustomView(widgetFriend: WidgetFriend, position: Int): RemoteViews {
        val layoutId: Int =
            if (isSmallWidget) R.layout.online_friend_item_small else R.layout.online_friend_item_large
        val remoteViews = RemoteViews(context.packageName, layoutId)

        updateListItemText(remoteViews, widgetFriend, position)

        val avatarSize = context.resources.getDimensionPixelOffset(R.dimen.friend_head_size)

        // SYNC_LOAD_HEAD defaults to true, so when no config is stored, avatars load blocking.
        if (WidgetConfigMgr.optBool(WidgetConfigMgr.SYNC_LOAD_HEAD, true)) {
            try {
                // Blocks this call for up to the 5000 ms Glide timeout per row; null means the
                // load failed or timed out.
                val bitMap = syncGetBitmap(widgetFriend.avatar, avatarSize)
                if (bitMap != null) {
                    remoteViews.setImageViewBitmap(R.id.friend_header, bitMap)
                } else {
                    setFailedImg(avatarSize, remoteViews)
                }
            } catch (e: Throwable) {
                setFailedImg(avatarSize, remoteViews)
                e.printStackTrace()
                TLog.e("ListWidgetService", "", e)
            }
        } else {
            updateFriendHeaderAsync(widgetFriend.avatar, avatarSize, remoteViews)
        }

        // The fill-in intent carries only the row index under "item_pos". It is set on the root id
        // of whichever layout was inflated.
        val fillInIntent = Intent()
        fillInIntent.putExtra("item_pos", position)
        remoteViews.setOnClickFillInIntent(
            if (isSmallWidget) R.id.item_small else R.id.item_large,
            fillInIntent
        )
        return remoteViews
    }


    private fun updateListItemText(remoteViews: RemoteViews, widgetFriend: WidgetFriend, position: Int) {
        remoteViews.setTextViewText(R.id.nick_name, widgetFriend.nickname)
        if (!isSmallWidget) {
            // Hides the divider on the last row of the large layout. With 5 friends, position 4
            // gives 5 == 4 + 1, so it is GONE. The small layout always shows it.
            if (friendList?.size == position + 1) {
                remoteViews.setViewVisibility(R.id.divider, View.GONE)
            } else {
                remoteViews.setViewVisibility(R.id.divider, View.VISIBLE)
            }
        } else {
            remoteViews.setViewVisibility(R.id.divider, View.VISIBLE)
        }
        Log.d("ListWidgetService", "onlineValue:${widgetFriend.onlineValue}")
        var onlineStatus: String
        var statusColor: Int
        var statusIcon: Int
        when (widgetFriend.onlineValue) {
            OnlineType.WIDGET_ONLINE_TYPE_GAMING -> {
                onlineStatus = context.getString(R.string.staus_gaming)
                statusColor = context.resources.getColor(R.color.gaming_status_icon_color)
                statusIcon = R.drawable.ic_gaming
                remoteViews.setViewVisibility(R.id.img_intimacy, View.VISIBLE)
            }

            // Online and idle share one label, colour and icon.
            OnlineType.WIDGET_ONLINE_TYPE_ONLINE, OnlineType.WIDGET_ONLINE_TYPE_IDLE -> {
                onlineStatus = context.getString(R.string.staus_lobyy_idle)
                statusColor = context.resources.getColor(R.color.online_status_txt_color)
                statusIcon = R.drawable.ic_online
                remoteViews.setViewVisibility(R.id.img_intimacy, View.VISIBLE)
            }

            else -> {
                onlineStatus = getLastOnlineText(context, widgetFriend.lastLoginTime * 1000)
                statusColor = if (isSmallWidget) {//小组件
                    context.resources.getColor(R.color.small_widget_offline_color)
                } else {
                    context.resources.getColor(R.color.offline_status_icon_color)
                }
                remoteViews.setViewVisibility(R.id.img_intimacy, View.GONE)
                statusIcon = R.drawable.status_offline
            }
        }

        // The status icon is set only when isOverseasBiz is false; img_intimacy visibility is
        // still changed in every branch.
        if (!UserMgr.getInstance().isOverseasBiz) {
            remoteViews.setImageViewResource(R.id.img_intimacy, statusIcon)
        }
        remoteViews.setTextViewText(R.id.online_status, onlineStatus)
        remoteViews.setTextColor(R.id.online_status, statusColor)
    }


    private fun syncGetBitmap(
        avatar: String,
        headSize: Int,
        onlyRetrieveFromCache: Boolean = false
    ): Bitmap? {
        var bitMap: Bitmap? = null
        try {
            val finalImgUrl = CloudInfinite.getFinalImgUrl(avatar)
                // submit().get() blocks the current thread. A timeout, a load failure or, with
                // onlyRetrieveFromCache true, a cache miss throws and is caught, leaving the
                // result null. The centre crop plus CircleCrop yields a headSize square circle.
                bitMap = Glide.with(context)
                    .asBitmap()
                    .load(finalImgUrl)
                    .onlyRetrieveFromCache(onlyRetrieveFromCache)
                    .timeout(5000)
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .centerCrop()
                    .transform(CircleCrop())
                    .submit(headSize, headSize)
                    .get()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return bitMap
    }

    fun notifyDataSetChanged(avatar: String, loadingStatus: Boolean) {
        // Once an avatar is marked done, later calls neither rewrite its state nor refresh
        // widgets. Each avatar therefore triggers at most one refresh until loadStatusMap is
        // cleared.
        if (loadStatusMap[avatar] == true) return

        loadStatusMap[avatar] = loadingStatus
        // Only MeemoAppLargeWidget instances are notified, and only their R.id.online_lv
        // collection.
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Refresh the friend list of every large widget
        appWidgetManager.notifyAppWidgetViewDataChanged(
            appWidgetManager.getAppWidgetIds(ComponentName(context, MeemoAppLargeWidget::class.java)),
            R.id.online_lv
        )
    }

    private fun setFailedImg(headSize: Int, remoteViews: RemoteViews) {
        val failedBitMap = BitmapFactory.decodeResource(context.resources, R.drawable.ic_head_load_error)
        val roundedFailedBitMap = ImageUtil.createRoundedRectBitmap(failedBitMap, headSize)
        remoteViews.setImageViewBitmap(R.id.friend_header, roundedFailedBitMap)
    }


    private fun updateFriendHeaderAsync(avatar: String, headSize: Int, remoteViews: RemoteViews) {
        // Second pass after a finished load: the bitmap comes from Glide's cache only, so the
        // network is not used. A cache miss yields null from syncGetBitmap.
        if (loadStatusMap[avatar] == true) {
            var start = System.currentTimeMillis()
            val bitmap = syncGetBitmap(avatar, headSize, true)
            TLog.d(
                "ListWidgetService",
                "updateFriendHeaderAsync->syncGetBitmap takes:${System.currentTimeMillis() - start} ms"
            )
            remoteViews.setImageViewBitmap(R.id.friend_header, bitmap)
            return
        }

        // A load for this URL is already in flight, so the row is returned without an avatar
        // rather than starting a duplicate request.
        if (loadStatusMap[avatar] == false) {
            TLog.d("ListWidgetService", "$avatar loading, skip")
            return
        }

        // Marked in flight before the request starts, so rows built meanwhile take the skip
        // branch.
        loadStatusMap[avatar] = false
        // This load uses the avatar URL as given, not CloudInfinite.getFinalImgUrl. It decodes as
        // RGB_565, which uses half the memory of ARGB_8888, and uses a corner radius equal to
        // headSize.
        Glide.with(context)
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .load(avatar)
            .format(DecodeFormat.PREFER_RGB_565)
            .transform(CenterInside(), RoundedCorners(headSize))
            .into(object : CustomTarget<Bitmap>() {
                // This RemoteViews was already returned from getViewAt, and changes made to it
                // afterwards are not sent to the widget. The image shows after
                // notifyDataSetChanged rebuilds the row from the cache.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    remoteViews.setImageViewBitmap(R.id.friend_header, resource)
                    notifyDataSetChanged(avatar, true)
                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    TLog.e("ListWidgetService", "$avatar onLoadFailed")
                    // A failure is also marked done, so the next rebuild takes the cache-only path
                    // instead of retrying the network.
                    setFailedImg(headSize, remoteViews)
                    notifyDataSetChanged(avatar, true)
                }

                override fun onLoadCleared(placeholder: Drawable?) {
                    TLog.e("ListWidgetService", "onLoadCleared")
                }

            })
    }
}
