package com.tencent.lol.opensdk.modelmsg;

import android.os.Bundle;

/**
 * Stand-in for the ZM open SDK (third-party SDK, not served by a registry): a message with one
 * media object.
 */
public class ZMMediaMessage {

    public IMediaObject mediaObject;
    public String title;
    public String description;
    public String messageExt;

    public interface IMediaObject {
        void toBundle(Bundle bundle);
    }
}
