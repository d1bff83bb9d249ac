package com.tencent.tav.coremedia;

/**
 * Stand-in for the TAV SDK's media time (vendor SDK, not served): a value over a timescale. A bare
 * long and every time that the SDK hands out count in 1/600 s, so new CMTime(t.getValue()) is t again.
 */
public class CMTime implements Comparable<CMTime> {

    public static final int DEFAULT_TIMESCALE = 600;

    public static final CMTime CMTimeZero = new CMTime(0L, DEFAULT_TIMESCALE);

    private final long value;
    private final int timescale;

    public CMTime(float seconds) {
        this(Math.round((double) seconds * DEFAULT_TIMESCALE), DEFAULT_TIMESCALE);
    }

    public CMTime(long value) {
        this(value, DEFAULT_TIMESCALE);
    }

    public CMTime(long value, int timescale) {
        this.value = value;
        this.timescale = timescale;
    }

    public static CMTime fromSeconds(float seconds) {
        return new CMTime(seconds);
    }

    public static CMTime fromMs(long ms) {
        return new CMTime(Math.round(ms * (double) DEFAULT_TIMESCALE / 1000), DEFAULT_TIMESCALE);
    }

    public long getValue() {
        return value;
    }

    public int getTimeScale() {
        return timescale;
    }

    public float getTimeSeconds() {
        return (float) ((double) value / timescale);
    }

    private long toDefault() {
        return timescale == DEFAULT_TIMESCALE ? value : Math.round((double) value * DEFAULT_TIMESCALE / timescale);
    }

    public CMTime add(CMTime other) {
        return new CMTime(toDefault() + other.toDefault(), DEFAULT_TIMESCALE);
    }

    public CMTime sub(CMTime other) {
        return new CMTime(toDefault() - other.toDefault(), DEFAULT_TIMESCALE);
    }

    @Override
    public int compareTo(CMTime other) {
        return Long.compare(toDefault(), other.toDefault());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CMTime && compareTo((CMTime) o) == 0;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(toDefault());
    }

    @Override
    public String toString() {
        return value + "/" + timescale + "(" + getTimeSeconds() + "s)";
    }
}
