/*
 * Turns IM SDK connection-state callbacks into maps and publishes them through the dispatcher
 * under "sdk". Only onConnectFailed adds data beyond "type": for example, onConnectFailed(7, "x")
 * yields {code: 7, desc: "x", type: "onConnectFailed"}.
 */
package top.calsanex.tencent_im_plugin.listener;

import com.tencent.imsdk.v2.V2TIMSDKListener;

import java.util.HashMap;
import java.util.Map;

import top.calsanex.tencent_im_plugin.dispatch.TimMessageDispatcher;

/**
 * 监听sdkIM状态
 */
public class CustomSDKListener extends V2TIMSDKListener {
    public static final String MESSAGE_TYPE = "sdk";

    @Override
    public void onConnecting() {
        dispatch("onConnecting", new HashMap<>());
    }

    @Override
    public void onConnectSuccess() {
        dispatch("onConnectSuccess", new HashMap<>());
    }

    @Override
    public void onConnectFailed(int code, String error) {
        Map<String, Object> message = new HashMap<>();
        // The int code is autoboxed to an Integer in the map.
        message.put("code", code);
        message.put("desc", error);
        dispatch("onConnectFailed", message);
    }

    @Override
    public void onKickedOffline() {
        dispatch("onKickedOffline", new HashMap<>());
    }

    @Override
    public void onUserSigExpired() {
        dispatch("onUserSigExpired", new HashMap<>());
    }

    private void dispatch(String type, Map<String, Object> message) {
        // type is written last and overwrites any "type" key the caller set.
        message.put("type", type);
        TimMessageDispatcher.getInstance().dispatchMessage(MESSAGE_TYPE, message);
    }
}
