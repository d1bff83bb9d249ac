/*
 * Drives lgame's screenshot detection by inserting image rows into DeviceProvider, registered
 * under the media store authority, and counting the RootScripts.ScreenShotCallBack messages sent
 * to Unity. Each insert notifies the new row's URI, and addImage then runs the main looper, so
 * observer callbacks have finished before the message list is read. The cases are a fresh
 * screenshot, repeats, non-screenshot paths, old images and a recreated activity.
 */
package com.tencent.lolm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Screenshot detection: new images in the media store while the game runs. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotActivityTest {

    private static final String SHOT = "RootScripts.ScreenShotCallBack()";
    private ActivityController<lgame> controller;

    @Before
    public void start() {
        // The provider is registered before setup, so the media URI resolves to DeviceProvider
        // from the activity's first moment.
        Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(lgame.class).setup();
        // The list is cleared after setup, so messages sent while starting are not counted.
        UnityPlayer.sentMessages.clear();
    }

    /**
     * An image row as the media store writes it, DATE_ADDED in seconds; rounded up, so that a slow
     * host does not take the new image past the 1.5 s the observer allows.
     */
    private static void addImage(String path, long secondsAgo) {
        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.ImageColumns.DATA, "/storage/emulated/0/" + path);
        // The time is rounded up. At 12345 ms, (12345 + 999) / 1000 gives 13 s rather than 12, so
        // the stored time never lags the real one.
        image.put(MediaStore.Images.ImageColumns.DATE_ADDED, (System.currentTimeMillis() + 999) / 1000 - secondsAgo);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        // idle() delivers the change notification on the main looper before the caller reads
        // sentMessages.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewScreenshotIsReportedOnceOtherImagesNot() {
        addImage("Pictures/Screenshots/Screenshot_20261215.png", 0);
        assertEquals(1, UnityPlayer.sentMessages.size());
        assertEquals(SHOT, UnityPlayer.sentMessages.get(0));

        addImage("Pictures/Screenshots/Screenshot_20261215.png", 0); // the same file again
        addImage("DCIM/Camera/IMG_20261215.jpg", 0); // not a screenshot
        addImage("Pictures/Screenshots/Screenshot_20261214.png", 10); // added long ago
        assertEquals(1, UnityPlayer.sentMessages.size());
    }

    @Test
    public void afterTheGameIsRecreatedEachScreenshotIsReportedOnce() {
        // recreate() destroys the activity and builds a new one; a single message shows that only
        // one observer reacts to the new image.
        controller.recreate();
        addImage("Pictures/Screenshots/Screenshot_20261216.png", 0);
        assertEquals(1, UnityPlayer.sentMessages.size());
    }
}
