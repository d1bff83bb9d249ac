/*
 * Lets a host app open a Flutter-based club UI and drive a background service (MeemoBGService)
 * with commands. Most calls build an Intent for that service with an action string and an
 * "init_router" extra, then hand it to startService. event parses a JSON command and sends it to
 * the matching helper based on its "action" field. A single ServiceConnection is bound by
 * launchClub and the enter_game_lobby command, unbound by gameLogout, and keeps meemoSDKService,
 * which isInClub queries. Routes usually pass through appendNotchParam first, which adds game ids,
 * device fields, a timestamp and the notch size.
 */
package com.alletia.flutter

import android.app.Activity
import android.app.ActivityManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.text.TextUtils
import android.util.Log
import androidx.annotation.Keep
import com.alletia.common.log.TLog
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.OnResLoad
import com.alletia.flutter.im.IMeemoSDK
import com.alletia.flutter.im.MeemoBGService
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.flutter.utils.NotchUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.iswitch.SwitchBit
import com.alletia.meemo.utils.report.ReportUtil
import com.tdatamaster.tdm.TDataMaster
import com.tencent.lolm.PrivacyUtils
import io.flutter.embedding.android.FlutterActivity
import java.util.Locale
import org.json.JSONObject

object MeemoSDK {

    const val TAG = "MeemoSDK"

    const val KEY_PATH = "path"

    @JvmStatic
    fun launchMeemoUI(initialRoute: String, context: Context, assetsInfo: AssetsInfo?) {
        TLog.i(TAG, "no cached engine")
        val intent =
            FlutterActivity.NewEngineIntentBuilder(SNSFlutterActivity::class.java)
                .initialRoute(initialRoute).build(context)

        if (!TextUtils.isEmpty(initialRoute) && initialRoute.startsWith("/")) {
            intent.putExtra("is_override_transition", true)
        }
        // Keep the route's query so later pages can reuse it
        val uri = Uri.parse(initialRoute)
        // encodedQuery is null when the route has no query. For "/club?a=1&b=2" it stores
        // "a=1&b=2", which innerLaunchSdkPage later appends to its own URLs.
        SNSFlutterActivity.setSRouteCommonParameters(uri.encodedQuery)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        // Android needs NEW_TASK to start an activity from a non-Activity context such as the
        // application context.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // The launch is reported only when this config switch is on. The duration is the time in
        // ms since the timestamp held by UserMgr.
        if (PBConfigMgr.getInstance()
                .optBool(SwitchBit.LAUNCH_SDK)
        ) {
            ReportUtil.reportEvent("ei",
                mutableMapOf("name" to "launch_sdk",
                    "duration" to (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString()))
        }
        TLog.e(TAG, "start SNSFlutterActivity " + assetsInfo?.localAssetsPath)
        context.startActivity(intent)
    }

    const val KEY_GAME_SCENE = "game_scene"
    const val KEY_HAS_OPENID = "has_openid"

    const val NOT_EXIST_STR = "not_exist"

    const val ACTION_LAUNCH_CLUB = "launch_club"
    @Keep
    @JvmStatic
    fun launchClub(context: Context?, initialRoute: String?) {
        try {
            Log.i(TAG, "meemo launchClub ")
            // A null context throws here, and the outer catch turns that into a log line, so
            // nothing is bound or started. Binding comes first so that meemoSDKService can fill in
            // while the rest runs.
            MeemoBGService.bindMeemoService(context!!.applicationContext, connection)
            // A null or empty route falls back to "/". The parsing below still uses the raw
            // initialRoute.
            var parseInitRoute = if (TextUtils.isEmpty(initialRoute)) "/" else initialRoute!!
            // Reporting sits in its own try, so if parsing or reporting fails the launch still
            // goes on.
            try {
                val uri = Uri.parse(initialRoute)
                //判断是否已经登录，默认未登录
                val openid = UserMgr.getInstance().getOpenId(uri)
                val gameScene = uri.getQueryParameter(KEY_GAME_SCENE)
                val path = uri.path
                val map = HashMap<String, String>()
                // Missing values are replaced with "not_exist", so both keys are always present.
                // The "desc" field is this map's toString, for example "{path=/club,
                // game_scene=2}" (key order is not fixed).
                map[KEY_GAME_SCENE] = gameScene ?: NOT_EXIST_STR
                map[KEY_PATH] = path ?: NOT_EXIST_STR
                // A missing env is reported as "1", and a missing game_scene as "not_set".
                val env = uri.getQueryParameter("env")?:"1"
                val scence = uri.getQueryParameter(KEY_GAME_SCENE)?:"not_set"
                val reportMap = hashMapOf(
                    "openid" to (openid ?: NOT_EXIST_STR),
                    "desc" to "$map",
                    "name" to "launch_club",
                    "env" to env,
                    "scence" to scence,
                    "sdk_version" to UserMgr.getInstance().appVersion,
                    "hotfix_app_so_version" to UserMgr.getInstance().hotfixAppSoVersion,
                )
                Log.i(TAG, "meemo launchClub gameScene:$gameScene path:$path")
                TDataMaster.getInstance().reportEvent(15187, "ei", reportMap)
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
            }
            try {
                // Adds widget and device fields to the route's query. If any step throws,
                // parseInitRoute keeps its earlier value, meaning the route without any of these
                // fields.
                parseInitRoute = Uri.parse(parseInitRoute).buildUpon()
                    .appendQueryParameter(
                        "widget",
                        AppWidgetHelper.getInstalledWidgetTypes(context).toString()
                    ).appendQueryParameter("manu", Uri.encode(Build.MANUFACTURER))
                    .appendQueryParameter("brand", Uri.encode(Build.BRAND))
                    .appendQueryParameter("model", Uri.encode(PrivacyUtils.getModel()))
                    .appendQueryParameter("sysLang", Uri.encode(Locale.getDefault().language))
                    .appendQueryParameter("sdkInt", Build.VERSION.SDK_INT.toString()).also {
                        // isRequestPinAppWidgetSupported exists only from API 26, so on older
                        // devices widgetPin is left out entirely.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            it.appendQueryParameter("widgetPin",
                                if (AppWidgetManager.getInstance(context).isRequestPinAppWidgetSupported) "1" else "0")
                        }
                    }.build().toString()
            } catch (e: Throwable) {
                e.printStackTrace()
                TLog.e(TAG, "", e)
            }
            // This method does not open the UI itself. It hands the finished URL to the service
            // under the launch_club action.
            val url = appendNotchParam(context, parseInitRoute)
            val intent = Intent(context, MeemoBGService::class.java)
            intent.putExtra("init_router", url)
            intent.action = ACTION_LAUNCH_CLUB
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "launchClub err", e)
        }
    }

    @Keep
    @JvmStatic
    fun getInstalledWidgetType(context: Context): Int {
        // Returns 0 when the widget lookup throws.
        return try {
            AppWidgetHelper.getInstalledWidgetTypes(context)
        } catch (e: Throwable) {
            Log.e(TAG, "getInstalledWidgetType", e)
            0
        }
    }

    /**
     * Set and cleared by connection below, and cleared again in gameLogout. It stays null until a
     * bind has completed.
     */
    var meemoSDKService: IMeemoSDK? = null

    @Keep
    @JvmStatic
    fun isInClub(context: Context): Boolean {
        // Returns false when the service is not bound or the remote call throws. The context
        // argument is not used.
        return try {
            meemoSDKService?.isInClub() ?: false
        } catch (e: Throwable) {
            Log.e(TAG, "isInClub", e)
            false
        }
    }

    /**
     * The same instance is used by both bind calls and by the unbind in gameLogout, so it has to
     * stay a single shared object.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            meemoSDKService = IMeemoSDK.Stub.asInterface(service)
            TLog.d(TAG, "meemo onServiceConnected ")
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            meemoSDKService = null
            TLog.d(TAG, "meemo onServiceDisconnected ")
        }
    }

    @Keep
    @JvmStatic
    fun event(context: Context, cmdJson: String) {
        // cmdJson must be a JSON object with an "action" string. A missing action makes getString
        // throw, and the error is logged with the raw JSON. Unknown actions fall into the empty
        // else branch. Missing optional fields read as "" or false. For example,
        // {"action":"game_start","status":true} calls gameStart(context, true).
        try {
            val json = JSONObject(cmdJson)
            val action = json.getString(EXTRA_ACTION)
            TLog.i(TAG, "event action=$action")
            when (action) {

                ACTION_ENTER_GAME_LOBBY -> {
                    val initRouter = json.optString(EXTRA_AUTH_INFO)
                    val jump_url = json.optString(EXTRA_JUMP_URL)
                    // Only this branch and launchClub bind the service, so isInClub can answer
                    // only after one of them has run.
                    MeemoBGService.bindMeemoService(context.applicationContext, connection)
                    enterGameLobby(context, initRouter, jump_url)
                }
                ACTION_AUTH_INFO_CHANGE -> {
                    val initRouter = json.optString(EXTRA_AUTH_INFO)
                    authInfoChange(context, initRouter)
                }
                ACTION_GAME_START -> {
                    val status = json.optBoolean(EXTRA_STATUS)
                    TLog.i(TAG, "game_start status=$status")
                    gameStart(context, status)
                }
                ACTION_GAME_LOGOUT -> {
                    MeemoSDK.gameLogout(context)
                }
                ACTION_GAME_ACTIVITY_LIFECYCLE -> {
                    val status = json.optString(EXTRA_EVENT)
                    syncLifecycleChange(context, status)
                }
                ACTION_LAUNCH_CLUB -> {
                    val initRouter = json.optString(EXTRA_AUTH_INFO)
                    // For this action the route is read from the "authInfo" key, not from a route
                    // key.
                    launchClub(context, initRouter)
                }
                ACTION_TOGGLE_LIVE_ENTRY -> {
                    val initRouter = json.optString(EXTRA_AUTH_INFO)
                    val show_flag = json.optBoolean(EXTRA_STATUS)
                    toggleLiveEntry(context, initRouter, show_flag)
                }
                ACTION_TOGGLE_DANMU -> {
                    val initRouter = json.optString(EXTRA_AUTH_INFO)
                    val status = json.optBoolean(EXTRA_STATUS)
                    toggleDanmu(context, initRouter, status)
                }
                else -> {}
            }
        } catch (e: Throwable) {
            Log.e(TAG, "native received event with error: $cmdJson", e)
        }
    }

    const val ACTION_AUTH_INFO_CHANGE = "auth_info_change"
    const val ACTION_INSTALLWIDGET = "pin_widget_request"
    const val ACTION_GAME_START = "game_start"
    const val ACTION_TOGGLE_LIVE_ENTRY = "toggle_live_entry"
    const val ACTION_TOGGLE_DANMU = "toggle_danmu"
    const val KEY_TICKET = "ticket"
    const val EXTRA_ACTION = "action"
    const val EXTRA_AUTH_INFO = "authInfo"
    const val EXTRA_STATUS = "status"
    const val ACTION_GAME_LOGOUT = "logout"
    const val ACTION_ENTER_GAME_LOBBY = "enter_game_lobby"
    const val ACTION_GAME_ACTIVITY_LIFECYCLE = "game_activity_lifecycle"
    const val EXTRA_EVENT = "event"
    const val EXTRA_JUMP_URL = "url"

    @Keep
    @JvmStatic
    fun requestInstallFriendWidget(context: Context, initRouter: String) {
        // Unlike the private helpers, this one is public and is reached directly rather than
        // through event.
        val intent = Intent(context, MeemoBGService::class.java)
        intent.action = ACTION_INSTALLWIDGET
        val url = appendNotchParam(context, initRouter)
        intent.putExtra("init_router", url)
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    @Keep
    @JvmStatic
    fun gameStart(context: Context, status: Boolean) {
        val intent = Intent(context, MeemoBGService::class.java)
        // Here the init_router extra holds a Boolean, not a URL string, so the service must read
        // it by type for this action.
        intent.putExtra("init_router", status)
        intent.action = ACTION_GAME_START
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    @Keep
    @JvmStatic
    fun gameLogout(context: Context) {
        // The unbind, the clearing of the field and startService all share one try. If unbinding
        // throws, the logout intent is never sent.
        val intent = Intent(context, MeemoBGService::class.java)
        intent.action = ACTION_GAME_LOGOUT
        try {
            MeemoBGService.unbindMeemoService(context.applicationContext, connection)
            // The field is cleared by hand because onServiceDisconnected is not called for a
            // normal unbind.
            meemoSDKService = null
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    const val KEY_init_route = "initial_route"

    /**
     * The show flag travels separately in "show_flag", under the service action
     * "query_live_status".
     */
    private fun toggleLiveEntry(context: Context, initRouter: String, flag: Boolean) {
        val intent = Intent(context, MeemoBGService::class.java)
        intent.putExtra("show_flag", flag)

        val url = appendNotchParam(context, initRouter)

        intent.putExtra("init_router", url)
        intent.action = "query_live_status"
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    private fun toggleDanmu(context: Context, initRouter: String, flag: Boolean) {
        // A request to hide exits early when no ":plugin" process is running. A request to show
        // always reaches the service.
        if (!flag) {
            if (!isClubRunning(context)) {
                Log.d(TAG,"closeVideoWindow club is not running")
                return
            }
        }
        val intent = Intent(context, MeemoBGService::class.java)
        intent.putExtra("show_flag", flag)

        val url = appendNotchParam(context, initRouter)

        intent.putExtra("init_router", url)
        intent.action = "show_danmu_toggle"
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    @Keep
    @JvmStatic
    fun isClubRunning(context: Context): Boolean {
        // A null process list throws inside this try, so the method returns false.
        try {
            // A process counts when it shares this app's uid and its
            // name ends with ":plugin".
            val uid = Process.myUid()
            val service = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = service.runningAppProcesses
            for (process in processes) {
                if (process.uid == uid && process.processName.endsWith(":plugin")) {
                    return true
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
        return false
    }

    /**
     * Sends the new auth route to the service with the same notch and device fields that the other
     * routes get.
     */
    private fun authInfoChange(
        context: Context,
        initRouter: String
    ) {
        val intent = Intent(context, MeemoBGService::class.java)
        intent.action = ACTION_AUTH_INFO_CHANGE
        val url = appendNotchParam(context, initRouter)
        intent.putExtra("init_router", url)
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    /**
     * The lobby route goes under init_router after appendNotchParam. The jump URL is passed
     * unchanged under "url".
     */
    private fun enterGameLobby(
        context: Context,
        initRouter: String,
        jump_url: String
    ) {
        val intent = Intent(context, MeemoBGService::class.java)
        intent.action = ACTION_ENTER_GAME_LOBBY
        val url = appendNotchParam(context, initRouter)

        intent.putExtra("init_router", url)
        intent.putExtra("url", jump_url)
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    /**
     * The lifecycle event string is sent as init_router without going through appendNotchParam.
     */
    private fun syncLifecycleChange(context: Context, status: String) {
        val intent = Intent(context, MeemoBGService::class.java)
        intent.putExtra("init_router", status)
        intent.action = ACTION_GAME_ACTIVITY_LIFECYCLE
        try {
            context.startService(intent)
        } catch (e: Throwable) {
            Log.e(TAG, "", e)
        }
    }

    fun innerLaunchSdkPage(context: Context, pathParam: String?) {
        try {
            val common = SNSFlutterActivity.getSRouteCommonParameters()
            val fullUrl = if (common == null) "$pathParam" else "$pathParam&$common"
            UserMgr.getInstance().init(fullUrl)
            MeemoBGService.ensureAndLaunch(context = context,
                resLoad = object : OnResLoad {
                    override fun onResult(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                        // Only result code 0 starts the page. Any other code is only logged.
                        if (code == 0) {
                            // This is an implicit intent limited to this app's package, so
                            // whichever activity in the app matches the URL's data opens it.
                            val intent = Intent()
                            intent.setPackage(context.packageName)
                            intent.data = Uri.parse(fullUrl)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Starting from the application context is why NEW_TASK is added.
                            context.applicationContext.startActivity(intent)
                        } else {
                            TLog.e(TAG, "launchSdkPage failed: $code $msg")
                        }
                    }
                })
        } catch (e: Throwable) {
            Log.e(TAG, "launchSdkPage e:$e")
        }
    }



    private fun appendNotchParam(context: Context, initRouter: String): String {
        // The notch size is read only when the context is an Activity. Otherwise it is 0, and the
        // notchWidth parameter is left out.
        val notchWidth = if (context is Activity) {
            NotchUtil.getNotchHeight(context)
        } else {
            0
        }
        TLog.i(TAG, "appendNotchParam context = $context, notchWidth =  $notchWidth")

        val uri = Uri.parse(initRouter);
        val needAppendParameters = mutableListOf<String>()

        val newDefaultUri = uri.buildUpon()
        // gcId and gcKey are filled in only when they are missing or blank. Values already in the
        // route are kept. A blank one such as "/a?gcId=" stays in place and a second gcId is
        // appended after it.
        uri.getQueryParameter("gcId").let {
            if (it.isNullOrBlank()) {
                needAppendParameters.add("gcId")
            }
        }

        uri.getQueryParameter("gcKey").let {
            if (it.isNullOrBlank()) {
                needAppendParameters.add("gcKey")
            }
        }

        try {
            val metaData =
                context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                ).metaData
            if (null != metaData) {
                if (needAppendParameters.contains("gcId")) {
                    // The game id may be stored as either a string or an int. An empty string
                    // falls back to getInt, which gives 0 when the key is absent, so "0" is
                    // appended.
                    metaData.getString("GCloud.GCloud.GameId", "").let {
                        if (TextUtils.isEmpty(it)) {
                            metaData.getInt("GCloud.GCloud.GameId").toString()
                        } else {
                            it
                        }
                    }.let {
                        newDefaultUri.appendQueryParameter("gcId", it)
                    }
                }
                if (needAppendParameters.contains("gcKey")) {
                    // A missing key is appended as an empty gcKey value.
                    metaData.getString("GCloud.GCloud.GameKey", "").let {
                        newDefaultUri.appendQueryParameter("gcKey", it)
                    }
                }
            }
        } catch (e: Throwable) {
        }

        // These fields are added on every call. The millisecond "ts" makes each produced URL
        // differ even for the same route.
        newDefaultUri.appendQueryParameter("androidVersion", "${Build.VERSION.SDK_INT}")
        newDefaultUri.appendQueryParameter("targetSdVer",context.applicationInfo.targetSdkVersion.toString())
        newDefaultUri.appendQueryParameter("ts", "${System.currentTimeMillis()}")
        if (notchWidth > 0) {
            newDefaultUri.appendQueryParameter("notchWidth", "${notchWidth}")
        }
        return newDefaultUri.build().toString()
    }

}
