package com.tencent.tav.asset;

import com.tencent.tav.coremedia.CMTimeRange;

/**
 * Stand-in for the TAV SDK's editable composition track (vendor SDK, not served).
 */
public class MutableCompositionTrack extends CompositionTrack {

    public MutableCompositionTrack(int mediaType, int trackID) {
        super(mediaType, trackID);
    }

    /** Places a segment on the timeline over targetRange. */
    public void insertTimeRange(CMTimeRange targetRange) {
        segments.add(targetRange);
    }

    public boolean isFreeOver(CMTimeRange range) {
        for (CMTimeRange segment : segments) {
            if (segment.getStart().compareTo(range.getEnd()) < 0 && range.getStart().compareTo(segment.getEnd()) < 0) {
                return false;
            }
        }
        return true;
    }
}
