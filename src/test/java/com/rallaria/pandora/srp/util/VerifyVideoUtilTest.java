/*
 * Checks VerifyVideoUtil.verify against videos whose metadata is registered under their path on
 * Robolectric's ShadowMediaMetadataRetriever. A video passes only when its location tag matches
 * the point taken from its file name, and a video with no location tag fails.
 */
package com.rallaria.pandora.srp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class VerifyVideoUtilTest {

    @Test
    public void locationMustMatchThePointInTheFileName() {
        // name digits 8 and 4 give the point (2, 1); the location is latitude +03, longitude +001
        String matching = "/videos/SR_8004.mp4";
        // This file has the same location as the matching file but different name digits, so
        // having a location tag is not enough to pass.
        String other = "/videos/SR_0000.mp4";
        ShadowMediaMetadataRetriever.addMetadata(matching, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+03+001/");
        ShadowMediaMetadataRetriever.addMetadata(other, MediaMetadataRetriever.METADATA_KEY_LOCATION, "+03+001/");

        assertTrue(VerifyVideoUtil.verify(matching));
        assertFalse(VerifyVideoUtil.verify(other));
    }

    @Test
    public void videoWithoutLocationFails() {
        String path = "/videos/SR_8004_noloc.mp4";
        // Only a duration is registered, so this path has no location entry at all.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        assertFalse(VerifyVideoUtil.verify(path));
    }
}
