package com.tencent.lol.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the ZM open SDK (third-party SDK, not served by a registry): an image, sent as PNG
 * bytes (none for a null bitmap).
 */
public class ZMImageObject implements ZMMediaMessage.IMediaObject {

    private byte[] imageData;

    public ZMImageObject(Bitmap bitmap) {
        if (bitmap != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            imageData = out.toByteArray();
        }
    }

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("mediaType", "image");
        bundle.putByteArray("imageData", imageData);
    }
}
