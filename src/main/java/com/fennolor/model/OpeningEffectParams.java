/*
 * Opening effect settings: the inherited path, start and duration, an opening type, and an
 * optional map from replacement type to lists of layer replacements.
 */
package com.fennolor.model;

import com.fennolor.utils.Constants;

import java.util.List;
import java.util.Map;

/**
 * <Opening对象>
 */
public class OpeningEffectParams extends BaseEffectParams {
    public Constants.OPENING_TYPE type;
    /**
     * Stays null when the four-argument constructor is used.
     */
    public Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap;

    public OpeningEffectParams(String path, float startTime, float duration, Constants.OPENING_TYPE type) {
        super(path, startTime, duration);
        this.type = type;
    }

    public OpeningEffectParams(String path, float startTime, float duration, Constants.OPENING_TYPE type, Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap) {
        super(path, startTime, duration);
        this.type = type;
        this.replaceMap = replaceMap;
    }
}
