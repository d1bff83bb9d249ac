/*
 * apply walks the sticker list in order and composites each active sticker over the result so far,
 * so later stickers draw on top of earlier ones. stickerFrame is the placement hook that
 * subclasses override.
 */
package com.fennolor.effect;

import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIImage;
import com.tencent.tavkit.composition.video.TAVVideoEffect;
import com.tencent.tavsticker.model.TAVSticker;

import java.util.ArrayList;
import java.util.List;

/**
 * 贴纸叠加效果: draws each sticker whose time range holds the frame's time over the frame, centred
 * on its (centerX, centerY) fraction of the frame and sized by its scale.
 */
public class StickerOverlayEffect implements TAVVideoEffect {

    /**
     * Starts empty, so apply returns the frame unchanged until setStickers supplies a list.
     */
    protected List<TAVSticker> stickers = new ArrayList<>();

    public void setStickers(List<TAVSticker> stickers) {
        this.stickers = stickers;
    }

    @Override
    public CIImage apply(CIImage source, CMTime time, CGSize renderSize) {
        CIImage result = source;
        for (TAVSticker sticker : stickers) {
            // Null entries are skipped, as is any sticker whose time range does not contain this
            // frame's time.
            if (sticker == null || !sticker.getTimeRange().containsTime(time)) {
                continue;
            }
            // The rect comes from the source frame's size, not from renderSize.
            CGRect frame = stickerFrame(sticker, source.getSize());
            // Each step wraps the previous result, so the output holds every active sticker
            // composited in list order.
            result = new CIImage(frame.size).imageByCompositingOverImage(result, frame);
        }
        return result;
    }

    protected CGRect stickerFrame(TAVSticker sticker, CGSize frameSize) {
        // One scale applies to both sides, so the sticker keeps the frame's aspect. For example, a
        // 1280x720 frame with scale 0.5 and centre (0.5, 0.5) gives a 640x360 rect at (320, 180).
        float width = frameSize.width * sticker.getScale();
        float height = frameSize.height * sticker.getScale();
        return new CGRect(sticker.getCenterX() * frameSize.width - width / 2,
                sticker.getCenterY() * frameSize.height - height / 2, width, height);
    }
}
