package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin;

/**
 * The app's plugin registrant (the Flutter tool generates it in a full build; here it is kept by
 * hand). Every new FlutterEngine calls registerWith, which adds each plugin of the app; a plugin
 * that is not part of this build is skipped and logged.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";
    private static final String[] PLUGINS = {
            "com.alletia.meemo.deviceinfo.DeviceInfoPlugin",
            "com.alletia.meemo.foreground_service.ForegroundServicePlugin",
            "com.alletia.flutter_qapm.FlutterQAPMPlugin",
            "com.alletia.flutter_flog.FlutterFlogPlugin",
            "com.alletia.meemo.tdm_plugin.TdmPlugin",
            "com.alletia.meemo.plugins.feed_publish.FeedPublishPlugin",
            "com.alletia.meemo.plugins.video_processer.VideoProcesserPlugin",
            "com.alletia.meemo.plugins.flutter_voice.FlutterVoiceSDKPlugin",
            "com.alletia.meemo.plugins.msdk_share.FlutterMSDKSharePlugin",
    };

    public static void registerWith(FlutterEngine flutterEngine) {
        for (String name : PLUGINS) {
            try {
                flutterEngine.getPlugins().add((FlutterPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (Exception e) {
                Log.e(TAG, "Error registering plugin " + name, e);
            }
        }
    }
}
