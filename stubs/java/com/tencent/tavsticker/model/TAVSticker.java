package com.tencent.tavsticker.model;

import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavsticker.exception.StickerInitializationException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for TAVSticker's PAG sticker (vendor SDK, not served; no PAG decoder or renderer): a
 * sticker file placed at a center, scale and time range. init() needs the file to be there and
 * non-empty. Its editable text and image layers are addressed by index or name and kept as set.
 */
public class TAVSticker {
    private String filePath;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private float scale = 1f;
    private int scaleMode;
    private CMTimeRange timeRange = CMTimeRange.CMTimeRangeInvalid;
    private boolean initialized;
    private final Map<Object, TAVStickerTextItem> textItems = new HashMap<>();
    private final Map<Object, TAVStickerImageItem> imageItems = new HashMap<>();

    public TAVSticker setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /** Assets are read from the same path as files here. */
    public TAVSticker setAssetFilePath(String assetFilePath) {
        return setFilePath(assetFilePath);
    }

    public TAVSticker setCenterX(float centerX) {
        this.centerX = centerX;
        return this;
    }

    public float getCenterX() {
        return centerX;
    }

    public TAVSticker setCenterY(float centerY) {
        this.centerY = centerY;
        return this;
    }

    public float getCenterY() {
        return centerY;
    }

    public TAVSticker setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public float getScale() {
        return scale;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public TAVSticker setTimeRange(CMTimeRange timeRange) {
        this.timeRange = timeRange;
        return this;
    }

    public CMTimeRange getTimeRange() {
        return timeRange;
    }

    public TAVSticker init() throws StickerInitializationException {
        File file = filePath == null ? null : new File(filePath);
        if (file == null || !file.isFile() || file.length() == 0) {
            throw new StickerInitializationException("no sticker file: " + filePath);
        }
        initialized = true;
        return this;
    }

    public TAVStickerTextItem getTavStickerTextItem(int index) {
        return textItem(index);
    }

    public TAVStickerTextItem getTavStickerTextItem(String layerName) {
        return textItem(layerName);
    }

    public TAVStickerImageItem getTavStickerImageItem(int index) {
        return imageItem(index);
    }

    public TAVStickerImageItem getTavStickerImageItem(String layerName) {
        return imageItem(layerName);
    }

    private TAVStickerTextItem textItem(Object key) {
        if (!initialized || key == null) {
            return null;
        }
        TAVStickerTextItem item = textItems.get(key);
        if (item == null) {
            item = new TAVStickerTextItem();
            textItems.put(key, item);
        }
        return item;
    }

    private TAVStickerImageItem imageItem(Object key) {
        if (!initialized || key == null) {
            return null;
        }
        TAVStickerImageItem item = imageItems.get(key);
        if (item == null) {
            item = new TAVStickerImageItem();
            imageItems.put(key, item);
        }
        return item;
    }
}
