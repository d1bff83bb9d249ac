/*
 * Runs the background service that the host game drives with action intents and that other
 * components bind to in order to ask whether the club UI is in front. Each command passes through
 * onStartCommand into handleCmd, which runs the event interceptor first and then routes by action
 * to auth-info sync, widget reporting, config requests, club launch, process exit or closing the
 * video window. The enter_game_lobby path requests config and then may warm up a background
 * Flutter engine, which is destroyed when Dart reports preloading is done or when the club is
 * launched. The service instance holds the last auth router string, the warm-up engine and a
 * once-per-instance warm-up flag, and all of them are read and written only on the main thread.
 */
package com.alletia.flutter.im

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Process
import android.text.format.DateUtils
import android.util.Log
import android.widget.Toast
import com.google.gson.Gson
import com.alletia.common.log.TLog
import com.alletia.flutter.MeemoSDK
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoader
import com.alletia.flutter.engine.ConchDownloader
import com.alletia.flutter.engine.EngineResMgr
import com.alletia.flutter.engine.OnResLoad
import com.alletia.flutter.engine.TestDownloadSpeed
import com.alletia.flutter.hotfix.libapp.HotfixAppSoMgr
import com.alletia.flutter.hotfix.libapp.HotfixLibAppDownloader
import com.alletia.flutter.interceptor.BaseEventInterceptor
import com.alletia.flutter.interceptor.DefaultEventInterceptor
import com.alletia.flutter.interceptor.SliceModeEventInterceptor
import com.alletia.flutter.pip.utils.SNSWindowManager
import com.alletia.flutter.utils.BuglyHelper
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.MeemoAppLargeWidget
import com.alletia.meemo.appwidget.WidgetAlarmMgr
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.ConfigCallback
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.alletia.meemo.utils.report.ReportUtil
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap

/**
 * Meemo后台服务
 */
class MeemoBGService : Service() {
    /**
     * Shared constants and helpers used both by this service and by callers that bind to it or
     * prepare Flutter resources before it runs.
     */
    companion object {
        const val TAG = "MeemoBGService"
        private const val PRE_HANDLE_FLUTTER_CHANNEL = "com.sns/pre_handle_flutter"
        private const val METHOD_PRE_LOAD_COMPLETE = "notifyPreloadComplete"

        /**
         * Boolean extra of the danmu and live-status actions; when it is false the video window is
         * closed, and it defaults to true when absent.
         */
        const val SHOW_FLAG = "show_flag"
        // meemo参数
        const val ACTION_SHOW_DANMU = "show_danmu_toggle"
        /**
         * The danmu and live-status actions are handled by the same branch of handleCmd.
         */
        const val ACTION_QUERY_LIVE_STATUS = "query_live_status"

        // 动态init_router
        const val INIT_ROUTER = "init_router"

        // 获取协议config
        const val GET_CONF_TS = "get_conf_ts"

        // 预加载flutter引擎时附加到初始路由的参数
        private const val ACTION_START_FLUTTER_SERVICE = "startFlutterService=1"

        /**
         * The shell args of an engine of the club (the pre-warmed one and the club screen's). Slice
         * mode takes precedence over hotfix so-file args. With neither enabled, the args come from
         * the intent.
         */
        @JvmStatic
        fun flutterShellArgs(context: Context, intent: Intent): FlutterShellArgs {
            // Starts from the args in the intent, which the two build flags below may replace
            // completely.
            var args: FlutterShellArgs = FlutterShellArgs.fromIntent(intent)

            // Compile-time flags, so one build always takes the same branch.
            if (BuildConfig.ENABLE_SLICE_MODE) {
                args = MeemoUtil.getFlutterShellArgs(context, intent,BuildConfig.ENABLE_SLICE_MODE)
            } else if (BuildConfig.ENABLE_HOTFIX_APP_SO) {
                args = HotfixAppSoMgr.getFlutterShellArgs(context, intent)
            }
            return args
        }

        /**
         * What code of the delayed warm-up retry message; handleMessage and every removeMessages
         * call must use this same value.
         */
        private var MSG_START_FLUTTER_SERVICE = 1001
        /**
         * Default retry delay in milliseconds (5000), used when the "retry_fs_delay" config key is
         * unset.
         */
        private var DELAY_DEFAULT_START_FLUTTER_SERVICE = 5 * 1000L

        /**
         * 绑定后台服务，检测是否在app内
         */
        fun bindMeemoService(context: Context, connection: ServiceConnection) {
            // Binding errors are logged and swallowed, so the caller's connection is simply never
            // called back.
            try {
                val intent = Intent(context, MeemoBGService::class.java)
                // Setting the package limits the intent to this app's own service.
                intent.setPackage(context.packageName)
                // BIND_AUTO_CREATE creates the service if it is not running, so binding alone runs
                // onCreate and starts the interceptor.
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            } catch (t: Throwable) {
                Log.e(TAG, "bindMeemoService: e=$t")
            }
        }

        /**
         * 解绑meemo服务
         */
        fun unbindMeemoService(context: Context, connection: ServiceConnection) {
            try {
                context.unbindService(connection)
            } catch (t: Throwable) {
                Log.e(TAG, "unbindService: e=$t")
            }
        }

        /**
         * 确保资源文件已准备好
         */
        fun ensureAndLaunch(context: Context, resLoad: OnResLoad, preDownload:Boolean? = false) {
            // Asks EngineResMgr to make sure the engine resources are loaded and reports the
            // outcome through resLoad; preDownload is passed through unchanged.
            EngineResMgr.ensureResLoaded(context, resLoad, preDownload)
        }

        /**
         * Decides whether to start downloading the hotfix app so file. preDownload is true for the
         * prefetch after a lobby config, which can be switched off by config, and false after a
         * club launch, which ignores that switch.
         */
        fun checkShouldDownloadHotfixAppSoFile(context: Context, preDownload:Boolean) {
            TLog.d(TAG, "enableHotfixAppSo:${HotfixAppSoMgr.enableHotfixAppSo}")
            // Nothing is downloaded when the hotfix so feature is off.
            if (!HotfixAppSoMgr.enableHotfixAppSo){
                return
            }
            // Both switches default to true when the config has no value for them.
            val prefechSwitch = PBConfigMgr.getInstance().optBool("hotfix_app_so_prefetch_switch", true)
            val prefechOnlyClubUser = PBConfigMgr.getInstance().optBool("hotfix_app_so_prefetch_onlyfor_club_user", true)
            TLog.d(TAG, "prefechSwitch:${prefechSwitch} prefechOnlyClubUser:${prefechOnlyClubUser}")
            // Example: a lobby prefetch (preDownload true) with prefetch switch false returns
            // here, while a club launch (false) with the same config goes on.
            if (preDownload && !prefechSwitch){
                TLog.d(TAG, "ignore predownload as prefechSwitch is false")
                return
            }
            // With the club-user restriction on, the download needs the "hasLaunchClub" flag that
            // handleLaunchClub writes, so a user who has never opened the club downloads nothing.
            if (prefechOnlyClubUser){
                // 只有club启动过的用户，才提前预拉
                val hasLaunchClub = MMKVUtil.decodeBool("hasLaunchClub", false)
                if (hasLaunchClub){
                    HotfixAppSoMgr.downloadAppSo(context, preDownload)
                }
            }else{
                // Without the restriction every caller that got this far downloads.
                HotfixAppSoMgr.downloadAppSo(context, preDownload)
            }

        }

    }

    //游戏有拦截启动后台服务的处理，interceptor就是管理拦截行为的管理类
    private var eventInterceptor : BaseEventInterceptor? = null
    /**
     * Set once a warm-up engine has been created or the club has been launched; afterwards
     * tryStartFlutterBGService does nothing for the rest of this service instance.
     */
    private var hasFlutterPreHandleCurProcess: Boolean = false    //当前进程是否执行过flutter引擎预加载
    /**
     * The warm-up engine; non-null only from its creation until notifyPreloadComplete or a club
     * launch destroys it.
     */
    private var preHandleFlutterEngine: FlutterEngine? = null
    /**
     * Binder given to bound clients; its only call reports MeemoUtil.isClubInFront at the moment
     * of the call.
     */
    private val binder = object : IMeemoSDK.Stub() {
        override fun isInClub(): Boolean {
            return MeemoUtil.isClubInFront
        }
    }
    /**
     * Last auth router string received, compared with each new one to detect a user change; it
     * starts empty, so the first router after onCreate counts as the first login.
     */
    private var oldInfo:String = ""
    /**
     * Main-looper handler that runs the delayed warm-up retry.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Only the retry message with a String route is acted on; any other message is
            // ignored.
            if (msg.what == MSG_START_FLUTTER_SERVICE && msg.obj is String) {
                TLog.d(TAG, "tryStartFlutterBGService When 15s time is up")
                // The retry passes isReTry=false, so a retry that still finds Flutter unavailable
                // does not schedule another; there is at most one delayed retry per lobby config.
                tryStartFlutterBGService(this@MeemoBGService, msg.obj as String, false)
            }
        }
    }

    /**
     * Creates and starts the interceptor before any command arrives, because handleCmd consults it
     * first.
     */
    override fun onCreate() {
        super.onCreate()

        // 通过反射初始化CrashSight
        if (BuildConfig.REMOVE_NON_CRITICAL) {
            // The crash SDK is started here only in builds that have REMOVE_NON_CRITICAL set.
            initCrashSight(applicationContext)
        }
        // The interceptor type follows the same slice-mode build flag as flutterShellArgs.
        eventInterceptor = createInterceptor()
        eventInterceptor!!.startup()
    }
    /**
     * Slice-mode builds get SliceModeEventInterceptor, all others DefaultEventInterceptor.
     */
    private fun createInterceptor(): BaseEventInterceptor {
        return if (BuildConfig.ENABLE_SLICE_MODE) {
            SliceModeEventInterceptor(this)
        } else {
            DefaultEventInterceptor(this)
        }
    }
    /**
     * Every bind gets the same binder object.
     */
    override fun onBind(intent: Intent): IBinder? {
        TLog.i(TAG, "onBind ")
        return binder
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        TLog.i(TAG, "onUnbind ")
        return true
    }

    /**
     * Errors thrown while handling a command, including a missing required extra, are logged and
     * caught here, so the service keeps running and still returns its start mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            super.onStartCommand(intent, flags, startId)
            TLog.i(TAG, "onStartCommand")
            handleCmd(intent)
        } catch (t: Throwable) {
            TLog.i(TAG, "error: $t")
            t.printStackTrace()
        }
        // START_NOT_STICKY: if the process is killed the system does not restart the service to
        // redeliver commands.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops a pending warm-up retry so the handler does not run it after the service is gone.
        handler.removeMessages(MSG_START_FLUTTER_SERVICE)
        TLog.i(TAG, "onDestroy")
    }

    /**
     * 处理各个命令
     */
    private fun handleCmd(intent: Intent?) {
        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return
        }
        val act = intent.action
        TLog.i(TAG, "handleCmd cmd=$act")
        // Below Android 5.0 every command is ignored; only launch_club shows the user a toast.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            if(act=="launch_club"){
                Toast.makeText(this,applicationContext.getString(R.string.not_support_cur_sys_os),Toast.LENGTH_LONG).show()
            }
            Log.e(TAG, "This feature is not supported on devices below Android 5.0")
            return
        }
        // 所有游戏事件，先走游戏映射处理接口，如果返回处理了，则不再走下面逻辑
        val isIntercepted = eventInterceptor?.onInterceptGameEvent(intent)
        // An interceptor that returns true takes the whole command, and none of the branches below
        // runs.
        if (isIntercepted == true) {
            Log.e(TAG, "handleCmd is intercepted")
            return
        }
        when (act) {
            "enter_game_lobby" -> {
                // The non-null assertion makes enter_game_lobby without an init_router extra
                // throw, ending the command in onStartCommand's catch before any of the steps
                // below run.
                val firstInitRouter = intent.getStringExtra(INIT_ROUTER)!!
                checkAndUpdateAuthInfoChange(firstInitRouter, "enter_game_lobby")
                // Patch info is fetched on every lobby entry, before the config request below.
                ConchDownloader.init(applicationContext)
                ConchDownloader.getPatchInfo()
                // The permission check runs only for users who have added a widget.
                if (AppWidgetHelper.hasAddedWidget(applicationContext)) {
                    AppWidgetHelper.triggerCheckPermission(applicationContext)
                }

                // 抢救一下已创建的temp定时器
                WidgetAlarmMgr.tempCancelInvalidAlarm(applicationContext)
                // Reporting errors are caught here so they cannot stop the lobby steps that
                // follow.
                try {
                    // 每天最多上报一次已安装的桌面组件类型
                    val lastDate = MMKVUtil.decodeLong("last_report_install_time")

                    // Reports at most once per calendar day, only when the stored config flag is
                    // on and widget types can be read (not -1); e.g. a last report dated yesterday
                    // lets this run and stamps today.
                    if (MMKVUtil.decodeBool("report_installed_widget") && ! DateUtils.isToday(lastDate)&& AppWidgetHelper.getInstalledWidgetTypes(applicationContext) != -1) {
                        // The timestamp is written before reporting, so a report that then fails
                        // is not retried that day.
                        MMKVUtil.encodeLong("last_report_install_time", System.currentTimeMillis())

                        ReportUtil.reportEvent("ei", hashMapOf("name" to "installed_widget",
                            "type" to AppWidgetHelper.getInstalledWidgetTypes(applicationContext).toString())
                        )
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    TLog.e(TAG, "", t)
                }

                // Parses the url extra to tell whether the game was opened from a widget; a
                // missing or malformed url only ends this block.
                try {
                    //上报桌面组件用户点击组件入口
                    val url = intent.getStringExtra("url")
                    // Standard query parsing is the fallback; whenever the raw url contains
                    // "key=", the hand parser below is used instead.
                    val uriInfo = Uri.parse(url)
                    val fromEvent = uriInfo.getQueryParameter("from") // 获取from参数
                    val eventType = uriInfo.getQueryParameter("type") // 获取type参数
                    val sceneEvent = uriInfo.getQueryParameter("scence") // 获取scene参数

                    // 兼容不规范的参数写法
                    val fromRes = if (url?.contains("from=") == true) {
                        // Used because parseIllegalUriParam also finds keys the standard parser
                        // misses, such as a second "?" in the url.
                        parseIllegalUriParam(url, "from")
                    } else {
                        fromEvent
                    }
                    val typeRes = if (url?.contains("type=") == true) {
                        parseIllegalUriParam(url, "type")
                    } else {
                        eventType
                    }
                    val sceneRes = if (url?.contains("scence=") == true) {
                        parseIllegalUriParam(url, "scence")
                    } else {
                        sceneEvent
                    }

                    TLog.d(TAG,
                        "launch from: from: $fromRes scene:$sceneRes url:$url")

                    // Only launches tagged from=app_widget are reported, with missing type or
                    // scence sent as empty strings.
                    if (fromRes == "app_widget") {
                        ReportUtil.reportEvent("ei", hashMapOf("name" to "launch_from_widget",
                            "type" to (typeRes ?: ""),
                            "scence" to (sceneRes ?: "")
                        ))
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

                // With remote resources, the lobby work waits until the resources report success;
                // otherwise it runs at once.
                if (EngineResMgr.useRemoteRes) {
                    // The true argument marks this as a pre-download, unlike the club launch,
                    // which uses the default.
                    ensureAndLaunch(applicationContext, object : OnResLoad {
                        override fun onResult(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                            // Both a zero code and non-null asset info are needed; any other
                            // result is reported as a pre-init failure measured from the user
                            // timestamp.
                            if (code == 0 && assetsInfo != null) {
                                handleEnterGameLobby(applicationContext, firstInitRouter)
                            } else {
                                ReportUtil.reportEvent("ei", hashMapOf("name" to "sdk_pre_init_failed",
                                    "duration" to (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString()))
                                TLog.e("MeemoSDK", "preInit failed: $code $msg")
                            }
                        }
                    }, true)
                } else {
                    // Local resources need no loading, so config and warm-up start immediately.
                    handleEnterGameLobby(applicationContext, firstInitRouter)
                }
            }
            "launch_club" -> { //启动俱乐部
                //初始化用户信息
                val initRouter = intent.getStringExtra(INIT_ROUTER)
                //启动前销毁预加载引擎
                handleLaunchClub(applicationContext, initRouter ?: "")
                // Called after handleLaunchClub has started, which may still be waiting for
                // resources.
                TestDownloadSpeed.setEnterClub()
            }
            "logout" -> {
                //游戏登出处理更新组件
                handleGameLogout(applicationContext)
            }
            "game_start" -> {
                // For game_start the init_router extra is read as a boolean, meaning whether the
                // game is entering Flutter.
                val enterFlutter = intent.getBooleanExtra(INIT_ROUTER, false)
                //游戏正式启动，关闭视频小窗口
                handleGameStart(applicationContext, enterFlutter)
                // Both download stops are guarded by stored flags; assets default to keep going
                // and the so file defaults to stop.
                val stopDownloadAssets = MMKVUtil.decodeBool("stopDownloadWhenGameStart", false)
                if (stopDownloadAssets){
                    AssetsLoader.instance.quitByAutoConfig()
                }
                // Downloads are stopped before the possible process kill below.
                val stopDownloadAppSo = MMKVUtil.decodeBool("stopDownloadAppSoWhenGameStart", true)
                if (stopDownloadAppSo){
                    HotfixLibAppDownloader.getInstance().quitByAutoConfig()
                }
                // With enterFlutter true and "game_start_exit" at its default of true, the process
                // kills itself, ending this service and all downloads.
                val gameStartExit = MMKVUtil.decodeBool("game_start_exit", true)
                if (enterFlutter && gameStartExit) {
                    Process.killProcess(Process.myPid())
                }
            }
            "auth_info_change" -> {
                // A missing router is ignored rather than treated as a logout; logout is its own
                // action.
                val authInfo = intent.getStringExtra(INIT_ROUTER)
                if (authInfo != null) {

                    checkAndUpdateAuthInfoChange(authInfo,"auth_info_change")
                }
            }
            "pin_widget_request" -> {
                //请求添加桌面组件
                try {
                    // 请求添加桌面挂件时，尝试提前写入用户信息
                    val authInfo = intent.getStringExtra(INIT_ROUTER)
                    // The info is saved only when the "no_event" config (default true) is on and
                    // the router text contains "openid" in any case.
                    if (PBConfigMgr.getInstance().optBool("no_event", true)
                        && authInfo?.contains("openid", ignoreCase = true) == true) {
                        AppWidgetHelper.saveGameInfo(applicationContext, authInfo)
                    }

                } catch (t: Throwable) {
                    t.printStackTrace()
                    TLog.e(TAG, "pin_widget_request", t)
                }

                // Pinning a widget from the app needs Android 8.0 (O) or later; older devices skip
                // it after saving the info.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppWidgetHelper.pinAppWidget(applicationContext,
                        MeemoAppLargeWidget::class.java,
                        AppWidgetHelper.AppWidgetType.ONLINE_FRIEND.ordinal)
                }
            }
            // The action string is passed as the event name, so neither action is mistaken for
            // enter_game_lobby when config is requested.
            ACTION_QUERY_LIVE_STATUS, ACTION_SHOW_DANMU -> {
                // Both carry the game's auth info; hiding also closes the video window.
                intent.getStringExtra(INIT_ROUTER)?.let { checkAndUpdateAuthInfoChange(it, act.orEmpty()) }
                // A missing show flag counts as show, so only an explicit false closes the window.
                if (!intent.getBooleanExtra(SHOW_FLAG, true)) {
                    closeVideoWindow(applicationContext)
                }
            }
            "game_activity_lifecycle" -> {
                // The window floats over the game only: the game leaving the screen closes it.
                if (intent.getStringExtra(INIT_ROUTER) == "onStop") {
                    closeVideoWindow(applicationContext)
                }
            }
            "sns.action.CLOSE_PIP" -> {
                //关闭播放视频小窗口
                closeVideoWindow(applicationContext)
            }
        }
    }

    /**
     * Records the newest auth router, initializes the user from it and saves it for the widgets;
     * on a user change it may request config and report the change.
     */
    private fun checkAndUpdateAuthInfoChange(initRouter: String, eventName: String) {
        // The comparison must use the old value before oldInfo is overwritten on the next lines.
        val isChange = UserMgr.getInstance().isUserInfoChange(oldInfo,initRouter)
        val previousInfo = oldInfo
        // Kept as the baseline for the next call, whether or not it changed.
        oldInfo = initRouter
        UserMgr.getInstance().init(initRouter)
        //更新设置bugly的userid
        BuglyHelper.setUserIdForNative(UserMgr.getInstance().openId)
        TLog.d(TAG, "checkAndUpdateAuthInfoChange action:${eventName} isChange:${isChange} openid:${UserMgr.getInstance().openId} region:${UserMgr.getInstance().region} lang:${UserMgr.getInstance().lang}")

        // 存储游戏信息
        AppWidgetHelper.saveGameInfo(applicationContext, initRouter)
        // Widget info is saved above on every call, but config and reporting run only on a change.
        if (isChange) {
            try {
                // A first login (no previous router) requests no config. enter_game_lobby is
                // excluded because that path requests config itself.
                if (eventName != "enter_game_lobby" && previousInfo.isNotEmpty()) {
                    // Example: the first router after onCreate leaves previousInfo empty and
                    // requests nothing; a later auth_info_change with a different user requests
                    // config, forced only if "force_req_config" is on.
                    requestConfig(forceRequest = PBConfigMgr.getInstance().optBool("force_req_config", false))
                }
                //上报游戏登录线索
                if (PBConfigMgr.getInstance().optBool("report_auth_change", false)) {
                    ReportUtil.reportEvent("ei", hashMapOf(
                        "name" to "auth_change",
                        "scence" to eventName,
                        "code" to (if (previousInfo.isNotEmpty()) "1" else "0")))
                }
            } catch (t: Throwable) {
                t.printStackTrace()
                TLog.e(TAG, "", t)
            }
        }
    }

    // 兼容url中from、type等参数的不规范写法，手动从"//"之后按"?"、"&"和"="解析
    private fun parseIllegalUriParam(url: String, param: String): String? {
        // Returns the text after the first "=" of the first "key=value" piece whose key equals
        // param exactly, or null; any exception also gives null.
        try {
            // 检查是否包含等号，避免无效
            if (!url.contains("=")) return null

            // 找到第一个 "//" 的位置
            val startIndex = url.indexOf("//")
            // Without "//" there is no place to begin, so null is returned.
            if (startIndex < 0) return null

            // 获取 "//" 后面的部分
            val substring = url.subSequence(startIndex, url.length)

            if (substring.isEmpty()) return null

            // 按 "?" 和 "&" 分割成参数对
            val pairs = substring.split("&", "?")

            // The first match wins, so a repeated key returns its first value.
            for (pair in pairs) {
                // 按 "=" 分割每个键值对
                val keyValue = pair.split("=")
                // Split on every "=", so for "a=b=c" only "b" is returned.
                if (keyValue[0] == param) {
                    return keyValue[1]
                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "", t)
        }
        return null
    }

    /**
     * 游戏启动
     */
    private fun handleGameStart(context: Context, enterFlutter: Boolean) {
        // The video window is closed only when the game is entering Flutter.
        if (enterFlutter) {
            //关闭播放视频小窗口
            closeVideoWindow(context)
        }
    }

    /**
     * 游戏退出登录，设置组件进入不可用状态
     */
    private fun handleGameLogout(context: Context) {
        try {
            Log.e(TAG, "handleGameLogout  ")
            // Saving an empty string clears the stored game info, so the widgets show their
            // unavailable state.
            AppWidgetHelper.saveGameInfo(context, "")
            ReportUtil.reportEvent("customPerf", hashMapOf("name" to "game_logout",
                "openid" to UserMgr.getInstance().openId))
        } catch (t: Throwable) {
            Log.e(TAG, "handleGameLogout stopSelf: e=$t")
        }
    }

    /**
     * 关闭视频播放小窗口
     */
    private fun closeVideoWindow(context: Context) {
        // Skips the window manager when the club is not running.
        if (!MeemoSDK.isClubRunning(context)) {
            Log.d("MeemoSDK", "closeVideoWindow club is not running")
            return
        }
        SNSWindowManager.getInstance(applicationContext).removePipPlayVideo()
    }

    /**
     * Destroys the warm-up engine before the club launches and blocks any further warm-up in this
     * service instance.
     */
    private fun removePreHandleFlutterEngine() {
        try {
            // A pending retry is cancelled first so it cannot build a new engine after this.
            handler.removeMessages(MSG_START_FLUTTER_SERVICE)
            val begin = System.currentTimeMillis()

            // Safe-call, so this does nothing when no warm-up engine exists.
            preHandleFlutterEngine?.destroy()

            // The destroy time is reported only when an engine was actually destroyed.
            if (preHandleFlutterEngine != null){
                ReportUtil.reportEvent("ei", hashMapOf("name" to "launch_flutter_destroy",
                    "duration" to (System.currentTimeMillis() - begin).toString()))
                TLog.i(TAG, "FlutterBackgroundService launchMeemoUI destroy pre handle engine cost:" + (System.currentTimeMillis() - begin).toString() + "ms")
            }
            preHandleFlutterEngine = null
            // Set even when no engine existed, so a late config callback cannot start a warm-up
            // after the club has launched.
            hasFlutterPreHandleCurProcess = true

        } catch (t: Throwable) {
            //上报捕获的异常
            ReportUtil.reportEvent("ei", hashMapOf("name" to "flutter_destroy_exception",
                "duration" to (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString(),
                "desc" to ReportUtil.toReportExceptionStr(t)))
            TLog.e("MeemoSDK", "handleLaunchClub FlutterBackgroundService engine destroy error: $t")
        }

    }
    /**
     * 启动俱乐部
     */
    private fun handleLaunchClub(context: Context, initialRoute: String) {
        // The user is initialized from the launch router here, without the change check done by
        // checkAndUpdateAuthInfoChange.
        try {
            UserMgr.getInstance().init(initialRoute)
            //这里需要填入游戏传来的用户信息
            val map = hashMapOf(
                "ticket" to if (UserMgr.getInstance().hasTicket) "1" else "0",
                "game_scene" to UserMgr.getInstance().gameScene,
                "path" to UserMgr.getInstance().path
            )
            // The launch report carries ticket state, scene and path as JSON, plus the time since
            // the user timestamp.
            ReportUtil.reportEvent("ei", hashMapOf("name" to "launch_sdk_start",
                "openid" to UserMgr.getInstance().openId,
                "desc" to Gson().toJson(map).toString(),
                "duration" to (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString(),
                "type" to if (UserMgr.getInstance().useCachedTicket) "1" else "0"))
            // With remote resources the launch is asynchronous, so the code after this if runs
            // before the club actually starts.
            if (EngineResMgr.useRemoteRes) {
                ensureAndLaunch(context, object : OnResLoad {
                    override fun onResult(code: Int, msg: String?, assetsInfo: AssetsInfo?) {
                        // Only the code decides success here; assetsInfo may be null and is passed
                        // on as is.
                        if (code == 0) {
                            // The warm-up engine is destroyed before the club UI starts.
                            removePreHandleFlutterEngine() // 确保先销毁预加载引擎再进俱乐部
                            MeemoSDK.launchMeemoUI(initialRoute, context, assetsInfo)
                        } else {
                            ReportUtil.reportEvent("ei", hashMapOf("name" to "launch_sdk_failed",
                                "duration" to (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString()))
                            TLog.e("MeemoSDK", "launchSdk failed: $code $msg")
                        }
                    }
                })
            } else {
                removePreHandleFlutterEngine()
                MeemoSDK.launchMeemoUI(initialRoute, context, null)
            }
            // 标志进入过俱乐部
            MMKVUtil.encodeBool("hasLaunchClub", true)
            // These steps run whether or not the asynchronous launch later succeeds, and
            // preDownload false makes the so-file check ignore the prefetch switch.
            HotfixAppSoMgr.checkIfReportApplyPatchEvent()
            // The hasLaunchClub flag written just above lets the club-user restriction pass.
            checkShouldDownloadHotfixAppSoFile(applicationContext, false)
        } catch (t: Throwable) {
            ReportUtil.reportEvent("ei", hashMapOf("name" to "launch_sdk_exception",
                "duration" to (System.currentTimeMillis() - UserMgr.getInstance().timestamp).toString(),
                "desc" to ReportUtil.toReportExceptionStr(t)))
            Log.e("MeemoSDK", "startActivity: e=${t}")
        }
    }

    /**
     * Starts the crash-report SDK by reflection, so builds without that class just log the error
     * and go on.
     */
    private fun initCrashSight(context: Context) {
        try {
            Log.i(TAG, "initCrashSight")
            // A missing class or method throws, and the catch below logs it.
            val crashReportClz: Class<*> = Class.forName("com.uqm.crashsight.crashreport.CrashReport")
            val setServerUrlMethod = crashReportClz.getDeclaredMethod("setServerUrl", String::class.java)
            val initCrashReportMethod =
                crashReportClz.getDeclaredMethod("initCrashReport", Context::class.java, String::class.java, Boolean::class.java)
            setServerUrlMethod.invoke(
                null,
                "https://android.crashsight.wetest.net/rqd/pb/async"
            )
            // The static methods are invoked with a null receiver: the server URL first, then init
            // with the app id and a false flag.
            initCrashReportMethod.invoke(null, context, "YOUR_CRASHSIGHT_APP_ID", false)
        } catch (t: Throwable) {
            Log.e(TAG, "initCrashSight err", t)
        }
    }

    /**
     * 请求config并创建flutter引擎
     */
    private fun handleEnterGameLobby(context: Context, initialRoute: String) {
        // Starts warm-up only after the config arrives, because the pre_launch and retry settings
        // are read from it.
        requestConfig(object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) {
                // An empty config ends here, so no warm-up and no prefetch take place.
                if (data.isEmpty()) {
                    return
                }
                TLog.i(TAG, "handleEnterGameLobby get config code:$code")
                // isReTry=true allows one delayed retry if Flutter is not yet available.
                tryStartFlutterBGService(context, initialRoute, true)
                // The speed test runs only when the config holds a value for its key.
                if (data["test_download_speed"] != null) {
                    TestDownloadSpeed.download(context.applicationContext, data["test_download_speed"]!!)
                }
                // The prefetch is checked with preDownload true, so the prefetch config switch
                // applies.
                checkShouldDownloadHotfixAppSoFile(applicationContext, true)
            }
        })
    }

    /**
     * Requests the key-value config, stamps the success time, passes the result to the optional
     * callback, then stores selected flags.
     */
    private fun requestConfig(callback: ConfigCallback? = null, forceRequest: Boolean = false) {
        // Having got config today does not skip the request; it only sets the reduced flag passed
        // to the config manager.
        val gotConfigToday = DateUtils.isToday(MMKVUtil.decodeLong(GET_CONF_TS))
        var reducedAction = false
        if (gotConfigToday) {
            TLog.w(TAG, "not widget user or get Config today")
            reducedAction = true

        }

        // The manager decides what forceRequest and reducedAction change; this method only passes
        // them on.
        PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) {
                // Only a zero code stamps the time, so after a failure the next request of the day
                // is not reduced.
                if (code == 0) {
                    MMKVUtil.encodeLong(GET_CONF_TS, System.currentTimeMillis())
                }
                // The callback gets every result, empty ones included, before the empty check
                // below.
                callback?.onConfigGet(code, data)
                // An empty result leaves the stored flags as they were.
                if(data.isEmpty()){
                    return
                }
                TLog.i(TAG, "requestConfig get config code:$code forceRequest:$forceRequest")
                // Persists the flags, one of which gates the daily widget report.
                handleConfigGet(data)
                Log.i(
                    TAG,
                    "enableCrashSight is ${data["enableCrashSight"] == "true"} BuildConfig.NON_CRITICAL_MODE:${BuildConfig.REMOVE_NON_CRITICAL}"
                )
            }
        }, forceRequest, reducedAction)
    }
     /**
      * Stores three config keys as booleans; only the exact string "true" gives true, and a
      * missing key stores false.
      */
     internal fun handleConfigGet(data: Map<String, String>) {
        if (data.isEmpty()) {
            return
        }
        // An empty map returns above, so a failed request does not reset these flags to false.
        MMKVUtil.encodeBool("meemo_library_injector", data["meemo_library_injector"] == "true")
        MMKVUtil.encodeBool("req_cfg_first", data["req_cfg_first"] == "true")
        MMKVUtil.encodeBool("report_installed_widget", data["report_installed_widget"] == "true")
    }


    /**
     * 尝试在后台进程启动FlutterBackgroundService
     */
    private fun tryStartFlutterBGService(context: Context, initialRoute: String, isReTry: Boolean) {
        // Builds the warm-up engine at most once per service instance, once Flutter is available
        // and "pre_launch" is on; it can schedule one delayed retry.
        TLog.d(TAG, "try start flutter BackgroundService")
        try {
            // Stops if an engine already exists or a warm-up or club launch has already happened
            // in this instance.
            if (preHandleFlutterEngine != null || hasFlutterPreHandleCurProcess) {
                TLog.d(TAG, "FlutterBackgroundService handleEnterGameLobby pre handle is in progress or has pre handle in current process")
                return
            }

            // Availability is decided by the interceptor; a missing interceptor counts as
            // unavailable.
            if (eventInterceptor == null || !eventInterceptor!!.checkWhetherFlutterAvailable()) {

                handler.removeMessages(MSG_START_FLUTTER_SERVICE)
                TLog.d(TAG, "FlutterBackgroundService flutter is not available isReTry:$isReTry")

                // The report description is the map's toString, with the reason and whether this
                // was the first attempt.
                val report = HashMap<String, String>().apply {
                    put("reason", "flutter is not ready")
                    put("is_reTry", if(isReTry) "1" else "0")
                }
                ReportUtil.reportEvent("ei",
                    hashMapOf("name" to "unable_prehandle_flutter", "desc" to "$report"))
                // Only the first attempt (from the config callback) schedules a retry; the retry
                // itself cannot.
                if (isReTry) {
                    //flutter暂不可用时，延迟重试
                    val delay = PBConfigMgr.getInstance().optLong("retry_fs_delay", DELAY_DEFAULT_START_FLUTTER_SERVICE)
                    // The route travels in the message so the retry can use it.
                    val msg = Message.obtain().apply {
                        what = MSG_START_FLUTTER_SERVICE
                        obj = initialRoute
                    }
                    // Example: with "retry_fs_delay" unset the retry runs 5000 ms later on the
                    // main looper.
                    handler.sendMessageDelayed(msg, delay)
                }

                return
            }

            // Warm-up is off unless config sets "pre_launch", whose default is false.
            if (!PBConfigMgr.getInstance().optBool("pre_launch", false)) {
                TLog.d(TAG, "FlutterBackgroundService handleEnterGameLobby pre handle disable")
                return
            }
            TLog.d(TAG, "start flutter BackgroundService ")
            handler.removeMessages(MSG_START_FLUTTER_SERVICE)
            // The flag is set before building, so a failure below still blocks later attempts in
            // this instance.
            hasFlutterPreHandleCurProcess = true
            // An empty Intent gives no intent-based args, so only slice-mode or hotfix args can
            // add any.
            val args = flutterShellArgs(context, Intent())
            // The engine is built with the same shell-arg rules as the club screen's engine.
            preHandleFlutterEngine = FlutterEngine(context, args.toArray())
            // Appends "&startFlutterService=1" to the lobby router so Dart can tell the warm-up
            // run apart from a normal launch.
            preHandleFlutterEngine!!.navigationChannel.setInitialRoute("$initialRoute&$ACTION_START_FLUTTER_SERVICE")
            // Runs the named Dart entrypoint from the app bundle rather than the default main.
            preHandleFlutterEngine!!.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(), "startFlutterService"))
            // Dart signals the end of preloading on this channel, and the handler then destroys
            // the engine.
            MethodChannel(
                preHandleFlutterEngine!!.dartExecutor,
                PRE_HANDLE_FLUTTER_CHANNEL
            ).setMethodCallHandler { call, _ ->
                if (call.method == METHOD_PRE_LOAD_COMPLETE){
                    // Other method names are ignored.
                    TLog.d(TAG, "FlutterBackgroundService handleEnterGameLobby method=${call.method} arguments=${call.arguments}")
                    try {
                        // The check covers a club launch having already destroyed the engine.
                        if (preHandleFlutterEngine != null) {
                            val begin = System.currentTimeMillis()
                            preHandleFlutterEngine!!.destroy()
                            preHandleFlutterEngine = null
                            // The destroy time is reported at most once per calendar day, tracked
                            // by its own stored timestamp.
                            if (!DateUtils.isToday(MMKVUtil.decodeLong("preHandle_flutter_destroy_time"))){
                                ReportUtil.reportEvent("ei", hashMapOf("name" to "preHandle_flutter_destroy",
                                    "duration" to (System.currentTimeMillis() - begin).toString()))
                                MMKVUtil.encodeLong("preHandle_flutter_destroy_time", System.currentTimeMillis())
                            }
                        }
                    } catch (t: Throwable) {
                        ReportUtil.reportEvent("ei",
                            hashMapOf("name" to "preHandle_flutter_destroy_exception", "desc" to ReportUtil.toReportExceptionStr(t)))
                    }

                }
            }
        } catch (t: Throwable) {
            t.printStackTrace()
            TLog.e(TAG, "FlutterBackgroundService handleEnterGameLobby e=$t")
            ReportUtil.reportEvent("ei",
                hashMapOf("name" to "preHandle_lobby_event", "desc" to ReportUtil.toReportExceptionStr(t)))

        }
    }
}
