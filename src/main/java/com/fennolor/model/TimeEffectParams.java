/*
 * Time change settings: a span given by start and duration, plus the duration it is scaled to,
 * which the three-argument constructor leaves at 0.
 */
package com.fennolor.model;

/**
 * <时间变换信息对象>
 */
public class TimeEffectParams extends BaseEffectParams {
    public float scaledDuration;//缩放后的时间

    public TimeEffectParams(String path, float startTime, float duration, float scaledDuration) {
        super(path, startTime, duration);
        this.scaledDuration = scaledDuration;
    }

    public TimeEffectParams(String path, float startTime, float duration) {
        super(path, startTime, duration);
    }
}
