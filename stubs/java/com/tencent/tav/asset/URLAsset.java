package com.tencent.tav.asset;

import com.tencent.tav.coremedia.CGSize;
import com.tencent.tav.coremedia.CMTime;
import com.tencent.tav.decoder.logger.Logger;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the TAV SDK's file asset (vendor SDK, not served). It reads an MP4/MOV file's boxes:
 * the movie duration (mvhd), each track's kind (hdlr) and the video track's size (tkhd). A file it
 * can't read is an empty asset (zero duration, 0x0, no tracks).
 */
public class URLAsset extends Asset {
    private static final String TAG = "URLAsset";

    private final String path;

    public URLAsset(String path) {
        this.path = path;
        if (path == null) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(path))) {
            readBoxes(in, Long.MAX_VALUE, null);
        } catch (IOException e) {
            Logger.w(TAG, "can't read " + path + ": " + e);
        }
    }

    public String getPath() {
        return path;
    }

    /** Walks the boxes within limit bytes; track collects one trak's facts: {width, height, type}. */
    private void readBoxes(DataInputStream in, long limit, float[] track) throws IOException {
        long read = 0;
        while (read < limit) {
            long size;
            try {
                size = in.readInt() & 0xffffffffL;
            } catch (EOFException e) {
                return;
            }
            String type = readType(in);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = limit - read;
            }
            long body = size - header;
            switch (type) {
                case "moov":
                case "mdia":
                    readBoxes(in, body, track);
                    break;
                case "trak":
                    float[] facts = new float[3];
                    readBoxes(in, body, facts);
                    trackTypes.add((int) facts[2]);
                    if (facts[2] == MEDIA_TYPE_VIDEO && naturalSize.width == 0) {
                        naturalSize = new CGSize(facts[0], facts[1]);
                    }
                    break;
                case "mvhd":
                    readMovieHeader(in, body);
                    break;
                case "tkhd":
                    readTrackHeader(in, body, track);
                    break;
                case "hdlr":
                    in.readInt();
                    in.readInt();
                    String handler = readType(in);
                    skip(in, body - 12);
                    if (track != null) {
                        track[2] = "vide".equals(handler) ? MEDIA_TYPE_VIDEO : "soun".equals(handler) ? MEDIA_TYPE_AUDIO : 0;
                    }
                    break;
                default:
                    skip(in, body);
            }
            read += size;
        }
    }

    private void readMovieHeader(DataInputStream in, long body) throws IOException {
        int version = in.readInt() >>> 24;
        long timescale;
        long length;
        if (version == 1) {
            in.readLong();
            in.readLong();
            timescale = in.readInt() & 0xffffffffL;
            length = in.readLong();
            skip(in, body - 32);
        } else {
            in.readInt();
            in.readInt();
            timescale = in.readInt() & 0xffffffffL;
            length = in.readInt() & 0xffffffffL;
            skip(in, body - 20);
        }
        if (timescale > 0) {
            duration = new CMTime(Math.round((double) length * CMTime.DEFAULT_TIMESCALE / timescale));
        }
    }

    private void readTrackHeader(DataInputStream in, long body, float[] track) throws IOException {
        int version = in.readInt() >>> 24;
        int times = version == 1 ? 32 : 20;
        skip(in, times + 8 + 8 + 36);
        float width = in.readInt() / 65536f;
        float height = in.readInt() / 65536f;
        skip(in, body - 4 - times - 52 - 8);
        if (track != null) {
            track[0] = width;
            track[1] = height;
        }
    }

    private static String readType(InputStream in) throws IOException {
        byte[] type = new byte[4];
        new DataInputStream(in).readFully(type);
        return new String(type, "ISO-8859-1");
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            if (skipped <= 0) {
                throw new EOFException();
            }
            n -= skipped;
        }
    }
}
