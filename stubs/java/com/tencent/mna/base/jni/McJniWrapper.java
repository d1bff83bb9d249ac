package com.tencent.mna.base.jni;

/*
 * Stand-in for the network accelerator's native export side (MNA JNI, not rebuilt here). It keeps
 * the export it is given; the delay of an export is 0 ms once prepared (the export is this
 * machine), -1 before.
 */
public class McJniWrapper {
    public static int exportIp;
    public static int exportPort;
    public static boolean exportV6;
    public static boolean prepared;
    /** The sequence number of the last delay request. */
    public static int lastDelaySeq;

    public static synchronized int prepareExport(int ip, int port, boolean v6) {
        exportIp = ip;
        exportPort = port;
        exportV6 = v6;
        prepared = true;
        return 0;
    }

    public static synchronized int getV6ExportDelay(int exportType, int seq, int timeoutMs) {
        lastDelaySeq = seq;
        return prepared ? 0 : -1;
    }
}
