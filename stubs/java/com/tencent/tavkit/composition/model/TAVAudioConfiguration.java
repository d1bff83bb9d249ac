package com.tencent.tavkit.composition.model;

import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

/**
 * Stand-in for TAVKit's per-clip audio settings (vendor SDK, not served): volume and fade edges.
 */
public class TAVAudioConfiguration {
    /**
     * Volume and the edges' volumes are only stored; nothing here reads them, whereas the real
     * settings scale the clip's audio.
     */
    private float volume = 1.0f;
    private VolumeEdge startVolumeEdge;
    private VolumeEdge endVolumeEdge;

    public TAVAudioConfiguration() {
    }

    public TAVAudioConfiguration(float volume) {
        this.volume = volume;
    }

    public VolumeEdge getStartVolumeEdge() {
        return startVolumeEdge;
    }

    public void setStartVolumeEdge(VolumeEdge startVolumeEdge) {
        this.startVolumeEdge = startVolumeEdge;
    }

    public VolumeEdge getEndVolumeEdge() {
        return endVolumeEdge;
    }

    public void setEndVolumeEdge(VolumeEdge endVolumeEdge) {
        this.endVolumeEdge = endVolumeEdge;
    }

    /** A volume ramp over a time range. */
    public static class VolumeEdge {
        private CMTimeRange timeRange = new CMTimeRange(CMTime.CMTimeZero, CMTime.CMTimeZero);
        private float startVolume = 1.0f;
        private float endVolume = 1.0f;

        public VolumeEdge() {
        }

        public VolumeEdge(CMTime duration, float startVolume, float endVolume) {
            this.timeRange = new CMTimeRange(CMTime.CMTimeZero, duration);
            this.startVolume = startVolume;
            this.endVolume = endVolume;
        }

        public CMTime getDuration() {
            return timeRange.getDuration();
        }

        public void setTimeRange(CMTimeRange timeRange) {
            this.timeRange = timeRange;
        }

        public void setStartVolume(float startVolume) {
            this.startVolume = startVolume;
        }

        public void setEndVolume(float endVolume) {
            this.endVolume = endVolume;
        }

    }
}
