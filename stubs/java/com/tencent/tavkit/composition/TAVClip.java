package com.tencent.tavkit.composition;

import com.tencent.tav.asset.Asset;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIImage;
import com.tencent.tavkit.composition.model.TAVAudioConfiguration;
import com.tencent.tavkit.composition.model.TAVVideoConfiguration;
import com.tencent.tavkit.composition.resource.TAVAssetTrackResource;
import com.tencent.tavkit.composition.resource.TAVEmptyResource;
import com.tencent.tavkit.composition.resource.TAVResource;
import com.tencent.tavkit.composition.video.TAVVideoEffect;

/**
 * Stand-in for TAVKit's clip (vendor SDK, not served): a resource (or a still image) played for its
 * scaled duration, with video and audio settings.
 */
public class TAVClip implements Cloneable {
    private TAVResource resource;
    private CIImage image;
    private CMTime startTime = CMTime.CMTimeZero;
    private TAVVideoConfiguration videoConfiguration = new TAVVideoConfiguration();
    private TAVAudioConfiguration audioConfiguration = new TAVAudioConfiguration();

    public TAVClip(Asset asset) {
        this(new TAVAssetTrackResource(asset));
    }

    public TAVClip(TAVResource resource) {
        this.resource = resource;
    }

    /** Blank video and silence of the given length. */
    public TAVClip(CMTime duration) {
        this(new TAVEmptyResource(duration, true, true));
    }

    /** A still image held for the given length. */
    public TAVClip(CIImage image, CMTime duration) {
        this(new TAVEmptyResource(duration, true, true));
        this.image = image;
    }

    public CMTime getDuration() {
        return resource.getScaledDuration();
    }

    public void setDuration(CMTime duration) {
        resource.setScaledDuration(duration);
    }

    public CMTime getStartTime() {
        return startTime;
    }

    public void setStartTime(CMTime startTime) {
        this.startTime = startTime;
    }

    public TAVResource getResource() {
        return resource;
    }

    public TAVVideoConfiguration getVideoConfiguration() {
        return videoConfiguration;
    }

    public TAVAudioConfiguration getAudioConfiguration() {
        return audioConfiguration;
    }

    /** The clip's frame at a composition time, its effects applied. */
    public CIImage imageAtTime(CMTime time, CGSize renderSize) {
        CIImage frame = image;
        if (frame == null) {
            CGSize natural = resource.getNaturalSize();
            frame = new CIImage(natural.width > 0 ? natural : renderSize);
        }
        for (TAVVideoEffect effect : videoConfiguration.getEffects()) {
            frame = effect.apply(frame, time, renderSize);
        }
        return frame;
    }

    /** A copy with its own resource (source range, scaled duration) and the same settings. */
    @Override
    public TAVClip clone() {
        try {
            TAVClip copy = (TAVClip) super.clone();
            copy.resource = resource.clone();
            copy.videoConfiguration = videoConfiguration.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
