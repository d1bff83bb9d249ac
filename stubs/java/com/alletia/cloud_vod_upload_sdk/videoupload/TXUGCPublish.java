package com.alletia.cloud_vod_upload_sdk.videoupload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alletia.cloud_vod_upload_sdk.videoupload.impl.TXUGCPublishOptCenter;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Stand-in for the cloud VOD upload SDK's publisher (vendor SDK, served by no registry). It really
 * sends the video (then its cover) or the media file over HTTP(S) to the upload host kept by
 * TXUGCPublishOptCenter (the stand-in server is VodUploadServer), with the signature as
 * Authorization, and reports the bytes sent and the result (code, ids, URLs) on the main thread.
 * One implementation for both names the code uses: com.tencent.pandora.libtcloudupload.videoupload
 * points here. Resumable upload is not done: every publish sends the whole file.
 */
public class TXUGCPublish {
    private static final int CHUNK = 64 * 1024;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String customKey;
    private TXUGCPublishTypeDef.ITXVideoPublishListener videoListener;
    private TXUGCPublishTypeDef.ITXMediaPublishListener mediaListener;
    private volatile boolean cancelled;

    public TXUGCPublish(Context context, String customKey) {
        this.customKey = customKey;
    }

    public void setListener(TXUGCPublishTypeDef.ITXVideoPublishListener listener) {
        videoListener = listener;
    }

    public void setListener(TXUGCPublishTypeDef.ITXMediaPublishListener listener) {
        mediaListener = listener;
    }

    /** Starts sending the video and its cover; 0 if started, else an error code and nothing is sent. */
    public int publishVideo(final TXUGCPublishTypeDef.TXPublishParam param) {
        final boolean hasCover = !TextUtils.isEmpty(param.coverPath);
        int code = check(param.signature, param.videoPath);
        if (code == 0 && hasCover && !new File(param.coverPath).isFile()) {
            code = TXUGCPublishTypeDef.ERR_FILE_NOT_EXIST;
        }
        if (code != 0) {
            return code;
        }
        start(() -> {
            TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
            result.taskId = param.taskId;
            try {
                JSONObject video = send(param.signature, param.videoPath, param.fileName, param.enableHttps, true);
                result.videoId = video.getString("fileId");
                result.videoURL = video.getString("url");
                if (hasCover) {
                    result.coverURL = send(param.signature, param.coverPath, null, param.enableHttps, false).getString("url");
                }
                result.descMsg = "success";
            } catch (Exception e) {
                result.retCode = TXUGCPublishTypeDef.ERR_UPLOAD_FAILED;
                result.descMsg = String.valueOf(e.getMessage());
            }
            post(() -> videoListener.onPublishComplete(result), videoListener);
        });
        return 0;
    }

    /** Starts sending the media file; 0 if started, else an error code and nothing is sent. */
    public int publishMedia(final TXUGCPublishTypeDef.TXMediaPublishParam param) {
        int code = check(param.signature, param.mediaPath);
        if (code != 0) {
            return code;
        }
        start(() -> {
            TXUGCPublishTypeDef.TXMediaPublishResult result = new TXUGCPublishTypeDef.TXMediaPublishResult();
            try {
                JSONObject media = send(param.signature, param.mediaPath, param.fileName, param.enableHttps, true);
                result.mediaId = media.getString("fileId");
                result.mediaURL = media.getString("url");
                result.descMsg = "success";
            } catch (Exception e) {
                result.retCode = TXUGCPublishTypeDef.ERR_UPLOAD_FAILED;
                result.descMsg = String.valueOf(e.getMessage());
            }
            post(() -> mediaListener.onMediaPublishComplete(result), mediaListener);
        });
        return 0;
    }

    /** Stops the running publish; no event of it is delivered after this. */
    public void canclePublish() {
        cancelled = true;
    }

    private int check(String signature, String path) {
        if (TextUtils.isEmpty(signature)) {
            return TXUGCPublishTypeDef.ERR_SIGNATURE_EMPTY;
        }
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return TXUGCPublishTypeDef.ERR_FILE_NOT_EXIST;
        }
        return 0;
    }

    private void start(Runnable job) {
        new Thread(job, "TXUGCPublish-" + customKey).start();
    }

    /** Runs the callback on the main thread unless the publish was cancelled or has no listener. */
    private void post(Runnable callback, Object listener) {
        mainHandler.post(() -> {
            if (!cancelled && listener != null) {
                callback.run();
            }
        });
    }

    /** Sends one file to the upload host and returns the server's answer {code, message, fileId, url}. */
    private JSONObject send(String signature, String path, String fileName, boolean https, boolean reportProgress)
            throws Exception {
        File file = new File(path);
        String name = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
        URL url = new URL((https ? "https://" : "http://") + TXUGCPublishOptCenter.getInstance().getUploadHost()
                + "/upload?name=" + URLEncoder.encode(name, "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", signature);
            conn.setDoOutput(true);
            final long total = file.length();
            conn.setFixedLengthStreamingMode(total);
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buf = new byte[CHUNK];
                long sent = 0;
                for (int n; (n = in.read(buf)) > 0; ) {
                    if (cancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buf, 0, n);
                    sent += n;
                    if (reportProgress) {
                        final long done = sent;
                        if (videoListener != null) {
                            post(() -> videoListener.onPublishProgress(done, total), videoListener);
                        } else {
                            post(() -> mediaListener.onMediaPublishProgress(done, total), mediaListener);
                        }
                    }
                }
            }
            int status = conn.getResponseCode();
            JSONObject answer = new JSONObject(read(status < 400 ? conn.getInputStream() : conn.getErrorStream()));
            if (answer.optInt("code", -1) != 0) {
                throw new IOException("upload refused: " + status + " " + answer.optString("message"));
            }
            return answer;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream stream = in) {
            byte[] buf = new byte[4096];
            for (int n; (n = stream.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
        }
        return bytes.toString("UTF-8");
    }

    /**
     * A listener for VodPublisherManager's uploads: each event names the task it belongs to.
     * Both methods do nothing unless overridden.
     */
    public static class TXVideoPublishListenerWrapper {
        public void onPublishProgress(String taskId, long uploadBytes, long totalBytes) {
        }

        public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
        }
    }
}
