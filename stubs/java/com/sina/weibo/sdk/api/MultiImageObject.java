package com.sina.weibo.sdk.api;

import android.net.Uri;

import java.util.ArrayList;

/** Stand-in for the Weibo SDK (third-party SDK, not served by a registry): the images of a share. */
public class MultiImageObject {
    public ArrayList<Uri> imageList;
}
