/*
 * Hands out one shared instance of the plugin's settings.
 */
package com.rallaria.pandora.srp.cache;

/**
 * Settings of the screen-record plugin. Nothing sets them yet, so every getter gives its default.
 */
public class DefaultSettings {

    private static final DefaultSettings sInstance = new DefaultSettings();

    private boolean mSupportMusicInGame = false;
    private int mFreeRecordMinDuration = 0;

    public static DefaultSettings getInstance() {
        return sInstance;
    }

    public boolean getSupportMusicInGame() {
        return mSupportMusicInGame;
    }

    // milliseconds; def when no minimum is set
    public int getFreeRecordMinDuration(int def) {
        // A minimum of 0 or less counts as unset: with the field at 0,
        // getFreeRecordMinDuration(3000) returns 3000.
        return mFreeRecordMinDuration > 0 ? mFreeRecordMinDuration : def;
    }
}
