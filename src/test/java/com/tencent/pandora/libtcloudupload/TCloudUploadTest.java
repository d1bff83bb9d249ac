/*
 * Uploads files from a temporary folder to a VodUploadServer through TCloudUpload's static API. It
 * then checks what comes back in UnityPlayer.sentMessages, where each report is kept as a call
 * string: a receiver method name, its argument and ")". EnableUnitySendMessage picks the route:
 * JSON objects to the Unity receiver, or comma-separated arguments to the native post. Uploads
 * finish asynchronously, so waitFor polls the recorded messages and idles the main looper in
 * between. In a session, 900100 events carry progress and 900101 the final result.
 */
package com.tencent.pandora.libtcloudupload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tencent.pandora.libtcloudupload.server.VodUploadServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The upload bridge as the Unity side calls it, against the stand-in upload server. */
@RunWith(RobolectricTestRunner.class)
public class TCloudUploadTest {
    /**
     * A Unity report is recorded as this prefix, the JSON argument and a closing ")"; messages
     * cuts both ends off so the rest parses as JSON.
     */
    private static final String UNITY = "TCUploadMessageReceiver.onTCUploadResult(";
    private static final String NATIVE = "TCloudUploadNative.nativePostUploadEvent(";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private VodUploadServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, storing uploads in a fresh folder; server.host() is what
        // PrepareUpload then targets.
        server = new VodUploadServer(0, tmp.newFolder("server"));
        // sentMessages is static and outlives a test, so it is emptied before this test's session
        // ids and events are searched for.
        UnityPlayer.sentMessages.clear();
        // The global init runs first with the application context; only then is the uploader
        // pointed at this test's server.
        TCloudUpload.InitGlobalUpload(RuntimeEnvironment.getApplication());
        TCloudUpload.PrepareUpload(server.host());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void videoUploadReportsProgressThenUrlsToUnity() throws Exception {
        // 300 000 random bytes, seeded by the size, so the byte-for-byte compare of the download
        // proves the whole file arrived unchanged.
        byte[] video = file("clip.mp4", 300_000);
        byte[] cover = file("cover.png", 1_000);
        TCloudUpload.EnableUnitySendMessage(true);

        // The returned id is the session id echoed in every report; the last argument becomes the
        // file name at the end of videoURL.
        int id = TCloudUpload.UploadVideoFile("sig", path("clip.mp4"), path("cover.png"), false, false, "my.mp4");

        JSONObject finish = new JSONObject(waitFor(UNITY, "\"uploadEvent\":\"900101\""));
        assertEquals(String.valueOf(id), finish.getString("sessionId"));
        // In the 900101 report the progress field holds the result code: "0" on success, and
        // non-zero in the missing-file case.
        assertEquals("0", finish.getString("progress"));
        // resultMsg is a JSON object carried as a string inside the report, so it is parsed a
        // second time.
        JSONObject result = new JSONObject(finish.getString("resultMsg"));
        assertTrue(result.getString("videoURL").endsWith("/my.mp4"));
        assertArrayEquals(video, fetch(result.getString("videoURL")));
        assertArrayEquals(cover, fetch(result.getString("coverURL")));
        List<String> progress = messages(UNITY, "\"uploadEvent\":\"900100\"");
        assertFalse(progress.isEmpty());
        // Progress reports precede the finish, and the last of them reads 100.
        assertTrue(progress.get(progress.size() - 1).contains("\"progress\":\"100\""));
    }

    @Test
    public void mediaUploadGoesToTheNativeSide() throws Exception {
        byte[] media = file("voice.aac", 5_000);
        TCloudUpload.EnableUnitySendMessage(false);

        int id = TCloudUpload.UploadMediaFile("sig", path("voice.aac"), false, false, null);

        // The native form is "event,session,progress,json", so this part matches the successful
        // finish of this session, and the result JSON starts at the first '{'.
        String finish = waitFor(NATIVE, "900101," + id + ",0,");
        JSONObject result = new JSONObject(finish.substring(finish.indexOf('{')));
        assertArrayEquals(media, fetch(result.getString("mediaURL")));
        // Exactly one 100-percent progress call reaches native for this 5 000-byte file.
        assertEquals(1, messages(NATIVE, "900100," + id + ",100,").size());
        // With Unity sending off, nothing at all is recorded for the receiver; the empty part
        // matches every message.
        assertTrue(messages(UNITY, "").isEmpty());
    }

    @Test
    public void missingFileEndsInAnErrorEvent() throws Exception {
        TCloudUpload.EnableUnitySendMessage(true);

        // An empty cover path means no cover is uploaded.
        int id = TCloudUpload.UploadVideoFile("sig", path("none.mp4"), "", false, false, "none.mp4");

        // There is no wait here: the error report is already recorded when UploadVideoFile
        // returns, otherwise get(0) would throw.
        JSONObject finish = new JSONObject(messages(UNITY, "\"uploadEvent\":\"900101\"").get(0));
        assertEquals(String.valueOf(id), finish.getString("sessionId"));
        assertTrue(Integer.parseInt(finish.getString("progress")) != 0);
    }

    @Test
    public void stopUploadCancelsTheSession() throws Exception {
        file("big.mp4", 4_000_000);
        TCloudUpload.EnableUnitySendMessage(true);

        int id = TCloudUpload.UploadVideoFile("sig", path("big.mp4"), "", false, false, "big.mp4");
        TCloudUpload.StopUpload(id);
        // For 1.5 s the main looper is idled so late reports can land; after a stop none may
        // arrive, not even an error event.
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        assertTrue(messages(UNITY, "").isEmpty());
    }

    private byte[] file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(tmp.getRoot(), name).toPath(), data);
        return data;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /** The messages Unity got that start with prefix and contain part, with the prefix taken off. */
    private static List<String> messages(String prefix, String part) {
        List<String> found = new ArrayList<>();
        synchronized (UnityPlayer.sentMessages) {
            for (String m : UnityPlayer.sentMessages) {
                if (m.startsWith(prefix) && m.contains(part)) {
                    // Strips the prefix and the trailing ")", so a Unity entry becomes bare JSON
                    // and a native one its comma-separated arguments.
                    found.add(m.substring(prefix.length(), m.length() - 1));
                }
            }
        }
        return found;
    }

    /**
     * Returns the first match. Each round idles the main looper, since reports may be posted to
     * it, then sleeps 20 ms, for up to 10 s.
     */
    private static String waitFor(String prefix, String part) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = messages(prefix, part);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            Thread.sleep(20);
        }
        // Listing every message on time-out shows which events did arrive.
        throw new AssertionError("no message " + prefix + " " + part + " in " + UnityPlayer.sentMessages);
    }

    /**
     * Downloads the whole body the server serves at that URL, for byte comparison with what was
     * uploaded.
     */
    private static byte[] fetch(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = new URL(url).openStream()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }
}
