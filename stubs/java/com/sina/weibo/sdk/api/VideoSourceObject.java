package com.sina.weibo.sdk.api;

import android.net.Uri;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): the video of a share. */
public class VideoSourceObject {
    public Uri videoPath;
}
