/*
 * Tests lgame's Weibo sharing as Unity drives it, through initWBSdk, isWBAppInstalled and
 * onShareToWB. The Weibo app is installed as a bare PackageInfo in Robolectric's package manager.
 * Each outcome is read as the code field of the JSON passed to RootScripts.WeiBoShareResult, and
 * successful shares are inspected through the intent lgame started for a result. The share type is
 * a bit set: 1 text, 2 one image, 4 video, 8 several images and 16 topic.
 */
package com.tencent.lolm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;

/** Weibo share, as Unity calls it through lgame; results come back to RootScripts.WeiBoShareResult. */
@RunWith(RobolectricTestRunner.class)
public class WBShareActivityTest {

    /**
     * The content URI prefix expected for files under the activity's external files directory;
     * whatever follows it is the path relative to that directory.
     */
    private static final String FILES = "content://com.tencent.lolm.fileprovider/external_files/";
    private ActivityController<lgame> controller;
    private lgame game;
    private String dir;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(lgame.class).setup();
        game = controller.get();
        // Image and video paths in the share JSON are built under this directory so that they map
        // onto FILES.
        dir = game.getExternalFilesDir(null).getPath();
        // The list is cleared after setup, so lastResultCode sees only the test's own results.
        UnityPlayer.sentMessages.clear();
    }

    private void installWeibo() {
        PackageInfo weibo = new PackageInfo();
        // Only the package name is set, and that is enough for isWBAppInstalled to report true.
        weibo.packageName = WBAPIFactory.WEIBO_PACKAGE;
        shadowOf(game.getPackageManager()).installPackage(weibo);
    }

    private static int lastResultCode() throws Exception {
        // Takes the last message, checks that it is a share result and parses the JSON between the
        // parentheses. For example, RootScripts.WeiBoShareResult({"code":0}) gives 0.
        String last = UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
        assertTrue(last, last.startsWith("RootScripts.WeiBoShareResult("));
        return new JSONObject(last.substring(last.indexOf('(') + 1, last.length() - 1)).getInt("code");
    }

    /** Shares and returns the intent the Weibo app was started with. */
    private Intent share(int type, String json) throws Exception {
        game.onShareToWB(type, json, "");
        // getNextStartedActivityForResult takes the recorded start off the queue, so each share()
        // sees its own intent. The package check confirms that the intent targets the Weibo app.
        Intent sent = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(WBAPIFactory.WEIBO_PACKAGE, sent.getPackage());
        return sent;
    }

    @Test
    public void shareNeedsTheSdkAndTheApp() throws Exception {
        // Before initWBSdk, a share ends at once with code 2.
        game.onShareToWB(1, "{\"text\":\"gg\"}", "");
        assertEquals(2, lastResultCode());

        game.initWBSdk();
        assertFalse(game.isWBAppInstalled());
        // With the SDK set up but no app installed, the code is 1.
        game.onShareToWB(1, "{\"text\":\"gg\"}", "");
        assertEquals(1, lastResultCode());

        installWeibo();
        assertTrue(game.isWBAppInstalled());
        // the key comes from the manifest as a string, digits and all
        assertEquals(game.getString(R.string.weibo_app_key), share(1, "{\"text\":\"gg\"}").getStringExtra("appKey"));
    }

    @Test
    public void eachShareTypeBitAddsItsPart() throws Exception {
        installWeibo();
        game.initWBSdk();
        String images = "{\"imagePath\":[\"" + dir + "/a.png\",\"" + dir + "/b.png\"]}";

        // Text plus topic (1 | 16) carries the text and both topic fields, with no topicExtData
        // and no images.
        Intent text = share(1 | 16, "{\"text\":\"gg\",\"topicName\":\"Worlds\",\"topicSection\":\"clips\"}");
        assertEquals("gg", text.getStringExtra("text"));
        assertEquals("Worlds", text.getStringExtra("topicName"));
        assertEquals("clips", text.getStringExtra("topicSection"));
        assertNull(text.getStringExtra("topicExtData"));
        assertNull(text.getParcelableArrayListExtra("images"));

        // A single image (2) takes only the first path and grants the receiving app read access to
        // the content URI.
        Intent one = share(2, images);
        assertEquals("[" + FILES + "a.png]", one.getParcelableArrayListExtra("images").toString());
        assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNull(one.getStringExtra("text"));

        ArrayList<Uri> many = share(8, images).getParcelableArrayListExtra("images");
        assertEquals("[" + FILES + "a.png, " + FILES + "b.png]", many.toString());
        // With both image bits set (2 | 8), the several-images list is used, giving the same two
        // URIs as 8 alone.
        assertEquals(many, share(2 | 8, images).getParcelableArrayListExtra("images"));

        // A video in a subdirectory keeps its relative path in the URI, and the clips directory
        // exists after the share.
        Intent video = share(4, "{\"videoPath\":\"" + dir + "/clips/v.mp4\"}");
        assertEquals(Uri.parse(FILES + "clips/v.mp4"), video.getParcelableExtra("video"));
        assertTrue(new File(dir, "clips").isDirectory());
    }

    @Test
    public void aBadJsonEndsTheShareWithCode4() throws Exception {
        installWeibo();
        game.initWBSdk();
        // Unparsable JSON ends the share with code 4.
        game.onShareToWB(1, "not json", "");
        assertEquals(4, lastResultCode());
        // The topic bit with no topicName also gives code 4, and neither call starts the Weibo
        // app.
        game.onShareToWB(16, "{\"text\":\"no topic\"}", "");
        assertEquals(4, lastResultCode());
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void theWeiboAppsAnswerGoesToUnity() throws Exception {
        installWeibo();
        game.initWBSdk();
        // Each row pairs the result the Weibo app returns with the code Unity receives: OK gives
        // 0, cancel gives 3 and fail gives -1.
        int[][] answers = {{WBAPIFactory.SHARE_OK, 0}, {WBAPIFactory.SHARE_CANCEL, 3}, {WBAPIFactory.SHARE_FAIL, -1}};
        for (int[] answer : answers) {
            Intent sent = share(1, "{\"text\":\"gg\"}");
            // receiveResult delivers the answer through onActivityResult, using the request code
            // of the recorded start.
            shadowOf(game).receiveResult(sent, Activity.RESULT_OK,
                    new Intent().putExtra(WBAPIFactory.EXTRA_SHARE_RESULT, answer[0]));
            assertEquals(answer[1], lastResultCode());
        }
        int sent = UnityPlayer.sentMessages.size();
        game.onActivityResult(1, Activity.RESULT_OK, new Intent()); // some other activity's result
        assertEquals(sent, UnityPlayer.sentMessages.size());
    }

    @Test
    public void aRecreatedGameCanShareAgain() throws Exception {
        installWeibo();
        game.initWBSdk();
        // recreate() builds a new lgame, so the controller must be read again, and initWBSdk is
        // called on the new instance before it shares.
        controller.recreate();
        game = controller.get();
        game.initWBSdk();
        assertEquals("gg", share(1, "{\"text\":\"gg\"}").getStringExtra("text"));
    }
}
