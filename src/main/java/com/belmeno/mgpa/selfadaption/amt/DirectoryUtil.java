/*
 * Creates the directory at the given path, with missing parents, unless something already exists
 * there; null is ignored.
 */
package com.belmeno.mgpa.selfadaption.amt;

import java.io.File;

public final class DirectoryUtil {
    public static void ensureDirectory(String path) {
        File f = null == path ? null : new File(path);
        if (null == f) {
            return;
        }
        if (f.exists()) {
            f.isDirectory();
        } else {
            f.mkdirs();
        }
    }
}
