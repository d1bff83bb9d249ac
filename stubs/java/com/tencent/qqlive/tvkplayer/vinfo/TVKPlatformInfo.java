package com.tencent.qqlive.tvkplayer.vinfo;

/** Stand-in (TVK player SDK): the app's platform registration, sent with each CGI request. */
public class TVKPlatformInfo {

    private int mPlatform;
    private String mSdtfrom = "";
    private String mAppKey = "";
    private String mPackageName = "";

    public void setPlatform(int platform) { mPlatform = platform; }
    public void setSdtfrom(String sdtfrom) { mSdtfrom = sdtfrom; }
    public void setAppKey(String appKey) { mAppKey = appKey; }
    public void setPackageName(String packageName) { mPackageName = packageName; }

    public int getPlatform() { return mPlatform; }
    public String getSdtfrom() { return mSdtfrom; }
    public String getAppKey() { return mAppKey; }
    public String getPackageName() { return mPackageName; }
}
