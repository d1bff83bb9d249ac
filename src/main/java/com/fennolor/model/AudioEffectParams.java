/*
 * Sound effect settings: the inherited id, start and duration, plus volume, optional volume edges,
 * the clip part and a sort order. The constructors store their path argument as effectId; the path
 * field stays null until setPath is called.
 */
package com.fennolor.model;

import com.fennolor.utils.Constants;
import com.tencent.tavkit.composition.model.TAVAudioConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * <音效类>
 */
public class AudioEffectParams extends BaseEffectParams implements Comparable<AudioEffectParams> {
    public String path;
    public Constants.CLIP_ORDER part;
    private int order;
    public List<VolumeEdge> volumeEdges = new ArrayList<>();

    public float volume = 1.0f;


    public AudioEffectParams(String path, float startTime, float duration, float volume) {
        super(path, startTime, duration);
        this.volume = volume;
    }

    public AudioEffectParams(String path, float startTime, float duration, float volume, List<VolumeEdge> volumeEdges) {
        super(path, startTime, duration);
        this.volume = volume;
        this.volumeEdges = volumeEdges;
    }

    public AudioEffectParams(String path, float startTime, float duration, Constants.CLIP_ORDER part, float volume, int order) {
        super(path, startTime, duration);
        this.part = part;
        this.order = order;
        this.volume = volume;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Pairs a TAVKit volume edge with a flag that marks it as a start edge.
     */
    public static class VolumeEdge {
        public TAVAudioConfiguration.VolumeEdge volumeEdge;
        public boolean isStart;
        public VolumeEdge(TAVAudioConfiguration.VolumeEdge volumeEdge, boolean isStart) {
            this.volumeEdge = volumeEdge;
            this.isStart = isStart;
        }
    }

    @Override
    public int compareTo(AudioEffectParams o) {

        // Sorts ascending by order; returns 1 only when this order is larger, otherwise -1,
        // including for equal orders, and never 0.
        if (this.order > o.order) {
            return 1;
        }

        return -1;
    }
}
