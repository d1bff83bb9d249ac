/*
 * Tests NotchUtils' static helpers: notch detection and size from a decor view installed with
 * SetDecorView, dip-to-pixel conversion against the display density, and the camera check.
 * decorView builds a view whose root insets report a display cutout with chosen safe insets, so
 * each case controls exactly which sides are cut.
 */
package com.tencent.lolm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Insets;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notch and screen statics Unity calls. */
@RunWith(RobolectricTestRunner.class)
public class NotchUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A decor view as the window lays it out on a screen whose cutout leaves these safe insets. */
    private View decorView(Insets safeInsets) {
        // The view is never attached to a window; its insets come only from this override.
        return new View(context) {
            @Override
            public WindowInsets getRootWindowInsets() {
                // All bounding rectangles are null, so the cutout is described only by its safe
                // insets.
                return new WindowInsets.Builder()
                        .setDisplayCutout(new DisplayCutout(safeInsets, null, null, null, null)).build();
            }
        };
    }

    @Test
    public void onlyASideCutoutIsANotch() {
        // With no decor view there is no notch, and the size is 0.
        NotchUtils.SetDecorView(null);
        assertFalse(NotchUtils.hasNotchInScreen(context));
        assertEquals(0, NotchUtils.getNotchSize(context));

        // Left 80 and right 40 count as a notch, and the size reported is the 80 on the left, not
        // the 40 on the right.
        NotchUtils.SetDecorView(decorView(Insets.of(80, 0, 40, 0)));
        assertTrue(NotchUtils.hasNotchInScreen(context));
        assertEquals(80, NotchUtils.getNotchSize(context));

        // A top-only inset of 90 is not a notch by this rule, and the size is 0.
        NotchUtils.SetDecorView(decorView(Insets.of(0, 90, 0, 0)));
        assertFalse(NotchUtils.hasNotchInScreen(context));
        assertEquals(0, NotchUtils.getNotchSize(context));
    }

    @Test
    public void dipToPixelsRoundsToNearest() {
        float density = context.getResources().getDisplayMetrics().density;
        // The result rounds rather than truncates. For example, at density 1.0 the value 2.6 gives
        // 3, not 2.
        assertEquals(Math.round(2.6f * density), NotchUtils.dip2px(context, 2.6f));
    }

    @Test
    public void theDevicesCameraIsUsable() {
        assertTrue(NotchUtils.isCameraUseable());
    }
}
