package com.tencent.tav.asset;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TAV SDK's editable composition (vendor SDK, not served): the tracks that an
 * export writes.
 */
public class MutableComposition {
    private final List<MutableCompositionTrack> tracks = new ArrayList<>();

    /** A preferredTrackID of 0 or less takes the next free id. */
    public MutableCompositionTrack addMutableTrackWithMediaType(int mediaType, int preferredTrackID) {
        int id = preferredTrackID > 0 ? preferredTrackID : tracks.size() + 1;
        MutableCompositionTrack track = new MutableCompositionTrack(mediaType, id);
        tracks.add(track);
        return track;
    }

    public List<MutableCompositionTrack> getTracks() {
        return tracks;
    }

    public int numberOfTracks(int mediaType) {
        int count = 0;
        for (MutableCompositionTrack track : tracks) {
            if (track.getMediaType() == mediaType) {
                count++;
            }
        }
        return count;
    }
}
