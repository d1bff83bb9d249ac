package com.tencent.tavkit.composition;

import com.tencent.tav.coremedia.CGRect;
import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tavkit.ciimage.CIImage;
import com.tencent.tavkit.composition.model.TAVAudio;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for TAVKit's composition (vendor SDK, not served): video and audio channels whose clips
 * play back to back, overlays placed at their start times, and extra audio.
 */
public class TAVComposition {
    private final List<List<TAVClip>> videoChannels = new ArrayList<>();
    private final List<List<TAVClip>> audioChannels = new ArrayList<>();
    private List<TAVClip> overlays = new ArrayList<>();
    private List<TAVAudio> audios = new ArrayList<>();

    public TAVComposition() {
    }

    public TAVComposition(TAVClip clip) {
        this(listOf(clip));
    }

    public TAVComposition(List<TAVClip> clips) {
        this(clips, clips);
    }

    public TAVComposition(List<TAVClip> videoClips, List<TAVClip> audioClips) {
        addVideoChannel(videoClips);
        addAudioChannel(audioClips);
    }

    private static List<TAVClip> listOf(TAVClip clip) {
        List<TAVClip> list = new ArrayList<>();
        list.add(clip);
        return list;
    }

    public void addVideoChannel(List<TAVClip> clips) {
        videoChannels.add(clips);
    }

    public void addAudioChannel(List<TAVClip> clips) {
        audioChannels.add(clips);
    }

    public List<List<TAVClip>> getVideoChannels() {
        return videoChannels;
    }

    public List<List<TAVClip>> getAudioChannels() {
        return audioChannels;
    }

    public void setOverlays(List<TAVClip> overlays) {
        this.overlays = overlays;
    }

    public void setAudios(List<TAVAudio> audios) {
        this.audios = audios;
    }

    public List<TAVAudio> getAudios() {
        return audios;
    }

    /** The end of the longest channel or overlay. */
    public CMTime getDuration() {
        CMTime duration = CMTime.CMTimeZero;
        List<List<TAVClip>> channels = new ArrayList<>(videoChannels);
        channels.addAll(audioChannels);
        for (List<TAVClip> channel : channels) {
            CMTime end = CMTime.CMTimeZero;
            for (TAVClip clip : channel) {
                end = end.add(clip.getDuration());
            }
            duration = end.compareTo(duration) > 0 ? end : duration;
        }
        for (TAVClip overlay : overlays) {
            CMTime end = overlay.getStartTime().add(overlay.getDuration());
            duration = end.compareTo(duration) > 0 ? end : duration;
        }
        return duration;
    }

    /** The frame at a composition time: each channel's clip there, then the overlays, over a blank. */
    public CIImage imageAtTime(CMTime time, CGSize renderSize) {
        CIImage frame = new CIImage(renderSize);
        CGRect full = new CGRect(0, 0, renderSize.width, renderSize.height);
        for (List<TAVClip> channel : videoChannels) {
            CMTime start = CMTime.CMTimeZero;
            for (TAVClip clip : channel) {
                CMTime end = start.add(clip.getDuration());
                if (time.compareTo(start) >= 0 && time.compareTo(end) < 0) {
                    frame = clip.imageAtTime(time, renderSize).imageByCompositingOverImage(frame, full);
                    break;
                }
                start = end;
            }
        }
        for (TAVClip overlay : overlays) {
            CMTime end = overlay.getStartTime().add(overlay.getDuration());
            if (time.compareTo(overlay.getStartTime()) >= 0 && time.compareTo(end) < 0) {
                frame = overlay.imageAtTime(time, renderSize).imageByCompositingOverImage(frame, full);
            }
        }
        return frame;
    }
}
