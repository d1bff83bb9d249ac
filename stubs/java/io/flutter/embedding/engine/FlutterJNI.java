// Stand-in for the Flutter engine's embedding API: the engine's native interface (no native
// engine runs here). As the instrumented engine does, it reports when the engine's init begins and
// ends and when it starts Dart to flutter_qapm's FlutterMethodBeat.
package io.flutter.embedding.engine;

import com.alletia.flutter_qapm.FlutterMethodBeat;

public class FlutterJNI {
    /**
     * Sets up the engine. Its UI thread, where Dart's work runs, is the thread it is attached on
     * (the main thread), named as the engine names its UI thread.
     */
    public void attachToNative() {
        FlutterMethodBeat.trackInitBegin(this, System.currentTimeMillis());
        Thread.currentThread().setName("1.ui");
        FlutterMethodBeat.trackInitEnd(this, System.currentTimeMillis());
    }

    /** Starts Dart's entrypoint. */
    public void runBundleAndSnapshotFromLibrary(String bundlePath, String entrypointFunctionName) {
        // Ignores both arguments and runs no Dart, unlike the engine, which runs the named
        // entrypoint.
        FlutterMethodBeat.trackEngineStart(this, System.currentTimeMillis());
    }
}
