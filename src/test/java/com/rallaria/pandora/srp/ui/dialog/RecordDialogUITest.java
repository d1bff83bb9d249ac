/*
 * Checks RecordDialog's status line alone in a plain activity: the mm:ss clock while recording, a
 * warning taking turns with it, and the text hidden again in INIT.
 */
package com.rallaria.pandora.srp.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordDialogUITest {

    @Test
    public void warningTextAlternatesWithTheClockWhileRecording() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordDialog panel = new RecordDialog(activity, null);
        panel.show();
        panel.updateStatus(RecordDialog.Status.RECORDING);
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = panel.getUI().getStatusView();
        // After idling, the status already shows mm:ss with no time advanced.
        assertTrue(status.getText().toString().matches("\\d\\d:\\d\\d"));

        // every second tick shows the warning, the others the time
        panel.getUI().updateWarningStatus("Storage low", 2);
        // With 2 the text changes each second: warning at 1 s, clock at 2 s, warning again at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Storage low", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(status.getText().toString().matches("\\d\\d:\\d\\d"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Storage low", status.getText().toString());

        // back to the start look: the status text is hidden
        panel.updateStatus(RecordDialog.Status.INIT);
        // No idling is needed: updateStatus hides the text at once.
        assertEquals(android.view.View.GONE, status.getVisibility());
    }
}
