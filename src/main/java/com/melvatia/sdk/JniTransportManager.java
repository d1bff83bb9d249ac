/*
 * TransportManager that forwards each call unchanged to a static method of
 * TransportManagerJniWrapper, with no switch checks or background tasks of its own. Unlike
 * JavaTransportManager, initTransport here runs updateSpeedAndVpnIp on every call.
 */
package com.melvatia.sdk;

import com.tencent.mna.base.jni.TransportManagerJniWrapper;

public class JniTransportManager implements TransportManager {
    @Override
    public void updateSpeedAndVpnIp() {
        TransportManagerJniWrapper.checkSpeedIpAndVpnIp();
    }

    @Override
    public void updateAssistFilterConfig(String filter) {
        TransportManagerJniWrapper.updateGameAssistFilterConfig(filter);
    }

    @Override
    public void endSpeed(String msg) {
        TransportManagerJniWrapper.transportActionEndSpeed(msg);
    }

    @Override
    public String getRecordString() {
        return TransportManagerJniWrapper.getAssistRecordString();
    }

    @Override
    public void initTransport() {
        updateSpeedAndVpnIp();
    }

    @Override
    public String getIpPort() {
        return TransportManagerJniWrapper.getAssistIpPort();
    }

    @Override
    public void transportInfo(int msgType, String msg) {
        TransportManagerJniWrapper.transportInfo(msgType, msg);
    }

    @Override
    public void updateServerIp() {
        TransportManagerJniWrapper.markUpdateGameAssistServerIp();
    }

    @Override
    public int getErrorCode() {
        return TransportManagerJniWrapper.getAssistErrorCode();
    }

    @Override
    public void transportFpsMoveClick(String left, String right, String jump) {
        // The raw strings go to native code as they are, not parsed into int arrays as
        // JavaTransportManager does.
        TransportManagerJniWrapper.transportInfoFpsMoveClick(left, right, jump);
    }

    @Override
    public void startSpeed(String msg) {
        TransportManagerJniWrapper.transportActionStartSpeed(msg);
    }
}
