/*
 * Converts a dotted IPv4 address to one int and rejects anything else with an
 * IllegalArgumentException.
 */
package com.melvatia.sdk;

/**
 * Dotted IPv4 address to the int the native export takes (first part in the high byte).
 */
public class IpConverter {
    public static int convertIp(String ip) {
        String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("not a dotted IPv4 address: " + ip);
        }
        int value = 0;
        for (String part : parts) {
            int b = Integer.parseInt(part);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("not a dotted IPv4 address: " + ip);
            }
            value = (value << 8) | b;
        }
        return value;
    }
}
