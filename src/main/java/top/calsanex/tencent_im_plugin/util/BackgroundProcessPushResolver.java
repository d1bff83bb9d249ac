/*
 * A singleton message listener that forwards new IM messages to the dispatcher under
 * "backgroundPush", but only while the background flag is on. The flag and uid are volatile, so
 * values set from one thread are seen by whichever thread delivers messages.
 */
package top.calsanex.tencent_im_plugin.util;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMMessage;

import java.util.HashMap;
import java.util.Map;

import top.calsanex.tencent_im_plugin.dispatch.TimMessageDispatcher;

public class BackgroundProcessPushResolver extends V2TIMAdvancedMsgListener {
    public static final String MESSAGE_TYPE = "backgroundPush";

    private volatile boolean isBackground;
    private volatile String uid;

    // 后台处理消息推送(开关)
    public void setBackground(boolean isBackground) {
        this.isBackground = isBackground;
    }

    /**
     * 监听新消息
     */
    @Override
    public void onRecvNewMessage(V2TIMMessage v2TIMMessage) {
        // The flag starts false, so nothing is forwarded until setBackground(true) is called. Null
        // messages are ignored.
        if (!isBackground || v2TIMMessage == null) return;
        Map<String, Object> message = new HashMap<>();
        // uid stays null until setUid is called, and it is stored as is.
        message.put("uid", uid);
        message.put("msgID", v2TIMMessage.getMsgID());
        message.put("sender", v2TIMMessage.getSender());
        message.put("text", v2TIMMessage.getText());
        // Keeps the SDK's timestamp value unchanged, boxed as a Long.
        message.put("timestamp", v2TIMMessage.getTimestamp());
        TimMessageDispatcher.getInstance().dispatchMessage(MESSAGE_TYPE, message);
    }

    public void setUid(String uid){
        this.uid = uid;
    }

    /**
     * The holder class creates the single instance on the first getInstance call.
     */
    private static class Instance{
        static BackgroundProcessPushResolver instance = new BackgroundProcessPushResolver();
    }

    /**
     * 获取单例
     * @return Instance.instance
     */
    public static BackgroundProcessPushResolver getInstance(){
        return Instance.instance;
    }


}
