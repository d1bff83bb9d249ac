package com.tencent.tav.core;

/**
 * Stand-in for the TAV SDK's export settings (vendor SDK, not served).
 */
public class ExportConfig {
    private int outputWidth;
    private int outputHeight;
    private int videoBitRate = 8000000;
    private int videoFrameRate = 30;
    private int videoIFrameInterval = 1;
    private boolean highProfile;
    private int audioChannelCount = 2;

    public ExportConfig(int outputWidth, int outputHeight) {
        setOutputSize(outputWidth, outputHeight);
    }

    public void setOutputSize(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    public int getOutputWidth() {
        return outputWidth;
    }

    public int getOutputHeight() {
        return outputHeight;
    }

    public void setVideoBitRate(int videoBitRate) {
        this.videoBitRate = videoBitRate;
    }

    public int getVideoBitRate() {
        return videoBitRate;
    }

    public void setVideoFrameRate(int videoFrameRate) {
        this.videoFrameRate = videoFrameRate;
    }

    public int getVideoFrameRate() {
        return videoFrameRate;
    }

    public void setVideoIFrameInterval(int videoIFrameInterval) {
        this.videoIFrameInterval = videoIFrameInterval;
    }

    public void setHighProfile(boolean highProfile) {
        this.highProfile = highProfile;
    }

    public void setAudioChannelCount(int audioChannelCount) {
        this.audioChannelCount = audioChannelCount;
    }

}
