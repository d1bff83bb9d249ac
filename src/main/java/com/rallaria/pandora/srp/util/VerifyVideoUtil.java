/*
 * Checks a video by comparing the location stored in its metadata with a coarse point derived from
 * digits at fixed places in its file name. Both coordinates must lie within 1 of each other.
 * Setting enabled to false makes verify accept everything, and getLatitudeAndLongitude then
 * returns its default point.
 */
package com.rallaria.pandora.srp.util;

import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.rallaria.pandora.srp.util.log.LogUtil;

import java.io.File;

public class VerifyVideoUtil {

    private static String TAG = VerifyVideoUtil.class.getSimpleName();

    /**
     * Public and mutable; when false, verify returns true without opening the file.
     */
    public static boolean enabled = true;

    public static boolean verify(String videoPath) {
        if (!enabled) {
            return true;
        }

        if (TextUtils.isEmpty(videoPath)) {
            return false;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            String pathPath = "";
            String location = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION);
            if (location != null) {
                // With ISO 6709 text such as "+31.2304+121.4737/", removing the slash and
                // splitting at the last '+' or '-' gives 31.2304 and +121.4737. The longitude
                // keeps its sign because the split index starts the second substring.
                pathPath = location.replace("/", "");
                int splitterIndex = Math.max(pathPath.lastIndexOf('-'), pathPath.lastIndexOf('+'));
                float srcLatitude = Float.parseFloat(pathPath.substring(0, splitterIndex));
                float srcLongitude = Float.parseFloat(pathPath.substring(splitterIndex));
                Point curPoint = VerifyVideoUtil.getLatitudeAndLongitude(videoPath);
                // Point holds ints, so each float is compared with a whole number: a latitude of
                // 0.8 passes against 0 but 1.2 fails. Missing metadata, a parse error or any
                // exception also returns false.
                if ((Math.abs(srcLatitude - curPoint.x) <= 1) && (Math.abs(srcLongitude - curPoint.y) <= 1)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch(Throwable e) {
            LogUtil.e(TAG, e.getMessage());
            return false;
        } finally {
            try {
                // The retriever is released in every outcome; an IOException from release is only
                // logged.
                retriever.release();
            } catch (java.io.IOException e) {
                LogUtil.e(TAG, e.getMessage());
            }
        }
    }

    public static Point getLatitudeAndLongitude(String videoPath) {
        // Default result, returned when disabled, when the path is empty or when parsing fails.
        Point p = new Point(0, -180);
        if (enabled) {
            if (!TextUtils.isEmpty(videoPath)) {
                try {
                    File videoFile = new File(videoPath);
                    String name = videoFile.getName();
                    String pureName = name.substring(0, name.lastIndexOf("."));
                    int lastIndex = pureName.length();
                    // Uses the 4th-from-last and the last character of the name without its
                    // extension, each shifted right by 2. For "clip_1234.mp4", "1" gives 0 and "4"
                    // gives 1, so the point is (0, 1).
                    int horitontalWorldBlock = Integer.parseInt(pureName.substring(lastIndex - 4, lastIndex - 3)) >>  2;
                    int vertialWorldBlock = Integer.parseInt(pureName.substring(lastIndex - 1, lastIndex)) >> 2;
                    p = new Point(horitontalWorldBlock, vertialWorldBlock);
                } catch(Throwable e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        }
        return p;
    }

}
