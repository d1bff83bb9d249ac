/*
 * Each add attaches its plugin right away, so plugins join the engine in the listed order; one try
 * block per plugin means a failing constructor or attach skips only that plugin.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plugin registrant (the Flutter tool generates it in a full build; here it is kept by
 * hand). Every new FlutterEngine calls registerWith, which adds each plugin of the app; a plugin
 * that fails to register is logged and the others still are.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Only Exception is caught, so an Error such as NoClassDefFoundError for a plugin class still
     * ends the method and the remaining plugins are not added.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            // The engine ignores a second plugin of an already registered class, so a repeated
            // registerWith adds no duplicates.
            flutterEngine.getPlugins().add(new com.alletia.meemo.deviceinfo.DeviceInfoPlugin());
        } catch (Exception e) {
            // The message names the plugin class and the exception goes in as the throwable, so
            // its stack trace is logged too.
            Log.e(TAG, "Error registering plugin com.alletia.meemo.deviceinfo.DeviceInfoPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.meemo.foreground_service.ForegroundServicePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.meemo.foreground_service.ForegroundServicePlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.flutter_qapm.FlutterQAPMPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.flutter_qapm.FlutterQAPMPlugin", e);
        }
        try {
            // A new plugin needs its own try block like these to keep its failure from stopping
            // the others.
            flutterEngine.getPlugins().add(new com.alletia.flutter_flog.FlutterFlogPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.flutter_flog.FlutterFlogPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.meemo.tdm_plugin.TdmPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.meemo.tdm_plugin.TdmPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.meemo.plugins.feed_publish.FeedPublishPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.meemo.plugins.feed_publish.FeedPublishPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.meemo.plugins.video_processer.VideoProcesserPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.meemo.plugins.video_processer.VideoProcesserPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.alletia.meemo.plugins.flutter_voice.FlutterVoiceSDKPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.meemo.plugins.flutter_voice.FlutterVoiceSDKPlugin", e);
        }
        try {
            // Last in the list, so it attaches after all the others; a plugin added below this
            // block would attach later still.
            flutterEngine.getPlugins().add(new com.alletia.meemo.plugins.msdk_share.FlutterMSDKSharePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin com.alletia.meemo.plugins.msdk_share.FlutterMSDKSharePlugin", e);
        }
    }
}
