/*
 * Hosts the Flutter UI in an activity that picks its first route from the launching intent and
 * pushes later deep links onto the running navigator. The Pigeon handlers are bound to the
 * engine's Dart executor once the engine is configured. The audio handler is kept so that
 * onDestroy can release it. The start and stop callbacks bracket a process-wide foreground flag.
 * Permission results go to PermissionHelper after the superclass has handled them.
 */
package com.alletia.flutter.im

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.alletia.common.log.TLog
import com.alletia.flutter.pigeon.AudioApiImpl
import com.alletia.flutter.pigeon.NativeApiImpl
import com.alletia.flutter.pigeon.Pigeon
import com.alletia.flutter.utils.PermissionHelper
import com.alletia.flutter_qapm.LifecycleHelper
import com.alletia.meemo.utils.MeemoUtil
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs

/**
 * The club screen. Its engine carries the program's plugins (registered by the engine) and the
 * Pigeon APIs set up here; it opens on the route it was launched with, or on the path and query
 * of a lolm://meemo deep link, and keeps MeemoUtil.isClubInFront while it is started.
 */
class SNSFlutterActivity : FlutterActivity() {

    companion object {
        const val TAG = "SNSFlutterActivity"
        private var sRouteCommonParameters: String? = null

        @JvmStatic
        fun setSRouteCommonParameters(params: String?) {
            sRouteCommonParameters = params
        }

        @JvmStatic
        fun getSRouteCommonParameters(): String? = sRouteCommonParameters

        /** "lolm://meemo/<path>?<query>" opens "/<path>?<query>"; other data opens nothing. */
        private fun routeOf(data: Uri?): String? {
            if (data == null || data.scheme != "lolm" || data.host != "meemo") return null
            val query = data.encodedQuery
            return (data.encodedPath ?: "/") + if (query.isNullOrEmpty()) "" else "?$query"
        }
    }

    private var audioApi: AudioApiImpl? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initialRoute resolves through getInitialRoute below, so a deep link's route is the one
        // passed here.
        LifecycleHelper.addLifecycleOwner(this, initialRoute)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        Pigeon.NativeApi.setup(flutterEngine.dartExecutor, NativeApiImpl(this))
        // Kept in a field so that onDestroy can release it.
        audioApi = AudioApiImpl(this)
        Pigeon.AudioApi.setup(flutterEngine.dartExecutor, audioApi)
    }

    /** As the service's pre-warmed engine: the obb's libapp in slice mode, else a recorded libapp hotfix. */
    override fun getFlutterShellArgs(): FlutterShellArgs = MeemoBGService.flutterShellArgs(this, intent)

    override fun getInitialRoute(): String {
        // A matching deep link wins over the route found by the default lookup.
        return routeOf(intent.data) ?: super.getInitialRoute()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes later reads of it, getInitialRoute included, see the new
        // link.
        setIntent(intent)
        routeOf(intent.data)?.let {
            TLog.i(TAG, "deep link route $it")
            // The route is pushed onto the running engine; an intent that doesn't match leaves the
            // Flutter side unchanged.
            flutterEngine.navigationChannel.pushRoute(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // The flag is true only between onStart and onStop, and it is cleared before super.onStop
        // runs.
        MeemoUtil.isClubInFront = true
    }

    override fun onStop() {
        MeemoUtil.isClubInFront = false
        super.onStop()
    }

    override fun onDestroy() {
        // audioApi is null only if configureFlutterEngine never ran; the release happens before
        // the superclass's own teardown.
        audioApi?.release()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionHelper.onPermissionsResult(requestCode, permissions, grantResults)
    }

    fun setOrientationLock(lock: Boolean) {}

    fun requestedScreenOrientation(orientation: Int) {
        // Takes an ActivityInfo SCREEN_ORIENTATION_* value.
        requestedOrientation = orientation
    }
}
