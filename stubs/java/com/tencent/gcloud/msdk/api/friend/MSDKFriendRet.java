// Stand-in for MSDK (vendor, served by no registry): the result of a friend query.
package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

public class MSDKFriendRet extends MSDKRet {
    public MSDKFriendRet(int methodNameID, int retCode, String retMsg) {
        super(methodNameID, retCode, retMsg);
    }
}
