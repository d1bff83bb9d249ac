/*
 * Turns IM SDK group callbacks into maps and publishes them through the dispatcher under "group".
 * Each map carries "type" naming the callback and "groupID", plus one event-specific field. For
 * example, onMemberLeave("g1", "u2") yields {userID: "u2", type: "onMemberLeave", groupID: "g1"}.
 */
package top.calsanex.tencent_im_plugin.listener;

import com.tencent.imsdk.v2.V2TIMGroupListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import top.calsanex.tencent_im_plugin.dispatch.TimMessageDispatcher;

/**
 * 监听群事件
 */
public class CustomGroupListener extends V2TIMGroupListener {
    public static final String MESSAGE_TYPE = "group";

    @Override
    public void onMemberEnter(String groupID, List<String> userIDs) {
        Map<String, Object> message = new HashMap<>();
        // The SDK's list is stored as the same object, not copied here.
        message.put("userIDs", userIDs);
        dispatch("onMemberEnter", groupID, message);
    }

    @Override
    public void onMemberLeave(String groupID, String userID) {
        Map<String, Object> message = new HashMap<>();
        message.put("userID", userID);
        dispatch("onMemberLeave", groupID, message);
    }

    @Override
    public void onGroupDismissed(String groupID, String opUserID) {
        Map<String, Object> message = new HashMap<>();
        message.put("opUserID", opUserID);
        dispatch("onGroupDismissed", groupID, message);
    }

    /**
     * type and groupID are written last, so they replace any same-named keys the caller added.
     * Every consumer receives this same mutable map.
     */
    private void dispatch(String type, String groupID, Map<String, Object> message) {
        message.put("type", type);
        message.put("groupID", groupID);
        TimMessageDispatcher.getInstance().dispatchMessage(MESSAGE_TYPE, message);
    }
}
