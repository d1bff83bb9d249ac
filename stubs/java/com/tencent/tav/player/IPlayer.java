package com.tencent.tav.player;

import com.tencent.tav.coremedia.CMTime;

/**
 * Stand-in for the TAV SDK's player interface (vendor SDK, not served): its states and listener.
 */
public interface IPlayer {

    enum PlayerStatus {
        READY,
        PLAYING,
        PAUSED,
        FINISHED,
        REPLAY,
        STOPPED
    }

    interface PlayerListener {
        void onPositionChanged(CMTime position, CMTime duration);

        void onStatusChanged(PlayerStatus status, Player player);
    }

    void play();

    void pause();

    void seekToTime(CMTime time);

    boolean isPlaying();

    void release();
}
