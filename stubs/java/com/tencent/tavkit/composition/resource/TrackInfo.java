package com.tencent.tavkit.composition.resource;

import com.tencent.tav.coremedia.CMTime;

/**
 * Stand-in for TAVKit's resource track description (vendor SDK, not served).
 */
public class TrackInfo {
    private final int mediaType;
    private final CMTime scaleToDuration;

    public TrackInfo(int mediaType, CMTime scaleToDuration) {
        this.mediaType = mediaType;
        this.scaleToDuration = scaleToDuration;
    }

    public int getMediaType() {
        return mediaType;
    }

    public CMTime getScaleToDuration() {
        return scaleToDuration;
    }
}
