/*
 * An audio item for a TAVKit composition, backed by a TAVResource. It records where the clip
 * starts, takes its duration from the resource's scaled duration, and carries volume settings in a
 * TAVAudioConfiguration. When the composition is built, audioCompositionTrackForComposition puts
 * one of the resource's tracks into a composition track at startTime, reusing a compatible track
 * when asked or adding a new one. The resource must be set before any duration, track or range
 * call, since they read it directly.
 */
package com.fennolor.model;

import com.tencent.tav.asset.Asset;
import com.tencent.tav.asset.CompositionTrack;
import com.tencent.tav.asset.MutableComposition;
import com.tencent.tav.asset.MutableCompositionTrack;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavkit.composition.model.TAVAudio;
import com.tencent.tavkit.composition.model.TAVAudioConfiguration;
import com.tencent.tavkit.composition.resource.TAVAssetTrackResource;
import com.tencent.tavkit.composition.resource.TAVResource;
import com.tencent.tavkit.composition.resource.TrackInfo;
import com.tencent.tavkit.utils.CompositionUtils;

public class AudioClip implements TAVAudio {
    private CMTime startTime = CMTime.CMTimeZero;
    private TAVResource resource;
    private TAVAudioConfiguration audioConfiguration = new TAVAudioConfiguration();
    private final String TAG = "AudioClip@" + Integer.toHexString(hashCode());

    public AudioClip() {

    }


    public AudioClip(TAVResource resource) {
        this();
        this.resource = resource;
    }

    public AudioClip(Asset asset) {
        this(new TAVAssetTrackResource(asset));
    }

    @Override
    public TAVAudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }

    public void setAudioConfiguration(TAVAudioConfiguration audioConfiguration) {
        this.audioConfiguration = audioConfiguration;
    }

    @Override
    public int numberOfAudioTracks() {
        return resource.tracksForType(2).size();
    }

    @Override
    public CompositionTrack audioCompositionTrackForComposition(MutableComposition composition, int trackIndex, boolean useCompatibleTrack) {
        TrackInfo trackInfo = resource.trackInfoForType(2, trackIndex);
        if (trackInfo == null) {
            return null;
        }
        // The target range begins at startTime and lasts the track's scaled duration; for example,
        // a start of 2 s and a scaled duration of 5 s give 2 to 7 s.
        CMTimeRange range = new CMTimeRange(startTime, trackInfo.getScaleToDuration());
        MutableCompositionTrack audioTrack = null;
        // An existing track is reused only when the caller asks for it; if none fits, the code
        // falls through to adding a new track.
        if (useCompatibleTrack) {
            audioTrack = CompositionUtils.mutableTrackCompatibleWithTimeRange(composition,
                    range, 2);
        }

        // A new track is added only when the track info has a nonzero media type; otherwise null
        // is returned and nothing is inserted.
        if (audioTrack == null && trackInfo.getMediaType() != 0) {
            audioTrack = composition.addMutableTrackWithMediaType(trackInfo.getMediaType()
                    , 0);
        }

        if (audioTrack != null) {
            CompositionUtils.insertTimeRangeToTrack(trackInfo,
                    audioTrack, range);
        }
        return audioTrack;
    }

    @Override
    public CMTime getStartTime() {
        return startTime;
    }

    @Override
    public void setStartTime(CMTime startTime) {
        this.startTime = startTime;
    }

    @Override
    public CMTime getDuration() {
        return resource.getScaledDuration();
    }

    @Override
    public void setDuration(CMTime duration) {
        resource.setScaledDuration(duration);
    }

    @Override
    public CMTimeRange getTimeRange() {
        return getTargetTimeRange();
    }

    /**
     * Besides returning the range, this writes it into the resource as its source time range, so
     * each getTimeRange call also updates the resource.
     */
    public CMTimeRange getTargetTimeRange() {
        CMTimeRange range = new CMTimeRange(startTime, getDuration());
        resource.setSourceTimeRange(range);
        return range;
    }

    public TAVResource getResource() {
        return resource;
    }

    public void setResource(TAVResource resource) {
        this.resource = resource;
    }
}
