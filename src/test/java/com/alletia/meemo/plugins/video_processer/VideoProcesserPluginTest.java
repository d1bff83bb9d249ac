/*
 * Tests the video compression plugin through its method channel on Robolectric. initialize sends a
 * JSON process policy and a device description. startCompress takes a task id and a path, and
 * later answers Dart once with onSuccess or onFail. The input video is faked per path:
 * ShadowMediaMetadataRetriever supplies the size and bitrate, and ShadowMediaExtractor supplies
 * one AVC track. The answer arrives off the main thread, so compress alternates idling the main
 * looper and sleeping until the first call to Dart shows up. Outputs go to compress_video under
 * the cache dir, which startCompress empties even when the input file is missing.
 */
package com.alletia.meemo.plugins.video_processer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

@RunWith(RobolectricTestRunner.class)
public class VideoProcesserPluginTest {
    private static final String CHANNEL = "plugins.meemo.sirius/video_processer";
    /**
     * The second test swaps frameRate 30 for 20 by plain text replacement, so the exact text
     * "frameRate":30 must stay in this string. maxWH 8 fits the 8x8 output frames that the success
     * test expects from a 16x16 input.
     */
    private static final String POLICY = "{\"dataRatePerPix\":0.1,\"fileSize\":1,\"frameRate\":30,\"maxWH\":8,\"minRate\":0.2,"
            + "\"deviceRequire\":{\"minWH\":720,\"sdkVer\":24,\"cpu\":[{\"cpuNum\":4,\"cpuFreq\":1.5}]}}";
    /**
     * Each figure here is above the matching deviceRequire value in POLICY: 1080 against minWH
     * 720, sdkInt 30 against sdkVer 24, and 8 CPUs against 4.
     */
    private static final String DEVICE = "{\"cpuNum\":8,\"maxFreq\":2000000,\"sdkInt\":30,\"width\":1080,\"height\":2400}";
    private DartExecutor dart;

    @Before
    public void setUp() {
        dart = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    /**
     * The call must return true, so a policy the plugin rejects fails here rather than at
     * compress.
     */
    private void initialize(String policy) {
        Map<String, Object> args = new HashMap<>();
        args.put("debugLog", true);
        args.put("processPolicy", policy);
        args.put("deviceInfo", DEVICE);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "initialize", args).result);
    }

    /** Starts a compression and waits for its one answer to Dart (onSuccess or onFail). */
    private MethodCall compress(String path) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        args.put("task_id", "t1");
        args.put("path", path);
        assertEquals(true, dart.invokeFromDart(CHANNEL, "startCompress", args).result);
        // Allows up to 500 rounds of an idle plus a 10 ms sleep, at least five seconds, before
        // giving up. Only the first call to Dart is returned, so an answer left over from an
        // earlier compression must be cleared first, as sentToDart.clear() does.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<MethodCall> calls = dart.methodCallsToDart(CHANNEL);
            if (!calls.isEmpty()) {
                return calls.get(0);
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer");
    }

    /** A 1 MB file that the device's media framework reads as a 16x16 30 fps H.264 video of three frames. */
    private static String video() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "in.mp4");
        // The file holds only zeros and its length is set to 1,200,000 bytes. The frame bytes the
        // extractor hands out come from the track added below.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(1_200_000);
        }
        String path = file.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "16");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "200000");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // Builds three 512-byte samples filled by i / 512 + 1: bytes 0 to 511 get 1, 512 to 1023
        // get 2, and the rest get 3. Each output frame can then be traced back to its source
        // sample.
        byte[] frames = new byte[512 * 3];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = (byte) (i / 512 + 1);
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, frames);
        return path;
    }

    @Test
    public void startCompressAnswersOnSuccessWithTheOutputPath() throws Exception {
        initialize(POLICY);
        MethodCall answer = compress(video());

        assertEquals("onSuccess", answer.method);
        Map<?, ?> data = (Map<?, ?>) ((Map<?, ?>) answer.arguments).get("data");
        assertEquals("t1", data.get("task_id"));
        File out = new File((String) data.get("path"));
        assertEquals("compress_video", out.getParentFile().getName());
        assertTrue(out.getName().endsWith(".mp4"));
        // whole 8x8 frames (8*8*3/2 bytes each, as the encoder gave them), the first from the first picture
        assertTrue(out.length() >= 96 && out.length() % 96 == 0);
        byte[] first = new byte[96];
        try (java.io.FileInputStream in = new java.io.FileInputStream(out)) {
            assertEquals(96, in.read(first));
        }
        // Every byte of the first 96-byte frame must be 1, the fill of the first sample.
        for (byte b : first) {
            assertEquals(1, b);
        }
    }

    @Test
    public void startCompressClearsOldOutputsAndChecksFileAndPolicy() throws Exception {
        initialize(POLICY);
        File old = new File(RuntimeEnvironment.getApplication().getCacheDir(), "compress_video/1.mp4");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        MethodCall missing = compress(new File(RuntimeEnvironment.getApplication().getFilesDir(), "none.mp4").getPath());
        assertEquals("onFail", missing.method);
        // A missing input answers onFail with code -100017, and the policy with frameRate 20
        // answers with -100002.
        assertEquals(-100017, ((Map<?, ?>) ((Map<?, ?>) missing.arguments).get("data")).get("code"));
        assertFalse(old.getParentFile().exists());

        // sentToDart still holds the previous onFail. Clearing it lets compress return the new
        // answer instead of the old one.
        dart.sentToDart.clear();
        initialize(POLICY.replace("\"frameRate\":30", "\"frameRate\":20"));
        MethodCall badPolicy = compress(video());
        assertEquals("onFail", badPolicy.method);
        assertEquals(-100002, ((Map<?, ?>) ((Map<?, ?>) badPolicy.arguments).get("data")).get("code"));
    }
}
