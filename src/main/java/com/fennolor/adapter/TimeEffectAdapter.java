/*
 * Builds TAVTimeEffect objects for a freeze, a looping speed change and a plain speed change. Each
 * one sets a source time range starting at startTime and a scaled duration over which that range
 * plays, then returns the effect for the caller to apply.
 */
package com.fennolor.adapter;

import com.fennolor.effect.TAVTimeEffect;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.coremedia.CMTimeRange;

public class TimeEffectAdapter {
    /**
     * Covers one frame at 30 fps (1/30) from startTime and stretches it to freezeDuration on a 600
     * timescale. For example, 2.5 becomes 1500/600.
     */
    public TAVTimeEffect addTimeFreeze(float startTime, float freezeDuration) {
        TAVTimeEffect tavFreezeEffect = new TAVTimeEffect();
        CMTime startCMTime = new CMTime(startTime);
        CMTimeRange timeRange = new CMTimeRange(startCMTime, new CMTime(1, 30));
        tavFreezeEffect.setTimeRange(timeRange);
        tavFreezeEffect.setScaledDuration(new CMTime((long) (freezeDuration * 600), 600));
        tavFreezeEffect.setFreeze(true);
        return tavFreezeEffect;
    }

    /**
     * The source range spans curDuration * playTime and is played over curDuration. So curDuration
     * 2 and playTime 1.5 play 3 of source over 2, a 1.5x speed-up. remainTime becomes the loop
     * count only when repeat is true.
     */
    public TAVTimeEffect addTimeSpeedUp(float startTime, float curDuration, float playTime, boolean repeat, int remainTime) {
        TAVTimeEffect tavSpeedUpEffect = new TAVTimeEffect();
        CMTimeRange timeRange = CMTimeRange.CMTimeRangeInvalid;
        CMTime startCMTime = new CMTime(startTime);
        CMTime durationCMTime = new CMTime(curDuration * playTime);
        timeRange = new CMTimeRange(startCMTime, durationCMTime);
        tavSpeedUpEffect.setTimeRange(timeRange);
        tavSpeedUpEffect.setScaledDuration(new CMTime(curDuration));
        if (repeat) {
            tavSpeedUpEffect.setLoopCount(remainTime);
        }
        return tavSpeedUpEffect;
    }

    /**
     * Uses the same range and scaling as addTimeSpeedUp but never loops. A playTime below 1 slows
     * playback: 0.5 with curDuration 2 spreads 1 of source over 2.
     */
    public TAVTimeEffect changeSpeed(float startTime, float curDuration, float playTime) {
        TAVTimeEffect tavSpeedUpEffect = new TAVTimeEffect();
        CMTimeRange timeRange = CMTimeRange.CMTimeRangeInvalid;
        CMTime startCMTime = new CMTime(startTime);
        CMTime durationCMTime = new CMTime(curDuration * playTime);
        timeRange = new CMTimeRange(startCMTime, durationCMTime);
        tavSpeedUpEffect.setTimeRange(timeRange);
        tavSpeedUpEffect.setScaledDuration(new CMTime(curDuration));
        return tavSpeedUpEffect;
    }
}
