/*
 * Builds the shared world for the social module's tests, in a fixed order. That order is a local
 * CoreNetServer, the app initialised as the :plugin process, an emptied store, a signed-in user,
 * and then a fetched remote config. Tests get this through Rule. They then use the helpers to hand
 * commands to the background service, list the club process as running, read reported events,
 * write an obb and pump the main looper. The looper pumping matters because network callbacks only
 * land when the main looper runs.
 */
package com.alletia.meemo.utils

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import com.alletia.flutter.im.MeemoBGService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.alletia.meemo.utils.config.ConfigCallback
import com.alletia.meemo.utils.config.PBConfigMgr
import com.alletia.meemo.utils.config.PBConfigProtocol
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stubserver.CoreNetServer

/**
 * Test setup of the social module as its process starts it: the ":plugin" process name (the host's),
 * the app init, a signed-in user, and the API stand-in server on this machine.
 */
object SocialEnv {
    /**
     * Holds openId o1, area 7, uid u1, ticket t1, lang en, region eu and env 2. Other tests expect
     * these values back, for example eu as the region header, 7-1-o1 as the combined openid, and 2
     * as the reported env.
     */
    const val USER = "lolm://meemo/home?openId=o1&areaid=7&uid=u1&ticket=t1&lang=en&accountregion=eu&env=2"

    fun start(user: String = USER): CoreNetServer {
        // The server starts first, so the config fetch at the end of setup has something to answer
        // it.
        val server = CoreNetServer().start()
        val app = RuntimeEnvironment.getApplication()
        // the host's install: the ":plugin" process and the device's native library folder
        ShadowApplication.setProcessName(app.packageName + ":plugin")
        app.applicationInfo.nativeLibraryDir = "/data/app/${app.packageName}/lib/arm64"
        MeemoUtil.initMeemoApp(app, false)
        // each test starts from a fresh install: nothing stored yet
        MMKVUtil.removeKeyContains { true }
        UserMgr.getInstance().init(user)
        // and fetches the remote config the way the app does at start
        var fetched = false
        // The fetch is made through the same getConfig call the tests use. waitFor keeps pumping
        // the looper until the callback flips fetched, so every test starts with the config
        // loaded.
        PBConfigMgr.getInstance().getConfig(PBConfigProtocol.ClientKVReq(), object : ConfigCallback {
            override fun onConfigGet(code: Int, data: Map<String, String>) { fetched = true }
        }, forceRequest = true)
        waitFor { fetched }
        return server
    }

    /** The set-up above for each test of a class; the server stops after the test. */
    class Rule @JvmOverloads constructor(private val user: String = USER) : ExternalResource() {
        /**
         * The rule sets this in before, so it is there for the whole test.
         */
        lateinit var server: CoreNetServer
        override fun before() {
            server = start(user)
        }

        override fun after() {
            // ExternalResource runs after even when the test fails, so each test's server always
            // stops.
            server.stop()
        }
    }

    /** A game command (its action and the sign-in) handed to the background service, as the system does. */
    fun command(action: String, service: MeemoBGService = Robolectric.buildService(MeemoBGService::class.java).create().get()) {
        val app = RuntimeEnvironment.getApplication()
        // The call matches the system's delivery, with flags 0 and start id 1. INIT_ROUTER carries
        // the USER sign-in link alongside the action.
        service.onStartCommand(Intent(app, MeemoBGService::class.java).setAction(action).putExtra(MeemoBGService.INIT_ROUTER, USER), 0, 1)
    }

    /** The system lists the club's ":plugin" process of this app as running. */
    fun clubProcessRunning() {
        val app = RuntimeEnvironment.getApplication()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Only this one process is listed, running under this app's own uid.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = app.packageName + ":plugin"; uid = Process.myUid() }))
    }

    /** The events of that name the app reported to the server, each as its params. */
    fun reports(server: CoreNetServer, name: String) = server.requestsTo("qapm/report/send")
        .map { it.body["param"].asJsonObject }.filter { it["name"].asString == name }

    /** The game's obb with the engine's libraries zipped in its sos.zip; returns its file. */
    fun writeObb(libs: Map<String, ByteArray>): File {
        // this host has no shared-storage obb folder (obbDir null): the backup place in the app's files
        val app = RuntimeEnvironment.getApplication()
        // The obb's file name embeds the app's versionCode and its package name.
        val vc = app.packageManager.getPackageInfo(app.packageName, 0).versionCode
        val obb = File(app.filesDir, "obbstore/main.$vc.${app.packageName}.obb")
        obb.parentFile!!.mkdirs()
        // The obb is a zip nested in a zip: the outer obb holds sos.zip at the game's library
        // path. sos.zip holds the given entries under their names as given.
        obb.writeBytes(zip(mapOf("ShadowTrackerExtra/Content/libs/arm64-v8a/sos.zip" to zip(libs))))
        return obb
    }

    private fun zip(entries: Map<String, ByteArray>): ByteArray {
        val bytes = ByteArrayOutputStream()
        // use closes the ZipOutputStream, which writes the archive's central directory.
        // toByteArray has to come after that, or the bytes would be an incomplete zip.
        ZipOutputStream(bytes).use { z ->
            entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() }
        }
        return bytes.toByteArray()
    }

    /** Runs the main looper until the condition holds (network callbacks land there). */
    fun waitFor(timeoutMs: Long = 30_000, cond: () -> Boolean) {
        // The deadline is wall-clock time. Each round advances the main looper by 5 ms and sleeps
        // 5 ms, so background threads can progress too.
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
        // The condition is checked once more after the loop. A condition met in the last round
        // passes, and a timeout fails the test with the message timed out.
        assertTrue("timed out", cond())
    }
}
