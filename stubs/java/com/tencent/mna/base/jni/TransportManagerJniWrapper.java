package com.tencent.mna.base.jni;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the network accelerator's native transport side (MNA JNI, not rebuilt here). It
 * keeps what it is given: each speed/transport action is recorded ("startSpeed,msg",
 * "endSpeed,msg", "type,msg", "fps,left|right|jump"); the assist filter config is taken over as
 * the server ip:port when marked; the error code is that of the last action: 1 if
 * it came before checkSpeedIpAndVpnIp, else 0.
 */
public class TransportManagerJniWrapper {
    private static boolean checked;
    private static String filterConfig = "";
    private static String ipPort = "";
    private static final List<String> records = new ArrayList<>();
    private static int errorCode;

    private static synchronized void record(String action) {
        errorCode = checked ? 0 : 1;
        records.add(action);
    }

    public static synchronized void checkSpeedIpAndVpnIp() {
        checked = true;
    }

    public static synchronized void updateGameAssistFilterConfig(String config) {
        filterConfig = config;
    }

    public static synchronized void markUpdateGameAssistServerIp() {
        ipPort = filterConfig;
    }

    public static void transportActionStartSpeed(String msg) {
        record("startSpeed," + msg);
    }

    public static void transportActionEndSpeed(String msg) {
        record("endSpeed," + msg);
    }

    public static void transportInfo(int msgType, String msg) {
        record(msgType + "," + msg);
    }

    public static void transportInfoFpsMoveClick(String left, String right, String jump) {
        record("fps," + left + "|" + right + "|" + jump);
    }

    public static synchronized String getAssistRecordString() {
        return String.join(";", records);
    }

    public static synchronized String getAssistIpPort() {
        return ipPort;
    }

    public static synchronized int getAssistErrorCode() {
        return errorCode;
    }
}
