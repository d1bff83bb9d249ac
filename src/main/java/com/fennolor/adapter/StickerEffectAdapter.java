/*
 * Builds TAVSticker objects from StickerEffectParams and edits their replaceable layers.
 * createSticker delegates to createFileSticker, which loads a .pag file from disk, while
 * createAssetSticker loads from the app's assets. Both set the center, time range and scale, then
 * call init(), and return null when no path is given. The four replace methods look up a text or
 * image item by layer index or name and return quietly when it is absent. The image variants
 * decode a file into a Bitmap. TailAdapter calls the replace methods only after createSticker has
 * returned an initialised sticker.
 */
package com.fennolor.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fennolor.model.StickerEffectParams;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavsticker.exception.StickerInitializationException;
import com.tencent.tavsticker.model.TAVSticker;
import com.tencent.tavsticker.model.TAVStickerImageItem;
import com.tencent.tavsticker.model.TAVStickerTextItem;

import java.io.FileInputStream;
import java.io.IOException;

public class StickerEffectAdapter {

    /**
     * 创建pag贴纸
     *
     */
    public TAVSticker createSticker(StickerEffectParams params) {
        // Only the file-based loader is used here, so a sticker built through this method needs a
        // path ending in ".pag".
        return createFileSticker(params);
    }

    /**
     * 创建assets的pag贴纸
     */
    public TAVSticker createAssetSticker(StickerEffectParams params) {
        TAVSticker effectSticker = new TAVSticker();
        // The sticker is constructed before the null check, so on a null path that instance is
        // simply dropped.
        if (params.effectPath == null) {
            return null;
        }
        try {
            effectSticker.setAssetFilePath(params.effectPath)
                    .setCenterX(params.xOffset)
                    .setCenterY(params.yOffset)
                    .setTimeRange(CMTimeRange.fromSeconds(params.startTime, params.duration))
                    .setScale(params.scale)
                    .init();
        } catch (StickerInitializationException e) {
            // An init failure is rethrown unchecked, so it propagates through callers such as
            // TailAdapter.buildTail, which do not catch it.
            throw new RuntimeException(e);
        }
        return effectSticker;
    }

    public TAVSticker createFileSticker(StickerEffectParams params) {
        TAVSticker effectSticker = new TAVSticker();
        // The suffix test is case-sensitive: "tail.pag" loads, but "tail.PAG" returns null.
        if (params.effectPath == null || !params.effectPath.endsWith(".pag")) {
            return null;
        }
        try {
            effectSticker.setFilePath(params.effectPath)
                    .setCenterX(params.xOffset)
                    .setCenterY(params.yOffset)
                    .setTimeRange(CMTimeRange.fromSeconds(params.startTime, params.duration))
                    .setScale(params.scale)
                    .init();
        } catch (StickerInitializationException e) {
            throw new RuntimeException(e);
        }
        return effectSticker;
    }

    /**
     * 替换pag贴纸的文字字,字体
     *
     * @param index       图层索引
     * @param newText     新文字内容
     * @param newFontPath 新字体的存放路径
     */
    public void replaceStickerTextByIndex(TAVSticker sticker, int index, String newText, String newFontPath) {
        TAVStickerTextItem tavStickerTextItem = sticker.getTavStickerTextItem(index);
        if (tavStickerTextItem == null) {
            return;
        }
        tavStickerTextItem.setText(newText);
        // A null or empty font path keeps the layer's current font; TailAdapter passes "" so only
        // the text changes.
        if (newFontPath != null && !newFontPath.isEmpty()) {
            tavStickerTextItem.setFontPath(newFontPath);
        }
    }
    /**
     * 按layerName替换pag贴纸的文字
     *
     */
    public void replaceStickerTextByName(TAVSticker sticker, String name, String newText) {
        TAVStickerTextItem tavStickerTextItem = sticker.getTavStickerTextItem(name);
        if (tavStickerTextItem == null) {
            return;
        }
        tavStickerTextItem.setText(newText);
    }

    /**
     * 按layerIndex替换pag贴纸的图片
     *
     */
    public void replaceStickerImageByIndex(TAVSticker sticker, int index, String filePath) {
        TAVStickerImageItem tavStickerImageItem = sticker.getTavStickerImageItem(index);
        if (tavStickerImageItem == null) {
            return;
        }
        FileInputStream fis = null;
        try {
            // A missing or unreadable file (FileNotFoundException is an IOException) leaves the
            // layer unchanged.
            fis = new FileInputStream(filePath);
        } catch (IOException e) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            // The stream is closed only after decoding has read it. A close failure is ignored
            // because the bitmap is already in memory.
            fis.close();
        } catch (IOException ignored) {
        }
        tavStickerImageItem.setBitmap(bitmap);
    }
    /**
     * 按layerName替换pag贴纸的图片
     *
     */
    public void replaceStickerImageByName(TAVSticker sticker, String filePath, String name) {
        TAVStickerImageItem tavStickerImageItem = sticker.getTavStickerImageItem(name);
        if (tavStickerImageItem == null) {
            return;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
        } catch (IOException e) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(fis);
        try {
            fis.close();
        } catch (IOException ignored) {
        }
        tavStickerImageItem.setBitmap(bitmap);
    }

}
