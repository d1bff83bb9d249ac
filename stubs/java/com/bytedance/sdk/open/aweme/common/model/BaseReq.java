package com.bytedance.sdk.open.aweme.common.model;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public abstract class BaseReq {
}
