/*
 * Singleton request service for the PK widget type. doRequest reads the openid that
 * PkConfigActivity stored and posts it to "widget/pkinfo". The reply goes to PkReplyCallback,
 * which gives the base callback the service's mReqId and mIsRequesting and an asset file as test
 * data.
 */
package com.alletia.meemo.appwidget.pk

import android.content.Context
import com.alletia.flutter.utils.AssetsUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object PkInfoReqService : GameDataReqService() {
    /**
     * Same key PkConfigActivity writes when a player is chosen, so the widget requests that
     * player.
     */
    const val VS_FOLLOW_OPENID = "follow_vs_openid"
    override val widgetType: WidgetType
        get() = WidgetType.TYPE_PK

    override fun hasWidgetAdded(context: Context): Boolean {
        return AppWidgetHelper.hasAddWidgetPK(context)
    }

    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: DataRequestCallback?,
        widgetType: WidgetType
    ) {
        val message = PK.PKWidgetRequest(targetId = MMKVUtil.decodeString(VS_FOLLOW_OPENID))
        // The request body names the chosen player (targetId). The latch and caller info travel in the
        // callback.
        CoreNet.getInstance().post("widget/pkinfo", message, PkReplyCallback(context, syncLatch, reqFrom, callback, widgetType), true)
    }

    class PkReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String, callback: DataRequestCallback?,
        widgetType: WidgetType
    ) : BaseWidgetINetCallback<PK.PKWidgetReply> (context, syncLatch, reqFrom, callback, widgetType) {

        /**
         * Hands the shared request counter and in-flight flag of the outer service to the base
         * callback.
         */
        override val atomReqId: AtomicInteger
            get() = mReqId
        override val requestStatus: AtomicBoolean
            get() = mIsRequesting
        /**
         * Read from assets again on each access.
         */
        override val fakeTestData: String
            get() = AssetsUtil.readAssetToString(context, "vs_unspecified.ign")

        /**
         * PK replies need no handling beyond the base callback.
         */
        override fun processSpecialLogic(data: BaseWidgetReply?) {

        }
    }
}
