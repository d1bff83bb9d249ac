/*
 * Plain settings holder read by TAVTimeEffectBuilder, which cuts clips from timeRange,
 * scaledDuration, freeze and loopCount. durationOffset is computed separately from an effect id
 * and kept for callers.
 */
package com.fennolor.effect;

import com.fennolor.utils.Constants;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

/**
 * 时间特效: the part of the origin clip (timeRange, source time) that plays in scaledDuration — a
 * speed change, or with freeze a held frame — repeated loopCount more times.
 */
public class TAVTimeEffect {

    /**
     * Starts invalid, so the builder skips an effect whose range is never set.
     */
    private CMTimeRange timeRange = CMTimeRange.CMTimeRangeInvalid;
    private CMTime scaledDuration = CMTime.CMTimeZero;
    private boolean freeze;
    /**
     * Extra plays beyond the first: 0 plays once, and 2 plays three times.
     */
    private int loopCount;
    private float durationOffset;

    public void setTimeRange(CMTimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public CMTimeRange getTimeRange() {
        return timeRange;
    }

    public void setScaledDuration(CMTime scaledDuration) {
        this.scaledDuration = scaledDuration;
    }

    public CMTime getScaledDuration() {
        return scaledDuration;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isFreeze() {
        return freeze;
    }

    public void setLoopCount(int loopCount) {
        this.loopCount = loopCount;
    }

    public int getLoopCount() {
        return loopCount;
    }

    /**
     * How far the template timeline runs ahead of the source after this effect, in seconds. A
     * freeze holds its frame for duration; a speed effect plays duration * scaledDuration (the
     * tempo) of source in duration.
     */
    public void setDurationOffset(String effectId, float duration, float scaledDuration) {
        // The id is matched against the decimal string of the FREEZE ordinal; any other id takes
        // the speed branch.
        if (String.valueOf(Constants.TIME_EFFECT.FREEZE.ordinal()).equals(effectId)) {
            // For example, duration 2 and scaledDuration 1.5 give an offset of 3.
            durationOffset = duration * scaledDuration;
        } else {
            // For example, 2 s at tempo 0.5 plays 1 s of source, so the offset is 2 - 1 = 1 s. A
            // tempo above 1 gives a negative offset.
            durationOffset = duration - duration * scaledDuration;
        }
    }

    public float getDurationOffset() {
        return durationOffset;
    }
}
