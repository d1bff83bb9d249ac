/*
 * Overrides only sticker placement, so the time check and compositing order of
 * StickerOverlayEffect stay the same.
 */
package com.fennolor.effect;

import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tavsticker.model.TAVSticker;

/**
 * 全屏贴纸效果: as StickerOverlayEffect, but each sticker covers the whole frame (its scale mode says
 * how it fits).
 */
public class FullScreenStickerEffect extends StickerOverlayEffect {

    @Override
    protected CGRect stickerFrame(TAVSticker sticker, CGSize frameSize) {
        // The rect starts at the origin and matches the frame size, ignoring the sticker's centre
        // and scale.
        return new CGRect(0, 0, frameSize.width, frameSize.height);
    }
}
