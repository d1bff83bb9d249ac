/*
 * Fetches and caches the data behind the home-screen widgets, then pushes it to the placed widget
 * providers by broadcast. A caller runs refreshDataSync, either directly or on a fresh background
 * thread through the async variants. It passes a one-count latch into requestData, which either
 * answers at once from the per-user MMKV cache or claims the in-flight flag and hands off to the
 * subclass's doRequest. The subclass's BaseWidgetINetCallback finishes the round trip: it clears
 * the flag it is given, writes the cache and md5, and posts to the main thread to release the
 * latch and broadcast. Time stamps kept in MMKV drive the throttling between requests.
 */
package com.alletia.meemo.appwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.TextUtils
import androidx.core.app.JobIntentService
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.BaseWidgetReply
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.appwidget.pk.MeemoPopularVSWidget
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.net.INetCallback
import com.alletia.meemo.utils.report.ReportUtil
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs

/**
 * Subclasses supply widgetType, hasWidgetAdded and doRequest, while the request flow, throttling
 * and cache handling are shared here.
 */
abstract class GameDataReqService {

    /**
     * Set by requestData before handing off to doRequest, so only one request per instance is in
     * flight. Nothing in this class clears it; BaseWidgetINetCallback.onResult clears whatever
     * flag its requestStatus supplies.
     */
    protected var mIsRequesting: AtomicBoolean = AtomicBoolean(false)
    /**
     * Incremented once for each request that gets past every early exit, and here it is only read
     * for logs.
     */
    protected var mReqId = AtomicInteger(0)

    constructor() {}

    /**
     * 发起网络请求
     * @param reqFrom 请求来源
     */
    private fun requestData(context: Context, syncLatch: CountDownLatch, reqFrom: String = "") {
        // Every exit path must count syncLatch down, because refreshDataSync waits on it with no
        // timeout. The early returns do this themselves, the catch covers thrown errors, and the
        // request path leaves it to doRequest's callback.
        try {
            val widgetType = this.widgetType

            // 无小组件，不需要请求
            if (!hasWidgetAdded(context)) {
                TLog.w(TAG, "$widgetType widget was not install, return")
                syncLatch.countDown()
                return
            }

            // 无用户信息，不需要请求
            if (TextUtils.isEmpty(AppWidgetHelper.getSnsInfo())) {
                TLog.d(TAG, "$widgetType not a valid user info")
                syncLatch.countDown()

                // The widgets are still told to redraw, with null reply data.
                sendUpdateWidgetEvent(context, null, widgetType, reqFrom)
                return
            }

            // 频控：两次更新请求间隔不能低于配置的频控
            val lastSucTime = MMKVUtil.decodeLong("last_suc_work_utc", 0L)
            // last_suc_work_utc is written by onResult for every result, failures included, so a
            // failed attempt also starts the throttle window. Example: with a 30-minute interval
            // and the last result 10 minutes ago, this is true.
            val isUpdateFrequently = System.currentTimeMillis() - lastSucTime < WidgetAlarmMgr.getFinalAlarmInterval()
            val cachedRsp = getCacheRsp(widgetType)
            // Throttling serves the cache only when use_cache is on and the cache is non-empty.
            // Otherwise the request goes ahead even inside the window.
            if (isUpdateFrequently && !TextUtils.isEmpty(cachedRsp) && WidgetConfigMgr.optBool("use_cache", false)) {
                TLog.e(TAG, "$widgetType Updates are too frequency, last: $lastSucTime, response with cachedRsp size ${cachedRsp.length} ")
                sendUpdateWidgetEvent(context, cachedRsp, widgetType, reqFrom)
                syncLatch.countDown()
                return
            }

            // 1分钟内已成功请求过，先用缓存通知更新
            try {
                // last_suc_req_utc is written only when onResult gets code 0.
                val lastRequestFromDataBaseUtc = MMKVUtil.decodeLong("last_suc_req_utc", 0L)
                // Because of abs, a stored time in the future also counts as recent.
                val delta = abs(lastRequestFromDataBaseUtc - System.currentTimeMillis())
                val isWithinOneMinute = delta < MIN_IN_MILS   // 1分钟之内不重复刷新
                // This branch does not return. It releases the latch early, so refreshDataSync
                // returns at once with cached data while the network request below still runs. The
                // later countDown in notifyUI then has no further effect.
                if (!TextUtils.isEmpty(cachedRsp) && reqFrom == "update_widget_data" && isWithinOneMinute) {
                    sendUpdateWidgetEvent(context, cachedRsp, widgetType, reqFrom)
                    syncLatch.countDown()
                }
            } catch (th: Throwable) {
                th.printStackTrace()
                TLog.e(TAG, "", th)
            }

            // 直接回调广播，UI 走缓存
            if (!AppWidgetHelper.isNetworkConnected(context)) {
                TLog.i(TAG, "$widgetType no network, return cache, cachedRsp:${cachedRsp.length}")
                sendUpdateWidgetEvent(context, cachedRsp, widgetType, reqFrom)
                syncLatch.countDown()
                return
            }

            // Atomically claims the in-flight flag. A second caller arriving while a request runs
            // just releases its latch without broadcasting.
            if (!mIsRequesting.compareAndSet(false, true)) {
                TLog.i(TAG, "$widgetType start request reqFrom:$reqFrom. canceled: 'This call is cancelled because there is a request (${mReqId.get()}) in progress'.")
                syncLatch.countDown()
                return
            }

            // From here on, releasing the latch and clearing the in-flight flag are left to
            // doRequest and the callback it creates; requestData passes no DataRequestCallback.
            mReqId.addAndGet(1)
            TLog.i(TAG, "$widgetType start request reqFrom:$reqFrom reqId:${mReqId.get()} mIsRequesting:${mIsRequesting.get()}...")

            // 开始请求网络
            doRequest(context, syncLatch, reqFrom, null, widgetType)
        } catch (e: Throwable) {
            // Any throw, including one from hasWidgetAdded or a synchronous one from doRequest,
            // still releases the waiting caller.
            TLog.e(TAG, "${this.widgetType}  request error", e)
            syncLatch.countDown()
        }
    }


    /**
     * Returns the stored md5 only while a cached response exists, so an emptied cache yields ""
     * even if an md5 is still stored.
     */
    fun getRequestMd5(): String {
        val widgetType = this.widgetType
        val md5 = getRspMd5(widgetType)
        return if (getCacheRsp(widgetType).isEmpty()) "" else md5
    }

    fun refreshDataAsync(context: Context, from: String) {
        TLog.d(TAG, "$widgetType refreshDataAsync from: $from ...")
        // Each call creates its own single-thread executor, so concurrent calls run on parallel
        // threads and rely on mIsRequesting to avoid duplicate requests.
        Executors.newSingleThreadExecutor().submit(Runnable {
            try {
                refreshDataSync(context, from)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        })
    }

    /**
     * 持有 10 秒超时的唤醒锁，异步请求数据
     */
    fun refreshDataAsyncWithWakeLock(context: Context, from: String) {
        TLog.d(TAG, "$widgetType refreshDataAsyncWithWakeLock from: $from ...")
        Executors.newSingleThreadExecutor().submit(Runnable {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                // PARTIAL_WAKE_LOCK keeps the CPU running with the screen off, and the 10 s
                // timeout releases it automatically if refreshDataSync takes longer.
                val wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Meemo::Widget")
                wakeLock.acquire(10000L) // 10秒超时
                refreshDataSync(context, from)
                // Reached only after refreshDataSync returns, which happens once the latch opens
                // or after it catches an error.
                wakeLock.release()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        })
    }

    /**
     * 同步请求数据，等待结果回调后返回
     */
    fun refreshDataSync(context: Context, from: String) {
        try {
            // With a count of 1, the first countDown from any path unblocks the wait and further
            // countDowns are ignored.
            val syncLatch = CountDownLatch(1)
            requestData(context, syncLatch, from)

            if (PBConfigMgr.getInstance().optBool("enable_sync_log", false)) {
                TLog.appenderFlush(true)
            }

            // Blocks with no timeout. The network path releases the latch from a runnable posted
            // to the main looper, so calling this on the main thread would never return once a
            // request is made.
            syncLatch.await()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * 通常初始化一个BaseWidgetINetCallback 作为networkCallback
     * networkCallback 需要覆盖 processSpecialLogic 方法，处理该小组件自身的额外逻辑
     */
    abstract fun doRequest(context: Context, syncLatch: CountDownLatch, reqFrom: String, callback: DataRequestCallback?, widgetType: WidgetType)

    /**
     * Checked first; false skips everything, including the broadcast.
     */
    abstract fun hasWidgetAdded(context: Context): Boolean

    /**
     * 小组件类型（和 type 严格对应）
     */
    abstract val widgetType: WidgetType

    /**
     * Generic over the reply type, with one instance serving one request. start is fixed at
     * construction, so the reported duration covers the whole round trip.
     */
    abstract class BaseWidgetINetCallback<T : BaseWidgetReply>(protected val context: Context,
                                                               private val syncLatch: CountDownLatch,
                                                               private val reqFrom: String,
                                                               private val callback: DataRequestCallback?,
                                                               private val widgetType: WidgetType) : INetCallback<T> {
        val start: Long = System.currentTimeMillis()

        override fun onResult(code: Int, msg: String, data: T?) {
            // Clears the in-flight flag first, for every code, so a later requestData may claim it
            // while this result is still being stored.
            val updateRequestStatus = requestStatus.compareAndSet(true, false)
            TLog.d(TAG, "$widgetType reqId: ${atomReqId.get()} updateRequestStatus:$updateRequestStatus , requesting:${requestStatus} code:${code} msg:${msg}")
            // Records last_suc_work_utc regardless of code, which feeds the throttle check in
            // requestData.
            recordLastUpdateTime()

            // The reply is re-serialized with Gson, and this JSON is what gets cached and
            // broadcast.
            var content = if (data != null) Gson().toJson(data) else null
            val permHintInterval = data?.config?.permHintInterval
            TLog.d(TAG, "$widgetType reqId:${atomReqId.get()} content:${content?.length} permHintInterval:${permHintInterval}")

            // 票据错误，清数据
            if (code == -103 || code == TICKET_ERROR) {
                AppWidgetHelper.clearGameInfo()
                saveCacheRsp(widgetType, "")
                try {
                    saveRspMd5Info(widgetType, null)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            // 成功，存文件，然后send 广播
            if (code == 0) {
                // With the md5 switch on, the cache is replaced only when the reply carries a
                // non-empty md5 that differs from the stored one. Example: stored "a1" and reply
                // "a1" keep the cache and swap content for the cached JSON, while reply "b2" saves
                // the new JSON, md5 and config. A reply with an empty md5 also falls back to the
                // cache.
                if (StrategySwitch.enableReqWithMd5()) {
                    val extraMd5 = getRspMd5(widgetType)
                    val rspMd5 = data?.md5
                    val isNewData = !TextUtils.isEmpty(rspMd5) && rspMd5 != extraMd5
                    val oldContentLen = getCacheRsp(widgetType).length
                    if (isNewData) {
                        saveCacheRsp(widgetType, content ?: "")

                        try {
                            saveRspMd5Info(widgetType, data)
                        } catch (th: Throwable) {
                            TLog.e(TAG, "", th)
                            th.printStackTrace()
                        }

                        ConfigMgr.saveConfig(context, data)
                    } else {
                        content = getCacheRsp(widgetType)
                    }
                } else {
                    // Without the switch, every successful reply overwrites the cache, with ""
                    // when data is null.
                    saveCacheRsp(widgetType, if (content != null) content else "")
                    ConfigMgr.saveConfig(context, data)
                }

                MMKVUtil.encodeLong("last_suc_req_utc", System.currentTimeMillis())
                // Called only on code 0, after the cache is written and before the UI is notified.
                processSpecialLogic(data)
                notifyUI(syncLatch, context, content, widgetType, reqFrom)
            } else {
                // 请求失败，使用缓存内容
                val cachedRsp = getCacheRsp(widgetType)
                TLog.i(TAG, "$widgetType request(${atomReqId.get()}) failed code($code) , use cache (len:${cachedRsp.length}), latch countDown to notify UI thread")
                notifyUI(syncLatch, context, cachedRsp, widgetType, reqFrom)
            }

            // 回调外面
            if (code == 0 || code == TICKET_ERROR) {
                callback?.onResult(code, msg, data)
            } else {
                callback?.onResult(NET_ERR, msg, data)
            }

            // Reported only when widget_net_req_stat is on, with the duration measured from the
            // callback's creation.
            if (PBConfigMgr.getInstance().optBool("widget_net_req_stat", false)) {
                val params = HashMap<String, String>()
                params["name"] = "app_widget_req"
                params["code"] = code.toString()
                params["from"] = reqFrom
                params["desc"] = msg
                params["duration"] = (System.currentTimeMillis() - this.start).toString()
                ReportUtil.reportEvent("customPerf", params)
            }
        }

        /**
         * 处理出数据和写缓存外，额外需要处理的部分逻辑
         */
        abstract fun processSpecialLogic(data: BaseWidgetReply?)
        /**
         * Supplied by the subclass: requestStatus is the flag onResult clears, and atomReqId is
         * only logged here.
         */
        abstract val atomReqId: AtomicInteger
        abstract val requestStatus: AtomicBoolean
        abstract val fakeTestData: String
    }

    /**
     * Receives the code as mapped in BaseWidgetINetCallback.onResult.
     */
    interface DataRequestCallback {
        fun onResult(code: Int, msg: String?, result: BaseWidgetReply?)
    }

    companion object {
        const val TICKET_ERROR = 103
        const val NET_ERR = -104

        /**
         * Same prefix as the literal in getRspCacheKey; the full key also holds the widget type
         * and the current uid.
         */
        const val CACHE_KEY_RSP = "key_rsp_"
        private const val CACHE_KEY_RSP_MD5 = "key_rsp_md5_"

        const val TAG: String = "GameDataReqService"

        /**
         * 建议直接使用 refreshDataSync
         */
        @Deprecated("废弃，该方法不会立即调用，而且累积后会突然触发，造成短时间内并发请求")
        fun doRequestData(context: Context, intent: Intent) {
            TLog.d(TAG, "doRequestData, from:${intent.getStringExtra("from")}" + " enqueueWork...")

            // JobIntentService requires the same job id on every enqueue for one service class,
            // hence the fixed JOB_ID.
            JobIntentService.enqueueWork(context, NetReqJobService::class.java, JOB_ID, intent)
        }

        private const val JOB_ID = 10001

        fun getCacheRsp(type: WidgetType): String {
            return MMKVUtil.decodeString(getRspCacheKey(type))
        }

        fun saveCacheRsp(type: WidgetType, rsp: String) {
            MMKVUtil.encodeString(getRspCacheKey(type), rsp)
        }

        /**
         * 保存返回数据的 md5
         */
        fun saveRspMd5Info(type: WidgetType, reply: BaseWidgetReply?) {
            val md5Key = getRspMd5Key(type)
            // A null reply stores "", which getRequestMd5 and the md5 comparison in onResult treat
            // as no md5.
            val md5: String = reply?.md5 ?: ""

            MMKVUtil.encodeString(md5Key, md5)
        }

        fun getRspMd5(widgetType: WidgetType): String {
            // Missing keys read as "".
            return MMKVUtil.decodeString(getRspMd5Key(widgetType), "")
        }

        fun getRspCacheKey(type: WidgetType): String {
            // Keyed by widget type and current uid, so each user has a separate cache, and
            // switching users reads another entry rather than clearing one.
            return "key_rsp_${type}_${UserMgr.getInstance().uid}"
        }

        fun getRspMd5Key(type: WidgetType): String {
            return "key_rsp_md5_${type}_${UserMgr.getInstance().uid}"
        }

        /**
         * 小组件接口回调结束，广播给到监听方
         */
        fun sendUpdateWidgetEvent(context: Context, replyJsonStr: String?, widgetType: WidgetType, from: String = "", refreshAction: Boolean = false) {
            // 此处通过是否存在已经创建的小组件进行广播
            try {
                val widgetManager = AppWidgetManager.getInstance(context)

                // The when has no else, so it must cover every WidgetType, and a new type needs
                // its provider classes listed here.
                val types = when (widgetType) {
                    WidgetType.TYPE_PK -> listOf(MeemoPopularVSWidget::class.java)

                    WidgetType.TYPE_FRIEND -> listOf(MeemoAppSmallWidget::class.java, MeemoAppLargeWidget::class.java)
                }

                TLog.d(TAG, "$widgetType sendUpdateWidgetEvent from:$from WIDGET_REPLY_DATA: ${replyJsonStr?.length}")

                for (type in types) {
                    val appWidgetIds = widgetManager.getAppWidgetIds(ComponentName(context, type))

                    // 小组件不存在
                    if (appWidgetIds.isEmpty()) continue

                    val intent = Intent(context, type)
                    // An explicit intent to the provider class with the standard update action, so
                    // the provider receives the placed ids together with reply_data as JSON, null
                    // or "".
                    intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    intent.putExtra("reply_data", replyJsonStr)
                    intent.putExtra("from", from)
                    intent.putExtra("is_refresh_action", refreshAction)
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
                    context.sendBroadcast(intent)
                }
            } catch (t: Throwable) {
                // Failures are only printed, and callers never learn that the broadcast failed.
                t.printStackTrace()
            }
        }

        private fun notifyUI(syncLatch: CountDownLatch, context: Context, replyJsonStr: String?, widgetType: WidgetType, from: String = "") {
            // The latch is released on the main thread just before the broadcast, so
            // refreshDataSync's caller resumes only after the main looper reaches this runnable.
            Handler(Looper.getMainLooper()).post {
                syncLatch.countDown()
                TLog.d(TAG, "$widgetType final latch countDown")

                sendUpdateWidgetEvent(context, replyJsonStr, widgetType, from)
            }
        }

        private fun recordLastUpdateTime() {
            // Written by onResult for every result code, unlike last_suc_req_utc.
            MMKVUtil.encodeLong("last_suc_work_utc", System.currentTimeMillis())
        }
    }
}
