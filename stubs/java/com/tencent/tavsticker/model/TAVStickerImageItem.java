package com.tencent.tavsticker.model;

import android.graphics.Bitmap;

/**
 * Stand-in for TAVSticker's replaceable image layer (vendor SDK, not served).
 */
public class TAVStickerImageItem {
    private Bitmap bitmap;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
