/*
 * Handles queued work intents on the job's worker thread. For the refresh action it runs the
 * friend refresh and then the PK info refresh synchronously, giving both the intent's "from"
 * extra, or an empty string when it is absent. Any other action is only logged.
 */
package com.alletia.meemo.appwidget

import android.content.Intent

import androidx.core.app.FixedJobIntentService

import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.friend.FriendReqService
import com.alletia.meemo.appwidget.pk.PkInfoReqService

class NetReqJobService : FixedJobIntentService() {

    companion object {
        const val TAG = "NetReqJobService"
    }

    override fun onHandleWork(intent: Intent) {
        try {
            TLog.i(TAG, "onHandleIntent: ${intent.action} from:${intent.getStringExtra("from")}")
            when (intent.action) {
                "com.alletia.meemo.refresh_data" -> {
                    // Both refreshes share one try block. If the friend refresh throws, the PK
                    // refresh is skipped and the error is only printed.
                    FriendReqService.refreshDataSync(
                        applicationContext,
                        intent.getStringExtra("from") ?: ""
                    )
                    PkInfoReqService.refreshDataSync(
                        applicationContext,
                        intent.getStringExtra("from") ?: ""
                    )
                }
            }
            TLog.d(TAG, "onHandleIntent end")
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}
