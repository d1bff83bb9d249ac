package com.tencent.tavkit.composition.video;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIImage;

/**
 * Stand-in for TAVKit's video effect (vendor SDK, not served): turns a clip's frame at a composition
 * time into the frame shown.
 */
public interface TAVVideoEffect {
    CIImage apply(CIImage source, CMTime time, CGSize renderSize);
}
