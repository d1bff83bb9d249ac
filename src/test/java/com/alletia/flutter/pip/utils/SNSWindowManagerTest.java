/*
 * Exercises the picture-in-picture overlay through its shared instance. Each showPipPlayVideo call
 * puts up a single overlay window holding an InAppWebView, and the windows helper reads what the
 * shadow window manager holds to see it. The steps run in one order on purpose, since each reuses
 * the window and state left by the one before: overlay permission, the generated page, the mute
 * button, dragging the cover, switching sources, then removal.
 */
package com.alletia.flutter.pip.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alletia.flutter.im.R;
import com.pichillilorenzo.flutter_inappwebview.in_app_webview.InAppWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SNSWindowManagerTest {

    /**
     * Lists the views added through the window service, as recorded by Robolectric's shadow; an
     * empty list means no overlay is up.
     */
    private static List<View> windows(Context ctx) {
        ShadowWindowManagerImpl wm = Shadow.extract(ctx.getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews();
    }

    /**
     * Sends one synthetic event with the given action and coordinates straight to the view, using
     * the same down time and event time.
     */
    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
    }

    @Test
    public void thePipShowsEachSourceTogglesMuteDragsAndIsRemoved() {
        Application app = RuntimeEnvironment.getApplication();
        SNSWindowManager pip = SNSWindowManager.Companion.getInstance(app);

        // no overlay permission: no window
        ShadowSettings.setCanDrawOverlays(false);
        pip.showPipPlayVideo("dQw4w9WgXcQ", "feed1", 0, true, true, Collections.emptyMap());
        assertTrue(windows(app).isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        pip.showPipPlayVideo("dQw4w9WgXcQ", "feed1", 0, true, true, Collections.emptyMap());
        assertEquals(1, windows(app).size());
        View window = windows(app).get(0);
        InAppWebView web = window.findViewById(R.id.webView);
        // With source 0 the page is generated HTML handed over with a base URL rather than loaded
        // from an address, so the test reads the last loadDataWithBaseURL call.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("https://www.youtube.com", page.baseUrl);
        assertTrue(page.data.contains("videoId: decodeURIComponent('dQw4w9WgXcQ')"));
        assertTrue(page.data.contains("mute: 1,"));
        // No '$' character may remain anywhere in the generated page.
        assertFalse(page.data.contains("$"));

        // started muted: the button un-mutes, then mutes again
        ImageView mute = window.findViewById(R.id.mute);
        assertEquals(View.VISIBLE, mute.getVisibility());
        // Each click flips the mute state, evaluates the matching script in the web view and swaps
        // the button's drawable.
        mute.performClick();
        assertEquals("unMute()", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals(R.drawable.unmute, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals("mute()", shadowOf(web).getLastEvaluatedJavascript());

        // dragging the cover moves the window by the finger's travel
        View cover = window.findViewById(R.id.cover);
        // Copied into a new object so the starting values survive if the window's params object is
        // updated in place.
        WindowManager.LayoutParams before = new WindowManager.LayoutParams();
        before.copyFrom((WindowManager.LayoutParams) window.getLayoutParams());
        // Worked example: the finger goes down at (100,100) and moves through (130,90) to
        // (160,140). The window must end 60 to the right and 40 lower than where it started,
        // whatever the intermediate step was.
        touch(cover, MotionEvent.ACTION_DOWN, 100, 100);
        touch(cover, MotionEvent.ACTION_MOVE, 130, 90);
        touch(cover, MotionEvent.ACTION_MOVE, 160, 140);
        touch(cover, MotionEvent.ACTION_UP, 160, 140);
        WindowManager.LayoutParams after = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals(before.x + 60, after.x);
        assertEquals(before.y + 40, after.y);
        assertFalse(cover.isPressed());
        // a tap leaves the cover unpressed too
        touch(cover, MotionEvent.ACTION_DOWN, 50, 50);
        touch(cover, MotionEvent.ACTION_UP, 50, 50);
        assertFalse(cover.isPressed());

        // a Twitch channel replaces the YouTube window
        pip.showPipPlayVideo("some channel", "feed2", 1, false, null, Collections.emptyMap());
        assertEquals(1, windows(app).size());
        InAppWebView twitch = windows(app).get(0).findViewById(R.id.webView);
        // The channel name is percent-encoded into the player address, so its space becomes %20.
        assertEquals("https://player.twitch.tv/?channel=some%20channel&parent=player.twitch.tv&referrer=player.twitch.tv",
                shadowOf(twitch).getLastLoadedUrl());
        // Twitch pages are loaded with this custom user agent string set on the web view.
        assertEquals("FUTUREM-MINE-APP", twitch.getSettings().getUserAgentString());

        // The Facebook source wraps the whole given address as one percent-encoded href parameter.
        // In it ':' becomes %3A, '/' %2F, '?' %3F and '=' %3D, and the autoplay and fullscreen
        // flags follow.
        pip.showPipPlayVideo("https://www.facebook.com/v/1?a=b", "feed3", 2, false, null, Collections.emptyMap());
        InAppWebView facebook = windows(app).get(0).findViewById(R.id.webView);
        assertEquals("https://www.facebook.com/plugins/video.php?href=https%3A%2F%2Fwww.facebook.com%2Fv%2F1%3Fa%3Db&autoplay=true&allowfullscreen=true",
                shadowOf(facebook).getLastLoadedUrl());

        // Removal takes the window down and clears the shown flag as well.
        pip.removePipPlayVideo();
        assertTrue(windows(app).isEmpty());
        assertFalse(pip.isPipShow());
    }
}
