// Stand-in for the Flutter engine (the engine and the Dart VM are not rebuilt here; no
// libflutter.so is loaded). As the real one, a new engine registers the app's plugins through
// the app's io.flutter.plugins.GeneratedPluginRegistrant. Its DartExecutor is the messenger, with
// a Dart side for the app's Dart code.
package io.flutter.embedding.engine;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

public class FlutterEngine {
    private final FlutterJNI flutterJNI = new FlutterJNI();
    private final DartExecutor dartExecutor = new DartExecutor(flutterJNI);
    private final NavigationChannel navigationChannel = new NavigationChannel(dartExecutor);
    private final PluginRegistry plugins;
    private final String[] dartVmArgs;
    private boolean destroyed;
    /** The engines of this process that are not destroyed (the Dart VM runs one isolate each). */
    private static final List<FlutterEngine> RUNNING = Collections.synchronizedList(new ArrayList<>());

    public FlutterEngine(Context context) {
        this(context, null);
    }

    public FlutterEngine(Context context, String[] dartVmArgs) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Flutter's engine hands these arguments to its FlutterLoader to start the Dart VM; here
        // they are only kept for getDartVmArgs.
        this.dartVmArgs = dartVmArgs != null ? dartVmArgs : new String[0];
        flutterJNI.attachToNative();
        plugins = new PluginRegistry(this, appContext);
        RUNNING.add(this);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, this);
        } catch (ClassNotFoundException e) {
            Log.w("FlutterEngine", "no GeneratedPluginRegistrant: plugins not registered");
        } catch (ReflectiveOperationException e) {
            Log.e("FlutterEngine", "Tried to automatically register plugins but could not", e);
        }
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /** The arguments the engine was started with. */
    public String[] getDartVmArgs() {
        return dartVmArgs.clone();
    }

    public static List<FlutterEngine> running() {
        return new ArrayList<>(RUNNING);
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void destroy() {
        // Flutter's destroy also detaches its FlutterJNI from native code and releases the
        // engine's resources; here it only removes the plugins, marks the engine destroyed and
        // drops it from running().
        plugins.removeAll();
        destroyed = true;
        RUNNING.remove(this);
    }
}
