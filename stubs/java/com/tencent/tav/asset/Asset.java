package com.tencent.tav.asset;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TAV SDK's media asset (vendor SDK, not served): duration, natural size and the
 * media type of each track.
 */
public class Asset {
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;

    protected CMTime duration = CMTime.CMTimeZero;
    protected CGSize naturalSize = new CGSize(0, 0);
    protected final List<Integer> trackTypes = new ArrayList<>();

    public CMTime getDuration() {
        return duration;
    }

    public CGSize getNaturalSize() {
        return naturalSize;
    }

    public int numberOfTracks(int mediaType) {
        int count = 0;
        for (int type : trackTypes) {
            if (type == mediaType) {
                count++;
            }
        }
        return count;
    }
}
