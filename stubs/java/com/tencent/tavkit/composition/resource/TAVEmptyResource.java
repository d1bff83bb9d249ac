package com.tencent.tavkit.composition.resource;

import com.tencent.tav.asset.Asset;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TAVKit's empty clip source (vendor SDK, not served): blank video and/or silence of a
 * given length.
 */
public class TAVEmptyResource extends TAVResource {
    private final boolean videoTrack;
    private final boolean audioTrack;

    public TAVEmptyResource(CMTime duration, boolean videoTrack, boolean audioTrack) {
        super(duration);
        this.videoTrack = videoTrack;
        this.audioTrack = audioTrack;
    }

    @Override
    public List<TrackInfo> tracksForType(int mediaType) {
        List<TrackInfo> tracks = new ArrayList<>();
        if ((mediaType == Asset.MEDIA_TYPE_VIDEO && videoTrack) || (mediaType == Asset.MEDIA_TYPE_AUDIO && audioTrack)) {
            tracks.add(new TrackInfo(mediaType, scaledDuration));
        }
        return tracks;
    }

    @Override
    public CGSize getNaturalSize() {
        return new CGSize(0, 0);
    }
}
