/*
 * Keeps one shared instance whose synchronized methods guard all of its state. updateVpnIp must
 * run before requestGameStatus, or each message is dropped and ERROR_NO_VPN_IP is set.
 * updateAssistFilterConfig must run before updateServerIp, which checks that config and only then
 * copies it into ipPort. errorCode holds the last failure, and only a successful updateServerIp
 * clears it.
 */
package com.melvatia.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The game-status half of the game assist. Status messages are recorded as "type,msg,timestampMs"
 * once the VPN address is known. The assist filter config names the game server the assist
 * watches ("ip:port"); updateServerIp takes it over as the current server.
 */
public class GameStatusManager {
    public static final int ERROR_NONE = 0;
    /** A status message came before the VPN address was known; it was not recorded. */
    public static final int ERROR_NO_VPN_IP = 1;
    /** The filter config names no "ip:port" server. */
    public static final int ERROR_BAD_FILTER = 2;

    private static final GameStatusManager instance = new GameStatusManager();

    private String vpnIp = "";
    private String filterConfig = "";
    private String ipPort = "";
    private final List<String> records = new ArrayList<>();
    private int errorCode = ERROR_NONE;

    public static GameStatusManager getInstance() {
        return instance;
    }

    public synchronized void updateVpnIp() {
        vpnIp = NetworkInfo2.getExportIp();
    }

    public synchronized void updateAssistFilterConfig(String filterConfig) {
        this.filterConfig = filterConfig != null ? filterConfig : "";
    }

    public synchronized void updateServerIp() {
        int colon = filterConfig.lastIndexOf(':');
        try {
            // Both results are thrown away: the calls only test the format, and the port only has
            // to parse as an int.
            IpConverter.convertIp(filterConfig.substring(0, colon));
            Integer.parseInt(filterConfig.substring(colon + 1));
        } catch (RuntimeException e) {
            SdkLogger.error("updateServerIp: no server in filter config " + filterConfig);
            errorCode = ERROR_BAD_FILTER;
            return;
        }
        ipPort = filterConfig;
        errorCode = ERROR_NONE;
    }

    public synchronized void requestGameStatus(int type, String msg, String timestampMs) {
        if (vpnIp.isEmpty()) {
            SdkLogger.error("requestGameStatus before the vpn ip is known, msgType:" + type);
            errorCode = ERROR_NO_VPN_IP;
            return;
        }
        // No method here clears the list, so getRecordString returns every record added since the
        // start.
        records.add(type + "," + msg + "," + timestampMs);
    }

    public synchronized String getIpPort() {
        return ipPort;
    }

    /** The records so far, joined by ";". */
    public synchronized String getRecordString() {
        return String.join(";", records);
    }

    public synchronized int getErrorCode() {
        return errorCode;
    }
}
