/*
 * Checks the zoom crop ClipEffect applies to a 1280x720 frame: where the crop lands for a given
 * centre, how it is held inside the frame, and at which times the frame passes through untouched.
 */
package com.fennolor.effect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.fennolor.model.ZoomEffectParams;
import com.fennolor.utils.Constants;
import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClipEffectTest {

    /**
     * Returns null when apply hands back the very frame it was given, which these checks read as
     * no crop at that time.
     */
    private static CGRect crop(float x, float y, float atSeconds) {
        ZoomEffectParams params = new ZoomEffectParams("z", 3f, 1f, x, y, 2f, Constants.CLIP_ORDER.ORIGIN);
        CGSize size = new CGSize(1280, 720);
        params.setNaturalSize(size);
        params.calculateRect();
        CIImage frame = new CIImage(size);
        CIImage result = new ClipEffect(params).apply(frame, CMTime.fromSeconds(atSeconds), size);
        return result == frame ? null : result.getCropRect();
    }

    @Test
    public void cropsToTheZoomRectOnlyWithinItsTimeAndInsideTheFrame() {
        // The expectations imply a crop half the frame's size centred on the point: 0.5 × 1280 −
        // 320 = 320 and 0.5 × 720 − 180 = 180.
        CGRect centre = crop(0.5f, 0.5f, 3.5f);
        assertEquals(320f, centre.origin.x, 0.01f);
        assertEquals(180f, centre.origin.y, 0.01f);
        assertEquals(640f, centre.size.width, 0.01f);
        assertEquals(360f, centre.size.height, 0.01f);

        // near the bottom edge the crop is pinned to it, as near the others
        CGRect bottom = crop(0.5f, 0.9f, 3.5f);
        // Unpinned the origin would be 0.9 × 720 − 180 = 468, past the bottom, so it is held to
        // 720 − 360 = 360.
        assertEquals(320f, bottom.origin.x, 0.01f);
        assertEquals(360f, bottom.origin.y, 0.01f);
        // Unpinned this would be 0.95 × 1280 − 320 = 896 and 0.05 × 720 − 180 = −144, held to 640
        // and 0.
        CGRect corner = crop(0.95f, 0.05f, 3f);
        assertEquals(640f, corner.origin.x, 0.01f);
        assertEquals(0f, corner.origin.y, 0.01f);

        // A crop at 3 s but none at 2.9 s or 4 s means the effect runs from 3 s up to, not
        // including, 4 s.
        assertSame(null, crop(0.5f, 0.5f, 2.9f));
        assertSame(null, crop(0.5f, 0.5f, 4f));
    }
}
