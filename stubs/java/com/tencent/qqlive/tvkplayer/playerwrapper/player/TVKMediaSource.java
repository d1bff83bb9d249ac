package com.tencent.qqlive.tvkplayer.playerwrapper.player;

import com.tencent.qqlive.tvkplayer.vinfo.TVKPlayerVideoInfo;

/** Stand-in (TVK player SDK): the source a playback is made from. */
public class TVKMediaSource {

    private final TVKPlayerVideoInfo mVideoInfo;

    public TVKMediaSource(TVKPlayerVideoInfo videoInfo) {
        mVideoInfo = videoInfo;
    }
}
