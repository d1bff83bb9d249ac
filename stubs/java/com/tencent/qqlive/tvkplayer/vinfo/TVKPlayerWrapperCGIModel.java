package com.tencent.qqlive.tvkplayer.vinfo;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.tencent.qqlive.tvkplayer.TVideoMgr;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in (TVK player SDK) for the model that asks the video CGI for a video's play info. On
 * the given looper it sends GET &lt;CGI&gt;?vid=..&amp;defn=..&amp;platform=..&amp;appkey=..&amp;sdtfrom=..&amp;guid=..
 * and hands the answer {"vid","dltype","url"} or {"em","msg"} to the callback. The CGI's address
 * is the setting tvk.cgi.url (system property); the stand-in server is VideoCgiServer.
 */
public class TVKPlayerWrapperCGIModel {

    public interface CGIWrapperCallback {
        void onGetVodInfoSuccess(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, TVKVideoInfo videoInfo);
        void onGetVodInfoFailed(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, int errModule, String errMsg, int errCode, String vid);
        void onGetLiveInfoSuccess(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, TVKLiveVideoInfo liveVideoInfo);
        void onGetLiveInfoFailed(int requestId, TVKPlaybackInfo.RequestInfo requestInfo, TVKLiveVideoInfo liveVideoInfo);
    }

    private static final int ERR_MODULE_CGI = 101;

    private final Handler mHandler;
    private final CGIWrapperCallback mCallback;

    public TVKPlayerWrapperCGIModel(Looper looper, CGIWrapperCallback callback) {
        mHandler = new Handler(looper);
        mCallback = callback;
    }

    public void request(final int requestId, final TVKPlaybackParam param, final TVKPlaybackInfo info) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String vid = param.videoInfo().getVid();
                TVKPlatformInfo platform = TVideoMgr.getPlatformInfo();
                String url = Uri.parse(System.getProperty("tvk.cgi.url", "http://vinfo.tvkplayer.invalid/getvinfo")).buildUpon()
                        .appendQueryParameter("vid", vid)
                        .appendQueryParameter("defn", param.definition() == null ? "" : param.definition())
                        .appendQueryParameter("platform", String.valueOf(param.videoInfo().getPlatform()))
                        .appendQueryParameter("appkey", platform.getAppKey())
                        .appendQueryParameter("sdtfrom", platform.getSdtfrom())
                        .appendQueryParameter("guid", TVideoMgr.getGuid())
                        .build().toString();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    int code = conn.getResponseCode();
                    InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; in != null && (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
                    conn.disconnect();
                    JSONObject answer = new JSONObject(body.toString("UTF-8"));
                    if (answer.has("url")) {
                        mCallback.onGetVodInfoSuccess(requestId, info.requestInfo(),
                                new TVKVideoInfo(answer.getString("vid"), answer.optInt("dltype", 1), answer.getString("url")));
                    } else {
                        mCallback.onGetVodInfoFailed(requestId, info.requestInfo(), ERR_MODULE_CGI,
                                answer.optString("msg"), answer.optInt("em", code), vid);
                    }
                } catch (Exception e) {
                    TVideoMgr.log("TVKCGI", "request failed: " + e);
                    mCallback.onGetVodInfoFailed(requestId, info.requestInfo(), ERR_MODULE_CGI, e.toString(), -1, vid);
                }
            }
        });
    }
}
