/*
 * Same bridge for media uploads: progress and completion go to TCloudUpload's static calls under
 * the session id this listener was made with.
 */
package com.tencent.pandora.libtcloudupload;

import com.tencent.pandora.libtcloudupload.videoupload.TXUGCPublishTypeDef;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands one media upload session's progress (in percent) and completion to TCloudUpload. The
 * completion's message is JSON {descMsg, mediaId, mediaURL}.
 */
public class TCloudUploadMediaListener implements TXUGCPublishTypeDef.ITXMediaPublishListener {
    private final int sessionId;

    public TCloudUploadMediaListener(int sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public void onMediaPublishProgress(long uploadBytes, long totalBytes) {
        // Integer percent with the multiply first: 300 of 1200 bytes gives 30000 / 1200 = 25.
        TCloudUpload.OnProgress(sessionId, (int) (uploadBytes * 100 / totalBytes));
    }

    @Override
    public void onMediaPublishComplete(TXUGCPublishTypeDef.TXMediaPublishResult result) {
        JSONObject msg = new JSONObject();
        try {
            // A null field makes put remove its key, so the receiver sees that key absent instead
            // of null.
            msg.put("descMsg", result.descMsg);
            msg.put("mediaId", result.mediaId);
            msg.put("mediaURL", result.mediaURL);
        } catch (JSONException e) {
        }
        TCloudUpload.OnPublishComplete(sessionId, result.retCode, msg.toString());
    }
}
