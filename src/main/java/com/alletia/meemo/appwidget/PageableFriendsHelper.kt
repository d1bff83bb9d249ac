/*
 * Keeps process-wide paging state for the widget's friend list and returns the JSON of the page to
 * show. processPageDataRefresh either resets to page 0 with a new list, for any "from" other than
 * page_up or page_down, or moves one four-item page through the list stored at the last reset.
 * Both paths then update the arrow icons and rebind the two click areas to broadcasts to
 * UserActionReceiver that carry the page action. Before any reset the stored list is null, so a
 * page move returns null.
 */
package com.alletia.meemo.appwidget

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.friend.WidgetFriend

object PageableFriendsHelper {
    private const val TAG = "PageHelper"
    private const val PAGE_ACTION_UP = "page_up"
    private const val PAGE_ACTION_DOWN = "page_down"

    private const val ITEMS_PER_PAGE = 4

    /**
     * The list from the last reset. Every page is a subList view of it.
     */
    private var friends: List<WidgetFriend>? = null
    /**
     * Cached size of friends, 0 when the reset list was null.
     */
    private var totalItems = 0

    /**
     * Zero-based index of the page currently shown.
     */
    private var curPage: Int = 0
    /**
     * The last page returned. It is returned again when a move hits the first or last page.
     */
    private var curPageData: List<WidgetFriend>? = null

    //分页操作 或者 重置
    fun processPageDataRefresh(
        context: Context,
        views: RemoteViews,
        friendsList: List<WidgetFriend>?,
        from: String?,
    ): String? {
        var friendsListStr: String? = null
        if (!isPageAction(from)) {
            val paginationData = resetState(context, views, friendsList)
            TLog.d("AppWidgetHelper", "refresh $from")
            friendsListStr = Gson().toJson(paginationData)
        } else {
            val paginationData = getPaginationDataAndSetPageState(context, views, from)
            TLog.d(TAG, "isPageAction data:${paginationData?.size}")
            // A null page from a move gives null instead of JSON. The reset path always serializes
            // whatever it got.
            if (paginationData == null) {
                return null
            }
            friendsListStr = Gson().toJson(paginationData)
        }
        return friendsListStr
    }


    fun isPageAction(from: String?): Boolean {
        return isPageUp(from) || isPageDown(from)
    }

    fun enablePageableWidget(views: RemoteViews): Boolean {
        TLog.d(TAG, "manufacture:${Build.MANUFACTURER}")
        // True only when config flag vivo_wl (default true) holds and Build.MANUFACTURER occurs in
        // vivo_manu_list (default "vivo"). This is a plain case-sensitive substring test, so a
        // list "vivo,iqoo" matches "vivo".
        val support =
            WidgetConfigMgr.optBool(
                "vivo_wl",
                true
            ) && WidgetConfigMgr.optString("vivo_manu_list", "vivo")
                .contains(Build.MANUFACTURER)
        views.setViewVisibility(
            R.id.vivo_pageable_widget,
            if (support) View.VISIBLE else View.GONE
        )
        return support
    }

    //重置
    private fun resetState(
        context: Context,
        remoteView: RemoteViews,
        data: List<WidgetFriend>?
    ): List<WidgetFriend>? {
        curPage = 0
        friends = data
        totalItems = friends?.size ?: 0
        // The icons depend only on curPage and totalItems, which are already set, so this can run
        // before curPageData is computed.
        setupPageWidgetStateAndEvent(context, remoteView)
        // With 10 friends, items 0..3 are returned. With 4 or fewer, the whole list (or null) is
        // returned. It is kept as the current page, so a page move at a boundary shows it again.
        curPageData = if (totalItems > ITEMS_PER_PAGE) {
            friends!!.subList(0, ITEMS_PER_PAGE)
        } else {
            friends
        }
        return curPageData
    }

    private fun getPaginationDataAndSetPageState(
        context: Context,
        remoteView: RemoteViews,
        pageAction: String?
    ): List<WidgetFriend>? {
        val data = if (isPageUp(pageAction)) {
            pageUpAction()
        } else {
            pageDownAction()
        }
        // Runs after the move, so the enabled and disabled icons reflect the new page.
        setupPageWidgetStateAndEvent(context, remoteView)
        return data
    }

    private fun isPageUp(from: String?): Boolean {
        return PAGE_ACTION_UP == from
    }

    private fun isPageDown(from: String?): Boolean {
        return PAGE_ACTION_DOWN == from
    }

    private fun hasNextPage(): Boolean {
        // With 10 items: on page 1, 8 < 10 gives true; on page 2, 12 < 10 gives false. So pages 0
        // to 2 exist.
        return ((curPage + 1) * ITEMS_PER_PAGE) < totalItems
    }

    private fun hasPrePage(): Boolean {
        return curPage > 0
    }

    private fun pageUpAction(): List<WidgetFriend>? {
        if (!hasPrePage()) {
            // At the first page nothing moves, and the page from the last reset or move is
            // returned.
            return curPageData
        }
        // From page 2 of 10 items: dstIndex is 8, curPage becomes 1 and expireIndex is 4, so items
        // 4 to 7 are returned.
        val dstIndex = curPage * ITEMS_PER_PAGE
        --curPage
        val expireIndex = curPage * ITEMS_PER_PAGE
        curPageData = friends!!.subList(expireIndex, dstIndex)
        TLog.d(TAG, "after pageUpAction expireIndex:$expireIndex dstIndex:$dstIndex")
        return curPageData
    }

    private fun pageDownAction(): List<WidgetFriend>? {
        if (!hasNextPage()) {
            // At the last page nothing moves, and the page from the last reset or move is
            // returned.
            return curPageData
        }
        ++curPage
        val startIndex = curPage * ITEMS_PER_PAGE
        // From page 1 of 10 items: startIndex is 8 and dstIndex is 12, clamped to 10, so only
        // items 8 and 9 are returned.
        var dstIndex = (curPage + 1) * ITEMS_PER_PAGE
        if (dstIndex > totalItems) {
            dstIndex = totalItems
        }
        TLog.d(TAG, "after pageDownAction startIndex:$startIndex dstIndex:$dstIndex")
        curPageData = friends!!.subList(startIndex, dstIndex)
        return curPageData
    }

    private fun setupPageWidgetStateAndEvent(context: Context, remoteView: RemoteViews) {
        TLog.d(
            TAG,
            "setPageState  total:$totalItems curPage:$curPage hasPre:${hasPrePage()} hasNext:${hasNextPage()}"
        )
        if (hasPrePage()) {
            remoteView.setImageViewResource(R.id.page_up_img, R.drawable.ic_page_up_enable)
        } else {
            remoteView.setImageViewResource(R.id.page_up_img, R.drawable.ic_page_up_disable)
        }
        if (hasNextPage()) {
            remoteView.setImageViewResource(R.id.page_down_img, R.drawable.ic_page_down_enable)
        } else {
            remoteView.setImageViewResource(R.id.page_down_img, R.drawable.ic_page_down_disable)
        }
        bindPageEvent(context, remoteView, PAGE_ACTION_UP)
        bindPageEvent(context, remoteView, PAGE_ACTION_DOWN)
    }

    private fun bindPageEvent(context: Context, remoteView: RemoteViews, pageAction: String) {
        var requestCode = 0
        var bindEventResId = 0
        if (isPageUp(pageAction)) {
            // Separate request codes keep the two PendingIntents apart. The intents differ only in
            // the "from" extra, which Android does not use when matching PendingIntents, and
            // FLAG_CANCEL_CURRENT replaces the previous one each time.
            requestCode = 20020
            bindEventResId = R.id.page_up_click_area
        } else {
            requestCode = 20021
            bindEventResId = R.id.page_down_click_area
        }
        val clickIntent = Intent(context, UserActionReceiver::class.java)
        clickIntent.action = "com.alletia.meemo.page_action"
        clickIntent.putExtra("from", pageAction)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, clickIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        remoteView.setOnClickPendingIntent(bindEventResId, pendingIntent)
    }

}
