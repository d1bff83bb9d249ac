/*
 * Holds one shared instance whose methods pass their arguments straight to the static native
 * wrapper, with no checks or threading of their own. Only transportFpsMoveClick changes its input:
 * it flattens each int array into a comma-separated string before the call.
 */
package com.melvatia.sdk;

import com.tencent.mna.base.jni.TransportManagerJniWrapper;

import java.util.Arrays;

/**
 * The speed half of the transport layer: it hands the speed actions to the accelerator's native
 * side.
 */
public class SpeedTransport {
    private static final SpeedTransport instance = new SpeedTransport();

    public static SpeedTransport getInstance() {
        return instance;
    }

    public void updateSpeedIp() {
        TransportManagerJniWrapper.checkSpeedIpAndVpnIp();
    }

    public void startSpeed(String msg) {
        TransportManagerJniWrapper.transportActionStartSpeed(msg);
    }

    public void endSpeed(String msg) {
        TransportManagerJniWrapper.transportActionEndSpeed(msg);
    }

    public void transportInfo(int msgType, String msg) {
        TransportManagerJniWrapper.transportInfo(msgType, msg);
    }

    public void transportFpsMoveClick(int[] left, int[] right, int[] jump) {
        TransportManagerJniWrapper.transportInfoFpsMoveClick(join(left), join(right), join(jump));
    }

    // [1, 23, 4] -> "1,23,4"
    private static String join(int[] values) {
        String s = Arrays.toString(values);
        // Cutting the first and last characters drops the brackets, and removing spaces drops the
        // separators that Arrays.toString adds; an empty array, "[]", yields an empty string.
        return s.substring(1, s.length() - 1).replace(" ", "");
    }
}
