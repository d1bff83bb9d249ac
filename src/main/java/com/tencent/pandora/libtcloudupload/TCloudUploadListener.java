/*
 * Turns the video publisher's two callbacks into static TCloudUpload calls, tagging each with the
 * session id fixed at construction so one receiver can tell uploads apart.
 */
package com.tencent.pandora.libtcloudupload;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands one video upload session's progress (in percent) and completion to TCloudUpload. The
 * completion's message is JSON {descMsg, videoId, videoURL, coverURL}.
 */
public class TCloudUploadListener implements TXUGCPublishTypeDef.ITXVideoPublishListener {
    private final int sessionId;

    public TCloudUploadListener(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onPublishProgress(long uploadBytes, long totalBytes) {
        // Multiplied before dividing so the integer percent is not lost: 512 of 2048 bytes gives
        // 51200 / 2048 = 25.
        TCloudUpload.OnProgress(sessionId, (int) (uploadBytes * 100 / totalBytes));
    }

    @Override
    public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
        JSONObject msg = new JSONObject();
        try {
            // org.json's put drops the key when the value is null, so an absent result field is
            // missing from the JSON rather than null.
            msg.put("descMsg", result.descMsg);
            msg.put("videoId", result.videoId);
            msg.put("videoURL", result.videoURL);
            msg.put("coverURL", result.coverURL);
        } catch (JSONException e) {
        }
        TCloudUpload.OnPublishComplete(sessionId, result.retCode, msg.toString());
    }
}
