/*
 * Schedules recurring widget data refreshes in two ways. A one-shot AlarmManager alarm sends
 * ALARM_REFRESH_DATA to UserActionReceiver, which re-arms it each time it fires, and when
 * double_alarm is on a periodic WorkManager job also runs ReqDataWork. Setting and cancelling the
 * alarm both rebuild the same PendingIntent from one request code and intent, so at most one alarm
 * exists at a time. Registration is refused while no widget is placed, cancelAllWork removes both,
 * and sendOneTimeRequest queues a single fetch.
 */
package com.alletia.meemo.appwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.base.WidgetConfigMgr
import com.alletia.meemo.utils.MMKVUtil
import java.util.concurrent.TimeUnit

object WidgetAlarmMgr {
    const val TAG = "WidgetAlarmMgr"
    const val REFRESH_ORIGIN = "origin"
    const val MANUAL_REFRESH_DATA = "com.alletia.meemo.refresh_data"
    const val ALARM_REFRESH_DATA = "com.alletia.meemo.alarm_refresh_data"
    const val WIDGET_REFRESH_PERMISSION_CHECK = "com.alletia.meemo.widget_perm_check"
    const val PAGE_REFRESH_ACTION = "com.alletia.meemo.page_action"
    const val KEY_FROM = "from"
    const val FROM_ALARM = "alarm"
    const val AUTH_INFO_CHANGED = "com.alletia.meemo.auth_changed"

    /**
     * Shared by setAlarm and cancelAlarm; PendingIntent matching ignores extras but uses this
     * code, the action and the component, so changing any of them would stop cancel from finding
     * alarms set before.
     */
    private const val ALARM_REQ_CODE = 3001
    /**
     * Both the lower bound and the fallback for the alarm interval.
     */
    private const val REFRESH_INTERVAL = 10 * 1000L // 10s

    const val UPDATE_THRESHOLD = 10 * 1000L
    const val KEY_CONFIG_ALARM_INTERVAL = "alarm_interval"
    const val LAST_SUC_WORK_UTC = "last_suc_work_utc"
    const val LAST_SUC_REQ_UTC = "last_suc_req_utc"

    @Deprecated(message = "这个方法不管用，大坑！！！！")
    private fun isAlarmRegister(context: Context): Boolean {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = getAlarmIntent(context)
        val pi = PendingIntent.getBroadcast(
            context, ALARM_REQ_CODE, alarmIntent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        TLog.i(TAG, "alarm pendingIntent:${pi}")
        return pi != null
    }

    /**
     * The from=alarm extra is what makes UserActionReceiver re-arm the alarm.
     */
    private fun getAlarmIntent(context: Context): Intent {
        val alarmIntent = Intent(context, UserActionReceiver::class.java)
        alarmIntent.putExtra(KEY_FROM, FROM_ALARM)
        alarmIntent.action = ALARM_REFRESH_DATA
        return alarmIntent
    }

    /**
     * Cancels both the alarm and the periodic work only when no widget is placed; otherwise it
     * leaves them as they are.
     */
    fun tempCancelInvalidAlarm(context: Context) {
        if(!AppWidgetHelper.hasAddedWidget(context)){
            TLog.d(TAG,"widget was not installed, will clear alarm")
            WidgetAlarmMgr.cancelAllWork(context)
        }else{
            TLog.d(TAG,"widget was installed, keep alarm")
        }
    }

    /**
     * FLAG_UPDATE_CURRENT returns the existing PendingIntent, or creates an equal one, which
     * AlarmManager.cancel matches against the alarm that was set.
     */
    private fun cancelAlarm(context: Context) {
        val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val alarmIntent = getAlarmIntent(context)
        val pi = PendingIntent.getBroadcast(
            context, ALARM_REQ_CODE, alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmMgr.cancel(pi)
        TLog.i(TAG, "cancel alarm")

    }

    /**
     * Called from UserActionReceiver on every alarm firing, so with double_alarm on, the periodic
     * work is also re-enqueued each time.
     */
    fun startRegisterJob(context: Context) {
        if(!AppWidgetHelper.hasAddedWidget(context)){
            //只能开了小组件才能注册定时器
            TLog.e(TAG,"widget not installed, startRegisterJob should not be called!")
            return;
        }

        val doubleAlarm = WidgetConfigMgr.optBool("double_alarm", false)
        if (doubleAlarm) {
            //同时注册周期性work
            setWorkRequest(context)
        }
        setAlarm(context)
    }

    private fun setAlarm(context: Context) {
        try {
            //只能开了小组件才能注册定时器
            if(!AppWidgetHelper.hasAddedWidget(context)){
                TLog.e(TAG,"widget not installed, setAlarm should not be called!")
                return;
            }

            val alarmMgr = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                context, ALARM_REQ_CODE, getAlarmIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val configInterval = getFinalAlarmInterval()
            // ELAPSED_REALTIME counts from boot including sleep but does not wake the device;
            // setAndAllowWhileIdle lets the alarm still fire in Doze, where the system may limit
            // how often it fires.
            val timeToTrigger = SystemClock.elapsedRealtime() + configInterval
            TLog.i(TAG, "set alarm with configInterval:configInterval final interval:$configInterval" +
                    ", trigger at ${timeToTrigger}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME,
                    timeToTrigger,
                    pi
                )
            } else {
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME, timeToTrigger, pi)
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    /**
     * The stored config is in seconds and is converted to milliseconds. Values under 10 s, at or
     * above DAY_IN_MILS, or missing (0) fall back to 10 s; for example 300 gives 300000 ms, while
     * 5 gives 5000, which becomes 10000.
     */
    fun getFinalAlarmInterval(): Long {
        val interval = MMKVUtil.decodeInt(KEY_CONFIG_ALARM_INTERVAL, 0) * 1000L

        return if (interval < REFRESH_INTERVAL || interval >= DAY_IN_MILS) {
            REFRESH_INTERVAL
        } else {
            interval
        }
    }

    private fun setWorkRequest(context: Context) {
        try {
            if(!AppWidgetHelper.hasAddedWidget(context)){
                //只能开了小组件才能注册定时器
                TLog.e(TAG,"widget not installed, setWorkRequest should not be called!")
                return;
            }

            val builder = Data.Builder()
            val data = builder.putString("name", "periodic")
                .putString(KEY_FROM, "periodic")
                .putLong("ts", System.currentTimeMillis())
                .build()

            val constraints: Constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            // Repeats every 15 minutes and may run within the last 5 minutes of each period, only
            // on a connected network; the ts in its input is fixed at enqueue time.
            val periodicWorkRequest =
                    //两次刷新间隔
                PeriodicWorkRequest.Builder(
                    ReqDataWork::class.java,
                    (15 * 60 * 1000).toLong(),
                    TimeUnit.MILLISECONDS,
                    //同一个周期间隔内
                    (5 * 60 * 1000).toLong(),
                    TimeUnit.MILLISECONDS
                ).setInputData(data)
                    .addTag(WORKER_TAG)
                    .setConstraints(constraints).let {
                        // Failed runs retry with exponential backoff starting at 10 seconds.
                        it.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                        return@let it
                    }
                    .build()


            // REPLACE cancels any existing game_info_work and enqueues this one, restarting the
            // 15-minute period on each call.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    "game_info_work",
                    ExistingPeriodicWorkPolicy.REPLACE,
                    periodicWorkRequest
                )

        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    /**
     * Only the periodic job carries this tag; the one-time request does not, so cancelAllWork
     * leaves it queued.
     */
    private const val WORKER_TAG = "req_data_worker_tag"

    /**
     * 发送一次性的请求任务
     */
    fun sendOneTimeRequest(context: Context, from: String) {
        try {
            val builder = Data.Builder()
            val data = builder.putString("name", "one_time")
                //时间戳
                .putLong("ts", System.currentTimeMillis())
                .putString(KEY_FROM, from)
                .build()

            val constraints: Constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            // Runs once when a network is connected; its ts lets ReqDataWork log how long it
            // waited.
            val oneTimeWorkerRequest = OneTimeWorkRequest.Builder(ReqDataWork::class.java)
                .setConstraints(constraints)
                .setInputData(data)
                .build()
            // The unique name with REPLACE means a newer request cancels a pending or running
            // one_time_req, so rapid triggers collapse into the latest one.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("one_time_req", ExistingWorkPolicy.REPLACE, oneTimeWorkerRequest)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
    }

    private fun hasRegisterWork(context: Context): Boolean {
        val future = WorkManager.getInstance(context.applicationContext)
            .getWorkInfosByTag(WORKER_TAG)

        val workInfos = future.get()
        val hasWork = (workInfos.size > 0)
        for (info in workInfos) {
            TLog.i(TAG, "query work for tag: ${WORKER_TAG} : ${info}")
        }
        TLog.i(TAG, "hasRegisterWork:$hasWork")
        return hasWork
    }

    /**
     * Separate try blocks keep the alarm cancel running even if WorkManager throws.
     */
    fun cancelAllWork(context: Context) {
        try {
            WorkManager.getInstance(context.applicationContext)
                .cancelAllWorkByTag(WORKER_TAG)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
        try {
            cancelAlarm(context)
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }

    }
}
