package com.alletia.flutter.engine

import android.os.Looper
import com.alletia.meemo.utils.MMKVUtil
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.UserMgr
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import stubserver.CoreNetServer
import java.time.Duration

/** The social module's ":plugin" process as its start sets it up, a signed-in user, and the API stand-in. */
object DownloadEnv {
    fun start(): CoreNetServer {
        val server = CoreNetServer().start()
        val app = RuntimeEnvironment.getApplication()
        ShadowApplication.setProcessName(app.packageName + ":plugin")
        app.applicationInfo.nativeLibraryDir = "/data/app/${app.packageName}/lib/arm64"
        MeemoUtil.initMeemoApp(app, false)
        MMKVUtil.removeKeyContains { true }
        UserMgr.getInstance().init("lolm://meemo/home?openId=o1&areaid=7&uid=u1&ticket=t1&lang=en&env=2")
        return server
    }

    /** Runs the main looper until the condition holds (network callbacks land there). */
    fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5))
            Thread.sleep(5)
        }
        assertTrue("timed out", cond())
    }
}
