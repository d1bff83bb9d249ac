/*
 * Drives MeemoSDK's static calls the way the game makes them and checks the results. Each call is
 * expected to start MeemoBGService with a command intent; runCommand takes it from the shadow
 * application's queue and feeds it to a real service instance, since Robolectric only records
 * started services, then idles the main looper. The fake server from SocialEnv.Rule answers config
 * requests and records them, which is how the tests count fetches and reports.
 */
package com.alletia.flutter

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import com.alletia.flutter.im.MeemoBGService
import com.alletia.flutter.im.SNSFlutterActivity
import com.alletia.flutter.pip.utils.SNSWindowManager
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.SocialEnv
import com.alletia.meemo.utils.UserMgr
import com.alletia.meemo.utils.config.ConfigCallback
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import com.uqm.crashsight.crashreport.CrashReport
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSettings

/** The social module's start as the game (MeemoSDK statics) and the system (manifest) run it. */
@RunWith(RobolectricTestRunner::class)
class MeemoSDKTest {
    @get:Rule
    val env = SocialEnv.Rule()
    private val server get() = env.server
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A second user (uid u2) as a sign-in URI; SocialEnv.USER is the first one (uid u1).
     */
    private val userB = "lolm://meemo/home?openId=o2&areaid=7&uid=u2&ticket=t2&lang=en&accountregion=eu&env=2"

    @Before
    fun setUp() {
        // the ":plugin" process's other start-up provider (WorkManager, which the widgets use)
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider::class.java, "com.tencent.lolm.androidx-startup")
    }

    private fun fetchConfig() {
        // Set by the callback and polled through SocialEnv.waitFor, so the helper returns only
        // once the config reply arrived.
        var done = false
        // Forced, so kv values the test just put on the server are fetched now.
        PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) { done = true }
        }, forceRequest = true)
        SocialEnv.waitFor { done }
    }

    /** The command the game's call sent to the background service, handed to it as the system does. */
    private fun runCommand(service: MeemoBGService): Intent {
        // A missing command fails the test here with a NullPointerException.
        val cmd = nextCommand()!!
        assertEquals(MeemoBGService::class.java.name, cmd.component!!.className)
        service.onStartCommand(cmd, 0, 1)
        // Runs what the command posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
        return cmd
    }

    /** The next command started on the service (binding intents carry none). */
    private fun nextCommand(): Intent? {
        while (true) {
            // Each read removes an intent from the queue, so the binding intents skipped here are
            // gone for later calls.
            val next = shadowOf(app).nextStartedService ?: return null
            if (next.action != null) return next
        }
    }

    private fun newService() = Robolectric.buildService(MeemoBGService::class.java).create().get()

    @Test
    fun theProviderSetsUpThePluginProcessFromTheStoredSignInAndStartsCrashReportingOnceADayWhenSampled() {
        // the device clock (the host's starts in 1970, where the stored 0 is "today") shows the real time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        server.kv["widget_bugly_report_ratio"] = "100"
        fetchConfig()
        AppWidgetHelper.saveGameInfo(app, userB)
        // Cleared so the assertion below sees only what this provider start sets up.
        CrashReport.strategy = null
        val info = app.packageManager.resolveContentProvider("com.tencent.lolm.meemo.init", 0)
        // The provider is declared in the ':plugin' process, so its creation is that process
        // starting.
        assertEquals(app.packageName + ":plugin", info.processName)

        Robolectric.buildContentProvider(MeemoInitProvider::class.java).create("com.tencent.lolm.meemo.init")
        assertEquals("u2", UserMgr.getInstance().uid)
        assertEquals(0, UserMgr.getInstance().widgetType)
        // The crash reporter's device id is the signed-in user's openId.
        assertEquals(UserMgr.getInstance().openId, CrashReport.strategy.deviceID)

        // the next process start on the same day leaves the reporter alone
        CrashReport.strategy = null
        Robolectric.buildContentProvider(MeemoInitProvider::class.java).create("com.tencent.lolm.meemo.init")
        assertNull(CrashReport.strategy)
    }

    @Test
    fun launchClubOpensTheClubOnItsRouteThroughTheServiceAndIsInClubAsksTheServiceOverItsBinder() {
        val service = newService()
        // the system hands the client the binder the service returns
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, MeemoBGService::class.java), service.onBind(Intent(app, MeemoBGService::class.java)))
        // The route with its query becomes the command's init_router, extended by the SDK.
        MeemoSDK.launchClub(app, "/club?openId=o1&areaid=7&uid=u1&ticket=t1&game_scene=lobby")
        val cmd = runCommand(service)
        assertEquals("launch_club", cmd.action)
        val route = Uri.parse(cmd.getStringExtra("init_router"))
        // The caller's path and game_scene survive; widget, sdkInt, gcId and gcKey are added.
        assertEquals("/club", route.path)
        assertEquals("lobby", route.getQueryParameter("game_scene"))
        assertEquals("0", route.getQueryParameter("widget"))
        assertEquals("35", route.getQueryParameter("sdkInt"))
        assertEquals("YOUR_GCLOUD_GAME_ID", route.getQueryParameter("gcId"))
        assertEquals("YOUR_GCLOUD_GAME_KEY", route.getQueryParameter("gcKey"))

        val open = shadowOf(app).nextStartedActivity
        assertEquals(SNSFlutterActivity::class.java.name, open.component!!.className)
        // setup runs create, start, post-create, resume and visible, so the engine exists.
        val club = Robolectric.buildActivity(SNSFlutterActivity::class.java, open).setup()
        // neither slice mode nor a hotfix: the engine starts with no arguments
        assertEquals(0, club.get().flutterEngine.dartVmArgs.size)
        // The route reaches Dart as the first call on the navigation channel.
        assertEquals(route.toString(),
            club.get().flutterEngine.dartExecutor.methodCallsToDart("flutter/navigation")[0].arguments)
        // isInClub asks the service over the binder set up above: true while the club is resumed,
        // false after pause and stop.
        assertTrue(MeemoSDK.isInClub(app))
        club.pause().stop()
        assertFalse(MeemoSDK.isInClub(app))
        assertTrue(MMKVUtil.decodeBool("hasLaunchClub", false))
    }

    @Test
    fun enteringTheLobbyFetchesConfigAndPreWarmsAnEngineThatDartEnds() {
        server.kv["pre_launch"] = "true"
        val service = newService()
        // Counted first, so the later check proves the lobby event caused a new config request.
        val before = server.requestsTo("config/clientkv").size
        // The event is one JSON string: action, sign-in as authInfo, and the game's jump URL with
        // from and type parameters.
        MeemoSDK.event(app, """{"action":"enter_game_lobby","authInfo":"$userB","url":"lolm://meemo/home?from=app_widget&type=2"}""")
        val cmd = runCommand(service)
        assertEquals("enter_game_lobby", cmd.action)
        // The warm engine is told apart by its Dart entry point, startFlutterService.
        SocialEnv.waitFor { FlutterEngine.running().any { it.dartExecutor.entrypoint?.dartEntrypointFunctionName == "startFlutterService" } }
        assertTrue(server.requestsTo("config/clientkv").size > before)
        assertEquals(cmd.getStringExtra("init_router"), MMKVUtil.decodeString("sns_info"))

        val engine = FlutterEngine.running().first { it.dartExecutor.entrypoint?.dartEntrypointFunctionName == "startFlutterService" }
        // The warm engine gets the same route with startFlutterService=1 appended.
        assertEquals(cmd.getStringExtra("init_router") + "&startFlutterService=1",
            engine.dartExecutor.methodCallsToDart("flutter/navigation")[0].arguments)
        // Dart signalling notifyPreloadComplete on pre_handle_flutter makes the app destroy the
        // engine.
        engine.dartExecutor.invokeFromDart("com.sns/pre_handle_flutter", "notifyPreloadComplete", null)
        assertTrue(engine.isDestroyed)
        // the game's jump URL came from a widget
        SocialEnv.waitFor { SocialEnv.reports(server, "launch_from_widget").isNotEmpty() }
        assertEquals("2", SocialEnv.reports(server, "launch_from_widget")[0]["type"].asString)
    }

    @Test
    fun aFirstSignInRequestsNoConfigButAChangedOneDoes() {
        val service = newService()
        // Sent before the count is taken, so anything the call itself requests is already
        // included.
        MeemoSDK.event(app, """{"action":"auth_info_change","authInfo":"$userB"}""")
        val count = server.requestsTo("config/clientkv").size
        runCommand(service)
        assertEquals("u2", UserMgr.getInstance().uid)
        // A first sign-in sets the user but leaves the config alone.
        assertEquals(count, server.requestsTo("config/clientkv").size)

        MeemoSDK.event(app, """{"action":"auth_info_change","authInfo":"${SocialEnv.USER}"}""")
        runCommand(service)
        // Switching to another user (u1) fetches config in the background, hence the wait.
        SocialEnv.waitFor { server.requestsTo("config/clientkv").size > count }
        assertEquals("u1", UserMgr.getInstance().uid)
    }

    @Test
    fun gameStartClosesTheVideoWindowAndEndsThePluginProcessOnlyWhenTheGameEntersFlutterAndLogoutClearsTheSignIn() {
        val service = newService()
        AppWidgetHelper.saveGameInfo(app, userB)
        // the club's process runs a video window
        SocialEnv.clubProcessRunning()
        // Overlay permission granted so the floating video window can be shown.
        ShadowSettings.setCanDrawOverlays(true)
        val pip = SNSWindowManager.getInstance(app)
        pip.showPipPlayVideo("dQw4w9WgXcQ", "feed1", 0, true, true, emptyMap())
        MeemoSDK.event(app, """{"action":"game_start","status":false}""")
        runCommand(service)
        // With status false neither the process nor the window is touched.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()))
        assertTrue(pip.isPipShow())
        MeemoSDK.event(app, """{"action":"game_start","status":true}""")
        runCommand(service)
        // With status true this process is killed and the window closed.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        assertFalse(pip.isPipShow())
        ShadowProcess.clearKilledProcesses()

        MeemoSDK.event(app, """{"action":"logout"}""")
        runCommand(service)
        assertEquals("", MMKVUtil.decodeString("sns_info"))
    }

    @Test
    fun theWidgetRequestStoresTheSignInEarlyAndOtherEventsReachTheService() {
        val service = newService()
        MeemoSDK.requestInstallFriendWidget(app, userB)
        assertEquals("pin_widget_request", runCommand(service).action)
        // startsWith, since more may be stored after the sign-in URI.
        assertTrue(MMKVUtil.decodeString("sns_info").startsWith(userB))

        MeemoSDK.event(app, """{"action":"launch_club","authInfo":"/post?id=3"}""")
        assertEquals("launch_club", nextCommand()!!.action)
        MeemoSDK.event(app, """{"action":"toggle_live_entry","authInfo":"$userB","status":true}""")
        assertEquals("query_live_status", nextCommand()!!.action)

        // a bad command starts nothing
        MeemoSDK.event(app, "{action:")
        MeemoSDK.event(app, """{"authInfo":"$userB"}""")
        // Null: nothing with an action was queued by either bad call.
        assertNull(nextCommand())
    }

    @Test
    fun theClubRunsWhileAPluginProcessOfThisAppIsAlive() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A process record holding just the name and uid that isClubRunning is checked against.
        fun proc(name: String, uid: Int) = ActivityManager.RunningAppProcessInfo().apply { processName = name; this.uid = uid }
        // Neither counts: the main process has no ':plugin' suffix, and other:plugin is not this
        // package's and runs under another uid.
        shadowOf(am).setProcesses(listOf(proc(app.packageName, Process.myUid()), proc("other:plugin", Process.myUid() + 1)))
        assertFalse(MeemoSDK.isClubRunning(app))
        shadowOf(am).setProcesses(listOf(proc(app.packageName + ":plugin", Process.myUid())))
        // A ':plugin' process of this package under this uid counts as the club running.
        assertTrue(MeemoSDK.isClubRunning(app))
    }
}
