/*
 * Fetches friend widget data by posting to "widget/info" through CoreNet, with a body that may
 * carry the md5 of the last reply. The shared GameDataReqService flow runs the request: the reply
 * goes to WidgetReplyCallback, which gives the base class its in-flight flag and request id. The
 * callback also stores the big background URL from the reply config, and provides test data read
 * from an asset file.
 */
package com.alletia.meemo.appwidget.friend

import android.content.Context
import com.alletia.common.log.TLog
import com.alletia.flutter.utils.AssetsUtil
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.GameDataReqService
import com.alletia.meemo.appwidget.StrategySwitch
import com.alletia.meemo.appwidget.WidgetType
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.saveUrl
import com.alletia.meemo.utils.net.CoreNet
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

object FriendReqService : GameDataReqService() {
    override fun doRequest(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.DataRequestCallback?,
        widgetType: WidgetType
    ) {
        // WidgetReplyCallback receives the latch and caller info so that the base class can
        // release waiters once the reply is handled.
        CoreNet.getInstance().post(
            "widget/info",
            getReqBody(),
            WidgetReplyCallback(
                context,
                syncLatch,
                reqFrom,
                callback,
                widgetType
            ),
            true
        )
    }

    override fun hasWidgetAdded(context: Context): Boolean {
        // Requests are only worthwhile once a friend widget has been added to the home screen.
        return AppWidgetHelper.hasAddWidgetFriend(context)
    }

    override val widgetType: WidgetType
        get() = WidgetType.TYPE_FRIEND

    class WidgetReplyCallback(
        context: Context,
        syncLatch: CountDownLatch,
        reqFrom: String,
        callback: GameDataReqService.DataRequestCallback?,
        widgetType: WidgetType
    ) : GameDataReqService.BaseWidgetINetCallback<WidgetReply>(
        context,
        syncLatch,
        reqFrom,
        callback,
        widgetType
    ) {

        override fun processSpecialLogic(data: BaseWidgetReply?) {
            val bigUrl = data?.config?.bigBackground
            if (!bigUrl.isNullOrEmpty()) {
                // Only stores a non-empty big background URL; the !! calls rely on the null and
                // empty check just above.
                saveUrl(data!!.config!!.bigBackground)
            }
        }

        /**
         * The service-wide in-flight flag is exposed so that the base callback can clear it when
         * the reply arrives.
         */
        override val requestStatus: AtomicBoolean
            get() = mIsRequesting

        /**
         * The shared request counter, which the base class can use to tell the current reply apart
         * from older ones.
         */
        override val atomReqId: AtomicInteger
            get() = mReqId

        /**
         * Raw JSON read from the "friends.ignore" asset.
         */
        override val fakeTestData: String
            get() = AssetsUtil.readAssetToString(context, "friends.ignore")
    }

    private fun getReqBody(): Map<String, String> {
        val md5 = getRequestMd5()

        var rlt = emptyMap<String, String>()

        // The body is empty unless the md5 strategy is switched on, and in that case it holds only
        // the md5 key.
        if (StrategySwitch.enableReqWithMd5()) {
            TLog.d("GameDataReqService", "${WidgetType.TYPE_FRIEND} request md5:${md5}")
            rlt = mapOf("md5" to md5)
        }

        return rlt
    }
}
