/*
 * Reports an active VPN when any up network interface has a name starting with a common tunnel
 * prefix.
 */
package com.alletia.flutter_qapm.vpn_checker

import java.net.NetworkInterface
import java.util.Collections

class VPNChecker {
    companion object {
        fun isVpnActive(): Boolean {
            val vpnInterfaceNames = listOf("tap", "tun", "ppp", "ipsec", "utun")
            try {
                val networkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (networkInterface in networkInterfaces) {
                    for (vpnInterfaceName in vpnInterfaceNames) {
                        // This is a prefix match, so tun0 or ppp1 counts, and interfaces that are
                        // down are ignored.
                        if (networkInterface.isUp && networkInterface.name.startsWith(vpnInterfaceName)) {
                            return true
                        }
                    }
                }
            } catch (ex: Exception) {
            }
            // Reached when nothing matches or listing interfaces threw.
            return false
        }
    }
}
