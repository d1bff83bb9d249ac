package top.calsanex.tencent_im_plugin.listener;

import com.tencent.imsdk.v2.V2TIMSDKListener;

/**
 * 监听sdkIM状态
 */
public class CustomSDKListener extends V2TIMSDKListener {
}
