package com.tencent.tav.asset;

import com.tencent.tav.coremedia.CMTimeRange;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TAV SDK's composition track (vendor SDK, not served): a media type and the
 * timeline ranges its segments fill.
 */
public class CompositionTrack {
    protected final int mediaType;
    protected final int trackID;
    protected final List<CMTimeRange> segments = new ArrayList<>();

    public CompositionTrack(int mediaType, int trackID) {
        this.mediaType = mediaType;
        this.trackID = trackID;
    }

    public int getMediaType() {
        return mediaType;
    }

}
