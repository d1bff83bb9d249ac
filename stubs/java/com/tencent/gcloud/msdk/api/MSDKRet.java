// Stand-in for MSDK (the game platform SDK, vendor, served by no registry): a call's result.
package com.tencent.gcloud.msdk.api;

public class MSDKRet {
    public static final int SUCCESS = 0;
    public static final int NOT_INITIALIZED = 1001;
    public static final int PARAM_ERROR = 1002;
    public static final int NOT_SUPPORT = 1003;

    public int methodNameID;
    public int retCode;
    public String retMsg;

    public MSDKRet(int methodNameID, int retCode, String retMsg) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
        this.retMsg = retMsg;
    }

    @Override
    public String toString() {
        return "MSDKRet{methodNameID=" + methodNameID + ", retCode=" + retCode + ", retMsg='" + retMsg + "'}";
    }
}
