package com.sina.weibo.sdk.auth;

import android.content.Context;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): the app's key, redirect URL and scope. */
public class AuthInfo {

    private final String appKey;

    /** Only the key is used here: this stand-in starts no web authorisation. */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
}
