// Stand-in for MSDK (vendor, served by no registry): receives friend-module results.
package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

public interface MSDKFriendObserver {
    void onQueryFriendNotify(MSDKFriendRet ret);

    void onDeliverMessageNotify(MSDKRet ret);
}
