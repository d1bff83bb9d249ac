package com.bytedance.sdk.open.douyin;

import android.app.Activity;

import com.bytedance.sdk.open.douyin.api.DouYinOpenApi;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public class DouYinOpenApiFactory {
    private static DouYinOpenConfig sConfig;

    public static void init(DouYinOpenConfig config) {
        sConfig = config;
    }

    /** Null until init has been given a config. */
    public static DouYinOpenApi create(Activity activity) {
        return sConfig == null ? null : new DouYinOpenApi(activity, sConfig.clientKey);
    }
}
