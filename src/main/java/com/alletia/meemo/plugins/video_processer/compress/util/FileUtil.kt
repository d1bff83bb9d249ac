/*
 * Reads the free space of the volume holding a path, and a path that names no partition also gives
 * 0.
 */
package com.alletia.meemo.plugins.video_processer.compress.util

import java.io.File

object FileUtil {
    /**
     * Free bytes on the volume holding path; 0 for a null path.
     */
    fun getAvailableStorageSize(path: String?): Long {
        if (path == null) {
            return 0
        }
        return File(path).usableSpace
    }
}
