/*
 * Calls TVKit's static entry points against a local VideoCgiServer serving one video, v001, with a
 * PxAuthAPI licence issued for auth key "auth-1" and secret "secret-1". Replies show as log lines
 * under tag "pxtv". The single instance logs "event <vid> <url or error>" and numbered ones log
 * "event2 <vid> <url or error> <delegate>". nextEvent returns each of these once. setUp and
 * tearDown set and undo the CGI property, the licence and TVKit's static context, since these are
 * process-wide and would otherwise carry into the next test.
 */
package com.tencent.pixui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pixui.pxauth.PxAuthAPI;
import com.tencent.lolm.lgame;
import com.tencent.qqlive.tvkplayer.cgi.VideoCgiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** TVKit called as the native PixUI side calls it; what it posts back shows in the libpxtv stand-in's log. */
@RunWith(RobolectricTestRunner.class)
public class TVKitTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private VideoCgiServer server;
    /**
     * Index of the next unread pxtv log item; nextEvent advances it so no event is returned twice.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        // the video CGI with one video, and the app's licence (its own auth and secret keys)
        File videos = tmp.newFolder("videos");
        // The file name gives the vid v001, and its bytes are what the URL handed back must serve.
        Files.write(new File(videos, "v001.mp4").toPath(), "video-bytes".getBytes(StandardCharsets.UTF_8));
        server = new VideoCgiServer(0, videos);
        // The CGI address goes in through this system property, which is cleared again after each
        // test.
        System.setProperty("tvk.cgi.url", server.cgiUrl());
        PxAuthAPI.issueLicence("auth-1", "secret-1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("tvk.cgi.url");
        // Issuing with the auth key alone withdraws the licence, so a later init with "auth-1"
        // fails.
        PxAuthAPI.issueLicence("auth-1");
        // Clearing the static context means a test that sets none must get one from its activity.
        TVKit.setContext(null);
    }

    private String nextEvent() throws InterruptedException {
        // 500 rounds of 20 ms allow about 10 s for a reply, which may be posted to the main looper
        // from elsewhere.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("pxtv");
            if (logs.size() > seen) return logs.get(seen++).msg;
            Thread.sleep(20);
        }
        throw new AssertionError("nothing posted to native");
    }

    private static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void urlOfAKnownVidAndErrorOfAnUnknownOneArePostedOnTheMainLooper() throws Exception {
        TVKit.setContext(RuntimeEnvironment.getApplication());
        // init returns 0 only for an auth key with a live licence; made-up or withdrawn keys give
        // -1.
        assertEquals(0, TVKit.pixuitvkit_init("auth-1"));
        TVKit.create_pixuitvkit_instance("appkey", 10201, "v1000", "qimei-1", "secret-1");
        // The secret key is read back from the instance; it comes back empty when the instance has
        // no video manager.
        assertEquals("secret-1", TVKit.pixuitvkit_getsecretkey());

        TVKit.pixuitvkit_geturl("v001", "shd", 0);
        String[] event = nextEvent().split(" ");
        assertEquals("event", event[0]);
        assertEquals("v001", event[1]);
        // Three words mean the event was posted on the main thread; otherwise a "(not on main
        // thread)" mark would be appended.
        assertEquals(3, event.length); // no "(not on main thread)" mark
        assertEquals("video-bytes", fetch(event[2]));

        TVKit.pixuitvkit_geturl("v999", "shd", 0);
        // An unknown vid still yields an event, with onGetVodInfoFailed in place of the URL.
        assertEquals("event v999 onGetVodInfoFailed", nextEvent());

        TVKit.destroy_pixuitvkit_instance();
        TVKit.pixuitvkit_geturl("v001", "shd", 0);
        // After destroy, geturl still answers, reporting the null instance instead of a URL.
        assertEquals("event v001 geturl failed, TVKit is null", nextEvent());
    }

    @Test
    public void numberedInstanceOfTheGameActivityPostsToItsDelegateUntilDestroyed() throws Exception {
        // no preset context: the game's activity (Unity's current one) gives it
        Robolectric.buildActivity(lgame.class).setup();
        // No context was set, so TVKit must get one through the lgame activity started above; init
        // still needs the live licence.
        assertEquals(0, TVKit.pixuitvkit_init("auth-1"));
        int id = TVKit.create_pixuitvkit_instance_v2("appkey", 10201, "v1000", "qimei-1", "secret-1");
        // Delegate 77 set here comes back as the fourth word of every event2 of this instance.
        assertTrue(TVKit.pixuitvkit_set_delegate_v2(77L, id));
        assertEquals("secret-1", TVKit.pixuitvkit_getsecretkey_v2(id));

        assertTrue(TVKit.pixuitvkit_geturl_v2("v001", "shd", 0, id));
        String[] event = nextEvent().split(" ");
        assertEquals("event2", event[0]);
        assertEquals("v001", event[1]);
        assertEquals("77", event[3]);
        assertEquals(4, event.length);
        assertEquals("video-bytes", fetch(event[2]));

        assertTrue(TVKit.destroy_pixuitvkit_instance_v2(id));
        // A second destroy of the same id returns false; the id then answers geturl with false and
        // the secret key with "".
        assertFalse(TVKit.destroy_pixuitvkit_instance_v2(id));
        assertFalse(TVKit.pixuitvkit_geturl_v2("v001", "shd", 0, id));
        assertEquals("", TVKit.pixuitvkit_getsecretkey_v2(id));
    }

    @Test
    public void lookupsAreRefusedBeforeAuthPassesOrWithoutQimei() throws Exception {
        TVKit.setContext(RuntimeEnvironment.getApplication());
        // An unknown key fails init, yet the instance is still created and its geturl reports
        // failed auth instead of a URL.
        assertEquals(-1, TVKit.pixuitvkit_init("made-up"));
        TVKit.create_pixuitvkit_instance("appkey", 10201, "v1000", "qimei-1", "secret-1");
        TVKit.pixuitvkit_geturl("v001", "shd", 0);
        assertEquals("event v001 pxa_verify_auth failed", nextEvent());

        int id = TVKit.create_pixuitvkit_instance_v2("appkey", 10201, "v1000", "qimei-1", "secret-1");
        TVKit.pixuitvkit_set_delegate_v2(5L, id);
        // The numbered geturl returns false on failed auth but still posts an event ending with
        // delegate 5.
        assertFalse(TVKit.pixuitvkit_geturl_v2("v001", "shd", 0, id));
        assertEquals("event2 v001 pxa_verify_auth failed 5", nextEvent());

        // licence withdrawn: not even the once-issued key passes
        PxAuthAPI.issueLicence("auth-1");
        assertEquals(-1, TVKit.pixuitvkit_init("auth-1"));

        // an empty QIMEI leaves the video manager unset
        TVKit.create_pixuitvkit_instance("appkey", 10201, "v1000", "", "secret-1");
        // Without a video manager the secret key reads back empty and geturl names InitTVideoMgr
        // as the failure.
        assertEquals("", TVKit.pixuitvkit_getsecretkey());
        TVKit.pixuitvkit_geturl("v001", "shd", 0);
        assertEquals("event v001 geturl failed, InitTVideoMgr failed", nextEvent());
        // The numbered instance made above is destroyed so it does not outlive this test.
        TVKit.destroy_pixuitvkit_instance_v2(id);
    }
}
