/*
 * Callbacks reporting how a service connection check ends.
 */
package com.belmeno.mgpa.selfadaption;

public interface IServerConnectListener {
    void onConnectFail();
    void onConnectSuccess(AMTPlatformType type);
    void onConnectLost();
    void onConnectFinished();
}
