package com.tencent.imsdk.v2;

/*
 * Stand-in for the IM SDK's connection listener (vendor SDK with native code, not served). The
 * SDK calls these as its connection changes; each does nothing until overridden.
 */
public abstract class V2TIMSDKListener {
    public void onConnecting() {
    }

    public void onConnectSuccess() {
    }

    public void onConnectFailed(int code, String error) {
    }

    public void onKickedOffline() {
    }

    public void onUserSigExpired() {
    }
}
