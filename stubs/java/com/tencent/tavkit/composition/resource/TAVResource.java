package com.tencent.tavkit.composition.resource;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

import java.util.List;

/**
 * Stand-in for TAVKit's clip source (vendor SDK, not served): the part of the source that a clip
 * plays (sourceTimeRange) and the length it plays it in (scaledDuration).
 */
public abstract class TAVResource implements Cloneable {
    protected CMTimeRange sourceTimeRange;
    protected CMTime scaledDuration;

    protected TAVResource(CMTime duration) {
        sourceTimeRange = new CMTimeRange(CMTime.CMTimeZero, duration);
        scaledDuration = duration;
    }

    public abstract List<TrackInfo> tracksForType(int mediaType);

    public TrackInfo trackInfoForType(int mediaType, int index) {
        List<TrackInfo> tracks = tracksForType(mediaType);
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    public abstract CGSize getNaturalSize();

    public CMTimeRange getSourceTimeRange() {
        return sourceTimeRange;
    }

    public void setSourceTimeRange(CMTimeRange sourceTimeRange) {
        this.sourceTimeRange = sourceTimeRange;
    }

    public CMTime getScaledDuration() {
        return scaledDuration;
    }

    public void setScaledDuration(CMTime scaledDuration) {
        this.scaledDuration = scaledDuration;
    }

    @Override
    public TAVResource clone() {
        try {
            return (TAVResource) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
