package com.alletia.cloud_vod_upload_sdk;

import android.content.Context;

import com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublish;
import com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublishTypeDef;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the upload SDK's task manager (vendor SDK, served by no registry): one
 * TXUGCPublish per task id, whose events go to the listener registered for that task at the time
 * they arrive (none once it is set to null or the task is cancelled). A publish that cannot start
 * ends at once with its error code.
 */
public class VodPublisherManager {
    private static final VodPublisherManager INSTANCE = new VodPublisherManager();

    private final Map<String, TXUGCPublish> publishers = new HashMap<>();
    private final Map<String, TXUGCPublish.TXVideoPublishListenerWrapper> listeners = new HashMap<>();
    private Context context;

    public static VodPublisherManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setVideoPublishListener(String taskId, TXUGCPublish.TXVideoPublishListenerWrapper listener) {
        if (listener == null) {
            listeners.remove(taskId);
        } else {
            listeners.put(taskId, listener);
        }
    }

    public int uploadVideo(final String taskId, TXUGCPublishTypeDef.TXPublishParam param,
                           TXUGCPublish.TXVideoPublishListenerWrapper listener) {
        setVideoPublishListener(taskId, listener);
        TXUGCPublish publish = new TXUGCPublish(context, taskId);
        publish.setListener(new TXUGCPublishTypeDef.ITXVideoPublishListener() {
            @Override
            public void onPublishProgress(long uploadBytes, long totalBytes) {
                TXUGCPublish.TXVideoPublishListenerWrapper target = listeners.get(taskId);
                if (target != null) {
                    target.onPublishProgress(taskId, uploadBytes, totalBytes);
                }
            }

            @Override
            public void onPublishComplete(TXUGCPublishTypeDef.TXPublishResult result) {
                publishers.remove(taskId);
                TXUGCPublish.TXVideoPublishListenerWrapper target = listeners.get(taskId);
                if (target != null) {
                    target.onPublishComplete(result);
                }
            }
        });
        publishers.put(taskId, publish);
        int code = publish.publishVideo(param);
        if (code != TXUGCPublishTypeDef.PUBLISH_RESULT_OK) {
            publishers.remove(taskId);
            TXUGCPublishTypeDef.TXPublishResult result = new TXUGCPublishTypeDef.TXPublishResult();
            result.retCode = code;
            result.descMsg = "publish not started";
            result.taskId = taskId;
            listener.onPublishComplete(result);
        }
        return code;
    }

    public void cancelPublish(String taskId) {
        TXUGCPublish publish = publishers.remove(taskId);
        if (publish != null) {
            publish.canclePublish();
        }
    }
}
