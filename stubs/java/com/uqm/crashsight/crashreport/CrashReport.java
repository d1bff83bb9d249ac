// Stand-in for the CrashSight crash-reporting SDK (vendor SDK, not served by any registry).
// initCrashReport keeps the app id, server URL and strategy and installs an uncaught-exception
// handler that asks the strategy's callback for extra data and keeps the report in `reports`
// (nothing is uploaded), then hands the crash on to the previous handler.
package com.uqm.crashsight.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashReport {
    public static String appId;
    public static String serverUrl;
    public static String userId;
    public static UserStrategy strategy;
    /** The crashes handled since init: type, message and the callback's extra data. */
    public static final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static void initCrashReport(Context context, String id, boolean isDebug) {
        initCrashReport(context, id, isDebug, new UserStrategy(context));
    }

    public static synchronized void initCrashReport(Context context, String id, boolean isDebug, UserStrategy userStrategy) {
        boolean first = appId == null;
        appId = id;
        strategy = userStrategy;
        if (!first) return;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            Map<String, String> report = new HashMap<>();
            report.put("type", e.getClass().getName());
            report.put("message", String.valueOf(e.getMessage()));
            CrashHandleCallback callback = strategy == null ? null : strategy.getCrashHandleCallback();
            if (callback != null) {
                Map<String, String> extra = callback.onCrashHandleStart(0, e.getClass().getName(),
                        String.valueOf(e.getMessage()), Log.getStackTraceString(e));
                if (extra != null) report.putAll(extra);
            }
            reports.add(report);
            if (previous != null) previous.uncaughtException(thread, e);
        });
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void testJavaCrash() {
        throw new RuntimeException("CrashSight test java crash");
    }

    public static void testNativeCrash() {
        throw new Error("CrashSight test native crash (no native layer in this stand-in)");
    }

    public static class UserStrategy {
        private CrashHandleCallback crashHandleCallback;
        private String deviceModel;
        private String deviceID;

        public UserStrategy(Context context) {
        }

        public CrashHandleCallback getCrashHandleCallback() { return crashHandleCallback; }
        public void setCrashHandleCallback(CrashHandleCallback callback) { crashHandleCallback = callback; }
        public String getDeviceModel() { return deviceModel; }
        public void setDeviceModel(String model) { deviceModel = model; }
        public String getDeviceID() { return deviceID; }
        public void setDeviceID(String id) { deviceID = id; }
    }

    public abstract static class CrashHandleCallback {
        /** Extra key/values for the report of a crash; none by default. */
        public Map<String, String> onCrashHandleStart(int crashType, String errorType, String errorMessage, String errorStack) {
            return null;
        }
    }
}
