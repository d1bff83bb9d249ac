package com.tencent.tavkit.composition.resource;

import com.tencent.tav.asset.Asset;
import com.tencent.tav.coremedia.CGSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TAVKit's asset-backed clip source (vendor SDK, not served): one track info per
 * track of the asset.
 */
public class TAVAssetTrackResource extends TAVResource {
    private final Asset asset;

    public TAVAssetTrackResource(Asset asset) {
        super(asset.getDuration());
        this.asset = asset;
    }

    @Override
    public List<TrackInfo> tracksForType(int mediaType) {
        List<TrackInfo> tracks = new ArrayList<>();
        for (int i = 0; i < asset.numberOfTracks(mediaType); i++) {
            tracks.add(new TrackInfo(mediaType, scaledDuration));
        }
        return tracks;
    }

    @Override
    public CGSize getNaturalSize() {
        return asset.getNaturalSize();
    }
}
