package com.tencent.qqlive.tvkplayer.vinfo;

import java.util.Map;

/** Stand-in (TVK player SDK): which video to play (type, vid, extra request parameters). */
public class TVKPlayerVideoInfo {

    private final int mPlayType;
    private final String mVid;
    private final Map<String, String> mExtra;
    private String mPid;
    private int mPlatform;

    public TVKPlayerVideoInfo(int playType, String vid, Map<String, String> extra) {
        mPlayType = playType;
        mVid = vid;
        mExtra = extra;
    }

    public void setPid(String pid) { mPid = pid; }
    public void setPlatform(int platform) { mPlatform = platform; }

    public int getPlayType() { return mPlayType; }
    public String getVid() { return mVid; }
    public int getPlatform() { return mPlatform; }
}
