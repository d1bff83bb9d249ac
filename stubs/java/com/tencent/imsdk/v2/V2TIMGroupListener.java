package com.tencent.imsdk.v2;

import java.util.List;

/*
 * Stand-in for the IM SDK's group event listener (vendor SDK, not served). The SDK calls these on
 * group events; each does nothing until overridden.
 */
public abstract class V2TIMGroupListener {
    public void onMemberEnter(String groupID, List<String> userIDs) {
    }

    public void onMemberLeave(String groupID, String userID) {
    }

    public void onGroupDismissed(String groupID, String opUserID) {
    }
}
