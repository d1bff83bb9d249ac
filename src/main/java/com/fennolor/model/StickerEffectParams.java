/*
 * Sticker settings: a position as x and y offsets, a scale, an optional replacement map and the
 * clip part. Constructors that take no offsets center the sticker at 0.5, 0.5, and those that take
 * no scale use 1. The inherited effectId holds the path argument, while effectPath is a separate
 * field set only through setEffectPath.
 */
package com.fennolor.model;

import com.fennolor.utils.Constants;

import java.util.List;
import java.util.Map;

public class StickerEffectParams extends BaseEffectParams {
    public float xOffset;
    public float yOffset;
    public float scale;
    /**
     * Null unless the constructor used takes a map.
     */
    public Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap = null;

    /**
     * Every constructor except the last overwrites this default with its part argument.
     */
    public Constants.CLIP_ORDER part = Constants.CLIP_ORDER.ORIGIN;

    public String effectPath;

    public StickerEffectParams(String path, float startTime, float duration, float scale, Constants.CLIP_ORDER part) {
        super(path, startTime, duration);
        this.xOffset = 0.5f;
        this.yOffset = 0.5f;
        this.scale = scale;
        this.part = part;
    }

    public StickerEffectParams(String path, float startTime, float duration, Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap, Constants.CLIP_ORDER part) {
        super(path, startTime, duration);
        this.xOffset = 0.5f;
        this.yOffset = 0.5f;
        this.scale = 1f;
        this.replaceMap = replaceMap;
        this.part = part;
    }

    public StickerEffectParams(String path, float startTime, float duration, float xOffset, float yOffset, float scale, Constants.CLIP_ORDER part) {
        super(path, startTime, duration);
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.scale = scale;
        this.part = part;
    }

    public StickerEffectParams(String path, float startTime, float duration, float xOffset, float yOffset, float scale, Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap, Constants.CLIP_ORDER part) {
        super(path, startTime, duration);
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.scale = scale;
        this.replaceMap = replaceMap;
        this.part = part;
    }

    /**
     * Uses an empty string as the id and leaves part at ORIGIN.
     */
    public StickerEffectParams(float startTime, float duration, Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap) {
        super("", startTime, duration);
        this.xOffset = 0.5f;
        this.yOffset = 0.5f;
        this.scale = 1f;
        this.replaceMap = replaceMap;
    }

    public void setEffectPath(String path) {
        this.effectPath = path;
    }
}
