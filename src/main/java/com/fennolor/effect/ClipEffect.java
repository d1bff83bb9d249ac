/*
 * Called per frame: it checks the frame time against the params' window and then crops. The window
 * is half-open, so startTime is included and getEndTime() is not.
 */
package com.fennolor.effect;

import com.fennolor.model.ZoomEffectParams;
import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIImage;
import com.tencent.tavkit.composition.video.TAVVideoEffect;

/**
 * 裁剪效果: from startTime to endTime the frame is cropped to the params' result rect (its origin a
 * fraction of the frame, its size in the video's natural units); outside that span the frame passes
 * unchanged.
 */
public class ClipEffect implements TAVVideoEffect {

    private final ZoomEffectParams params;

    public ClipEffect(ZoomEffectParams params) {
        this.params = params;
    }

    @Override
    public CIImage apply(CIImage source, CMTime time, CGSize renderSize) {
        float seconds = time.getTimeSeconds();
        CGRect rect = params.getResultRect();
        // A null result rect leaves every frame unchanged.
        if (rect == null || seconds < params.startTime || seconds >= params.getEndTime()) {
            return source;
        }
        CGSize size = source.getSize();
        // Only the origin is scaled by the frame size. For example, origin (0.25, 0.5) on a
        // 1920x1080 frame starts the crop at (480, 540), while width and height are used as given.
        return source.imageByCroppingToRect(new CGRect(rect.origin.x * size.width, rect.origin.y * size.height,
                rect.size.width, rect.size.height));
    }
}
