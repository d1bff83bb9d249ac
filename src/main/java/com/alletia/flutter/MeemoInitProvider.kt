/*
 * Uses a ContentProvider so that its onCreate runs app-wide setup early in process start-up. Setup
 * stores the application context for networking and initialises app utilities. It also records the
 * installed widget types and login info in UserMgr, then starts crash reporting with the user's
 * openId. setWithDefault separately switches the app locale to the user's stored language. The
 * data methods do nothing and return null or 0, so the provider serves no data.
 */
package com.alletia.flutter

import android.content.ContentProvider
import android.content.ContentValues
import android.content.res.Resources
import android.database.Cursor
import android.net.Uri
import android.util.Log

import androidx.core.os.ConfigurationCompat

import com.alletia.flutter.utils.BuglyHelper
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.TempFix
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.net.CoreNet

open class MeemoInitProvider : ContentProvider() {

    val TAG = "InitProvider"
    var init = false

    override fun onCreate(): Boolean {

        try {
            Log.i(TAG, "InitProvider onCreate")

            //初始化一些必要变量,Context等
            val ctx = this.context!!.applicationContext
            // The application context is stored rather than the provider's own context.
            CoreNet.setContext(ctx)
            MeemoUtil.initMeemoApp(ctx, false)

            val snsInfo = AppWidgetHelper.getSnsInfo()
            val widgetTypes = AppWidgetHelper.getInstalledWidgetTypes(ctx)
            UserMgr.getInstance().widgetType = widgetTypes
            // TempFix receives the same widget type list that was just stored in UserMgr.
            TempFix.fixWidgetInstallTime(widgetTypes)
            if (snsInfo != null) {
                UserMgr.getInstance().init(snsInfo);
            } else {
                Log.d(TAG, "auth info is null")
            }
            // openId is read after UserMgr.init, so when snsInfo is null it is whatever UserMgr
            // already held.
            BuglyHelper.initInProvider(ctx, UserMgr.getInstance().openId)

        } catch (e: Throwable) {
            // A failure at any step skips the remaining steps. Returning true still reports the
            // provider as loaded.
            Log.e(TAG, "onCreate", e)
        }
        return true
    }

    //修正逻辑:如果语言不一样,将应用语言设置为游戏语言.
    fun setWithDefault() {
        try {

            // Resources.getSystem() gives the device-wide configuration, so the comparison uses
            // the system language and not any app override. Example: device "en" with stored lang
            // "zh" calls setLocale with "zh". If either value is empty, nothing changes.
            val locs = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            var deviceLang = ""
            if (locs.size() > 0) {
                deviceLang = locs[0]?.language.toString()
            }
            var gameLang = UserMgr.getInstance().lang
            Log.d(TAG, "deviceLang:${deviceLang} , gameLang:${gameLang}")
            if (!deviceLang.isNullOrEmpty() && !gameLang.isNullOrEmpty()) {
                if (deviceLang != gameLang) {
                    Log.d(
                        TAG,
                        "deviceLang:${deviceLang} , gameLang:${gameLang} , setApp lang to ${gameLang}"
                    )
                    MeemoUtil.setLocale(context!!, gameLang)
                }
            }

        } catch (e: Throwable) {
            Log.e(TAG, "", e);
        }
    }


    /**
     * Queries always return null, and writes and deletes report 0 affected rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? {
        return null
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        return 0
    }
}
