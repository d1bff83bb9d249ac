/*
 * Checks under Robolectric that Glide, with the app's module, decodes AVIF stills to Bitmaps and
 * AVIF sequences to AvifSequenceDrawable while PNG still decodes. The AVIF inputs are header-only
 * byte arrays, and the asserted sizes are the ones written into their ispe box.
 */
package com.alletia.avif;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.tencent.libavif.AvifSequenceDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class AvifGlideAppModuleTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An AVIF file head: ftyp box with the given brand, then the image size (ispe). */
    private static byte[] avif(String brand, int width, int height) {
        // 44 bytes: a 24-byte ftyp box (size, type, brand, minor version, two compatible brands)
        // and a 20-byte ispe box (size, type, version and flags, width, height); brand must be
        // four ASCII characters for these sizes to hold.
        ByteBuffer b = ByteBuffer.allocate(44);
        b.putInt(24).put("ftyp".getBytes(StandardCharsets.US_ASCII)).put(brand.getBytes(StandardCharsets.US_ASCII))
                .putInt(0).put("mif1".getBytes(StandardCharsets.US_ASCII)).put("miaf".getBytes(StandardCharsets.US_ASCII));
        b.putInt(20).put("ispe".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(width).putInt(height);
        return b.array();
    }

    private static <T> T load(RequestBuilder<T> request) throws Exception {
        Future<T> future = request.submit();
        // Polls rather than blocking in get, because results posted to the paused main looper run
        // only when this loop idles it; waits up to 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (!future.isDone() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A future still unfinished here fails the test with a TimeoutException one second later.
        return future.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void appModuleLetsGlideDecodeAvifImagesAndSequences() throws Exception {
        Bitmap still = load(Glide.with(context).asBitmap().load(avif("avif", 5, 3)));
        assertEquals(5, still.getWidth());
        assertEquals(3, still.getHeight());

        // The avis brand marks an image sequence, so this request yields the animated drawable.
        AvifSequenceDrawable sequence = load(Glide.with(context).as(AvifSequenceDrawable.class).load(avif("avis", 7, 2)));
        assertEquals(7, sequence.getIntrinsicWidth());
        assertEquals(2, sequence.getIntrinsicHeight());

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Bitmap other = load(Glide.with(context).asBitmap().load(png.toByteArray()));
        assertEquals(6, other.getWidth());
        assertEquals(4, other.getHeight());
    }
}
