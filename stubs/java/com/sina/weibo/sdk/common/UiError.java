package com.sina.weibo.sdk.common;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): why a share failed. */
public class UiError {
    public int errorCode;
    public String errorMessage;

    public UiError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
