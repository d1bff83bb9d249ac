/*
 * initScreenRecord must run first, because it stores the activity and loads the native recorder
 * that every other path uses; only onRecorderTrigger checks for null. A recording moves through
 * the panel's status. startRecord asks for the microphone, the permission result asks for capture
 * consent, and onActivityResult starts the native recorder and sets RECORDING. The stop button
 * sets ENCODING and stops the recorder, the native onEncodeFinished upcall starts the preview, and
 * the preview button resets the status to INIT. The game activity must pass in its permission and
 * activity results.
 */
package com.rallaria.pandora.srp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.rallaria.pandora.srp.ui.SrpUIController;
import com.rallaria.pandora.srp.ui.dialog.RecordDialog;
import com.rallaria.pandora.srp.ui.dialog.RecordDialogUI;
import com.rallaria.pandora.srp.util.NDKHelper;
import com.rallaria.pandora.srp.util.SRCommon;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Entry of the screen-record plugin, driven by the game activity (PandoraRecord): the float panel
 * shows while the game has focus; starting asks for the microphone, then for the system's screen
 * capture consent, then the native recorder (libGameJoyRecorder) records the game until the panel
 * is tapped; after encoding the panel previews the video.
 */
public class ScreenRecordAssistant implements RecordDialogUI.RecordStatusDialogListener {

    private static final String TAG = "PSR ScreenRecordAssistant";

    /**
     * The game's result callbacks route on these codes, so they must differ from each other and
     * from the game's own request codes.
     */
    public static final int REQUEST_CODE_SCREEN_CAPTURE = 0x5352;
    public static final int REQUEST_CODE_RECORD_AUDIO = 0x5353;

    private static final ScreenRecordAssistant sListener = new ScreenRecordAssistant();

    private static Activity sActivity;
    private static NDKHelper sNDKHelper;

    public static void initScreenRecord(Activity activity) {
        sActivity = activity;
        // loads the native recorder
        sNDKHelper = new NDKHelper(activity);
        // getVideoDir reads sActivity, so the assignment above has to come first.
        sNDKHelper.nativeSetSystemPath(activity, getVideoDir().getPath(), activity.getPackageResourcePath());
    }

    /** true: the game has (back) the focus, the panel shows and a recording goes on; false: a recording pauses. */
    public static void onRecorderTrigger(boolean trigger) {
        if (sActivity == null) return;
        RecordDialog dialog = SrpUIController.getInstance().getRecordDialog();
        // Without a panel, or with one in any other status, a true trigger only shows the panel
        // and a false one does nothing.
        boolean recording = dialog != null && dialog.getStatus() == RecordDialog.Status.RECORDING;
        if (trigger) {
            if (recording) {
                dialog.getUI().updateResumeStatus();
                nativePauseRecord(false);
            }
            SrpUIController.getInstance().showRecordDialog(sActivity, sListener);
        } else if (recording) {
            dialog.getUI().updatePauseStatus();
            nativePauseRecord(true);
        }
    }

    /** From the expand dialog's start button. */
    public static void startRecord() {
        if (sActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            sActivity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
            return;
        }
        requestScreenCapture();
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // without the microphone the video is recorded without it
        if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
            // Granted or denied, the flow moves on; onActivityResult checks the permission again
            // to decide on audio.
            requestScreenCapture();
        }
    }

    private static void requestScreenCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) sActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        sActivity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_SCREEN_CAPTURE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, so the game can pass all of its results here.
        if (requestCode != REQUEST_CODE_SCREEN_CAPTURE) return;
        if (resultCode != Activity.RESULT_OK) {
            Log.w(TAG, "screen capture refused");
            return;
        }
        RecordDialog dialog = SrpUIController.getInstance().getRecordDialog();
        // With no panel there is nothing to hold the status, so no recording is started.
        if (dialog == null) return;

        // Named from the local time to the second, with Locale.US digits; two starts in the same
        // second would get the same name.
        String name = "SR_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4";
        String path = new File(getVideoDir(), name).getPath();
        DisplayMetrics metrics = sActivity.getResources().getDisplayMetrics();
        boolean audio = sActivity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        // Records the full display in pixels; the status turns RECORDING only if the native side
        // reports a start.
        if (nativeStartRecord(path, metrics.widthPixels, metrics.heightPixels, audio)) {
            dialog.updateStatus(RecordDialog.Status.RECORDING);
        } else {
            Log.e(TAG, "recorder did not start: " + path);
        }
    }

    @Override
    public void onStopRecordBtnClick() {
        // ENCODING is set before stopping so that onEncodeFinished, which acts only in that
        // status, takes the finished file.
        SrpUIController.getInstance().getRecordDialog().updateStatus(RecordDialog.Status.ENCODING);
        nativeStopRecord();
    }

    @Override
    public void onPreviewBtnClick(String videoPath) {
        // Reset first, so the panel is ready for a new recording even when there is no path or the
        // viewer fails.
        SrpUIController.getInstance().getRecordDialog().updateStatus(RecordDialog.Status.INIT);
        if (videoPath == null) return;
        try {
            // This authority differs from the Douyin provider's. getUriForFile throws for a file
            // outside the configured paths, and a missing viewer app also ends in the catch.
            Uri uri = FileProvider.getUriForFile(sActivity, sActivity.getPackageName() + ".fileprovider", new File(videoPath));
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/mp4")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            sActivity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "no preview for " + videoPath + ": " + e);
        }
    }

    /** Upcall of the native recorder when the video file is written. */
    private static void onEncodeFinished(final String videoPath) {
        // The dialog is touched only on SRCommon.mHandler's thread, whatever thread the upcall
        // runs on.
        SRCommon.mHandler.post(new Runnable() {
            @Override
            public void run() {
                RecordDialog dialog = SrpUIController.getInstance().getRecordDialog();
                // A result that arrives after the panel was dropped or reset is ignored.
                if (dialog != null && dialog.getStatus() == RecordDialog.Status.ENCODING) {
                    dialog.getUI().startPreview(videoPath);
                }
            }
        });
    }

    private static File getVideoDir() {
        File dir = new File(sActivity.getExternalFilesDir(null), "screen_record");
        dir.mkdirs();
        return dir;
    }

    private static native boolean nativeStartRecord(String videoPath, int width, int height, boolean audio);

    private static native void nativeStopRecord();

    private static native void nativePauseRecord(boolean pause);
}
