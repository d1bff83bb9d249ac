/*
 * Common effect fields: an identifier string with a start time and a duration, both stored as
 * floats.
 */
package com.fennolor.model;

public class BaseEffectParams {
    public String effectId;
    public float startTime;
    public float duration;

    public BaseEffectParams(String effectId, float startTime, float duration) {
        this.effectId = effectId;
        this.startTime = startTime;
        this.duration = duration;
    }
}
