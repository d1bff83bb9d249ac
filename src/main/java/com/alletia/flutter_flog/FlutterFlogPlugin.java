/*
 * Connects the Dart "flutter_flog" method channel to the TLog logger. Engine attach stores the
 * application context and registers the method and event channels. Activity attach registers
 * lifecycle callbacks, which log foreground moves and flush the appender on stop, but only once an
 * "init" call has succeeded. Dart is expected to call "init" before "write", "flush" or
 * "setTimeOffset"; "init" configures the file appender and the level. mApp is static, so it is
 * shared by every instance of the plugin.
 */
package com.alletia.flutter_flog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alletia.common.log.Level;
import com.alletia.common.log.TLog;
import com.alletia.mars.xlog.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

public class FlutterFlogPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private static final String TAG = "FlutterFlogPlugin";
    private static final String CHANNEL_NAME = "flutter_flog";

    private MethodChannel channel;
    /**
     * Static, so detaching any instance from its engine clears it for all instances.
     */
    private static Application mApp;
    private Context mContext;
    /**
     * Set by each "init" call. It gates the lifecycle logging, because the callbacks can be
     * registered before Dart has configured TLog.
     */
    private boolean isInited = false;
    /**
     * Holds -1 when no offset is set. "setTimeOffset" maps a zero argument to this sentinel.
     */
    private long timestamp = -1L;

    /**
     * Shared by all instances. It does nothing on listen or cancel, so the event channel opens but
     * delivers no events.
     */
    private static EventChannel.StreamHandler handleNativeLog = new EventChannel.StreamHandler() {
        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
        }

        @Override
        public void onCancel(Object arguments) {
        }
    };

    private Application.ActivityLifecycleCallbacks mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        // Used only for the foreground message. The background message and the flush timing use
        // TAG.
        private static final String LIFECYCLE = "lifecyle";

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (isInited) {
                TLog.i(LIFECYCLE, "FOREGROUND");
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (isInited) {
                TLog.i(TAG, "BACKGROUND");
                long startTime = System.currentTimeMillis();
                // The flush is timed with wall-clock milliseconds. The duration goes to the xlog
                // Log directly, not through TLog.
                TLog.appenderFlush(true);
                Log.i(TAG, "sync takes:" + (System.currentTimeMillis() - startTime));
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        setupChannel(flutterPluginBinding.getBinaryMessenger(), flutterPluginBinding.getApplicationContext());
    }

    private void registerCallBack() {
        // Requires mApp to be non-null. Both callers assign it from the activity's application
        // just before this call.
        mApp.registerActivityLifecycleCallbacks(mLifecycleCallbacks);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Assumes onAttachedToEngine ran first. Otherwise channel is null and this line throws.
        channel.setMethodCallHandler(null);
        if (mApp != null) {
            mApp.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
        channel = null;
        mApp = null;
    }

    private void setupChannel(BinaryMessenger messenger, Context context) {
        // The cast assumes the application context is an Application instance.
        mApp = (Application) context.getApplicationContext();
        mContext = context.getApplicationContext();
        channel = new MethodChannel(messenger, CHANNEL_NAME);
        channel.setMethodCallHandler(this);
        EventChannel eventChannel = new EventChannel(messenger, "flutter_flog_native_to_dart");
        eventChannel.setStreamHandler(handleNativeLog);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "init":
                // Each "init" overwrites the flag, so a failed re-init also turns off lifecycle
                // logging. The call fails only when mContext or mApp is null.
                isInited = initXlog(call, result);
                if (isInited) {
                    result.success("");
                } else {
                    result.error("ArgumentInvalid", "init failed because context is null", null);
                }
                break;
            case "write":
                write(call, result);
                // Success is reported even when the level matches no branch in write.
                result.success("");
                break;
            case "setTimeOffset":
                // Parsing through toString accepts both Integer and Long from Dart. A missing
                // argument throws NullPointerException. For example, 0 is stored as -1 and 5000 is
                // stored as 5000.
                long millisecond = Long.parseLong(call.argument("millisecond").toString());
                if (millisecond == 0) {
                    timestamp = -1;
                } else {
                    timestamp = millisecond;
                }
                result.success("");
                break;
            case "flush":
                TLog.appenderFlush(true);
                result.success("");
                break;
            case "getLogFilePath":
                String xlogPath = "not implementation";
                Log.i(TAG, "xlogPath=" + xlogPath);
                result.success(xlogPath);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    private void write(MethodCall call, MethodChannel.Result result) {
        // Unboxing a missing "level" argument throws NullPointerException. ERROR and FATAL both
        // log through TLog.e, and a level that matches no branch logs nothing.
        int level = (int) call.argument("level");
        String tag = (String) call.argument("tag");
        String msg = (String) call.argument("text");
        if (level <= Level.VERBOSE.ordinal()) {
            TLog.v(tag, msg);
        } else if (level == Level.DEBUG.ordinal()) {
            TLog.d(tag, msg);
        } else if (level == Level.INFO.ordinal()) {
            TLog.i(tag, msg);
        } else if (level == Level.WARN.ordinal()) {
            TLog.w(tag, msg);
        } else if (level == Level.ERROR.ordinal() || level == Level.FATAL.ordinal()) {
            TLog.e(tag, msg);
        }
    }

    private boolean initXlog(MethodCall call, MethodChannel.Result result) {
        if (mContext == null || mApp == null) {
            return false;
        }
        String cachePath = (String) call.argument("filePath");
        String fileName = (String) call.argument("fileName");
        String pubKey = (String) call.argument("pubKey");
        // A null or empty name becomes "app".
        fileName = TextUtils.isEmpty(fileName) ? "app" : fileName;
        int level = (int) call.argument("level");
        // A "log/verbose" marker in the external files dir forces debug output
        File targetFile = new File(mContext.getExternalFilesDir(null), "log/verbose");
        // A missing "debug" argument throws NullPointerException on unboxing, even when the marker
        // file exists.
        boolean debug = (boolean)call.argument("debug") || targetFile.exists();
        // A null pubKey becomes "". In this method it appears only in the init log line.
        pubKey = TextUtils.isEmpty(pubKey) ? "" : pubKey;
        Context ctx = mContext == null ? mApp : mContext;
        if (TextUtils.isEmpty(cachePath)) {
            // With no path given, logs go to the "xlog" directory under the app's internal files
            // directory.
            cachePath = ctx.getFilesDir() + "/xlog";
        }
        TLog.enableFileAppender(ctx, debug, cachePath, fileName, 0, 0);
        Level lvl = Level.INFO;
        // An index outside Level.values() falls back to INFO. For example, -1 or 99 gives INFO,
        // and 0 gives Level.values()[0].
        if (level < Level.values().length && level >= 0) {
            lvl = Level.values()[level];
        }
        TLog.setLevel(lvl);
        TLog.i(TAG, "init xlog debug flag:" + debug + ", level:" + level
                + ", tlogLevel:" + lvl + ", pubKey:" + pubKey + ",cachePath:" + cachePath);
        return true;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        Log.i(TAG, "onAttachedToActivity");
        // Replaces the context stored at engine attach with the activity's application, which the
        // lifecycle callbacks are then registered on.
        mApp = activityPluginBinding.getActivity().getApplication();
        mContext = mApp.getApplicationContext();
        registerCallBack();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.i(TAG, "onDetachedFromActivityForConfigChanges");
        // The reattach registers the lifecycle callbacks again.
        if (mApp != null) {
            mApp.unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        Log.i(TAG, "onReattachedToActivityForConfigChanges");
        // Reads the application again after the configuration change and registers the callbacks
        // again. They were unregistered in onDetachedFromActivityForConfigChanges.
        mApp = activityPluginBinding.getActivity().getApplication();
        mContext = mApp.getApplicationContext();
        registerCallBack();
    }

    @Override
    public void onDetachedFromActivity() {
        // The callbacks are not unregistered here. They stay registered until onDetachedFromEngine
        // removes them.
        Log.i(TAG, "onDetachedFromActivity");
    }
}
