package com.alletia.flutter.im

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor

//缓存flutterEngine
object EngineMgr {
    private const val PRE_INIT = false
    private const val TAG = "EngineMgr"
    private var flutterEngine: FlutterEngine? = null
    const val MEEMO_SDK = "meemo_sdk"
    /**
     * Synchronized, so concurrent callers get one shared engine. Each call reuses it, gives Dart the
     * route to start at, runs the default entrypoint on it again, and re-caches it under MEEMO_SDK.
     */
    @Synchronized
    fun preInit(app: Context, route: String): FlutterEngine? {
        if (flutterEngine == null) {
            flutterEngine = FlutterEngine(app.applicationContext)
        }
        flutterEngine!!.navigationChannel.setInitialRoute(route)
        flutterEngine!!.dartExecutor.executeDartEntrypoint(
                DartExecutor.DartEntrypoint.createDefault()
        )
        // Cached so a FlutterActivity can attach to this engine by cache id instead of creating
        // its own.
        FlutterEngineCache.getInstance().put(MEEMO_SDK, flutterEngine)
        return flutterEngine
    }
}
