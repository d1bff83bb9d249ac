package com.tencent.lol.opensdk.openapi;

import com.tencent.lol.opensdk.modelmsg.SendMessageToZM;

/**
 * Stand-in for the ZM open SDK (third-party SDK, not served by a registry): the calls the game
 * makes to share into the ZM app.
 */
public interface IZMAPI {

    /** Hands the request to the ZM app; false when the app is missing or would not take it. */
    boolean sendReq(SendMessageToZM.Req req);

    boolean isZMAppInstalled();

    /** The open-SDK API level the installed ZM app supports, 0 when it is missing. */
    int getZMAppSupportAPI();
}
