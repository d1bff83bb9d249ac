package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public class MediaContent {
    /** The shared media: content URIs or paths that the Douyin app reads. */
    public interface MediaObject {
        ArrayList<String> getPaths();
    }

    public MediaObject mMediaObject;
}
