package com.bytedance.sdk.open.aweme.base;

import java.util.ArrayList;

/* Stand-in for the Douyin open SDK (vendor SDK, not served by a registry): only the members the share platform calls. */
public class ImageAlbumObject implements MediaContent.MediaObject {
    public ArrayList<String> mImagePaths;
    public boolean mIsImageAlbum;

    public ImageAlbumObject(ArrayList<String> imagePaths, boolean isImageAlbum) {
        mImagePaths = imagePaths;
        mIsImageAlbum = isImageAlbum;
    }

    @Override
    public ArrayList<String> getPaths() {
        return mImagePaths;
    }
}
