package com.sina.weibo.sdk.share;

import com.sina.weibo.sdk.common.UiError;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): told how a share ended. */
public interface WbShareCallback {
    void onComplete();

    void onError(UiError error);

    void onCancel();
}
