package com.tencent.libavif;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/*
 * Stand-in for the header part of the libavif binding (vendor library with native code, not
 * served): reads an AVIF file's brands (ftyp box) and its image size (ispe property). Pixel
 * decoding is the native library's and is not rebuilt.
 */
public final class AvifDecoder {
    private AvifDecoder() {
    }

    /** An AVIF still image or image sequence (brand "avif" or "avis"). */
    public static boolean isAvif(ByteBuffer data) {
        return hasBrand(data, "avif") || hasBrand(data, "avis");
    }

    public static boolean isAvifSequence(ByteBuffer data) {
        return hasBrand(data, "avis");
    }

    /** {width, height} from the first ispe property, or null when there is none. */
    public static int[] getSize(ByteBuffer data) {
        for (int i = data.position(); i + 16 <= data.limit(); i++) {
            if (data.get(i) == 'i' && data.get(i + 1) == 's' && data.get(i + 2) == 'p' && data.get(i + 3) == 'e') {
                return new int[]{data.getInt(i + 8), data.getInt(i + 12)};
            }
        }
        return null;
    }

    private static boolean hasBrand(ByteBuffer data, String brand) {
        int start = data.position();
        if (data.limit() - start < 16 || !"ftyp".equals(text(data, start + 4))) return false;
        int boxEnd = Math.min(start + data.getInt(start), data.limit());
        // major brand at 8, minor version at 12, compatible brands from 16
        if (brand.equals(text(data, start + 8))) return true;
        for (int i = start + 16; i + 4 <= boxEnd; i += 4) {
            if (brand.equals(text(data, i))) return true;
        }
        return false;
    }

    private static String text(ByteBuffer data, int at) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) b[i] = data.get(at + i);
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
