/*
 * Each test gets a freshly set-up lgame activity and registers a package named
 * ZMAPIFactory.ZM_APP_PACKAGE, with a chosen versionCode, in Robolectric's shadow package manager.
 * It then calls the activity's ZM methods and inspects the Intent the activity started, taken from
 * the shadow activity's queue. The share methods take one JSON string. The tests check how its
 * keys are renamed into Intent extras and that a failed parse leaves nothing started.
 */
package com.tencent.lolm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.tencent.lol.opensdk.openapi.ZMAPIFactory;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** ZM share, as Unity calls it through lgame. */
@RunWith(RobolectricTestRunner.class)
public class ZMActivityTest {

    private lgame game;

    @Before
    public void start() {
        // setup() runs the activity through create, start and resume, so the share methods work on
        // a live activity; a new one per test keeps intents started in one test out of the next.
        game = Robolectric.buildActivity(lgame.class).setup().get();
    }

    /**
     * The versionCode decides what isZMAppSupport answers, so one helper serves both the installed
     * and the supported case; installing again under the same package name replaces the earlier
     * record, which the first test relies on.
     */
    private void installZM(int supportedApi) {
        PackageInfo zm = new PackageInfo();
        zm.packageName = ZMAPIFactory.ZM_APP_PACKAGE;
        zm.versionCode = supportedApi;
        shadowOf(game.getPackageManager()).installPackage(zm);
    }

    @Test
    public void zmAppInstalledAndSupportedFromItsApiLevel() {
        assertFalse(game.isZMAppInstalled());
        assertFalse(game.isZMAppSupport());
        // 0x0FFFFFFF, one below 0x10000000, counts as installed but not supported; the following
        // install at exactly 0x10000000 turns support on, so the bound is inclusive.
        installZM(0x0FFFFFFF);
        assertTrue(game.isZMAppInstalled());
        assertFalse(game.isZMAppSupport());
        installZM(0x10000000);
        assertTrue(game.isZMAppSupport());
    }

    @Test
    public void remoteVideoJsonBecomesTheRequest() throws Exception {
        installZM(0x10000000);
        game.onShareRemoteVideoToZM("{\"cover\":\"https://img.example/c.jpg\",\"link\":\"https://v.example/1.mp4\","
                + "\"length\":31,\"size\":2048,\"videoWidth\":1920,\"videoHeight\":888,"
                + "\"title\":\"Pentakill\",\"desc\":\"ranked\",\"messageExt\":\"match=9\"}");
        // getNextStartedActivity removes the intent it returns, so a later call sees only what was
        // started after this point.
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals(ZMAPIFactory.ZM_APP_PACKAGE, sent.getPackage());
        // The transaction starts with "text" even for a video share, and scene comes out 0.
        assertTrue(sent.getStringExtra("transaction").startsWith("text"));
        assertEquals(0, sent.getIntExtra("scene", -1));
        assertEquals("Pentakill", sent.getStringExtra("title"));
        assertEquals("ranked", sent.getStringExtra("description"));
        assertEquals("match=9", sent.getStringExtra("messageExt"));
        // Keys are renamed on the way: desc becomes description, cover videoCover, link videoUrl,
        // length videoDuration and size videoSize, while videoType is 1 on this remote video path.
        assertEquals(1, sent.getIntExtra("videoType", 0));
        assertEquals("https://img.example/c.jpg", sent.getStringExtra("videoCover"));
        assertEquals("https://v.example/1.mp4", sent.getStringExtra("videoUrl"));
        assertEquals(31, sent.getIntExtra("videoDuration", 0));
        assertEquals(2048, sent.getIntExtra("videoSize", 0));
        assertEquals(1920, sent.getIntExtra("videoWidth", 0));
        assertEquals(888, sent.getIntExtra("videoHeight", 0));

        // a missing text field fails before anything is sent
        assertThrows(JSONException.class, () -> game.onShareRemoteVideoToZM("{\"cover\":\"c\",\"link\":\"l\"}"));
        // Null here holds because the successful share's intent was already taken above and the
        // throwing call added none.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void remoteImageIsSentAsTheFilesImage() throws Exception {
        installZM(0x10000000);
        // A real 6×4 PNG painted red is written to the cache dir, so the checks below can tell
        // that this file's pixels were read and sent.
        File file = new File(game.getCacheDir(), "share.png");
        Bitmap image = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The imagePath is that file's full path, placed straight into the JSON string.
        game.onShareRemoteImageToZM("{\"imagePath\":\"" + file.getPath() + "\",\"title\":\"t\",\"desc\":\"d\",\"messageExt\":\"e\"}");
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals("image", sent.getStringExtra("mediaType"));
        assertEquals("t", sent.getStringExtra("title"));
        // The image arrives as encoded bytes in imageData; decoding them must give back the 6×4
        // size and a red pixel at (2, 2), PNG being lossless.
        byte[] data = sent.getByteArrayExtra("imageData");
        Bitmap received = BitmapFactory.decodeByteArray(data, 0, data.length);
        assertEquals(6, received.getWidth());
        assertEquals(4, received.getHeight());
        assertEquals(Color.RED, received.getPixel(2, 2));
    }
}
