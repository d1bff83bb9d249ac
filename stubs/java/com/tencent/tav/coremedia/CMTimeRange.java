package com.tencent.tav.coremedia;

/**
 * Stand-in for the TAV SDK's time range (vendor SDK, not served): a start and a duration.
 */
public class CMTimeRange {

    public static final CMTimeRange CMTimeRangeInvalid = new CMTimeRange(CMTime.CMTimeZero, new CMTime(-1L));

    private final CMTime start;
    private final CMTime duration;

    public CMTimeRange(CMTime start, CMTime duration) {
        this.start = start;
        this.duration = duration;
    }

    public static CMTimeRange fromSeconds(float start, float duration) {
        return new CMTimeRange(CMTime.fromSeconds(start), CMTime.fromSeconds(duration));
    }

    public static CMTimeRange fromMs(long start, long duration) {
        return new CMTimeRange(CMTime.fromMs(start), CMTime.fromMs(duration));
    }

    public CMTime getStart() {
        return start;
    }

    public CMTime getDuration() {
        return duration;
    }

    public CMTime getEnd() {
        return start.add(duration);
    }

    public boolean isValid() {
        return duration.getValue() >= 0;
    }

    public boolean containsTime(CMTime time) {
        return isValid() && time.compareTo(start) >= 0 && time.compareTo(getEnd()) < 0;
    }

    @Override
    public String toString() {
        return "[" + start + " +" + duration + "]";
    }
}
