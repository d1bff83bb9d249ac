/*
 * Runs the screen recorder's floating panel from the game activity through whole recordings: a
 * tap, start in the expand dialog, microphone and capture consent, the running clock and warnings,
 * encoding, and the preview that opens the video. RecordDialog is fetched again from
 * SrpUIController after the expand dialog. The main looper is idled after each step so posted UI
 * work runs before the next assertion.
 */
package com.rallaria.pandora.srp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.dialog.RecordDialog;
import com.tencent.lolm.lgame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordAssistantTest {

    /**
     * FileProvider keeps the roots it resolved in a static cache, and each Robolectric test has its
     * own app directories: the cache is emptied around this test so no test sees another's roots.
     */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        // sCache is static, so it is read with get(null) once setAccessible has opened it.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Resolves the view id from its resource name at run time in the panel's package, then looks
     * it up under the panel's root view.
     */
    private static View find(RecordDialog dialog, String name) {
        View root = dialog.getViewContainer();
        return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
    }

    /** From the panel at rest: a tap, start in the expand dialog, the microphone refused, the capture consent given. */
    private static RecordDialog startRecording(Activity activity) {
        RecordDialog panel = SrpUIController.getInstance().getRecordDialog();
        assertEquals(RecordDialog.Status.INIT, panel.getStatus());
        // INIT: a tap opens the expand dialog in place of the panel
        find(panel, "record_layout").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(panel.isShowing());
        AlertDialog expand = ShadowAlertDialog.getLatestAlertDialog();
        expand.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The panel is fetched again after the expand dialog, and that instance must be showing
        // and is the one returned.
        panel = SrpUIController.getInstance().getRecordDialog();
        assertTrue(panel.isShowing());

        // microphone, then the system's capture consent
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // Refusing the microphone still leads on to the capture consent; RESULT_OK there moves the
        // panel to RECORDING.
        activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowActivity.IntentForResult consent = shadow.getNextStartedActivityForResult();
        assertNotNull(consent);
        shadow.receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        assertEquals(RecordDialog.Status.RECORDING, panel.getStatus());
        return panel;
    }

    /** The panel's status text after each of the next seconds (of the looper, and of the wall clock that the panel's clock reads). */
    private static List<String> statusEachSecond(RecordDialog panel, int seconds) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < seconds; i++) {
            // Both are needed: the sleep moves the wall clock the panel reads, and idleFor runs
            // its one-second tick.
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            texts.add(((TextView) find(panel, "txt_status")).getText().toString());
        }
        return texts;
    }

    /** Each second the status shows the recording's mm:ss, counting up. */
    private static void assertClockCounts(RecordDialog panel, int seconds) throws InterruptedException {
        int last = 0;
        for (String text : statusEachSecond(panel, seconds)) {
            assertTrue(text, text.matches("\\d\\d:\\d\\d"));
            // mm:ss to seconds: "01:05" gives 60 + 5 = 65. Readings must rise strictly from 0, so
            // even the first must show at least one second.
            int shown = Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3));
            assertTrue(text, shown > last);
            last = shown;
        }
    }

    @Test
    public void gameStartShowsPanelAndTapsRecordEncodeAndPreview() throws Exception {
        // the game's start: PandoraRecord inits the recorder and its resume triggers it
        Activity activity = Robolectric.buildActivity(lgame.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // Starting the game activity shows the panel with its status text hidden, before any
        // recording.
        RecordDialog panel = SrpUIController.getInstance().getRecordDialog();
        assertTrue(panel.isShowing());
        assertEquals(View.GONE, find(panel, "txt_status").getVisibility());
        panel = startRecording(activity);
        // the recorder started with the watermark from the assets
        assertTrue(ShadowLog.getLogsForTag("NSR").stream().anyMatch(l -> l.msg.startsWith("record ") && l.msg.contains(" watermark 64x16 ")));

        // the clock counts the recording's mm:ss; a warning alternates with it
        TextView status = (TextView) find(panel, "txt_status");
        assertClockCounts(panel, 2);
        assertEquals(View.VISIBLE, status.getVisibility());
        // With 2 the warning and the clock take turns each second, as RecordDialogUITest shows, so
        // two readings must include it.
        panel.getUI().updateWarningStatus("Storage low", 2);
        assertTrue(statusEachSecond(panel, 2).contains("Storage low"));

        // RECORDING: a tap stops; the panel shows encoding until the recorder hands the file back
        find(panel, "record_layout").performClick();
        // The encoding text is the psr_encoding_tips string, looked up by name; idling then lets
        // the recorder hand the file back and the panel reach PREVIEW.
        assertEquals(RecordDialog.Status.ENCODING, panel.getStatus());
        assertEquals(activity.getString(activity.getResources().getIdentifier("psr_encoding_tips", "string", activity.getPackageName())),
                status.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordDialog.Status.PREVIEW, panel.getStatus());

        // PREVIEW: the panel taps itself and the video is opened
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // After 600 ms in PREVIEW the video is opened with ACTION_VIEW; the URI's last segment
        // names a file in screen_record under the external files folder.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File video = new File(new File(activity.getExternalFilesDir(null), "screen_record"), view.getData().getLastPathSegment());
        assertTrue(video.exists());

        // a second recording shows only its own clock
        panel = startRecording(activity);
        assertClockCounts(panel, 3);
    }

    @Test
    public void refusedCaptureConsentKeepsThePanelIdle() {
        Activity activity = Robolectric.buildActivity(lgame.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the microphone already granted, startRecord goes straight to the capture consent;
        // cancelling it leaves the panel showing in INIT.
        ScreenRecordAssistant.startRecord();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(RecordDialog.Status.INIT, SrpUIController.getInstance().getRecordDialog().getStatus());
        assertTrue(SrpUIController.getInstance().getRecordDialog().isShowing());
    }
}
