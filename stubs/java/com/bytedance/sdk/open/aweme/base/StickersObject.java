package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public class StickersObject {
    public ArrayList<String> hashtagStickers = new ArrayList<>();
    /** Content URIs of image stickers. */
    public ArrayList<String> imageStickers = new ArrayList<>();
}
