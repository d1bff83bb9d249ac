/*
 * End-to-end tests of video feed publishing started from Dart. A clip is taken over through
 * CHANNEL, optionally compressed, and uploaded with its cover to a local VodUploadServer; the feed
 * is then posted to a stub CoreNetServer. Progress and outcome events return on EVENTS, and until
 * polls them while idling the main looper. setUp starts both servers, sets up the app and the user
 * from a launch URI, and takes the DartExecutor of a running FlutterActivity. tearDown stops both
 * servers, so the upload server's port is free for the next test.
 */
package com.alletia.meemo.plugins.feed_publish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.alletia.meemo.utils.MeemoUtil;
import com.alletia.meemo.utils.UserMgr;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.pandora.libtcloudupload.server.VodUploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import stubserver.CoreNetServer;

@RunWith(RobolectricTestRunner.class)
public class FeedPublishPluginTest {
    private static final String CHANNEL = "plugins.meemo.sirius/feed_publish";
    private static final String EVENTS = "meemo.flutter/native_video_feed_publish";
    /**
     * The data field is itself a JSON string, which the test parses again after the server stores
     * it.
     */
    private static final String BODY = "{\"clubId\":3,\"data\":\"{\\\"content\\\":\\\"hi\\\",\\\"video\\\":{\\\"duration\\\":1}}\"}";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private CoreNetServer api;
    private VodUploadServer upload;
    private DartExecutor dart;

    @Before
    public void setUp() throws Exception {
        api = new CoreNetServer().start();
        // the upload SDK's default host, vod-upload.local, is this machine (hosts file); its default port
        upload = new VodUploadServer(80, tmp.newFolder("vod"));
        MeemoUtil.Companion.initMeemoApp(RuntimeEnvironment.getApplication(), false);
        // The user comes from a launch URI carrying openId, ticket, uid and env.
        UserMgr.getInstance().init("meemo://club?openId=o1&ticket=t1&uid=7&env=2");
        dart = Robolectric.buildActivity(FlutterActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        api.stop();
        upload.stop();
    }

    /**
     * Pairs of key and value: keys must be strings, a repeated key keeps its last value, and an
     * odd count throws on the missing value.
     */
    private static Map<String, Object> args(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Idles the main thread until an event with one of the names reaches Dart; returns all events so far. */
    private List<MethodCall> until(String... names) throws InterruptedException {
        // Up to 1000 rounds of idling and 10 ms sleeps. Each round scans every event so far and
        // returns the whole list, so callers can check order and fields.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<MethodCall> events = dart.methodCallsToDart(EVENTS);
            for (MethodCall e : events) {
                for (String n : names) {
                    if (e.method.equals(n)) {
                        return events;
                    }
                }
            }
            Thread.sleep(10);
        }
        // Only the first wanted name goes into the failure message, along with every event seen.
        throw new AssertionError("no event " + names[0] + " in " + methods(dart.methodCallsToDart(EVENTS)));
    }

    private static List<String> methods(List<MethodCall> events) {
        List<String> names = new ArrayList<>();
        for (MethodCall e : events) {
            names.add(e.method);
        }
        return names;
    }

    private File file(String name, int size) throws Exception {
        File f = tmp.newFile(name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength gives a file of exactly size bytes without writing content. The media
            // shadows answer by path, not by what the file holds.
            r.setLength(size);
        }
        return f;
    }

    /** A 1.2 MB file the device's media framework reads as a 16x16 H.264 video of three frames. */
    private String video() throws Exception {
        // 1.2 MB, with width, height and bitrate registered for the retriever at this path.
        String path = file("clip.mp4", 1_200_000).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "16");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "16");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_BITRATE, "200000");
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // The track holds 1536 bytes, which the extractor reads as the three 512-byte frames.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, new byte[512 * 3]);
        return path;
    }

    @Test
    public void compressedVideoIsUploadedAndTheFeedPosted() throws Exception {
        File cover = file("cover.png", 2_000);
        // The cover ends up 2005 bytes long, and the test compares it byte for byte with the copy
        // the upload server serves.
        Files.write(cover.toPath(), "cover".getBytes(), StandardOpenOption.APPEND);
        // The video processor must be initialised before the take-over; its policy and device
        // descriptions are passed as JSON strings.
        assertEquals(true, dart.invokeFromDart("plugins.meemo.sirius/video_processer", "initialize", args("debugLog", false,
                "processPolicy", "{\"dataRatePerPix\":0.1,\"fileSize\":1,\"frameRate\":30,\"maxWH\":8,\"minRate\":0.2,"
                        + "\"deviceRequire\":{\"minWH\":720,\"sdkVer\":24,\"cpu\":[{\"cpuNum\":4,\"cpuFreq\":1.5}]}}",
                "deviceInfo", "{\"cpuNum\":8,\"maxFreq\":2000000,\"sdkInt\":30,\"width\":1080,\"height\":2400}")).result);
        // Task f1 asks for compression and carries a signature, so it can upload.
        assertEquals(true, dart.invokeFromDart(CHANNEL, "takeOverVideoFeedPublishing", args("file_path", video(),
                "coverPath", cover.getPath(), "needCompressVideo", true, "task_id", "f1",
                "signature", "sig", "request_body", BODY)).result);
        // Idling here lets the task start before isUploadingVideoFeed is asked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, dart.invokeFromDart(CHANNEL, "isUploadingVideoFeed", false).result);

        List<MethodCall> events = until("feed_publish_success", "feed_publish_fail");
        List<String> names = methods(events);
        // The first event is progress "0.01", and progress values arrive as strings.
        assertEquals("video_process_progress", names.get(0));
        assertEquals("0.01", events.get(0).argument("progress"));
        assertTrue(names.toString(), names.indexOf("video_upload_suc") >= 0
                && names.indexOf("video_upload_suc") < names.indexOf("feed_publish_success"));
        // compression fills the first 0.3 of the progress
        assertEquals("0.3", events.get(1).argument("progress"));
        for (MethodCall e : events) {
            assertEquals("f1", e.argument("task_id"));
        }
        // Exactly one feed was posted, carrying the content from BODY.
        assertEquals(1, api.feeds.size());
        JsonObject data = JsonParser.parseString(api.feeds.get(0).get("data").getAsString()).getAsJsonObject();
        assertEquals("hi", data.get("content").getAsString());
        String videoUrl = data.getAsJsonObject("video").get("video_url").getAsString();
        assertTrue(videoUrl, videoUrl.startsWith("http://vod-upload.local/files/"));
        // the upload server holds the cover's bytes
        try (InputStream in = new URL(data.getAsJsonObject("video").get("img_url").getAsString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(cover.toPath()), in.readAllBytes());
        }
        // After success, no task counts as uploading.
        assertEquals(false, dart.invokeFromDart(CHANNEL, "isUploadingVideoFeed", false).result);
    }

    @Test
    public void uploadFailureAndTimeoutEndTheTask() throws Exception {
        String clip = video();
        // no upload signature: the upload host refuses
        dart.invokeFromDart(CHANNEL, "takeOverVideoFeedPublishing", args("file_path", clip, "task_id", "f2", "request_body", BODY));
        until("video_upload_failed");
        assertEquals(false, dart.invokeFromDart(CHANNEL, "isUploadingVideoFeed", true).result);
        assertEquals(0, api.feeds.size());

        // Clearing the recorded calls leaves only f3's events for the last-event check below.
        dart.sentToDart.clear();
        dart.invokeFromDart(CHANNEL, "takeOverVideoFeedPublishing", args("file_path", clip, "task_id", "f3", "signature", "sig",
                "publish_timeout", 1, "request_body", BODY));
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep lets publish_timeout 1 lapse before the check.
        Thread.sleep(20);
        // a caller about to publish finds the task timed out: it is cancelled
        assertEquals(false, dart.invokeFromDart(CHANNEL, "isUploadingVideoFeed", true).result);
        List<MethodCall> events = dart.methodCallsToDart(EVENTS);
        // The cancel is the last event sent for f3.
        MethodCall cancel = events.get(events.size() - 1);
        assertEquals("feed_publish_cancel", cancel.method);
        assertEquals("f3", cancel.argument("task_id"));
    }
}
