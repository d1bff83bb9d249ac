/*
 * Appends a closing segment to a video and exports the joined result, reporting each outcome as a
 * MessageUtils event. buildTail parses a JSON template into fields and builds either a still-image
 * clip or a clip with a PAG sticker over a blank texture. It places that clip after the source
 * video in a TAVComposition and hands the composition to Exporter, with this object as the
 * listener. Success and export errors come back through the ExportManagerListener callbacks.
 * exportDuration is set before export starts so that onExportCompleted can report it. Parsed
 * template state stays on the instance between calls.
 */
package com.fennolor.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.fennolor.effect.StickerOverlayEffect;
import com.fennolor.export.ExportManagerListener;
import com.fennolor.export.Exporter;
import com.fennolor.model.ReplaceParams;
import com.fennolor.model.StickerEffectParams;
import com.fennolor.utils.Constants;
import com.fennolor.utils.MessageUtils;
import com.tencent.tav.asset.URLAsset;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.TextureInfo;
import com.tencent.tav.decoder.RenderContext;
import com.tencent.tavkit.ciimage.CIImage;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.composition.model.TAVVideoConfiguration;
import com.tencent.tavkit.utils.ListUtils;
import com.tencent.tavsticker.model.TAVSticker;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TailAdapter implements ExportManagerListener {

    /**
     * Compared as strings against the template's "type" value; any other value leaves no tail clip
     * and reports a generate failure.
     */
    private static final String PAG_TAIL_TYPE = "2";
    private static final String IMAGE_TAIL_TYPE = "1";

    private String videoPath;
    private URLAsset videoAsset;
    private CGSize naturalSize;
    private String type;
    private String effectPath;
    /**
     * Held in seconds; the template gives milliseconds, so 3000 becomes 3.0.
     */
    private float duration;
    private Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap;
    private String exportDir;
    private String exportVideoName;
    private String exportDuration;

    /**
     * The natural size is read once here. It later sets both the export size and the size of the
     * blank texture under a PAG tail.
     */
    public TailAdapter(String videoPath, String exportDir) {
        this.videoPath = videoPath;
        videoAsset = new URLAsset(videoPath);
        naturalSize = videoAsset.getNaturalSize();
        this.exportDir = exportDir;
    }

    public void buildTail(String templateJson, int bitRate) {
        if (this.videoPath == null || this.videoAsset == null || templateJson == null || templateJson.isEmpty()) {
            sendMessage(MessageUtils.RETCODE_ADDTAIL_INFO_FAILED, generateExtraMessage("videoPath or videoAsset or templateJson is null"));
            return;
        }

        // If any required key is missing or the JSON is invalid, the fields keep their previous
        // values, none on first use, which reports 2001.
        parseTemplate(templateJson);
        if (type == null) {
            sendMessage(MessageUtils.RETCODE_ADDTAIL_INFO_FAILED, generateExtraMessage("templateJson is invalid or lacks a key"));
            return;
        }

        TAVClip videoClip = new TAVClip(videoAsset);
        TAVClip tailClip = null;
        // A type that matches neither case falls through with tailClip still null.
        switch (type) {
            case IMAGE_TAIL_TYPE:
                tailClip = addImageTail();
                break;
            case PAG_TAIL_TYPE:
                // The source video's length in seconds becomes the sticker start time, the point
                // where the tail begins; for a 12.5 s video that is 12.5.
                tailClip = addPAGTail(videoClip.getDuration().getTimeSeconds());
                break;
        }
        if (tailClip == null) {
            sendMessage(MessageUtils.RETCODE_ADDTAIL_GENERATE_FAILED, generateExtraMessage("generate tail video failed"));
            return;
        }

        // Order matters: the source video plays first and the tail follows it.
        List<TAVClip> clips = new ArrayList<TAVClip>();
        clips.add(videoClip);
        clips.add(tailClip);
        TAVComposition composition = new TAVComposition(clips);

        // Seconds times 1000 gives milliseconds as a float string; a 15 s composition gives
        // "15000.0".
        exportDuration = String.valueOf(composition.getDuration().getTimeSeconds()*1000);
        Exporter exporter = new Exporter(this);
        // Export uses the source's natural size, so the tail is rendered at the video's own frame
        // size.
        exporter.initExport(naturalSize, bitRate);
        exporter.export(composition, exportDir, exportVideoName);

    }

    private void parseTemplate(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            // All four keys are required, while "extra" is optional and only read for PAG tails.
            if (!jsonObject.has("duration") || !jsonObject.has("type") || !jsonObject.has("path") || !jsonObject.has("mergeVideoName")) {
                return;
            }

            duration = (float) jsonObject.getDouble("duration") / 1000.0F;
            type  = jsonObject.getString("type");
            effectPath = jsonObject.getString("path");
            exportVideoName = jsonObject.getString("mergeVideoName");
            // replaceMap is updated only for a PAG type that has "extra"; otherwise any map from
            // an earlier call on this instance is kept.
            if (this.type.equals(PAG_TAIL_TYPE) && jsonObject.has("extra")) {
                replaceMap = ReplaceAdapter.parseReplaceParams(jsonObject);
            }
        } catch (JSONException e) {
            // A failure partway through keeps the fields that were assigned before it.
            e.printStackTrace();
        }

    }

    private TAVClip addImageTail() {
        FileInputStream fis;
        try {
            fis = new FileInputStream(effectPath);
        }
        catch (IOException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException ignored) {
        }
        CIImage image = new CIImage(bitmap);
        // The still image lasts the template duration and, with aspectFill, is scaled to cover the
        // whole output frame.
        TAVClip tailClip = new TAVClip(image, CMTime.fromSeconds(duration));
        tailClip.getVideoConfiguration().setContentMode(TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);
        return tailClip;
    }

    private TAVClip addPAGTail(float startTime) {
        // 空白纹理作为pag片尾的底图
        TextureInfo textureInfo = new TextureInfo(RenderContext.createTexture(GLES20.GL_TEXTURE_2D), GLES20.GL_TEXTURE_2D, (int) naturalSize.width, (int) naturalSize.height, 0);
        CIImage image = new CIImage(textureInfo);
        TAVClip tailClip = new TAVClip(image, CMTime.fromSeconds(duration));
        tailClip.getVideoConfiguration().setContentMode(TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);

        StickerOverlayEffect stickerOverlayEffect = new StickerOverlayEffect();
        StickerEffectAdapter stickerEffectAdapter = new StickerEffectAdapter();

        // replaceMap is handed to the params and also applied directly below through the adapter's
        // replace methods.
        StickerEffectParams params = new StickerEffectParams(startTime,duration,replaceMap);
        params.setEffectPath(effectPath);
        TAVSticker effectSticker = stickerEffectAdapter.createSticker(params);

        if (replaceMap != null) {
            List<ReplaceParams> textList = replaceMap.get(Constants.REPLACE_TYPE.TEXT);
            for (int i=0; textList != null && i< textList.size(); i++) {
                // An empty font path keeps each text layer's own font.
                stickerEffectAdapter.replaceStickerTextByIndex(effectSticker, textList.get(i).layerIndex, textList.get(i).elementId, "");
            }
            List<ReplaceParams> imageList = replaceMap.get(Constants.REPLACE_TYPE.IMAGE);
            for (int i=0; imageList != null && i< imageList.size(); i++) {
                stickerEffectAdapter.replaceStickerImageByIndex(effectSticker, imageList.get(i).layerIndex, imageList.get(i).elementId);
            }
        }
        stickerOverlayEffect.setStickers(ListUtils.listWithObjects(effectSticker));
        // The sticker overlay is attached only to the tail clip, so it never draws over the source
        // video.
        tailClip.getVideoConfiguration().addEffect(stickerOverlayEffect);
        return tailClip;
    }

    private void sendMessage(String result, String msg) {
        // Every result goes out under the same add-tail event, told apart by the result code, with
        // a JSON string as detail.
        MessageUtils.onCommonMessage(MessageUtils.EVENT_ADD_TAIL_VIDEO_RESULT, result, msg);
    }

    /**
     * Sends success with duration, path and size, all as strings inside one JSON object.
     */
    @Override
    public void onExportCompleted(String exportPath, long exportSize) {

        try {
            JSONObject message = new JSONObject();
            message.put("EXPORT_DURATION", exportDuration);
            message.put("EXPORT_PATH", exportPath);
            message.put("EXPORT_SIZE", String.valueOf(exportSize));
            sendMessage(MessageUtils.RETCODE_SUCCESS, message.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onExportStart() {
    }

    /**
     * Cancellation sends no message, so no result event follows a cancelled export.
     */
    @Override
    public void onExportCancel() {

    }

    @Override
    public void onExportError(int errorCode) {
        sendMessage(MessageUtils.RETCODE_ADDTAIL_EXPORT_FAILED, generateExtraMessage("export error code " + errorCode));
    }

    @Override
    public void onExporting(float progress) {
    }

    /**
     * Wraps the reason as {"reason": message}; a put failure still returns the JSON built so far.
     */
    private String generateExtraMessage(String message) {
        JSONObject extraMessage = new JSONObject();
        try {
            extraMessage.put("reason", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraMessage.toString();
    }
}
