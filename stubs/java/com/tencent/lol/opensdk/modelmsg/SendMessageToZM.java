package com.tencent.lol.opensdk.modelmsg;

import android.os.Bundle;

/**
 * Stand-in for the ZM open SDK (third-party SDK, not served by a registry): the share request.
 */
public class SendMessageToZM {

    public static class Req {
        public String transaction;
        public ZMMediaMessage message;
        public int scene;

        /** Writes the request into the extras the ZM app reads. */
        public void toBundle(Bundle bundle) {
            bundle.putString("transaction", transaction);
            bundle.putInt("scene", scene);
            if (message != null) {
                bundle.putString("title", message.title);
                bundle.putString("description", message.description);
                bundle.putString("messageExt", message.messageExt);
                if (message.mediaObject != null) {
                    message.mediaObject.toBundle(bundle);
                }
            }
        }
    }
}
