/*
 * Turns a template's JSON text into lists of effect parameters, one list per effect type.
 * parseTemplateJson reads the effect_list array. parseEffectJson then routes each entry by
 * effect_type to a helper that checks its fields and appends a params object to one of the list
 * fields. Those lists are handed out in a map keyed by EFFECT_TYPE and then replaced with fresh
 * ones. Sticker and full-screen entries look up an asset path through the PathManager with
 * templateId, so setPathManager and parseTemplateId must run before parseTemplateJson.
 */
package com.fennolor.adapter;

import android.util.Log;

import com.fennolor.model.AudioEffectParams.VolumeEdge;
import com.fennolor.model.AudioEffectParams;
import com.fennolor.model.BaseEffectParams;
import com.fennolor.model.OpeningEffectParams;
import com.fennolor.model.StickerEffectParams;
import com.fennolor.model.TimeEffectParams;
import com.fennolor.model.ZoomEffectParams;
import com.fennolor.utils.Constants.CLIP_ORDER;
import com.fennolor.utils.Constants.EFFECT_TYPE;
import com.fennolor.utils.Constants.OPENING_TYPE;
import com.fennolor.utils.Constants.TIME_EFFECT;
import com.fennolor.utils.PathManager;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavkit.composition.model.TAVAudioConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateParser {
    private String TAG = "TemplateParser";
    /**
     * Set by parseTemplateId and also used as the template key for effect path lookups.
     */
    public String templateId;
    /**
     * Holds use_original_sound as text, as stored by parseTemplateMute.
     */
    public String templateMute;
    /**
     * Each list collects one effect type during a parse; parseEffectJson hands them out in its map
     * and then replaces them.
     */
    private List timeList = new ArrayList();
    private List audioList = new ArrayList();
    private List bgmList = new ArrayList();
    private List openingList = new ArrayList();
    private List endingList = new ArrayList();
    private List zoomList = new ArrayList();
    private List fullStickerList = new ArrayList();
    private List stickerList = new ArrayList();
    private List fontList = new ArrayList();

    /**
     * Divisor applied to the JSON start and duration values, so 2500 becomes 2.5.
     */
    private final static long SECONDS_MS = 1000;

    private PathManager mPathManager;

    /**
     * Returns template_id only when effect_list is also present, so a body with an id but no
     * effects yields null. On a JSONException the trace is printed and the field's earlier value
     * is returned.
     */
    public String parseTemplateId(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            Log.i(TAG, String.valueOf(jsonObject.has("template_id")));
            if (jsonObject.has("template_id") && jsonObject.has("effect_list")) {
                templateId = jsonObject.getString("template_id");
            }else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return templateId;
    }

    /**
     * Returns use_original_sound as a string, or null when the key is absent; on a JSONException
     * the previously stored templateMute is returned.
     */
    public String parseTemplateMute(String data) {
        try {
            JSONObject jsonObject = new JSONObject(data);
            Log.i(TAG, String.valueOf(jsonObject.has("use_original_sound")));
            if (jsonObject.has("use_original_sound")) {
                templateMute = jsonObject.getString("use_original_sound");
            }else {
                return null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return templateMute;
    }

    /**
     * Returns null when the text is not valid JSON, when effect_list is missing or not an array,
     * when the array is empty, or when any entry's helper throws, since every JSONException is
     * caught here.
     */
    public Map<EFFECT_TYPE, List> parseTemplateJson(String data) {
        JSONObject jsonObject;
        Map<EFFECT_TYPE, List> map = null;
        try {
            jsonObject = new JSONObject(data);
            JSONArray jsonArray = jsonObject.getJSONArray("effect_list");
            map = parseEffectJson(jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * Walks the array once and routes each entry to a helper that appends to the field list for
     * its type. All nine lists go into the map, even empty ones. Returns null for a null or empty
     * array before any field is touched.
     */
    private Map<EFFECT_TYPE, List> parseEffectJson(JSONArray jsonArray) throws JSONException {
        Map<EFFECT_TYPE, List> map = new HashMap<>();
        if (jsonArray == null || jsonArray.length() == 0) {
            return null;
        }
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject effectObject = (JSONObject) jsonArray.get(j);
            // Entries lacking either key are skipped without failing the whole parse.
            if (!effectObject.has("effect_type") || !effectObject.has("element_id")) {
                continue;
            }
            EFFECT_TYPE effectType = EFFECT_TYPE.get(effectObject.getString("effect_type"));
            String element_id = effectObject.getString("element_id");
            // Both values default to 0 when absent and are divided by 1000, so start 2500 and
            // duration 500 become 2.5 and 0.5.
            float startTime = 0;
            if (effectObject.has("start")) {
                startTime = (float) effectObject.getDouble("start") / SECONDS_MS;
            }
            float duration = 0;
            if (effectObject.has("duration")) {
                duration = (float) effectObject.getDouble("duration") / SECONDS_MS;
            }
            switch (effectType) {
                case TIME:
                    // Each call ends with fresh lists in the fields; a missing list would be
                    // recreated here on the first entry of its type.
                    if (timeList == null) {
                        timeList = new ArrayList();
                    }
                    parseTimeEffect(effectObject, element_id, startTime, duration);
                    break;
                case STICKER:
                    if (stickerList == null) {
                        stickerList = new ArrayList();
                    }
                    parseStickerEffect(effectObject, element_id, startTime, duration);
                    break;
                case FULLSCREEN:
                    if (fullStickerList == null) {
                        fullStickerList = new ArrayList();
                    }
                    parseFullScreenEffect(effectObject, element_id, startTime, duration);
                    break;
                case CLIP:
                    if (zoomList == null) {
                        zoomList = new ArrayList();
                    }
                    parseZoomEffect(effectObject, element_id, startTime, duration);
                    break;
                case SOUND:
                    if (audioList == null) {
                        audioList = new ArrayList();
                    }
                    parseSoundEffect(effectObject, element_id, startTime, duration);
                    break;
                case BGM:
                    if (bgmList == null) {
                        bgmList = new ArrayList();
                    }
                    parseBgmEffect(effectObject, element_id, startTime, duration);
                    break;
                case ENDING:
                    if (endingList == null) {
                        endingList = new ArrayList();
                    }
                    // Ending entries need no extra fields and keep the parsed start and duration.
                    BaseEffectParams endingBaseEffectParams = new BaseEffectParams(element_id, startTime, duration);
                    endingList.add(endingBaseEffectParams);
                    break;
                case OPENING:
                    if (openingList == null) {
                        openingList = new ArrayList();
                    }
                    parseOpeningEffect(effectObject, element_id, startTime, duration);
                    break;
                case FONT:
                    if (fontList == null) {
                        fontList = new ArrayList();
                    }
                    // Font entries keep only the id; any start or duration in the JSON is replaced
                    // by 0.
                    BaseEffectParams fontBaseEffectParams = new BaseEffectParams(element_id,0,0);
                    fontList.add(fontBaseEffectParams);
                    break;
            }
        }
        map.put(EFFECT_TYPE.TIME, timeList);
        map.put(EFFECT_TYPE.STICKER, stickerList);
        map.put(EFFECT_TYPE.FULLSCREEN, fullStickerList);
        map.put(EFFECT_TYPE.CLIP, zoomList);
        map.put(EFFECT_TYPE.OPENING, openingList);
        map.put(EFFECT_TYPE.ENDING, endingList);
        map.put(EFFECT_TYPE.SOUND, audioList);
        map.put(EFFECT_TYPE.BGM, bgmList);
        map.put(EFFECT_TYPE.FONT, fontList);
        // The map now owns these lists. Fresh fields keep the next parse from appending to lists
        // already returned, and give it an empty list for each type it lacks.
        timeList = new ArrayList();
        stickerList = new ArrayList();
        fullStickerList = new ArrayList();
        zoomList = new ArrayList();
        openingList = new ArrayList();
        endingList = new ArrayList();
        audioList = new ArrayList();
        bgmList = new ArrayList();
        fontList = new ArrayList();
        return map;
    }


    /**
     * Must be set before parsing any sticker or full-screen entry, because those entries call
     * getEffectPath on it.
     */
    public void setPathManager(PathManager pathManager) {
        this.mPathManager = pathManager;
    }

    /**
     * Entries without type are dropped. LIVE and ANIMATED_VIDEO carry only timing, and HERO_PAG
     * also carries the ReplaceAdapter map when extra is present. Any other type adds nothing.
     */
    private void parseOpeningEffect(JSONObject effectObject, String element_id, float startTime, float duration) throws JSONException {
        if (!effectObject.has("type")) {
            return;
        }
        OPENING_TYPE openingType = OPENING_TYPE.getType(effectObject.getString("type"));
        switch (openingType) {
            case LIVE:
            case ANIMATED_VIDEO:
                OpeningEffectParams params = new OpeningEffectParams(element_id, startTime, duration, openingType);
                openingList.add(params);
                break;
            case HERO_PAG:
                if (effectObject.has("extra")) {
                    Map replaceMap = ReplaceAdapter.parseReplaceParams(effectObject);
                    OpeningEffectParams openingParams = new OpeningEffectParams(element_id, startTime, duration, openingType, replaceMap);
                    openingList.add(openingParams);
                }else {
                    OpeningEffectParams openingParams = new OpeningEffectParams(element_id, startTime, duration, openingType);
                    openingList.add(openingParams);
                }
                break;
        }
    }

    /**
     * The element id is compared with the ordinal of a TIME_EFFECT value as a decimal string. A
     * speed entry is kept only when its tempo (default 1) differs from 1, so tempo 2 is kept and a
     * missing tempo is dropped. A freeze entry is kept regardless of tempo, and any other id adds
     * nothing.
     */
    private void parseTimeEffect(JSONObject effectObject, String element_id, float startTime, float duration) throws JSONException {
        float tempo = 1.0f;
        if (effectObject.has("tempo")) {
            tempo = (float) effectObject.getDouble("tempo");
        }
        if (element_id.equals(String.valueOf(TIME_EFFECT.SPEED.ordinal())) && tempo != 1) {
            TimeEffectParams timeParams = new TimeEffectParams(element_id, startTime, duration, tempo);
            timeList.add(timeParams);
        }

        if (element_id.equals(String.valueOf(TIME_EFFECT.FREEZE.ordinal()))) {
            TimeEffectParams timeParams = new TimeEffectParams(element_id, startTime, duration);
            timeList.add(timeParams);
        }
    }

    /**
     * Needs a position object with both x and y, or the entry is dropped.
     */
    private void parseStickerEffect(JSONObject effectObject, String element_id, float startTime, float duration) throws JSONException {
        if (!effectObject.has("position")) {
            return;
        }
        float offsetX;
        float offsetY;
        float scale = 1;
        JSONObject position = effectObject.getJSONObject("position");
        if (position.has("x") && position.has("y")) {
            offsetX = (float) position.getDouble("x");
            offsetY = (float) position.getDouble("y");
        }else {
            return;
        }
        if (effectObject.has("scale")) {
            JSONObject scaleObj = effectObject.getJSONObject("scale");
            if (scaleObj.has("w") && scaleObj.has("h")) {
                float scaleW = (float) scaleObj.getDouble("w");
                float scaleH = (float) scaleObj.getDouble("h");
                // -1 marks an axis as unset. w -1 with h 0.8 gives 0.8, w 1.5 with h -1 gives 1.5,
                // and both -1 gives 1. When neither is -1 the scale stays at its default 1.
                if (scaleW == -1 && scaleH == -1) {
                    scale = 1.0f;
                }
                if (scaleW == -1 && scaleH != -1) {
                    scale = scaleH;
                }
                if (scaleW != -1 && scaleH == -1) {
                    scale = scaleW;
                }
            }
        }

        // Stays null when the entry has no extra object.
        Map replaceParams = null;
        if (effectObject.has("extra")) {
            replaceParams = ReplaceAdapter.parseReplaceParams(effectObject);
        }
        CLIP_ORDER part = parsePart(effectObject);
        StickerEffectParams stickerParams = new StickerEffectParams(element_id, startTime, duration, offsetX, offsetY, scale, replaceParams, part);
        // Resolves the asset location from the element id and the templateId stored at this
        // moment.
        String effectPath = mPathManager.getEffectPath(element_id, templateId);
        stickerParams.setEffectPath(effectPath);
        stickerList.add(stickerParams);
    }

    /**
     * part is read twice: parsePart yields the CLIP_ORDER value stored on the params, and
     * CLIP_ORDER.get yields an int order from the same string. Entries without part add nothing.
     */
    private void parseSoundEffect(JSONObject effectObject, String element_id, float startTime, float duration) throws JSONException {
        CLIP_ORDER part = parsePart(effectObject);
        if (effectObject.has("part")) {
            String partType = effectObject.getString("part");
            float volume = 1.0f;
            if (effectObject.has("volume")) {
                volume = (float) effectObject.getDouble("volume");
            }
            int order = CLIP_ORDER.get(partType);
            AudioEffectParams params = new AudioEffectParams(element_id, startTime, duration, part, volume, order);
            audioList.add(params);
        }
        // The whole list is re-sorted after every sound entry, including ones that add nothing, so
        // it stays in natural order between entries.
        Collections.sort(audioList);
    }

    /**
     * Without trailoff the entry gets a constant volume (default 1). With trailoff set to "1" and
     * both trailoff values present, it also gets a fade edge. Any other trailoff value falls back
     * to the constant-volume form.
     */
    private void parseBgmEffect(JSONObject effectObject, String element_id, float startTime, float duration) throws JSONException {
        float volume = 1.0f;
        if (effectObject.has("volume")) {
            volume = (float) effectObject.getDouble("volume");
        }
        if (!effectObject.has("trailoff")) {
            AudioEffectParams bgmParams = new AudioEffectParams(element_id, startTime, duration, volume);
            bgmList.add(bgmParams);
            return;
        }
        String trailoff = effectObject.getString("trailoff");
        if (trailoff.equals("1") && effectObject.has("trailoff_duration") && effectObject.has("trailoff_endVolume")) {
            // Unlike start and duration, these values are not divided by 1000; the duration goes
            // straight to addTrailOff as milliseconds.
            float trailoffDuration = (float) effectObject.getDouble("trailoff_duration");
            float trailoffEndVolume = (float) effectObject.getDouble("trailoff_endVolume");
            List<VolumeEdge> volumeEdge = addTrailOff(trailoffDuration, trailoffEndVolume);
            AudioEffectParams bgmParams = new AudioEffectParams(element_id, startTime, duration, volume, volumeEdge);
            bgmList.add(bgmParams);
        } else {
            AudioEffectParams bgmParams = new AudioEffectParams(element_id, startTime, duration, volume);
            bgmList.add(bgmParams);
        }

    }

    /**
     * Here scale is a single number, unlike the w/h object used by stickers. A missing position,
     * scale, x or y drops the entry.
     */
    private void parseZoomEffect(JSONObject effectObject, String element_id, float startTime, float duration) throws JSONException {
        float scale;
        float screenX, screenY;
        if (!effectObject.has("position") || !effectObject.has("scale")) {
            return;
        }
        JSONObject position = effectObject.getJSONObject("position");
        scale = (float) effectObject.getDouble("scale");
        if (position.has("x") && position.has("y")) {
            screenX = (float) position.getDouble("x");
            screenY = (float) position.getDouble("y");
        }else {
            return;
        }

        CLIP_ORDER part = parsePart(effectObject);
        ZoomEffectParams zoomParams = new ZoomEffectParams(element_id, startTime, duration, screenX, screenY, scale, part);
        zoomList.add(zoomParams);
    }

    /**
     * Unlike parseStickerEffect, no position or scale is read, so every entry that has the two
     * required keys is kept.
     */
    private void parseFullScreenEffect(JSONObject effectObject, String element_id, float startTime, float duration) throws JSONException {
        Map replaceParams = null;
        if (effectObject.has("extra")) {
            replaceParams = ReplaceAdapter.parseReplaceParams(effectObject);
        }
        CLIP_ORDER part = parsePart(effectObject);
        StickerEffectParams stickerParams = new StickerEffectParams(element_id, startTime, duration, replaceParams, part);
        String effectPath = mPathManager.getEffectPath(element_id, templateId);
        stickerParams.setEffectPath(effectPath);
        fullStickerList.add(stickerParams);
    }

    /**
     * Defaults to ORIGIN when the entry has no part.
     */
    private CLIP_ORDER parsePart(JSONObject effectObject) throws JSONException {
        CLIP_ORDER part = CLIP_ORDER.ORIGIN;
        if (effectObject.has("part")) {
            part = CLIP_ORDER.getType(effectObject.getString("part"));
        }
        return part;
    }

    /**
     * Builds one fade that starts at time 0 and lasts trailoffDuration ms, truncated to a whole
     * number, going from volume 1.0 down to trailoffEndVolume. For example, 1500.7 and 0.2 give a
     * 0 to 1500 ms ramp from 1.0 to 0.2.
     */
    private List<VolumeEdge> addTrailOff(float trailoffDuration, float trailoffEndVolume) {
        List<VolumeEdge> volumeEdges = new ArrayList<>();
        TAVAudioConfiguration.VolumeEdge trailoffVolumeEdge = new TAVAudioConfiguration.VolumeEdge();
        trailoffVolumeEdge.setTimeRange(CMTimeRange.fromMs(0, (long) trailoffDuration));
        trailoffVolumeEdge.setStartVolume(1.0f);
        trailoffVolumeEdge.setEndVolume(trailoffEndVolume);
        VolumeEdge edge = new VolumeEdge(trailoffVolumeEdge,false);
        volumeEdges.add(edge);
        return volumeEdges;
    }





    public void release() {
        if (null == mPathManager) {
            mPathManager = null;
        }
    }
}
