/*
 * Loads the "selfadaption" native library and declares its JNI entry points: one to initialise it
 * with a log flag, and others to describe, read, size and release an ASMemory region given by a
 * file descriptor.
 */
package com.belmeno.mgpa.selfadaption;

public class GameAdaptionNative {

    public static boolean tryLoadLibrary() {
        String libName = "selfadaption";
        // Any Throwable, such as UnsatisfiedLinkError, is printed and turned into false, so
        // callers must check the result before relying on the native methods.
        try {
            System.loadLibrary(libName);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static native void jniInitialize(boolean enable_log);

    public static native int[] readASMemoryData(int indexId);

    public static native void setASMemoryDescription(int indexId, int start, int length, int maximum, int minimum);

    public static native int setASMemoryFD(int fd);

    public static native int releaseASMemory();

    public static native long getASMemorySize(int fd);

}
