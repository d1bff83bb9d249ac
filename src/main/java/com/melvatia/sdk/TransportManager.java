/*
 * Declares the calls the game makes into the transport layer, from setup through the speed actions
 * to reading status.
 */
package com.melvatia.sdk;

/**
 * The transport layer as the game calls it: the speed (acceleration) actions and the game-status
 * records of the game assist.
 */
public interface TransportManager {
    void initTransport();

    void updateSpeedAndVpnIp();

    void updateAssistFilterConfig(String filterConfig);

    void updateServerIp();

    void startSpeed(String msg);

    void endSpeed(String msg);

    void transportInfo(int msgType, String msg);

    /**
     * Positions arrive here as strings, while SpeedTransport takes int arrays and joins them
     * itself.
     */
    void transportFpsMoveClick(String left, String right, String jump);

    String getIpPort();

    String getRecordString();

    int getErrorCode();
}
