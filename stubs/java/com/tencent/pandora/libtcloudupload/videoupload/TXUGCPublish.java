package com.tencent.pandora.libtcloudupload.videoupload;

import android.content.Context;

/**
 * The upload SDK stand-in under its second name: the implementation is
 * com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublish (vendor SDK, served by no registry).
 */
public class TXUGCPublish extends com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublish {
    public TXUGCPublish(Context context, String customKey) {
        super(context, customKey);
    }
}
