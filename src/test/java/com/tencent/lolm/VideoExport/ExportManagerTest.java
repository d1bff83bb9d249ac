/*
 * Exercises ExportManager's static export entry points on an mp4 copied from a test resource and
 * on plain PNGs. The exported file's duration and size are checked with URLAsset. The export
 * answers through UnityPlayer.sentMessages from another thread. count() marks where a call's
 * messages begin, and callback() polls past that mark for the RootScripts.OnVideoExportCallback
 * result.
 */
package com.tencent.lolm.VideoExport;

import static org.junit.Assert.assertEquals;

import com.tencent.tav.asset.URLAsset;
import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The shell's video export as the Unity side calls its statics, its answers read off the Unity
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String video() throws Exception {
        // TemporaryFolder.newFile fails when the name already exists, so video() can be called
        // only once per test.
        File to = tmp.newFile("game.mp4");
        try (InputStream in = getClass().getResourceAsStream("/com/fennolor/source.mp4")) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to.getPath();
    }

    private String png(String name) throws Exception {
        File to = tmp.newFile(name);
        // Writes a black 64×32 RGB PNG, used as the mark and the opening and ending images.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", to);
        return to.getPath();
    }

    private static int count() {
        // Reads the list under its own monitor, as callback() does, because messages arrive from
        // the exporter's thread.
        synchronized (UnityPlayer.sentMessages) {
            return UnityPlayer.sentMessages.size();
        }
    }

    /** The next export callback sent after the first {@code before} messages, waiting for the exporter's thread. */
    private static String callback(int before) throws Exception {
        // Polls up to 300 times at 50 ms each, about 15 s. It then returns null, which fails the
        // caller's assertEquals.
        for (int i = 0; i < 300; i++) {
            synchronized (UnityPlayer.sentMessages) {
                for (String line : UnityPlayer.sentMessages.subList(before, UnityPlayer.sentMessages.size())) {
                    if (line.startsWith("RootScripts.OnVideoExportCallback(")) {
                        // Returns the text between the first '(' and the final ')'. For example,
                        // RootScripts.OnVideoExportCallback(Success:1.0) gives Success:1.0.
                        return line.substring(line.indexOf('(') + 1, line.length() - 1);
                    }
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void exportVideoWritesTheVideoAtTheOutputSize() throws Exception {
        String save = new File(tmp.getRoot(), "out.mp4").getPath();
        // The output size is set before the export starts. The result must measure exactly
        // 1280×592 and last 4 s.
        ExportManager.SetExportVideoOutputSize(1280, 592);
        int before = count();
        ExportManager.ExportVideo(video(), png("mark.png"), save);
        assertEquals("Success:1.0", callback(before));
        URLAsset exported = new URLAsset(save);
        assertEquals(4f, exported.getDuration().getTimeSeconds(), 0.01f);
        assertEquals(1280f, exported.getNaturalSize().width, 0f);
        assertEquals(592f, exported.getNaturalSize().height, 0f);
    }

    @Test
    public void exportVideoWithOpeningAndEndingAddsTheirLengths() throws Exception {
        String save = new File(tmp.getRoot(), "out.mp4").getPath();
        int before = count();
        // The opening of 1000 ms and the ending of 2500 ms add to the 4 s video: 4 + 1 + 2.5 = 7.5
        // s.
        ExportManager.ExportVideoWithOpeningAndEnding(video(), png("mark.png"), png("start.png"), 1000, png("end.png"), 2500, save);
        assertEquals("Success:1.0", callback(before));
        assertEquals(7.5f, new URLAsset(save).getDuration().getTimeSeconds(), 0.01f);
    }

    @Test
    public void cancelExportAndBadInputAreReported() throws Exception {
        String save = new File(tmp.getRoot(), "out.mp4").getPath();
        String video = video();
        int before = count();
        ExportManager.ExportVideo(video, png("mark.png"), save);
        // Cancelling right after the start must produce Cancel:1.0 as this export's first
        // callback.
        ExportManager.CancelExport();
        assertEquals("Cancel:1.0", callback(before));

        before = count();
        // A source path that was never created yields Error:1.0. A new mark file name is needed
        // because mark.png already exists in the folder.
        ExportManager.ExportVideo(new File(tmp.getRoot(), "none.mp4").getPath(), png("mark2.png"), save);
        assertEquals("Error:1.0", callback(before));
    }
}
