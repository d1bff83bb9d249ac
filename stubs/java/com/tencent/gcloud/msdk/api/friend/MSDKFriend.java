// Stand-in for MSDK's friend module (vendor, served by no registry; the QQ and WeChat apps are not
// on the host). share (method 211) and sendMessage (212) check the platform, channel and request
// as the SDK does, hand an accepted request to the channel's app (kept in delivered, the app's
// view) and post the result to the observer on the main thread.
package com.tencent.gcloud.msdk.api.friend;

import android.os.Handler;
import android.os.Looper;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MSDKFriend {
    public static final int METHOD_SHARE = 211;
    public static final int METHOD_SEND_MESSAGE = 212;

    /** A request handed to a channel's app. */
    public static final class Delivery {
        public final int methodNameID;
        public final String channel;
        public final MSDKFriendReqInfo reqInfo;

        Delivery(int methodNameID, String channel, MSDKFriendReqInfo reqInfo) {
            this.methodNameID = methodNameID;
            this.channel = channel;
            this.reqInfo = reqInfo;
        }
    }

    public static final List<Delivery> delivered = Collections.synchronizedList(new ArrayList<>());
    private static volatile MSDKFriendObserver observer;

    public static void setFriendObserver(MSDKFriendObserver friendObserver) {
        observer = friendObserver;
    }

    public static void share(MSDKFriendReqInfo reqInfo, String channel) {
        deliver(METHOD_SHARE, reqInfo, channel);
    }

    public static void sendMessage(MSDKFriendReqInfo reqInfo, String channel) {
        deliver(METHOD_SEND_MESSAGE, reqInfo, channel);
    }

    private static void deliver(int method, MSDKFriendReqInfo reqInfo, String channel) {
        final MSDKRet ret;
        if (MSDKPlatform.getActivity() == null) {
            ret = new MSDKRet(method, MSDKRet.NOT_INITIALIZED, "MSDKPlatform not initialized");
        } else if (!"QQ".equals(channel) && !"WeChat".equals(channel)) {
            ret = new MSDKRet(method, MSDKRet.NOT_SUPPORT, "channel not supported: " + channel);
        } else if (reqInfo == null || isEmpty(reqInfo.link) && isEmpty(reqInfo.imagePath) && isEmpty(reqInfo.mediaPath)) {
            ret = new MSDKRet(method, MSDKRet.PARAM_ERROR, "nothing to share");
        } else {
            delivered.add(new Delivery(method, channel, reqInfo));
            ret = new MSDKRet(method, MSDKRet.SUCCESS, "success");
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            MSDKFriendObserver target = observer;
            if (target != null) {
                target.onDeliverMessageNotify(ret);
            }
        });
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
