/*
 * Runs GLPlatform's Douyin share end to end under Robolectric, with a fake installed Douyin
 * package, a local media server for remote images, and the entry activity that the Douyin app's
 * answer starts. Every outcome is read from the last message sent to UnityPlayer, a
 * RootScripts.OnSharePluginResult call carrying a code and message. Each test therefore reads
 * results in the order it shares.
 */
package com.peldavio.douyin.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.bytedance.sdk.open.aweme.share.Share;
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;
import com.peldavio.core.GLConfigManager;
import com.peldavio.core.GLPlatform;
import com.peldavio.douyin.douyinapi.DouYinEntryActivity;
import com.peldavio.tools.GLMediaDownloadWrapperTest;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DouyinShareTest {

    private static final String APP_ID = "YOUR_DOUYIN_APP_ID";

    private Activity activity;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets new app folders, while FileProvider keeps the roots it saw first for the
        // whole process: start from none, as a new process would.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A package under Douyin's name is enough for the share to treat the app as installed; the
        // last test removes it to get code 11.
        PackageInfo douyin = new PackageInfo();
        douyin.packageName = DouYinOpenApi.DOUYIN_PACKAGE;
        shadowOf(activity.getPackageManager()).installPackage(douyin);
        // An empty config leaves the share module on; the last test turns it off with GLShare
        // false.
        GLConfigManager.updateConfig(APP_ID, "{}");
        GLPlatform.init(activity);
        // sentMessages is static, so messages from an earlier test would otherwise be read by
        // lastResult.
        UnityPlayer.sentMessages.clear();
        server = GLMediaDownloadWrapperTest.startMediaServer();
    }

    @After
    public void tearDown() {
        // Stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Writes the file's own name as its content, so a copy can be told apart by its bytes.
     */
    private File localFile(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String lastResult() {
        // Throws when nothing has been sent since setUp.
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    /** Starts the entry activity the Douyin app answered, as the system would from the manifest. */
    private void deliverAnswer(Intent answer) {
        // Resolving through the package manager proves the manifest routes the answer to an entry
        // whose target is DouYinEntryActivity; idling the main looper then runs what it posted
        // before the result is read.
        ResolveInfo entry = activity.getPackageManager().resolveActivity(answer, 0);
        assertEquals(DouYinEntryActivity.class.getName(), entry.activityInfo.targetActivity);
        Robolectric.buildActivity(DouYinEntryActivity.class, answer).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void imageShareDownloadsTheMediaAndReportsSuccess() throws Exception {
        File local = localFile(activity.getFilesDir(), "local.png");
        String remote = GLMediaDownloadWrapperTest.url(server, "/media/remote.png");

        // Type 3 shares images: the sixth argument is a comma-separated media list, here a local
        // file and a URL, and the shareId option comes back as the answer's state.
        GLPlatform.share(3, "title", "text", "", "", local.getPath() + "," + remote, "", "{\"imageAlbumMode\":true,\"shareId\":\"s1\"}");

        // With a URL in the list, both media end up in the download cache, the remote one holding
        // the server's "bytes of" body.
        File cache = new File(activity.getCacheDir(), "GLDownloadedMedia");
        assertEquals("bytes of /media/remote.png", new String(Files.readAllBytes(new File(cache, "remote.png").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(cache, "local.png").isFile());
        Intent answer = shadowOf(activity).getNextStartedActivity();
        assertEquals("s1", answer.getStringExtra(Share.EXTRA_STATE));
        deliverAnswer(answer);
        assertEquals("RootScripts.OnSharePluginResult({\"code\":0,\"msg\":\"share success\"})", lastResult());
    }

    @Test
    public void videoShareReportsSuccess() throws Exception {
        File video = localFile(activity.getExternalFilesDir(null), "clip.mp4");

        // Type 4 shares a video, whose path is the seventh argument.
        GLPlatform.share(4, "title", "", "", "", "", video.getPath(), "{\"landedPageType\":2}");

        deliverAnswer(shadowOf(activity).getNextStartedActivity());
        assertEquals("RootScripts.OnSharePluginResult({\"code\":0,\"msg\":\"share success\"})", lastResult());
    }

    @Test
    public void cancelAndDouyinErrorsAreReported() {
        // A missing video file is reported as code 9; the cancel and error answers below are built
        // by hand and sent to the entry alias by class name.
        GLPlatform.share(4, "title", "", "", "", "", "/no/such/clip.mp4", "{}");
        assertEquals("RootScripts.OnSharePluginResult({\"code\":9,\"msg\":\"missing required paramters\"})", lastResult());

        Share.Response cancel = new Share.Response();
        cancel.errorCode = Share.Response.ERROR_CANCEL;
        deliverAnswer(new Intent().setClassName(activity, "com.tencent.lolm.douyinapi.DouYinEntryActivity").putExtras(cancel.toBundle()));
        assertEquals("RootScripts.OnSharePluginResult({\"code\":2,\"msg\":\"share cancel\"})", lastResult());

        GLPlatform.share(4, "title", "", "", "", "", "/no/such/clip.mp4", "{}");
        Share.Response error = new Share.Response();
        // Douyin's own error code and message are passed on unchanged, here −7 and "publish
        // failed".
        error.errorCode = -7;
        error.errorMsg = "publish failed";
        deliverAnswer(new Intent().setClassName(activity, "com.tencent.lolm.douyinapi.DouYinEntryActivity").putExtras(error.toBundle()));
        assertEquals("RootScripts.OnSharePluginResult({\"code\":-7,\"msg\":\"publish failed\"})", lastResult());
    }

    @Test
    public void aFailingDownloadReportsMediaError() {
        // The server answers 404 outside /media/, so the download fails, code 9 is reported and no
        // activity is started.
        GLPlatform.share(3, "title", "", "", "", GLMediaDownloadWrapperTest.url(server, "/gone.png"), "", "{}");

        assertEquals("RootScripts.OnSharePluginResult({\"code\":9,\"msg\":\"Failed to download one or more media\"})", lastResult());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void stayingInDouyinReportsTheBroadcastResult() throws Exception {
        File video = localFile(activity.getCacheDir(), "clip.mp4");
        GLPlatform.share(4, "title", "", "", "", "", video.getPath(), "{}");

        // The stay-in-app broadcast is limited to this package; the reported code and message come
        // from its extras once the looper is idled.
        activity.sendBroadcast(new Intent("com.bytedance.sdk.open.douyin.STAY_IN_DOUYIN").setPackage(activity.getPackageName())
                .putExtra(Share.EXTRA_ERROR_CODE, 0).putExtra(Share.EXTRA_ERROR_MSG, "stayed in Douyin"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("RootScripts.OnSharePluginResult({\"code\":0,\"msg\":\"stayed in Douyin\"})", lastResult());
    }

    @Test
    public void switchedOffMissingAppAndNoActivityAreReported() throws Exception {
        // Each case changes one thing and restores it before the next, so each code comes from
        // that check alone: switched off 10, app removed 11, init with null 9999.
        GLConfigManager.updateConfig(APP_ID, "{\"GLShare\":false}");
        GLPlatform.share(4, "title", "", "", "", "", "/a.mp4", "{}");
        assertEquals("RootScripts.OnSharePluginResult({\"code\":10,\"msg\":\"Douyin Send module is disabled, please contact the developer and config\"})", lastResult());
        GLConfigManager.updateConfig(APP_ID, "{}");

        shadowOf(activity.getPackageManager()).removePackage(DouYinOpenApi.DOUYIN_PACKAGE);
        GLPlatform.share(4, "title", "", "", "", "", "/a.mp4", "{}");
        assertEquals("RootScripts.OnSharePluginResult({\"code\":11,\"msg\":\"Douyin app is not installed\"})", lastResult());

        GLPlatform.init(null);
        GLPlatform.share(4, "title", "", "", "", "", "/a.mp4", "{}");
        assertEquals("RootScripts.OnSharePluginResult({\"code\":9999,\"msg\":\"Douyin Api not initialized.\"})", lastResult());
    }
}
