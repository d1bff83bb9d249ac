package com.alletia.cloud_vod_upload_sdk.videoupload.impl;

import android.content.Context;

/**
 * Stand-in for the upload SDK's option center (vendor SDK): it keeps the upload host that
 * prepareUpload was given ("host" or "host:port"), where TXUGCPublish sends the files. Before any
 * prepareUpload the host is the setting -Dvodupload.host (default vod-upload.local, a name that
 * -Djdk.net.hosts.file maps to this machine). Also reached as
 * com.tencent.pandora.libtcloudupload.videoupload.impl.
 */
public class TXUGCPublishOptCenter {
    private static final TXUGCPublishOptCenter INSTANCE = new TXUGCPublishOptCenter();

    private volatile String uploadHost = System.getProperty("vodupload.host", "vod-upload.local");

    public static TXUGCPublishOptCenter getInstance() {
        return INSTANCE;
    }

    /** Remembers the host for the uploads that follow, then runs onPrepared if one is given. */
    public void prepareUpload(Context context, String host, Runnable onPrepared) {
        if (host != null && !host.isEmpty()) {
            uploadHost = host;
        }
        if (onPrepared != null) {
            onPrepared.run();
        }
    }

    public String getUploadHost() {
        return uploadHost;
    }
}
