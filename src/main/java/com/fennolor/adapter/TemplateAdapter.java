/*
 * Builds a TAVComposition for a template from a source video and a map of effect-parameter lists
 * keyed by effect type. setVideoInfo stores the inputs and drops any cached composition, and
 * getTAVComposition builds a new one on first use. The build puts opening clips, the source clip
 * (split by freeze and speed effects when there are any) and ending clips in order on matching
 * video and audio track lists, then adds sound and background-music audios. Sticker, full-screen
 * and crop effects go onto each clip according to the part each parameter targets. The effect map,
 * fontName and naturalSize are state shared by all the builder methods.
 */
package com.fennolor.adapter;

import android.util.Log;

import com.fennolor.effect.ClipEffect;
import com.fennolor.effect.FullScreenStickerEffect;
import com.fennolor.effect.StickerOverlayEffect;
import com.fennolor.effect.TAVTimeEffect;
import com.fennolor.effect.TAVTimeEffectBuilder;
import com.fennolor.model.AudioClip;
import com.fennolor.model.AudioEffectParams;
import com.fennolor.model.BaseEffectParams;
import com.fennolor.model.OpeningEffectParams;
import com.fennolor.model.ReplaceParams;
import com.fennolor.model.StickerEffectParams;
import com.fennolor.model.TimeEffectParams;
import com.fennolor.model.ZoomEffectParams;
import com.fennolor.utils.Constants;
import com.fennolor.utils.PathManager;
import com.tencent.tav.asset.URLAsset;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavkit.composition.TAVClip;
import com.tencent.tavkit.composition.TAVComposition;
import com.tencent.tavkit.composition.model.TAVAudio;
import com.tencent.tavkit.composition.model.TAVAudioConfiguration;
import com.tencent.tavkit.composition.model.TAVVideoConfiguration;
import com.tencent.tavkit.composition.resource.TAVEmptyResource;
import com.tencent.tavkit.utils.ListUtils;
import com.tencent.tavsticker.model.TAVSticker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 根据模板效果数据构建最终的 {@link TAVComposition}
 */
public class TemplateAdapter {
    private static final String TAG = "TemplateAdapter";
    //模板合成
    private TAVComposition tavComposition;

    /**
     * Opened from videoPath in setVideoInfo and used as-is for the source clip and for the
     * fallback composition with no effects.
     */
    private URLAsset videoAsset;
    /**
     * Read once per setVideoInfo call; returned by getVideoSize and handed to every crop parameter
     * before its rectangle is calculated.
     */
    private CGSize naturalSize;

    //贴纸特效适配器
    private StickerEffectAdapter stickerAdapter = new StickerEffectAdapter();

    //效果列表
    private Map<Constants.EFFECT_TYPE, List> effectMap;
    //模板id
    private String templateId;
    //视频路径
    private String videoPath;
    //字体名
    private String fontName = "";
    //音频
    private String templateMute;

    /**
     * Scale mode given to full-screen stickers on opening clips; stickers on the source and ending
     * clips get 1 instead.
     */
    private int openingScaleMode = 1;

    /**
     * Turns an effect id plus template id, or a font name, into a file path for every asset the
     * builders load.
     */
    private PathManager mPathManager;

    public TemplateAdapter(PathManager pathManager) {
        mPathManager = pathManager;
    }

    /**
     * Must be called before getTAVComposition. It opens the video asset right away to read its
     * size. The map is kept by reference, not copied, so later changes made by the builders and by
     * release reach the caller's map.
     */
    public void setVideoInfo(String templateId, Map<Constants.EFFECT_TYPE, List> effectMap, String videoPath,
                             String mute, int openingScaleMode) {
        this.templateId = templateId;
        this.effectMap = effectMap;
        this.videoPath = videoPath;
        videoAsset = new URLAsset(videoPath);
        naturalSize = videoAsset.getNaturalSize();
        // Clearing the cache makes the next getTAVComposition call run effectBuilder again with
        // these inputs.
        tavComposition = null;
        templateMute = mute;
        this.openingScaleMode = openingScaleMode;
    }

    /**
     * Builds the track lists in the order opening, source, ending. The video and audio lists get
     * the same number of entries, so each audio entry lines up with its video clip.
     */
    private void effectBuilder() {

        // With an empty template id or no effect map, the result is just the source video with no
        // effects and no extra audio.
        if ((templateId != null && "".equals(templateId)) || effectMap == null) {
            tavComposition = new TAVComposition(new TAVClip(videoAsset));
            return;
        }

        List<TAVClip> videoTrackList = new ArrayList<>();
        List<TAVClip> audioTrackList = new ArrayList<>();
        // Seconds taken up by the opening clips. addTimeEffect uses it to move template
        // time-effect start times onto the source clip's own timeline.
        float openDuration = 0;
        float endingDuration = 0;
        // Must run before any clip is built, because sticker text replacement reads fontName for
        // its font path.
        setFontName();
        Log.i(TAG, "TEMPLATEADAPTER templatemute  " + templateMute);
        //片头
        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.OPENING))) {
            for (int i = 0; i < effectMap.get(Constants.EFFECT_TYPE.OPENING).size(); ++i) {
                TAVClip clip = buildOpeningClip((OpeningEffectParams) effectMap.get(Constants.EFFECT_TYPE.OPENING).get(i));
                if (clip != null) {
                    // Opening clips go on both tracks, so any audio they carry is heard.
                    openDuration += clip.getDuration().getTimeSeconds();
                    videoTrackList.add(clip);
                    audioTrackList.add(clip);
                }
            }
        }
        //原视频片段
        TAVClip originClip = buildOriginVideoClip();

        //变速效果
        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.TIME))) {
            // A null result means no time effect was recognised, so the unsplit source clip is
            // used instead.
            List<TAVClip> list = addTimeEffect(originClip, effectMap.get(Constants.EFFECT_TYPE.TIME), openDuration);
            if (list != null) {
                for (TAVClip clip : list) {
                    videoTrackList.add(clip);
                    if (templateMute.equals("2")) {
                        // With mute "2", a clip built only from the segment's length takes the
                        // audio slot, so the later audio entries keep their timing while the
                        // source sound is left out.
                        audioTrackList.add(new TAVClip(new CMTime(clip.getDuration().getTimeSeconds())));
                    } else {
                        audioTrackList.add(clip);
                    }
                }
            } else {
                videoTrackList.add(originClip);
                if (templateMute.equals("2")) {
                    audioTrackList.add(new TAVClip(new CMTime(originClip.getDuration().getTimeSeconds())));
                } else {
                    audioTrackList.add(originClip);
                }
            }

        } else {
            videoTrackList.add(originClip);
            if (templateMute.equals("2")) {
                audioTrackList.add(new TAVClip(new CMTime(originClip.getDuration().getTimeSeconds())));
            } else {
                audioTrackList.add(originClip);
            }
        }
        //结尾
        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.ENDING))) {
            for (int i = 0; i < effectMap.get(Constants.EFFECT_TYPE.ENDING).size(); ++i) {
                TAVClip clip = buildEndingClip(((BaseEffectParams) effectMap.get(Constants.EFFECT_TYPE.ENDING).get(i)).effectId);
                endingDuration += clip.getDuration().getTimeSeconds();
                if (clip != null) {
                    videoTrackList.add(clip);
                    audioTrackList.add(clip);
                }
            }
        }

        // Each list plays its clips back to back, so the composition length is the sum of all
        // segments.
        tavComposition = new TAVComposition(videoTrackList, audioTrackList);
        // Composition length without the ending. For example, a 3 s opening, 10 s of source and a
        // 2 s ending give 15 − 2 = 13 s, which is the length given to open-ended background music.
        float originDuration = tavComposition.getDuration().getTimeSeconds() - endingDuration;
        tavComposition.setAudios(getAudios(originDuration));
    }

    /**
     * Takes the effectId of the first FONT entry. With no FONT entries it keeps the value it
     * already had, which starts out as "".
     */
    private void setFontName() {

        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.FONT))
                && effectMap.get(Constants.EFFECT_TYPE.FONT).size() > 0) {
            fontName = ((BaseEffectParams) effectMap.get(Constants.EFFECT_TYPE.FONT).get(0)).effectId;
        }

    }

    /**
     * Synchronized, so callers on different threads cannot both see null and build twice. The
     * first call does the full build, and later calls return the cached result.
     */
    public synchronized TAVComposition getTAVComposition() {
        if (tavComposition == null) {
            effectBuilder();
        }

        return tavComposition;
    }

    /**
     * Reports the length in milliseconds as the text of a float, so 12.5 s becomes "12500.0". It
     * never starts a build: before one has run it returns "0".
     */
    public String getDuration() {

        if (tavComposition == null) {
            return "0";
        }

        float duration = tavComposition.getDuration().getTimeSeconds();
        return String.valueOf(duration * 1000);

    }

    //音频创建
    private List<TAVAudio> getAudios(float originDuration) {
        // Sound effects are added first and background music after them. Each entry becomes one
        // TAVAudio that is placed by its own start time, not queued after the others.
        List<TAVAudio> audios = new ArrayList<>();

        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.SOUND))) {
            for (int i = 0; i < effectMap.get(Constants.EFFECT_TYPE.SOUND).size(); ++i) {
                AudioEffectParams params = (AudioEffectParams) effectMap.get(Constants.EFFECT_TYPE.SOUND).get(i);
                // The resolved path is written back into the shared params object before
                // createAudio reads it.
                params.setPath(mPathManager.getEffectPath(params.effectId, templateId));

                audios.add(createAudio(params));
            }
        }

        //时长为 -0.001 的背景音乐，长度设置为片尾之前的合成时长
        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.BGM))) {
            for (int i = 0; i < effectMap.get(Constants.EFFECT_TYPE.BGM).size(); ++i) {
                AudioEffectParams params = (AudioEffectParams) effectMap.get(Constants.EFFECT_TYPE.BGM).get(i);
                // -0.001 marks background music that should last until the ending starts. The
                // check compares the float's string form, and the marked value is then replaced by
                // originDuration.
                if (String.valueOf(params.duration).equals("-0.001")) {
                    params.duration = originDuration;
                }
                params.setPath(mPathManager.getEffectPath(params.effectId, templateId));
                audios.add(createAudio(params));
            }
        }
        return audios;
    }

    private TAVAudio createAudio(AudioEffectParams params) {
        // The base volume comes from the params. Any volume edges below change it only at the
        // start and end of the audio.
        TAVAudioConfiguration config = new TAVAudioConfiguration(params.volume);
        if (!checkListEmpty(params.volumeEdges)) {
            int size = params.volumeEdges.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    AudioEffectParams.VolumeEdge volumeEdge = params.volumeEdges.get(i);
                    // Each edge sets its own side, and a 1-to-1 edge on the other side while that
                    // side has none, so a fade-in and a fade-out both stay.
                    if (volumeEdge.isStart) {
                        config.setStartVolumeEdge(volumeEdge.volumeEdge);
                        if (config.getEndVolumeEdge() == null) {
                            config.setEndVolumeEdge(new TAVAudioConfiguration.VolumeEdge(volumeEdge.volumeEdge.getDuration(), 1f, 1f));
                        }
                    } else {
                        config.setEndVolumeEdge(volumeEdge.volumeEdge);
                        if (config.getStartVolumeEdge() == null) {
                            config.setStartVolumeEdge(new TAVAudioConfiguration.VolumeEdge(volumeEdge.volumeEdge.getDuration(), 1f, 1f));
                        }
                    }
                }
            }
        }
        // startTime places the audio on the composition timeline, while the source range always
        // begins at 0 in the file. For example, startTime 3 and duration 13 play the first 13 s of
        // the file, starting 3 s into the composition.
        AudioClip tavAudio = new AudioClip(new URLAsset(params.path));
        tavAudio.setStartTime(new CMTime(params.startTime));
        tavAudio.setDuration(new CMTime(params.duration));
        tavAudio.getResource().setSourceTimeRange(new CMTimeRange(new CMTime(0.0F), new CMTime(params.duration)));
        tavAudio.setAudioConfiguration(config);
        return tavAudio;
    }

    public CGSize getVideoSize() {
        return naturalSize;
    }

    /**
     * LIVE and ANIMATED_VIDEO openings come from a video file and HERO_PAG from a sticker drawn
     * over an empty clip. Any other type gives null, and effectBuilder leaves that entry out.
     */
    private TAVClip buildOpeningClip(OpeningEffectParams params) {
        TAVClip tavClip = null;
        switch (params.type) {
            case LIVE:
            case ANIMATED_VIDEO:
                tavClip = addVideoOpening(params);
                break;
            case HERO_PAG:
                tavClip = addPAGOpening(params);
                break;
            default:
                break;
        }

        if (tavClip != null) {
            // Openings fill the frame and may be cropped, while ending clips are set to fit the
            // frame instead.
            tavClip.getVideoConfiguration().setContentMode(TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFill);
        }

        return tavClip;
    }

    //视频类片头
    private TAVClip addVideoOpening(OpeningEffectParams params) {
        TAVClip clip = new TAVClip(new URLAsset(mPathManager.getEffectPath(params.effectId, templateId)));
        // params.startTime is used both as the offset into the opening file and as the clip's
        // start time. The clip then runs for params.duration seconds.
        clip.getResource().setSourceTimeRange(new CMTimeRange(new CMTime(params.startTime), new CMTime(params.duration)));
        clip.setStartTime(new CMTime(params.startTime));
        clip.setDuration(new CMTime(params.duration));
        // Adds the sticker, full-screen and crop effects whose part is OPENING.
        addExtraEffect(clip.getVideoConfiguration(), Constants.CLIP_ORDER.OPENING);
        return clip;
    }

    //PAG类片头
    private TAVClip addPAGOpening(OpeningEffectParams params) {
        // The empty resource only gives the clip its length. All the visible content comes from
        // the sticker overlay added below.
        TAVEmptyResource emptyResource = new TAVEmptyResource(CMTime.fromSeconds(params.duration), true, true);
        TAVClip clip = new TAVClip(emptyResource);
        StickerOverlayEffect effect = new StickerOverlayEffect();

        // The opening's replaceMap is carried over, so its text and image replacements apply to
        // the PAG sticker as well.
        StickerEffectParams stickerParams = new StickerEffectParams(params.effectId, params.startTime, params.duration, params.replaceMap,
                Constants.CLIP_ORDER.OPENING);
        stickerParams.setEffectPath(mPathManager.getEffectPath(params.effectId, templateId));

        List<TAVSticker> stickers = createStickerLists(ListUtils.listWithObjects(stickerParams), Constants.CLIP_ORDER.OPENING);
        // If no sticker could be made, the clip is still returned, showing nothing for its length.
        if (!checkListEmpty(stickers)) {
            effect.setStickers(stickers);
            clip.getVideoConfiguration().addEffect(effect);
        }

        return clip;
    }

    private TAVClip buildOriginVideoClip() {
        // Uses the whole source asset with the effects whose part is ORIGIN.
        TAVClip clip = new TAVClip(videoAsset);
        addExtraEffect(clip.getVideoConfiguration(), Constants.CLIP_ORDER.ORIGIN);
        return clip;
    }

    private TAVClip buildEndingClip(String effectId) {
        // The ending file is used whole, with no source range or duration set, so its own length
        // counts toward endingDuration.
        TAVClip clip = new TAVClip(new URLAsset(mPathManager.getEffectPath(effectId, templateId)));
        clip.getVideoConfiguration().setContentMode(TAVVideoConfiguration.TAVVideoConfigurationContentMode.aspectFit);
        addExtraEffect(clip.getVideoConfiguration(), Constants.CLIP_ORDER.ENDING);
        return clip;
    }

    //按片段位置添加贴纸、全屏和裁剪效果
    private void addExtraEffect(TAVVideoConfiguration videoConfiguration, Constants.CLIP_ORDER part) {
        //视频贴纸效果
        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.STICKER))) {
            StickerOverlayEffect effect = new StickerOverlayEffect();
            List<TAVSticker> stickers = createStickerLists(effectMap.get(Constants.EFFECT_TYPE.STICKER), part);
            if (!checkListEmpty(stickers)) {
                effect.setStickers(stickers);
                videoConfiguration.addEffect(effect);
            }
        }
        //全屏视频类效果(逻辑与StickerEffect一致)
        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.FULLSCREEN))) {
            FullScreenStickerEffect effect = new FullScreenStickerEffect();
            List<TAVSticker> stickers = createStickerLists(effectMap.get(Constants.EFFECT_TYPE.FULLSCREEN), part);
            if (!checkListEmpty(stickers)) {
                // The scale mode is set on every full-screen sticker for this part before they are
                // attached.
                for (TAVSticker tavSticker:stickers) {
                    if (part == Constants.CLIP_ORDER.OPENING) {
                        tavSticker.setScaleMode(openingScaleMode);
                    } else {
                        tavSticker.setScaleMode(1);
                    }
                }
                effect.setStickers(stickers);
                videoConfiguration.addEffect(effect);
            }
        }
        //裁剪位置效果
        if (!checkListEmpty(effectMap.get(Constants.EFFECT_TYPE.CLIP))) {
            List<ClipEffect> clipEffects = createClipEffects(effectMap.get(Constants.EFFECT_TYPE.CLIP), part);
            if (!checkListEmpty(clipEffects)) {
                for (int i = 0; i < clipEffects.size(); ++i) {
                    videoConfiguration.addEffect(clipEffects.get(i));
                }
            }
        }

    }

    /**
     * Treats a null list and an empty list the same way, which lets callers test map lookups for
     * missing keys directly.
     */
    private boolean checkListEmpty(List list) {
        return list == null || list.size() == 0 ? true : false;
    }

    //计算变速效果,返回分割后的片段数组
    private List<TAVClip> addTimeEffect(TAVClip originClip, List<TimeEffectParams> timeParams, float openDuration) {
        // Sorts the caller's list in place, so the index loop below reads the same order from
        // sortParams or timeParams. Earlier effects have to come first, because each start time
        // subtracts the offsets of the effects already added.
        List<TimeEffectParams> sortParams = sortTimeEffect(timeParams);
        List<TAVTimeEffect> effects = new ArrayList<>();

        TimeEffectAdapter mTimeAdapter = new TimeEffectAdapter();

        for (int i = 0; i < sortParams.size(); ++i) {
            TimeEffectParams params = timeParams.get(i);
            // Moves the template start time onto the source clip's timeline, using the opening
            // length and the offsets of the effects added so far.
            float startTime = calculateRealStartTime(params.startTime, openDuration, effects);
            // effectId is compared with the ordinal of FREEZE or SPEED written as a string. Any
            // other id is skipped and adds no offset.
            if (params.effectId.equals(String.valueOf(Constants.TIME_EFFECT.FREEZE.ordinal()))) {
                TAVTimeEffect effect = mTimeAdapter.addTimeFreeze(startTime, params.duration);
                // A freeze records a factor of 1f, while a speed change records its
                // scaledDuration, and getDurationOffset later reports the stored result.
                effect.setDurationOffset(params.effectId, params.duration, 1f);
                effects.add(effect);
            } else if (params.effectId.equals(String.valueOf(Constants.TIME_EFFECT.SPEED.ordinal()))) {
                TAVTimeEffect effect = mTimeAdapter.changeSpeed(startTime, params.duration, params.scaledDuration);
                effect.setDurationOffset(params.effectId, params.duration, params.scaledDuration);
                effects.add(effect);
            }
        }

        if (effects.size() > 0) {
            // The builder cuts the source clip into the segments returned here, with the time
            // effects applied.
            return new TAVTimeEffectBuilder(originClip,
                    effects.toArray(new TAVTimeEffect[effects.size()])).build();
        } else {
            return null;
        }
    }

    /**
     * Casts each start time to int before subtracting, so effects within the same whole second,
     * such as 1.2 and 1.8, compare as equal. Collections.sort is stable, so such effects keep
     * their input order.
     */
    private List<TimeEffectParams> sortTimeEffect(List<TimeEffectParams> timeParams) {
        Collections.sort(timeParams, new Comparator<TimeEffectParams>() {
            @Override
            public int compare(TimeEffectParams o1, TimeEffectParams o2) {
                return (int) o1.startTime - (int) o2.startTime;
            }
        });

        return timeParams;
    }

    //计算时间特效真实start时间
    private float calculateRealStartTime(float startTime, float openDuration, List<TAVTimeEffect> timeEffects) {

        float offset = 0f;

        if (timeEffects.size() > 0) {
            for (int i = 0; i < timeEffects.size(); ++i) {
                offset += timeEffects.get(i).getDurationOffset();
            }
        }

        float real_start = startTime - openDuration - offset;

        if (real_start < 0f) {
            real_start = 0f;
        }

        return real_start;

    }

    //通过贴纸列表数据创建贴纸
    private List<TAVSticker> createStickerLists(List<?> stickerParams, Constants.CLIP_ORDER part) {
        List<TAVSticker> stickerList = new ArrayList<>();

        for (int i = 0; i < stickerParams.size(); ++i) {
            StickerEffectParams params = (StickerEffectParams) stickerParams.get(i);
            if (params.part != part) {
                continue;
            }
            TAVSticker sticker = stickerAdapter.createSticker(params);

            if (sticker != null) {
                if (params.replaceMap != null) {
                    List<ReplaceParams> textList = params.replaceMap.get(Constants.REPLACE_TYPE.TEXT);
                    if (!checkListEmpty(textList)) {
                        for (int j = 0; j < textList.size(); ++j) {
                            // Text replacements all use the font path for fontName, whatever the
                            // sticker's own text layer uses.
                            stickerAdapter.replaceStickerTextByIndex(sticker, textList.get(j).layerIndex,
                                    textList.get(j).elementId, mPathManager.getFontPath(fontName));
                        }
                    }

                    List<ReplaceParams> imageList = params.replaceMap.get(Constants.REPLACE_TYPE.IMAGE);
                    if (!checkListEmpty(imageList)) {
                        for (int j = 0; j < imageList.size(); ++j) {
                            // Replacement images are resolved as effect files of this template,
                            // using the element id.
                            stickerAdapter.replaceStickerImageByIndex(sticker, imageList.get(j).layerIndex,
                                    mPathManager.getEffectPath(imageList.get(j).elementId, templateId));
                        }
                    }
                }
                stickerList.add(sticker);
            }
        }
        return stickerList;
    }

    //创建裁剪效果
    private List<ClipEffect> createClipEffects(List<?> clipParams, Constants.CLIP_ORDER part) {
        List<ClipEffect> clipList = new ArrayList<>();

        for (int i = 0; i < clipParams.size(); ++i) {
            if (((ZoomEffectParams) clipParams.get(i)).part != part) {
                continue;
            }

            ((ZoomEffectParams) clipParams.get(i)).setNaturalSize(naturalSize);
            ((ZoomEffectParams) clipParams.get(i)).calculateRect();

            ClipEffect clipEffect = new ClipEffect(((ZoomEffectParams) clipParams.get(i)));
            clipList.add(clipEffect);
        }

        return clipList;
    }

    /**
     * Clearing effectMap empties the caller's map too, because setVideoInfo stored the same
     * object. Dropping the composition makes the next getTAVComposition call build again.
     */
    public void release() {
        if (effectMap != null) {
            effectMap.clear();
        }
        if (mPathManager == null) {
            mPathManager = null;
        }
        tavComposition = null;
    }
}
