/*
 * Answers StatFs's stat call with figures from the host's FileStore. StatFs's block counts times
 * block size then give this machine's total, free and usable bytes for any path, and paths the
 * host lacks are measured on their nearest existing ancestor.
 */
package com.alletia.meemo.deviceinfo;

import android.os.StatFs;
import android.system.StructStatVfs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;

/**
 * Host stand-in (the Android host's file system statistics, for every run): Robolectric's StatFs
 * answers 0 blocks for every path. Here a path is measured on this machine's disk where it lives;
 * a device path this machine lacks (such as /data) lives where its nearest existing folder does.
 */
@Implements(StatFs.class)
public class ShadowDiskStatFs {
    @Implementation
    protected static StructStatVfs doStat(String path) {
        File file = new File(path).getAbsoluteFile();
        // The path is made absolute first, so the walk up always ends at the root, which exists.
        while (!file.exists()) {
            file = file.getParentFile();
        }
        try {
            FileStore store = Files.getFileStore(file.toPath());
            long block = store.getBlockSize();
            // Both size fields take the store's block size, and division truncates each count to
            // whole blocks. The free count comes from unallocated space, and the available count
            // from usable space.
            return new StructStatVfs(block, block, store.getTotalSpace() / block,
                    store.getUnallocatedSpace() / block, store.getUsableSpace() / block, 0, 0, 0, 0, 0, 255);
        } catch (IOException e) {
            // An I/O failure surfaces as an unchecked IllegalArgumentException that names the
            // path.
            throw new IllegalArgumentException("Invalid path: " + path, e);
        }
    }
}
