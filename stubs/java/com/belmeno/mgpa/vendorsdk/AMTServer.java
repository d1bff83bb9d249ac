package com.belmeno.mgpa.vendorsdk;

import com.oplus.cosa.gamemanagersdk.CosaAMTService;

/**
 * Stand-in for the device's standard AMT server (a system service of the ROM, found by the action
 * com.belmeno.mgpa.AMT_SERVER): the same device service as the COSA stand-in, answering the codes
 * it shares with it (102 shared memory, 112 its description) under the token IAMTServer.
 */
public class AMTServer extends CosaAMTService {
    @Override
    protected String descriptor() {
        return "com.belmeno.mgpa.vendorsdk.IAMTServer";
    }
}
