/*
 * Runs as a WorkManager job, enqueued periodically or once by WidgetAlarmMgr, that refreshes
 * friend and PK widget data. It logs its input, calls the two refresh services in turn on the
 * worker thread with the work_mgr label, and can report how long the job took since dispatch. It
 * returns success unless any step throws, in which case the Throwable is logged and the result is
 * failure.
 */
package com.alletia.meemo.appwidget

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.friend.FriendReqService
import com.alletia.meemo.appwidget.pk.PkInfoReqService
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.report.ReportUtil
import com.tencent.lolm.PrivacyUtils
import java.util.HashMap
import java.util.concurrent.CountDownLatch

class ReqDataWork(private val appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {
    companion object {
        const val TAG = "ReqDataWork"
    }

    override fun doWork(): Result {
        val asyncLatch = CountDownLatch(1)
        try {
            val name = inputData.getString("name")
            val from = inputData.getString("from")
            // A missing ts falls back to 0, so the logged delta is then the whole current epoch
            // time in milliseconds rather than a delay.
            val dispatchTs = inputData.getLong("ts", 0)
            TLog.i(TAG, "doWork from:${from} name:${name} delta:${(System.currentTimeMillis() - dispatchTs)}")

            FriendReqService.refreshDataSync(appContext,"work_mgr")
            PkInfoReqService.refreshDataSync(appContext,"work_mgr")
            // 同步请求已完成，释放等待
            asyncLatch.countDown()

            // The delay report runs only when report_worker_delay is on; for periodic work the ts
            // is fixed when the request is enqueued, so this duration grows with every repeat.
            if (PBConfigMgr.getInstance().optBool("report_worker_delay", false)) {
                val map: MutableMap<String, String> = HashMap()
                map["name"] = "appwidget_worker_req"
                map["third_code"] = PrivacyUtils.getModel()
                map["duration"] = "${System.currentTimeMillis() - dispatchTs}"

                ReportUtil.reportEvent("customPerf", map)
            }

            asyncLatch.await()
            TLog.i(TAG, "doWork done")
            return Result.success()
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
        return Result.failure()
    }
}
