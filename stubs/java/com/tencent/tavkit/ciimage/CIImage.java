package com.tencent.tavkit.ciimage;

import android.graphics.Bitmap;

import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.TextureInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TAVKit's image (vendor SDK, not served; not a renderer): what a frame is made of, its
 * size, the part of its source it shows and the images laid over it, with no pixels.
 */
public class CIImage {
    private final CGSize size;
    private final CGRect cropRect;
    private final List<CIImage> overlays = new ArrayList<>();
    private final List<CGRect> overlayFrames = new ArrayList<>();

    public CIImage(Bitmap bitmap) {
        this(new CGSize(bitmap.getWidth(), bitmap.getHeight()));
    }

    public CIImage(TextureInfo textureInfo) {
        this(new CGSize(textureInfo.width, textureInfo.height));
    }

    public CIImage(CGSize size) {
        this(size, new CGRect(0, 0, size.width, size.height));
    }

    private CIImage(CGSize size, CGRect cropRect) {
        this.size = size;
        this.cropRect = cropRect;
    }

    public CGSize getSize() {
        return size;
    }

    /** The part of the source image this image shows, in the source's pixels. */
    public CGRect getCropRect() {
        return cropRect;
    }

    public CIImage imageByCroppingToRect(CGRect rect) {
        CIImage cropped = new CIImage(new CGSize(rect.size.width, rect.size.height),
                new CGRect(cropRect.origin.x + rect.origin.x, cropRect.origin.y + rect.origin.y, rect.size.width, rect.size.height));
        cropped.overlays.addAll(overlays);
        cropped.overlayFrames.addAll(overlayFrames);
        return cropped;
    }

    /** This image laid over background within frame (background pixels). */
    public CIImage imageByCompositingOverImage(CIImage background, CGRect frame) {
        CIImage result = new CIImage(background.size, background.cropRect);
        result.overlays.addAll(background.overlays);
        result.overlayFrames.addAll(background.overlayFrames);
        result.overlays.add(this);
        result.overlayFrames.add(frame);
        return result;
    }
}
