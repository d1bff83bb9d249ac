package com.tencent.qqlive.tvkplayer;

import android.content.Context;

import com.tencent.qqlive.tvkplayer.vinfo.TVKPlatformInfo;

/**
 * Stand-in for the TVK player SDK's manager (vendor SDK, not served): keeps what the app
 * registers (context, platform, guid, platform info) for the CGI requests of
 * TVKPlayerWrapperCGIModel.
 */
public class TVideoMgr {

    public interface OnTVideoLogListener {
        int v(String tag, String message);
        int i(String tag, String message);
        int w(String tag, String message);
        int e(String tag, String message);
        int d(String tag, String message);
    }

    static Context sContext;
    static int sPlatform;
    static String sGuid = "";
    static TVKPlatformInfo sPlatformInfo = new TVKPlatformInfo();
    static OnTVideoLogListener sLogListener;

    public static void init(Context context, int platform, String guid) {
        sContext = context.getApplicationContext();
        sPlatform = platform;
        sGuid = guid;
    }

    public static void setOnLogListener(OnTVideoLogListener listener) {
        sLogListener = listener;
    }

    public static void registerTVideoPlatformInfo(TVKPlatformInfo info) {
        sPlatformInfo = info;
    }

    public static TVKPlatformInfo getPlatformInfo() {
        return sPlatformInfo;
    }

    public static String getGuid() {
        return sGuid;
    }

    public static void log(String tag, String message) {
        OnTVideoLogListener l = sLogListener;
        if (l != null) l.i(tag, message);
    }
}
