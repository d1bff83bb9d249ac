package top.calsanex.tencent_im_plugin.listener;

import com.tencent.imsdk.v2.V2TIMGroupListener;

/**
 * 监听群事件
 */
public class CustomGroupListener extends V2TIMGroupListener {
}
