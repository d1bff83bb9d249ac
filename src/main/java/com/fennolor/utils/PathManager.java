/*
 * Builds file paths under a cache directory and timestamped export file names, and remembers the
 * source video along with its pixel size, read once through a TAV URLAsset when the path is set.
 */
package com.fennolor.utils;

import com.tencent.tav.asset.URLAsset;
import com.tencent.tav.coremedia.CGSize;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 路径管理类
 */
public class PathManager {

    public static final String TEST_DIR = "/sdcard/tavkit_demo/";

    private static final String COMMON_DATE = "yyyyMMddHHmmss";

    public String cacheDir = null;
    public String exportDir = null;

    private String videoPath = null;

    private CGSize naturalSize = null;

    public PathManager(String cacheDir, String exportDir) {
        this.cacheDir = cacheDir;
        this.exportDir = exportDir;
    }

    public String getEffectPath(String fileName, String type) {
        if (fileName == null) {
            return null;
        }
        // Joins with "/" without checking for separators, e.g. cacheDir "/c", type "sticker" and
        // name "a.pag" give "/c/sticker/a.pag".
        return cacheDir + "/" + type + "/" + fileName;
    }

    public String getFontPath(String fileName) {
        if (fileName == null){
            return null;
        }
        return cacheDir + "/" + fileName;
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
        URLAsset urlAsset = new URLAsset(path);
        naturalSize = urlAsset.getNaturalSize();
    }

    public CGSize getNaturalSize() {
        // Falls back to 1280x720 until setVideoPath has been called.
        return naturalSize == null ? new CGSize(Constants.DEFAULT_EXPORT_WIDTH, Constants.DEFAULT_EXPORT_HEIGHT) : naturalSize;
    }

    public String getVideoPath() {
        return videoPath;
    }

    /**
     * @return 年月日时分秒 .mp4
     */
    public String createFileName() {
        // Names have one-second resolution, so two calls within the same second return the same
        // name.
        SimpleDateFormat formatter = new SimpleDateFormat(COMMON_DATE);
        return formatter.format(new Date(System.currentTimeMillis())) + ".mp4";
    }

    public static String createTailFileName() {
        SimpleDateFormat formatter = new SimpleDateFormat(COMMON_DATE);
        return "Tail" + formatter.format(new Date(System.currentTimeMillis())) + ".mp4";
    }


}
