/*
 * build walks the effects with a cursor in source time. For each effect it emits a normal-speed
 * clip for any gap before it, then the effect's clip 1 + loopCount times, then moves the cursor
 * on. The tail after the last effect becomes a final normal-speed clip. Each clip comes from the
 * origin clip with its own source range and play duration.
 */
package com.fennolor.effect;

import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;
import com.tencent.tavkit.composition.TAVClip;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the origin clip at its time effects: the plain parts between them at normal speed, and each
 * effect's part played in its scaled duration (loopCount more times when it loops). Effects are taken
 * in order of their start; an effect overlapping the one before starts where that one ends.
 */
public class TAVTimeEffectBuilder {

    private final TAVClip originClip;
    private final TAVTimeEffect[] effects;

    public TAVTimeEffectBuilder(TAVClip originClip, TAVTimeEffect[] effects) {
        this.originClip = originClip;
        this.effects = effects;
    }

    public List<TAVClip> build() {
        List<TAVClip> clips = new ArrayList<>();
        CMTimeRange source = originClip.getResource().getSourceTimeRange();
        CMTime end = source.getEnd();
        CMTime cursor = source.getStart();
        // For example, a source of 0–10 s with one effect at 2–4 s, scaledDuration 4 s and
        // loopCount 0 gives three clips: 0–2 playing 2 s, 2–4 playing 4 s, and 4–10 playing 6 s.
        for (TAVTimeEffect effect : effects) {
            CMTimeRange range = effect.getTimeRange();
            if (!range.isValid()) {
                continue;
            }
            // Effect ranges are relative to the clip's source start, so they are shifted into
            // source time.
            CMTime start = source.getStart().add(range.getStart());
            if (start.compareTo(cursor) < 0) {
                start = cursor;
            }
            CMTime effectEnd = source.getStart().add(range.getEnd());
            // A range running past the source end is cut at it. If clamping leaves nothing, the
            // effect is dropped.
            if (effectEnd.compareTo(end) > 0) {
                effectEnd = end;
            }
            if (effectEnd.compareTo(start) <= 0) {
                continue;
            }
            if (start.compareTo(cursor) > 0) {
                // Gap clips play at normal speed: their play duration equals their source length.
                clips.add(segment(cursor, start.sub(cursor), start.sub(cursor)));
            }
            // Using <= gives one play plus loopCount repeats.
            for (int i = 0; i <= effect.getLoopCount(); i++) {
                clips.add(segment(start, effectEnd.sub(start), effect.getScaledDuration()));
            }
            // A freeze holds one frame and the source goes on from that frame.
            cursor = effect.isFreeze() ? start : effectEnd;
        }
        // Whatever source remains after the last effect plays at normal speed.
        if (end.compareTo(cursor) > 0) {
            clips.add(segment(cursor, end.sub(cursor), end.sub(cursor)));
        }
        return clips;
    }

    private TAVClip segment(CMTime start, CMTime duration, CMTime scaledDuration) {
        TAVClip clip = originClip.clone();
        // Only the segment's source range and play duration are changed; everything else comes
        // from originClip.
        clip.getResource().setSourceTimeRange(new CMTimeRange(start, duration));
        clip.setDuration(scaledDuration);
        return clip;
    }
}
