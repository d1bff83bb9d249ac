package com.tencent.qqlive.tvkplayer.vinfo;

/** Stand-in (TVK player SDK): a live answer of the video CGI; the CGI stand-in serves VOD only. */
public class TVKLiveVideoInfo {

    private final String mVid;
    private final String mPlayUrl;

    public TVKLiveVideoInfo(String vid, String playUrl) {
        mVid = vid;
        mPlayUrl = playUrl;
    }

    public String getVid() { return mVid; }
    public String getPlayUrl() { return mPlayUrl; }
}
