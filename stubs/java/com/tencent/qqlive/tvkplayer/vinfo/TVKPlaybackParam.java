package com.tencent.qqlive.tvkplayer.vinfo;

import android.content.Context;

import com.tencent.qqlive.tvkplayer.playerwrapper.player.TVKMediaSource;

import java.util.UUID;

/** Stand-in (TVK player SDK): the parameters of one playback request; each has its own flow id. */
public class TVKPlaybackParam {

    private Context mContext;
    private TVKUserInfo mUserInfo;
    private TVKPlayerVideoInfo mVideoInfo;
    private String mDefinition;
    private TVKMediaSource mMediaSource;
    private final String mFlowId = UUID.randomUUID().toString();

    public void context(Context context) { mContext = context; }
    public void userInfo(TVKUserInfo userInfo) { mUserInfo = userInfo; }
    public void videoInfo(TVKPlayerVideoInfo videoInfo) { mVideoInfo = videoInfo; }
    public void definition(String definition) { mDefinition = definition; }
    public void mediaSource(TVKMediaSource source) { mMediaSource = source; }

    public String definition() { return mDefinition; }
    public String flowId() { return mFlowId; }
    public TVKPlayerVideoInfo videoInfo() { return mVideoInfo; }
}
