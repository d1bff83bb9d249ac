/*
 * Tries a fixed order of sources and returns the first match. A SocketException is logged and
 * falls through to the loopback address.
 */
package com.melvatia.sdk;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * The address traffic leaves this device from: the setting melvatia.exportIp, else the first IPv4
 * address of an interface that is up and not loopback, else 127.0.0.1. The port is the setting
 * melvatia.exportPort (0: any).
 */
public class NetworkInfo2 {
    public static String getExportIp() {
        String ip = System.getProperty("melvatia.exportIp");
        // The property value is returned as it is, with no check that it is an address.
        if (ip != null) {
            return ip;
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        // The first IPv4 address found wins, in the order the interfaces and their
                        // addresses are listed; IPv6 addresses are passed over.
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            SdkLogger.error("getExportIp: " + e.getMessage());
        }
        return "127.0.0.1";
    }

    public static int getExportPort() {
        // An unset or non-numeric property gives 0.
        return Integer.getInteger("melvatia.exportPort", 0);
    }
}
