package com.tencent.tavkit.composition.resource;

import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

/**
 * Stand-in for TAVKit's resource track description (vendor SDK, not served).
 */
public class TrackInfo {
    private final int mediaType;
    private final CMTimeRange selectedTimeRange;
    private final CMTime scaleToDuration;

    public TrackInfo(int mediaType, CMTimeRange selectedTimeRange, CMTime scaleToDuration) {
        this.mediaType = mediaType;
        this.selectedTimeRange = selectedTimeRange;
        this.scaleToDuration = scaleToDuration;
    }

    public int getMediaType() {
        return mediaType;
    }

    public CMTimeRange getSelectedTimeRange() {
        return selectedTimeRange;
    }

    public CMTime getScaleToDuration() {
        return scaleToDuration;
    }
}
