package com.peldavio.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GLMediaDownloadWrapperTest {

    private Activity activity;
    private HttpServer server;
    /**
     * What the listener received: paths from onAllMediaDownloaded, and the failure and extension
     * messages, which stay null until their callback runs.
     */
    private final List<String> downloaded = new ArrayList<>();
    private String failure;
    private String needExtension;

    private final GLMediaDownloadWrapper.OnMediaDownloadListener listener = new GLMediaDownloadWrapper.OnMediaDownloadListener() {
        @Override
        public void onAllMediaDownloaded(List<String> urls) {
            downloaded.addAll(urls);
        }

        @Override
        public void onMediaDownloadFailed(String error) {
            failure = error;
        }

        @Override
        public void onNeedDownloadExtension(String message) {
            needExtension = message;
        }
    };

    /** A media server on this machine: /media/<name> answers the name's bytes, anything else 404. */
    public static HttpServer startMediaServer() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back from the running server.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every answer, a 404 too, carries "bytes of " and the path, so a downloaded file
            // shows its URL: /media/remote.png gives "bytes of /media/remote.png".
            byte[] body = ("bytes of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.startsWith("/media/") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        server = startMediaServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void localPathsComeBackUnchanged() throws Exception {
        File image = new File(activity.getFilesDir(), "local.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        String[] paths = {image.getPath(), "/no/such/file.mp4"};

        // With no URL among the paths, the list comes back as given, even a path to no file, and
        // nothing is copied into GLDownloadedMedia.
        GLMediaDownloadWrapper.download(activity, paths, listener);

        assertEquals(Arrays.asList(paths), downloaded);
        assertFalse(new File(activity.getCacheDir(), "GLDownloadedMedia/local.png").exists());
    }

    @Test
    public void urlsAreDownloadedAndLocalFilesCopiedIntoTheCache() throws Exception {
        File image = new File(activity.getFilesDir(), "local.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});

        // Once a URL is present, local files are copied into the cache too, and the result keeps
        // the input order.
        GLMediaDownloadWrapper.download(activity, new String[]{image.getPath(), url(server, "/media/remote.png")}, listener);

        File cache = new File(activity.getCacheDir(), "GLDownloadedMedia");
        assertEquals(Arrays.asList(new File(cache, "local.png").getPath(), new File(cache, "remote.png").getPath()), downloaded);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(cache, "local.png").toPath()));
        assertEquals("bytes of /media/remote.png", new String(Files.readAllBytes(new File(cache, "remote.png").toPath()), StandardCharsets.UTF_8));
        assertNull(failure);
    }

    @Test
    public void aFailingUrlReportsTheFailure() {
        GLMediaDownloadWrapper.download(activity, new String[]{url(server, "/missing/remote.png")}, listener);

        // A 404 brings only the failure callback: no list and no extension request.
        assertEquals("Failed to download one or more media", failure);
        assertEquals(0, downloaded.size());
        assertNull(needExtension);
    }

    /** Same-named media each get their own cache file, and a file already in the cache stays whole. */
    @Test
    public void cacheFilesAreNeitherSharedNorWiped() throws Exception {
        // Two URLs both ending in clip.mp4 must land in two files, each holding its own server
        // body.
        GLMediaDownloadWrapper.download(activity, new String[]{url(server, "/media/a/clip.mp4"), url(server, "/media/b/clip.mp4")}, listener);
        assertEquals(2, downloaded.size());
        assertEquals("bytes of /media/a/clip.mp4", new String(Files.readAllBytes(new File(downloaded.get(0)).toPath()), StandardCharsets.UTF_8));
        assertEquals("bytes of /media/b/clip.mp4", new String(Files.readAllBytes(new File(downloaded.get(1)).toPath()), StandardCharsets.UTF_8));

        String cached = downloaded.get(0);
        downloaded.clear();
        // A path already in the cache is handed back as it is, and its contents are not
        // overwritten while the other medium downloads.
        GLMediaDownloadWrapper.download(activity, new String[]{cached, url(server, "/media/remote.png")}, listener);
        assertEquals(cached, downloaded.get(0));
        assertEquals("bytes of /media/a/clip.mp4", new String(Files.readAllBytes(new File(cached).toPath()), StandardCharsets.UTF_8));
        assertNull(failure);
    }
}
