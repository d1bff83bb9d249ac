package com.tencent.tavkit.composition.model;

import com.tencent.tav.asset.CompositionTrack;
import com.tencent.tav.asset.MutableComposition;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

/**
 * Stand-in for TAVKit's audio item (vendor SDK, not served): audio placed on the composition's
 * timeline, which puts its tracks into the composition an export writes.
 */
public interface TAVAudio {
    TAVAudioConfiguration getAudioConfiguration();

    int numberOfAudioTracks();

    CompositionTrack audioCompositionTrackForComposition(MutableComposition composition, int trackIndex, boolean useCompatibleTrack);

    CMTime getStartTime();

    void setStartTime(CMTime startTime);

    CMTime getDuration();

    void setDuration(CMTime duration);

    CMTimeRange getTimeRange();
}
