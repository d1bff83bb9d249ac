package com.sina.weibo.sdk.openapi;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): told how registering the app ended. */
public interface SdkListener {
    void onInitSuccess();

    void onInitFailure(Exception e);
}
