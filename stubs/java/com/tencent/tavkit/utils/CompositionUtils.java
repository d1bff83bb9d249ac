package com.tencent.tavkit.utils;

import com.tencent.tav.asset.MutableComposition;
import com.tencent.tav.asset.MutableCompositionTrack;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavkit.composition.resource.TrackInfo;

/**
 * Stand-in for TAVKit's composition helpers (vendor SDK, not served).
 */
public class CompositionUtils {

    /** A track of the media type that has nothing over timeRange yet, or null. */
    public static MutableCompositionTrack mutableTrackCompatibleWithTimeRange(MutableComposition composition, CMTimeRange timeRange, int mediaType) {
        for (MutableCompositionTrack track : composition.getTracks()) {
            if (track.getMediaType() == mediaType && track.isFreeOver(timeRange)) {
                return track;
            }
        }
        return null;
    }

    public static void insertTimeRangeToTrack(TrackInfo trackInfo, MutableCompositionTrack track, CMTimeRange timeRange) {
        if (trackInfo.getMediaType() == track.getMediaType()) {
            track.insertTimeRange(timeRange);
        }
    }
}
