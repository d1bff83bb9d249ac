package com.alletia.cloud_vod_upload_sdk.util;

import java.io.File;

/** Stand-in for the upload SDK's file helper (vendor SDK, served by no registry). */
public class Util {
    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }
}
