package top.calsanex.tencent_im_plugin.util;

import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener;
import com.tencent.imsdk.v2.V2TIMMessage;

public class BackgroundProcessPushResolver extends V2TIMAdvancedMsgListener {

    // 后台处理消息推送(开关)
    public void setBackground(boolean isBackground) {

    }

    /**
     * 监听新消息
     */
    @Override
    public void onRecvNewMessage(V2TIMMessage v2TIMMessage) {

    }

    public void setUid(String uid){

    }

    /**
     * The holder class is initialized only on the first getInstance call, and class initialization
     * creates the instance exactly once.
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
