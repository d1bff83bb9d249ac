/*
 * Resolves the launcher activity through the package manager and starts it through a full
 * Robolectric lifecycle. It then checks the four dynamic shortcuts the activity publishes. Each
 * shortcut intent delivered to the running activity must produce a matching
 * RootScripts.onShortcutsIntentUnity message. Finally, the id stored in the tsui preferences must
 * survive a relaunch. UnityPlayer.sentMessages is cleared first, so the message checks see only
 * this launch.
 */
package com.tencent.lolm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Starts the app the way the launcher does: the manifest's MAIN/LAUNCHER activity, and prints
 * what it did (the Unity messages, the shortcuts it published). Also the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The activity the manifest offers the launcher, started with the launcher's intent. */
    private static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        // Exactly one MAIN/LAUNCHER activity must exist in the package; none or several fails here
        // instead of starting an arbitrary one.
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        // NEW_TASK matches how a launcher starts an app from outside any activity.
        main.setClassName(context, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup() runs create, start, postCreate, resume and visible, so everything the activity
        // does in those callbacks has finished when it returns.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup();
    }

    @Test
    public void startsFromTheLauncherWithItsInstallIdAndShortcuts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UnityPlayer.sentMessages.clear();
        ActivityController<? extends Activity> app = launch();
        System.out.println("Started " + app.get().getClass().getName());
        List<ShortcutInfo> shortcuts = context.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        for (ShortcutInfo shortcut : shortcuts) {
            // The id, label, shortCutsType extra and icon resource name are printed for whoever
            // reads the test output. getResId throws unless the icon is a resource icon.
            System.out.println("Shortcut " + shortcut.getId() + " \"" + shortcut.getShortLabel() + "\" -> "
                    + shortcut.getIntent().getStringExtra("shortCutsType") + ", icon "
                    + context.getResources().getResourceEntryName(shortcut.getIcon().getResId()));
        }
        assertEquals(4, shortcuts.size());
        // each shortcut tapped while the game runs: the launcher hands its intent to the running activity
        for (ShortcutInfo shortcut : shortcuts) {
            assertEquals(lgame.class.getName(), shortcut.getIntent().getComponent().getClassName());
            assertNotNull(context.getDrawable(shortcut.getIcon().getResId()));
            // newIntent delivers the intent to the already running activity, as when a shortcut is
            // tapped while the game is in front. The last Unity message must then carry this
            // shortcut's id.
            app.newIntent(shortcut.getIntent());
            assertEquals("RootScripts.onShortcutsIntentUnity(" + shortcut.getId() + ")",
                    UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
        }
        System.out.println("Unity messages: " + UnityPlayer.sentMessages);

        String tsui = context.getSharedPreferences("tsui", Context.MODE_PRIVATE).getString("tsui", "");
        // The id must be exactly 32 lowercase hex characters; the message argument shows the
        // actual value if the match fails.
        assertTrue(tsui, tsui.matches("[0-9a-f]{32}"));
        // The first activity is fully destroyed before the relaunch. A new id generated on the
        // second start would fail the equality below.
        app.pause().stop().destroy();
        launch();
        assertEquals(tsui, context.getSharedPreferences("tsui", Context.MODE_PRIVATE).getString("tsui", ""));
    }
}
