package com.belmeno.mgpa.selfadaption;

/**
 * If loading fails, tryLoadLibrary returns false and prints the trace instead of throwing. Calling
 * a native method without the library raises UnsatisfiedLinkError.
 */
public class GameAdaptionNative {

    public static boolean tryLoadLibrary() {
        String libName = "selfadaption";
        try {
            System.loadLibrary(libName);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    public static native void jniInitialize(boolean enable_log);

    public static native int[] readASMemoryData(int fd);

    public static native void setASMemoryDescription(int platformSupport, int gpuRate, int cpuRate, int cpuState, int gpuState);

    public static native int setASMemoryFD(int fd);

    public static native int releaseASMemory();

    public static native long getASMemorySize(int fd);

}
