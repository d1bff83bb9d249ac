/*
 * Creates output files, reports file sizes and writes bitmaps to disk, signalling failure by a
 * null return, a zero size or a printed stack trace rather than by throwing.
 */
package com.fennolor.utils;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.Nullable;

import com.fennolor.CreativeSDKManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * 创建视频导出文件
     * @param exportDir 导出的目标目录
     * @param fileName 导出的文件名
     * @return null 创建失败
     */
    @Nullable
    public static File createNewFile(String exportDir, String fileName) {
        //创建目标目录
        File exportFolder = new File(exportDir);
        // Missing directories are created first; if that fails no file is attempted and null is
        // returned.
        if (!exportFolder.exists()) {
            if (!exportFolder.mkdirs()) {
                return null;
            }
        }
        //创建目标文件
        File exportFile = new File(exportFolder, fileName);
        try {
            // Any earlier file of the same name is removed so each export starts empty; delete
            // just returns false when nothing is there.
            if (exportFile.delete()) {
                Log.d(TAG, "export: 文件已存在，删除");
            }
            if (!exportFile.createNewFile()) {
                Log.e(TAG, "export: 创建输出文件失败:" + exportFile.getAbsolutePath());
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "export: 创建输出文件失败, e = ", e);
            return null;
        }
        return exportFile;
    }

    /**
     * 获取文件大小
     * @param filePath  文件路径
     * @return 文件大小，单位字节
     */
    public static long getFileSize(String filePath) {

        File file = new File(filePath);
        // Directories and missing paths both yield 0, the same result as an empty file.
        if (file.exists() && file.isFile()) {
            return file.length();
        }else {
            Log.i(TAG, "file doesn't exist or is not a file");
            return 0L;
        }
    }



    public static void saveBitmap(String bitName, Bitmap bm) {
        Log.d("Save Bitmap", "Ready to save picture");
        // The directory comes from the SDK manager's static path, and the image is always JPEG at
        // quality 80 whatever extension bitName carries.
        String path = CreativeSDKManager.bitmapPath;
        Log.d("Save Bitmap", "Save Path=" + path);
        File f = new File(path, bitName);
        try {
            FileOutputStream out = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            Log.d("Save Bitmap", "The picture is save to your phone!");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
