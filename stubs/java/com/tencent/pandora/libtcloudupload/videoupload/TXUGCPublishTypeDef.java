package com.tencent.pandora.libtcloudupload.videoupload;

/**
 * The upload SDK stand-in under its second name: the implementation is
 * com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublishTypeDef (vendor SDK, served by no registry).
 */
public class TXUGCPublishTypeDef extends com.alletia.cloud_vod_upload_sdk.videoupload.TXUGCPublishTypeDef {
}
