package com.tencent.pandora.libtcloudupload.videoupload.impl;

/**
 * The upload SDK stand-in under its second name: the implementation is
 * com.alletia.cloud_vod_upload_sdk.videoupload.impl.TXUGCPublishOptCenter (vendor SDK, served by no registry).
 */
public class TXUGCPublishOptCenter extends com.alletia.cloud_vod_upload_sdk.videoupload.impl.TXUGCPublishOptCenter {
}
