// Stand-in for MSDK (vendor, served by no registry): the user's consent to collecting device info.
package com.tencent.gcloud.msdk.api.sensitive;

public class MSDKSensitive {
    private static volatile boolean couldCollect;

    public static void setCouldCollectSensitiveInfo(boolean could) {
        couldCollect = could;
    }

    public static boolean couldCollectSensitiveInfo() {
        return couldCollect;
    }
}
