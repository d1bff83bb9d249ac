package com.tencent.qqlive.tvkplayer.vinfo;

import java.util.ArrayList;
import java.util.List;

/** Stand-in (TVK player SDK): a VOD answer of the video CGI (download type, play URL, sections). */
public class TVKVideoInfo {

    public static class Section {
        private final String mUrl;

        public Section(String url) { mUrl = url; }

        public String getUrl() { return mUrl; }
    }

    private final String mVid;
    private final int mDownloadType;
    private final String mPlayUrl;
    private final List<Section> mSections = new ArrayList<>();

    public TVKVideoInfo(String vid, int downloadType, String playUrl) {
        mVid = vid;
        mDownloadType = downloadType;
        mPlayUrl = playUrl;
    }

    public String getVid() { return mVid; }
    public int getDownloadType() { return mDownloadType; }
    public String getPlayUrl() { return mPlayUrl; }
    public List<Section> getSectionList() { return mSections; }
}
