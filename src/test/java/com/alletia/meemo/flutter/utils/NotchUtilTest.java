/*
 * Checks NotchUtil.getNotchHeight on a real activity. With the manufacturer set as here, it
 * reports 0 until the package manager declares the test's cutout feature, and 80 once it does.
 */
package com.alletia.meemo.flutter.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class NotchUtilTest {
    @Test
    public void aScreenWithACutoutReportsItsNotchAndOneWithoutReportsZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manufacturer is set before the first query, so both assertions run under it.
        ShadowBuild.setManufacturer("OPPO");
        assertEquals(0, NotchUtil.INSTANCE.getNotchHeight(activity));
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertEquals(80, NotchUtil.INSTANCE.getNotchHeight(activity));
    }
}
