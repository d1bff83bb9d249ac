/*
 * A short-lived transparent activity that handles a tap on the widget's permission hint. In
 * onCreate it shrinks its window to a 200 by 200 pixel transparent area at the top left and
 * reports the click with the device brand and the installed widget types. It then opens a guide
 * URL in whatever activity handles VIEW for it. Finally it records the hint as cancelled and sends
 * the refresh action to UserActionReceiver.
 */
package com.alletia.meemo.appwidget

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.WindowManager

import com.alletia.common.log.TLog
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.report.ReportUtil

class OnePixelActivity : Activity() {

    val TAG = "OnePixelActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            window.decorView.setBackgroundColor(Color.TRANSPARENT)
            window.setGravity(Gravity.LEFT or Gravity.TOP)
            val params: WindowManager.LayoutParams = window.attributes
            params.width = 200
            params.height = 200
            params.x = 0
            params.y =
                0
            window.attributes = params
            ReportUtil.reportEvent(
                "ei", mapOf(
                    "name" to "widget_perm_hint_click",
                    "extra" to Build.BRAND,
                    "type" to AppWidgetHelper.getInstalledWidgetTypes(applicationContext).toString()
                )
            )
            // startWebView catches its own errors, so hideHint still runs when no activity can
            // open the URL.
            startWebView(intent, this@OnePixelActivity)
            hideHint()
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        } finally {
            // Runs whether or not any step threw, so the activity never stays on screen.
            finish()
        }
    }

    private fun hideHint() {
        //用户点击取消 处理
        try {
            // Stores the current time as the cancel time. PermissionHintAssistant.shouldShowHint
            // then returns false for the next five days.
            PermissionHintAssistant.permissionHintClickCancel()
            val intent = Intent(applicationContext, UserActionReceiver::class.java)
            intent.action = "com.alletia.meemo.refresh_data"
            sendBroadcast(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }

    private fun startWebView(intent: Intent?, context: Context) {
        try {
            // A null or empty "url" extra falls back to the fixed guide page. Otherwise the extra
            // is used as given.
            val webUrl =
                TextUtils.isEmpty(intent?.getStringExtra("url")).let {
                    if (it) {
                        "https://res.club.gpubgm.com/guide/href.html"
                    } else {
                        intent?.getStringExtra("url")
                    }
                }
            // The four query parameters are added to the chosen URL and "#permission" is appended
            // to the built string. For example, a base of page.html becomes
            // page.html?osType=1&lang=<lang>&brand=<brand>&id=<openId>#permission.
            val refreshUrl = Uri.parse(webUrl)
                .buildUpon()
                .appendQueryParameter("osType", "1")
                .appendQueryParameter("lang", UserMgr.getInstance().lang)
                .appendQueryParameter("brand", Build.BRAND)
                .appendQueryParameter("id", UserMgr.getInstance().openId).build().toString() + "#permission"
            val intent = Intent("android.intent.action.VIEW")
            // Needed because the viewer is launched into its own task while this activity is
            // finishing.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.data = Uri.parse(refreshUrl)
            Log.i(TAG, "open url $refreshUrl")
            context.startActivity(intent)
        } catch (e: Throwable) {
            e.printStackTrace()
            TLog.e(TAG, "", e)
        }
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.i(TAG, " onDestroy")
    }
}
