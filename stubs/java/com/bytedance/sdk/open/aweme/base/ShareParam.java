package com.bytedance.sdk.open.aweme.base;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public class ShareParam {
    public TitleObject titleObject;
    public StickersObject stickersObject;
}
