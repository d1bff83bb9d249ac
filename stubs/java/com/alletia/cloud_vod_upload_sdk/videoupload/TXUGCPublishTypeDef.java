package com.alletia.cloud_vod_upload_sdk.videoupload;

/**
 * Stand-in for the cloud VOD upload SDK's types (vendor SDK, served by no registry): the publish
 * parameters, the results and the listeners, with the members the callers use. The result codes
 * are this stand-in's own. Also reached as com.tencent.pandora.libtcloudupload.videoupload.
 */
public class TXUGCPublishTypeDef {
    public static final int PUBLISH_RESULT_OK = 0;
    public static final int ERR_SIGNATURE_EMPTY = 1001;
    public static final int ERR_FILE_NOT_EXIST = 1002;
    public static final int ERR_UPLOAD_FAILED = 1003;

    public static class TXPublishParam {
        public String signature;
        public String videoPath;
        public String coverPath;
        public String fileName;
        public String taskId;
        public boolean enableResume;
        public boolean enableHttps;
    }

    public static class TXMediaPublishParam {
        public String signature;
        public String mediaPath;
        public String fileName;
        public boolean enableResume;
        public boolean enableHttps;
    }

    public static class TXPublishResult {
        public int retCode;
        public String descMsg;
        public String taskId;
        public String videoId;
        public String videoURL;
        public String coverURL;
    }

    public static class TXMediaPublishResult {
        public int retCode;
        public String descMsg;
        public String mediaId;
        public String mediaURL;
    }

    public interface ITXVideoPublishListener {
        void onPublishProgress(long uploadBytes, long totalBytes);

        void onPublishComplete(TXPublishResult result);
    }

    public interface ITXMediaPublishListener {
        void onMediaPublishProgress(long uploadBytes, long totalBytes);

        void onMediaPublishComplete(TXMediaPublishResult result);
    }
}
