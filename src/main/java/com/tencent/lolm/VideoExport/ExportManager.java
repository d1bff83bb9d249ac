/*
 * Builds video compositions from a recorded clip and still images, and exports them through a
 * single lazily created exporter that reports back to the game. Each static entry point first
 * calls GetInstance, so the instance and its config exist before use. ExportVideo lays the image
 * over the video as a second channel. ExportVideoWithOpeningAndEnding puts an opening image, the
 * video, and an ending image in sequence, with the watermark as an overlay. Outcomes come back
 * through the exporter's listener callbacks, and setup exceptions are caught; each case becomes a
 * "status:progress" message sent through UnityPlayer.
 */
package com.tencent.lolm.VideoExport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.tencent.tav.asset.URLAsset;
import com.tencent.tav.core.AssetExportSession;
import com.tencent.tav.core.ExportConfig;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIImage;
import com.tencent.tavkit.component.TAVExporter;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.utils.ListUtils;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class ExportManager implements TAVExporter.ExportListener{

    private static final String LogTag = "LgameVideoExport";
    /**
     * Default export size is 1920x888 at 60 fps, until SetExportVideoOutputSize is called.
     */
    private static final int VIDEO_WIDTH = 1920;
    private static final int VIDEO_HEIGHT = 888;
    private static final int VIDEO_RATE = 60;
    private static ExportManager instance = null;
    public static ExportManager GetInstance() {
        if (instance == null) {
            instance = new ExportManager();
        }
        return instance;
    }

    /**
     * The exporter and its config are shared by every export, so an output size change applies to
     * all later exports.
     */
    private TAVExporter exporter = new TAVExporter();
    ExportConfig exportConfig;

    private ExportManager() {
        // Registers this object so that the listener callbacks below receive the export outcome.
        exporter.setExportListener(this);
        exportConfig = new ExportConfig(VIDEO_WIDTH, VIDEO_HEIGHT);
        exportConfig.setVideoFrameRate(VIDEO_RATE);
    }

    public static void SetExportVideoOutputSize(int outputWidth, int outputHeight) {
        GetInstance();
        instance.exportConfig.setOutputSize(outputWidth, outputHeight);
    }

    public static void ExportVideo(String videoPath, String imagePath, String savePath) {
        GetInstance();
        Log.i(LogTag, "videoPath:" + videoPath);
        Log.i(LogTag, "imagePath:" + imagePath);
        Log.i(LogTag, "savePath:" + savePath);

        try {
            // The same clip feeds both the video and audio channels, so the source audio is kept.
            TAVClip tavClip = new TAVClip(new URLAsset(videoPath));
            TAVComposition tavComposition = new TAVComposition();
            tavComposition.addVideoChannel(ListUtils.listWithObjects(tavClip));
            tavComposition.addAudioChannel(ListUtils.listWithObjects(tavClip));

            Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
            // The image clip's duration is built from the main clip's raw duration value, so the
            // image lasts about as long as the video.
            TAVClip imageClip = new TAVClip(new CIImage(bitmap), new CMTime(tavClip.getDuration().getValue()));
            tavComposition.addVideoChannel(ListUtils.listWithObjects(imageClip));

            Log.i(LogTag, "Start Export Video");
            // Exceptions thrown while building or starting the export reach the catch below.
            // Failures reported later arrive through onExportError.
            instance.exporter.export(tavComposition, savePath, instance.exportConfig);
        } catch (Exception e) {
            Log.e(LogTag, e.toString());
            SendUnityMsg("Error", 1);
        }
    }

    public static void ExportVideoWithOpeningAndEnding(String videoPath, String imagePath, String startImagePath, int startMs, String endImagePath, int endMs, String savePath) {
        GetInstance();
        Log.i(LogTag, "videoPath:" + videoPath);
        Log.i(LogTag, "imagePath:" + imagePath);
        Log.i(LogTag, "startImagePath:" + startImagePath);
        Log.i(LogTag, "endImagePath:" + endImagePath);
        Log.i(LogTag, "savePath:" + savePath);

        try {
            TAVComposition tavComposition = new TAVComposition();

            TAVClip tavClip = new TAVClip(new URLAsset(videoPath));

            Bitmap startBitmap = BitmapFactory.decodeFile(startImagePath);
            // Opening and ending image durations are given in milliseconds. For example, startMs
            // 2000 shows the opening image for two seconds.
            TAVClip startClip = new TAVClip(new CIImage(startBitmap), CMTime.fromMs(startMs));

            Bitmap endBitmap = BitmapFactory.decodeFile(endImagePath);
            TAVClip endClip = new TAVClip(new CIImage(endBitmap), CMTime.fromMs(endMs));

            // The list order sets playback order: opening image, then video, then ending image.
            // The same list is used for audio.
            List<TAVClip> list = ListUtils.listWithObjects(startClip, tavClip, endClip);
            tavComposition.addVideoChannel(list);
            tavComposition.addAudioChannel(list);

            Bitmap watermarkBitmap = BitmapFactory.decodeFile(imagePath);
            TAVClip watermarkClip = new TAVClip(new CIImage(watermarkBitmap), new CMTime(tavClip.getDuration().getValue()));
            // The watermark starts when the opening clip ends and lasts as long as the main video,
            // so it covers only the recorded part.
            watermarkClip.setStartTime(new CMTime(startClip.getDuration().getValue()));
            tavComposition.setOverlays(ListUtils.listWithObjects(watermarkClip));

            Log.i(LogTag, "Start Export Video");
            instance.exporter.export(tavComposition, savePath, instance.exportConfig);

        } catch (Exception e) {
            Log.e(LogTag, e.toString());
            SendUnityMsg("Error", 1);
        }
    }

    /**
     * Asks the shared exporter to stop the current export.
     */
    public static void CancelExport() {
        GetInstance();
        instance.exporter.cancelExport();
    }

    @Override
    public void onExportCancel() {
        Log.i(LogTag, "Export Cancel");
        SendUnityMsg("Cancel", 1);
    }

    @Override
    public void onExportCompleted(String outputPath) {
        Log.i(LogTag, "Export Complete: " + outputPath);
        SendUnityMsg("Success", 1);
    }

    @Override
    public void onExportError(AssetExportSession assetExportSession) {
        Log.i(LogTag, "Export Error! " + assetExportSession.getErrCode());
        SendUnityMsg("Error", 1);
    }

    @Override
    public void onExportStart() {
        Log.i(LogTag, "Export Start");
    }

    @Override
    public void onExporting(float progress) {}

    /**
     * The message combines the status and the progress value. For example, status "Success" with
     * progress 1 is sent as "Success:1.0".
     */
    private static void SendUnityMsg(String status, float progress) {
        UnityPlayer.UnitySendMessage("RootScripts", "OnVideoExportCallback", status + ":" + Float.toString(progress));
    }
}
