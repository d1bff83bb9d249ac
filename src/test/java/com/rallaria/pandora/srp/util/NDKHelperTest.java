/*
 * Checks image loading into TextureInformation, looked for in the external files folder and then
 * in the assets, along with string, app-name and native-library lookups and the UI-thread handler.
 * Each test builds its own NDKHelper on a fresh activity.
 */
package com.rallaria.pandora.srp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

/** NDKHelper's upcalls, called as the native recorder calls them. */
@RunWith(RobolectricTestRunner.class)
public class NDKHelperTest {

    @Test
    public void loadsImagesFromFilesThenAssets() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NDKHelper helper = new NDKHelper(activity);

        Bitmap bitmap = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "frame.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // loadImage finds frame.png in the external files folder; a 6 × 4 ARGB_8888 picture fills
        // 6 × 4 × 4 = 96 bytes, four per pixel.
        NDKHelper.TextureInformation fromFile = (NDKHelper.TextureInformation) helper.loadImage("frame.png");
        assertTrue(fromFile.ret);
        assertEquals(6, fromFile.originalWidth);
        assertEquals(4, fromFile.originalHeight);
        assertEquals(6 * 4 * 4, ((ByteBuffer) fromFile.image).capacity());

        // Not found among the files, the watermark is read from the assets; its 64-pixel width
        // matches the "64x16" the recorder logs in ScreenRecordAssistantTest.
        NDKHelper.TextureInformation fromAsset = (NDKHelper.TextureInformation) helper.loadTexture("screen_record/watermark.png");
        assertTrue(fromAsset.ret);
        assertEquals(64, fromAsset.originalWidth);

        assertFalse(((NDKHelper.TextureInformation) helper.loadTexture("missing.png")).ret);
        // stretched to powers of two
        assertEquals(64, helper.openBitmap("screen_record/watermark.png", true).getWidth());

        // a file that is no image: the decoder gives no bitmap, as on a device
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // With invalid data refused, the decoder gives no bitmap for these bytes, and each of the
        // three loaders reports ret false.
        try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "broken.png"))) {
            out.write("not an image".getBytes());
        }
        assertFalse(((NDKHelper.TextureInformation) helper.loadTexture("broken.png")).ret);
        assertFalse(((NDKHelper.TextureInformation) helper.loadCubemapTexture("broken.png", GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, false)).ret);
        assertFalse(((NDKHelper.TextureInformation) helper.loadImage("broken.png")).ret);
    }

    @Test
    public void answersTheRecordersQuestionsAndRunsItsHandlerOnTheUiThread() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NDKHelper helper = new NDKHelper(activity);

        assertEquals("Encoding…", helper.getStringResource("psr_encoding_tips"));
        // An unknown resource name gives an empty string rather than an error.
        assertEquals("", helper.getStringResource("no_such_string"));
        assertEquals(activity.getString(activity.getApplicationInfo().labelRes), helper.getApplicationName());
        // the app's own library folder, the system's for a system app, the app's again once it is updated
        ApplicationInfo info = activity.getApplicationInfo();
        info.nativeLibraryDir = "/data/app/lolm/lib/arm64";
        assertEquals("/data/app/lolm/lib/arm64", helper.getNativeLibraryDirectory(activity));
        // Flags are added on top of each other, so the last case has both FLAG_SYSTEM and
        // FLAG_UPDATED_SYSTEM_APP set.
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        assertEquals("/system/lib/", helper.getNativeLibraryDirectory(activity));
        info.flags |= ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertEquals("/data/app/lolm/lib/arm64", helper.getNativeLibraryDirectory(activity));

        // the native library told NDKHelper it is loaded (JNIOnLoad), so the handler goes back to it
        helper.runOnUIThread(42L);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("NSR").stream().anyMatch(l -> l.msg.equals("ui thread handler 42")));
    }
}
