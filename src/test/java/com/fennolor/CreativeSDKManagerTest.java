/*
 * Drives the CreativeSDKManager singleton through its public calls and checks the JSON messages it
 * posts back, read by event id from UnityPlayer.sentMessages. Setup copies the bundled source.mp4
 * and writes generated PNG and PAG files into a temporary template tree, then registers it through
 * initGameTemplate, setupVideoPath and setupTemplateInfo before any preview or export. Preview
 * time moves only when the Robolectric main looper is advanced, while export results come from
 * another thread and are polled for. All tests share one manager, so several begin with
 * cleanSdkMemory and end with closeVideo.
 */
package com.fennolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.os.Looper;
import android.view.Surface;

import com.fennolor.player.CreativePlayManager;
import com.fennolor.utils.PathManager;
import com.tencent.tav.asset.Asset;
import com.tencent.tav.asset.URLAsset;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The template editor as the Unity side calls it, its answers read off the Unity stand-in. The
 * singleton keeps the EGL context once it is set, so the methods run in name order and the preview
 * test, which first checks the answer without one, comes before the export tests.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CreativeSDKManagerTest {

    /**
     * Template t1 with every effect type the tests use: opening and ending clips, a PAG effect,
     * two play effects, a sticker with text and image replacements, a zoom, a sound, a fading bgm
     * and a font. Each file-named element_id besides the font must exist under templates/t1, which
     * setUpTemplate provides.
     */
    private static final String TEMPLATE = "{\"template_id\":\"t1\",\"use_original_sound\":\"1\",\"effect_list\":["
            + "{\"effect_type\":\"opening\",\"element_id\":\"open.mp4\",\"type\":\"1\",\"start\":0,\"duration\":1000,\"part\":\"1\"},"
            + "{\"effect_type\":\"pageffect\",\"element_id\":\"fire.pag\",\"start\":0,\"duration\":1000,\"part\":\"1\"},"
            + "{\"effect_type\":\"play\",\"element_id\":\"0\",\"start\":2000,\"duration\":1000},"
            + "{\"effect_type\":\"play\",\"element_id\":\"1\",\"start\":4000,\"duration\":500,\"tempo\":2},"
            + "{\"effect_type\":\"sticker\",\"element_id\":\"star.pag\",\"start\":1000,\"duration\":2000,\"position\":{\"x\":0.3,\"y\":0.4},"
            + "\"scale\":{\"w\":0.5,\"h\":-1},\"part\":\"0\",\"extra\":{\"texts\":[{\"key\":0,\"value\":\"GG\"}],\"images\":[{\"key\":1,\"value\":\"face.png\"}]}},"
            + "{\"effect_type\":\"zoom\",\"element_id\":\"z\",\"start\":3000,\"duration\":1000,\"position\":{\"x\":0.5,\"y\":0.9},\"scale\":2,\"part\":\"0\"},"
            + "{\"effect_type\":\"ending\",\"element_id\":\"end.mp4\",\"part\":\"2\"},"
            + "{\"effect_type\":\"sound\",\"element_id\":\"hit.m4a\",\"start\":1500,\"duration\":500,\"part\":\"0\",\"volume\":0.8},"
            + "{\"effect_type\":\"bgm\",\"element_id\":\"bgm.m4a\",\"start\":0,\"duration\":-1,\"volume\":0.5,"
            + "\"trailoff\":\"1\",\"trailoff_duration\":1000,\"trailoff_endVolume\":0},"
            + "{\"effect_type\":\"font\",\"element_id\":\"font.ttf\"}]}";

    /**
     * A fresh directory for each test, deleted when the test ends, while the manager itself
     * carries over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * getInstance hands every test instance the same manager, so state set in one test, such as
     * the render context, is still there in later ones.
     */
    private final CreativeSDKManager sdk = CreativeSDKManager.getInstance();

    /**
     * Resolves source.mp4 relative to this class's package; the same four-second video serves as
     * game video, opening, ending and even the .m4a files.
     */
    private File copyVideo(File to) throws Exception {
        to.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("source.mp4")) {
            // REPLACE_EXISTING is needed because callers often pass a file that tmp.newFile has
            // already created empty.
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /**
     * Writes a black 64x32 RGB image, used as a tail image and as a sticker's replacement image.
     */
    private File png(File to) throws Exception {
        to.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", to);
        return to;
    }

    /**
     * Writes a four-byte file under a .pag name; no real PAG content is built.
     */
    private File pag(File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.write(to.toPath(), new byte[]{'P', 'A', 'G', 1});
        return to;
    }

    /** Template files laid out as the game downloads them, then the three setup calls. */
    private File setUpTemplate() throws Exception {
        // The folder name t1 must match template_id in TEMPLATE; the export directory is only
        // named here and returned so tests can compare it with the exported file's parent.
        File root = tmp.newFolder("templates");
        File dir = new File(root, "t1");
        copyVideo(new File(dir, "open.mp4"));
        copyVideo(new File(dir, "end.mp4"));
        copyVideo(new File(dir, "hit.m4a"));
        copyVideo(new File(dir, "bgm.m4a"));
        pag(new File(dir, "fire.pag"));
        pag(new File(dir, "star.pag"));
        png(new File(dir, "face.png"));
        File exportDir = new File(tmp.getRoot(), "export");
        sdk.initGameTemplate(root.getPath(), exportDir.getPath());
        // tmp.newFile creates an empty game.mp4 that copyVideo then overwrites.
        sdk.setupVideoPath(copyVideo(tmp.newFile("game.mp4")).getPath());
        sdk.setupTemplateInfo(TEMPLATE);
        return exportDir;
    }

    /**
     * Collects every recorded message for one event id, in the order sent, adding the receiver
     * method name under the key method.
     */
    private static List<JSONObject> messages(String eventId) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        // Locks the shared list because the exporter's thread may append to it while it is being
        // read.
        synchronized (UnityPlayer.sentMessages) {
            for (String line : UnityPlayer.sentMessages) {
                if (line.startsWith("CreativeMessageReceiver.")) {
                    // For a line such as CreativeMessageReceiver.onCreativeResult({...}), the JSON
                    // lies between the first '(' and the last ')', and the method name between the
                    // first '.' and that '('.
                    JSONObject message = new JSONObject(line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')));
                    message.put("method", line.substring(line.indexOf('.') + 1, line.indexOf('(')));
                    if (eventId.equals(message.getString("eventId"))) {
                        found.add(message);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the newest message for the event id, or null when there is none.
     */
    private static JSONObject last(String eventId) throws Exception {
        List<JSONObject> found = messages(eventId);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /** Waits for the exporter's thread to report. */
    private static JSONObject await(String eventId, int before) throws Exception {
        // Polls at most 300 times 50 ms, about 15 s, until the count exceeds the earlier one, so
        // an older message with the same id is not mistaken for the new answer; after a timeout it
        // still returns whatever is last.
        for (int i = 0; i < 300 && messages(eventId).size() <= before; i++) {
            Thread.sleep(50);
        }
        return last(eventId);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, running every task due within ms, which is what moves
        // preview playback forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void addTailVideoWithImageAndStickerTails() throws Exception {
        File video = copyVideo(tmp.newFile("game.mp4"));
        File out = tmp.newFolder("out");
        String image = png(tmp.newFile("tail.png")).getPath();
        String sticker = pag(tmp.newFile("tail.pag")).getPath();
        String face = png(tmp.newFile("face.png")).getPath();

        // Counting first lets await tell this call's answer from earlier ones.
        int before = messages("addTailVideoResult").size();
        // An image tail (type 1) of 3000 ms after the 4 s video gives EXPORT_DURATION 4000 + 3000
        // = 7000.0.
        sdk.addTailVideo(video.getPath(), "{\"duration\":3000,\"type\":\"1\",\"path\":\"" + image + "\",\"mergeVideoName\":\"a.mp4\"}", out.getPath());
        JSONObject result = await("addTailVideoResult", before);
        assertEquals("onCreativeResult", result.getString("method"));
        assertEquals("0", result.getString("retCode"));
        JSONObject extra = new JSONObject(result.getString("extraInfo"));
        assertEquals("7000.0", extra.getString("EXPORT_DURATION"));
        File merged = new File(out, "a.mp4");
        assertEquals(merged.getPath(), extra.getString("EXPORT_PATH"));
        assertEquals(String.valueOf(merged.length()), extra.getString("EXPORT_SIZE"));
        // The file itself must also last 7 s and keep the source's 1280 px width.
        assertEquals(7f, new URLAsset(merged.getPath()).getDuration().getTimeSeconds(), 0.01f);
        assertEquals(1280f, new URLAsset(merged.getPath()).getNaturalSize().width, 0f);

        before = messages("addTailVideoResult").size();
        // A PAG sticker tail (type 2) with text and image replacements: 4000 + 2000 = 6000.0.
        sdk.addTailVideo(video.getPath(), "{\"duration\":2000,\"type\":\"2\",\"path\":\"" + sticker + "\",\"mergeVideoName\":\"b.mp4\","
                + "\"extra\":{\"texts\":[{\"key\":0,\"value\":\"MVP\"}],\"images\":[{\"key\":1,\"value\":\"" + face + "\"}]}}", out.getPath());
        result = await("addTailVideoResult", before);
        assertEquals("0", result.getString("retCode"));
        extra = new JSONObject(result.getString("extraInfo"));
        assertEquals("6000.0", extra.getString("EXPORT_DURATION"));
        assertEquals(6f, new URLAsset(extra.getString("EXPORT_PATH")).getDuration().getTimeSeconds(), 0.01f);

        // Empty, duration-less and non-JSON configs each answer 2001; last is read at once without
        // await, so after the earlier success the answer must already be posted when addTailVideo
        // returns.
        sdk.addTailVideo(video.getPath(), "", out.getPath());
        assertEquals("2001", last("addTailVideoResult").getString("retCode"));
        sdk.addTailVideo(video.getPath(), "{\"type\":\"1\",\"path\":\"" + image + "\"}", out.getPath());
        assertEquals("2001", last("addTailVideoResult").getString("retCode"));
        sdk.addTailVideo(video.getPath(), "not json", out.getPath());
        assertEquals("2001", last("addTailVideoResult").getString("retCode"));
    }

    @Test
    public void openTAVLoggerProxyWritesTheSdkLogToItsFile() throws Exception {
        File logDir = tmp.newFolder("log");
        try {
            // Level 3 with the flag true turns the proxy on, writing into logDir, given with a
            // trailing separator.
            sdk.openTAVLoggerProxy(3, true, logDir.getPath() + File.separator);
            sdk.initGameTemplate(tmp.getRoot().getPath(), tmp.getRoot().getPath());
            // A missing video makes the asset log that it can't read the file, which must end up
            // in the log file.
            sdk.setupVideoPath(new File(tmp.getRoot(), "missing.mp4").getPath());
            // The log file is named after today's date in yyyy-MM-dd form.
            File log = new File(logDir, "log-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".log");
            String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
            assertTrue(text, text.contains("tav_URLAsset: can't read"));
        } finally {
            // Turned off in finally so later tests do not keep logging into a folder that is
            // deleted.
            sdk.openTAVLoggerProxy(3, false, "");
        }
    }

    /** The player renders its first frame, handing over its texture, after the manager let go. */
    @Test
    public void releasedPlayManagerIgnoresTheTextureOfItsPlayer() throws Exception {
        PathManager paths = new PathManager(tmp.getRoot().getPath(), tmp.getRoot().getPath());
        paths.setVideoPath(copyVideo(tmp.newFile("game.mp4")).getPath());
        // Read before the player exists, to show afterwards that the released manager changed
        // nothing.
        int textureId = sdk.getTextureId();
        CreativePlayManager manager = new CreativePlayManager(sdk);
        manager.initPlayer(EGL14.eglGetCurrentContext(), new Surface(new SurfaceTexture(1)), 1280, 720, false);
        // Released before templateBuild, so the player's first frame arrives only after the
        // manager has let go.
        manager.release();
        manager.templateBuild("", null, paths, "1", 1);
        manager.releasePlayer();
        assertEquals(textureId, sdk.getTextureId());
    }

    @Test
    public void startPreviewVideoNeedsTheRenderContextThenPlaysTheTemplate() throws Exception {
        setUpTemplate();
        // Without a shared render context the preview answers 1001 through onCreativeCallback.
        sdk.startPreviewVideo("t1", false, 1);
        JSONObject result = last("startPreviewResult");
        assertEquals("onCreativeCallback", result.getString("method"));
        assertEquals("1001", result.getString("retCode"));

        // Captures the current EGL context; the manager keeps it for every later test.
        sdk.setShareRenderContext();
        sdk.startPreviewVideo("t1", false, 1);
        result = last("startPreviewResult");
        assertEquals("0", result.getString("retCode"));
        // opening 1 s + game video 4 s with a 1 s freeze and 1 s played at 2x in 0.5 s + ending 4 s
        assertEquals("9500.0", new JSONObject(result.getString("extraInfo")).getString("duration"));
        assertTrue(sdk.getTextureId() > 0);
        assertTrue(sdk.isPlaying());

        idle(1000);
        // After 1000 ms of looper time, playback must sit above 900 and at most 1000 ms, leaving a
        // frame's slack.
        assertTrue(sdk.getCurrentPlayingTime() > 900 && sdk.getCurrentPlayingTime() <= 1000);
        // The total play time equals the 9500 ms the preview reported.
        assertEquals(9500, sdk.getPlayTime());

        sdk.pauseVideo();
        assertFalse(sdk.isPlaying());
        long paused = sdk.getCurrentPlayingTime();
        // With playback paused, advancing the looper must leave the position unchanged.
        idle(1000);
        assertEquals(paused, sdk.getCurrentPlayingTime());

        // Seeking to 8000 leaves 1500 ms, and reaching it must not yet send playToEnd.
        sdk.seekVideo(8000);
        assertEquals(8000, sdk.getCurrentPlayingTime());
        assertTrue(messages("playToEnd").isEmpty());
        sdk.continueVideo();
        // 2000 ms is more than the 1500 ms left, so playback stops at exactly 9500 and reports
        // playToEnd.
        idle(2000);
        assertEquals(9500, sdk.getCurrentPlayingTime());
        assertEquals("onCreativeCallback", last("playToEnd").getString("method"));
        assertFalse(sdk.isPlaying());

        sdk.closeVideo();
        // After closeVideo, continueVideo must not start playback again.
        sdk.continueVideo();
        assertFalse(sdk.isPlaying());
    }

    @Test
    public void startPreviewVideoThenCancelExportReports2004() throws Exception {
        sdk.cleanSdkMemory();
        File exportDir = setUpTemplate();
        sdk.setShareRenderContext();
        sdk.startPreviewVideo("t1", true, 1);
        int before = messages("exportVideoResult").size();
        // Cancelling right after export starts makes the exporter's thread answer 2004 with reason
        // "user cancel".
        sdk.exportVideo();
        sdk.cancelExport();
        JSONObject result = await("exportVideoResult", before);
        assertEquals("2004", result.getString("retCode"));
        assertEquals("user cancel", new JSONObject(result.getString("extraInfo")).getString("reason"));

        // exporting again after the cancel writes and reports the new file
        before = messages("exportVideoResult").size();
        sdk.exportVideo();
        result = await("exportVideoResult", before);
        assertEquals("0", result.getString("retCode"));
        assertTrue(new File(new JSONObject(result.getString("extraInfo")).getString("EXPORT_PATH")).isFile());
        sdk.closeVideo();
    }

    @Test
    public void startPreviewVideoThenExportVideoWritesTheComposition() throws Exception {
        sdk.cleanSdkMemory();
        File exportDir = setUpTemplate();
        // Set before the preview; the bitrate is checked later through the file size.
        sdk.setBitRate(2000);
        sdk.setShareRenderContext();
        sdk.startPreviewVideo("t1", true, 1);
        int before = messages("exportVideoResult").size();
        int progressBefore = messages("exportVideoProgress").size();
        sdk.exportVideo();
        JSONObject result = await("exportVideoResult", before);
        assertEquals("onCreativeResult", result.getString("method"));
        assertEquals("0", result.getString("retCode"));
        // Progress messages must arrive between the start and the result.
        assertTrue(messages("exportVideoProgress").size() > progressBefore);
        assertNotNull(last("exportVideoStart"));

        JSONObject extra = new JSONObject(result.getString("extraInfo"));
        File exported = new File(extra.getString("EXPORT_PATH"));
        assertEquals(exportDir, exported.getParentFile());
        // The file is named by fourteen digits and .mp4, in the export directory set up earlier.
        assertTrue(exported.getName().matches("\\d{14}\\.mp4"));
        assertEquals(String.valueOf(exported.length()), extra.getString("EXPORT_SIZE"));
        URLAsset asset = new URLAsset(exported.getPath());
        assertEquals(9.5f, asset.getDuration().getTimeSeconds(), 0.01f);
        assertEquals(720f, asset.getNaturalSize().height, 0f);
        // Original sound, the sound effect and the bgm end up in a single audio track.
        assertEquals(1, asset.numberOfTracks(Asset.MEDIA_TYPE_AUDIO));
        // 2000 kbps over 9.5 s
        assertTrue(exported.length() > 2000 * 1000 / 8 * 9.5);
        sdk.closeVideo();
    }

    /** Each preview build reads the sticker's replacement image; no file stays open after it. */
    @Test
    public void stickerImagesAreClosedAfterEachPreview() throws Exception {
        sdk.cleanSdkMemory();
        setUpTemplate();
        sdk.setShareRenderContext();
        // Each entry under /proc/self/fd is a descriptor this process holds open.
        File fds = new File("/proc/self/fd");
        int open = fds.list().length;
        for (int i = 0; i < 20; i++) {
            sdk.startPreviewVideo("t1", false, 1);
        }
        // Twenty builds leaking one file each would add about 20 entries; the limit of 10 leaves
        // room for other descriptors.
        assertTrue(fds.list().length - open < 10);
        sdk.closeVideo();
    }

    /** A template previewed after another was set up is built with its own use_original_sound. */
    @Test
    public void templatesKeepTheirOwnSoundSetting() throws Exception {
        sdk.cleanSdkMemory();
        setUpTemplate();
        // A minimal template with only a font, its id and sound flag filled in by format.
        String plain = "{\"template_id\":\"%s\",\"use_original_sound\":\"%s\",\"effect_list\":[{\"effect_type\":\"font\",\"element_id\":\"font.ttf\"}]}";
        sdk.setupTemplateInfo(String.format(plain, "withSound", "1"));
        // The muted template with flag 2 is set up last, so a shared setting would hold 2 when
        // withSound is built.
        sdk.setupTemplateInfo(String.format(plain, "muted", "2"));
        sdk.setShareRenderContext();
        // Cleared so that entry 0 for the tag is the first line written by this build.
        ShadowLog.clear();
        sdk.startPreviewVideo("withSound", false, 1);
        // the build's own account of the sound flag it used
        assertEquals("TEMPLATEADAPTER templatemute  1", ShadowLog.getLogsForTag("TemplateAdapter").get(0).msg);
        sdk.closeVideo();
    }
}
