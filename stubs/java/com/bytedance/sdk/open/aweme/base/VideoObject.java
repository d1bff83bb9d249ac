package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public class VideoObject implements MediaContent.MediaObject {
    public ArrayList<String> mVideoPaths;

    @Override
    public ArrayList<String> getPaths() {
        return mVideoPaths;
    }
}
