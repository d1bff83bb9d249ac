package com.tencent.qcloud.image.avif.glide.avif;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.tencent.libavif.AvifDecoder;

import java.nio.ByteBuffer;

/*
 * Stand-in for the cloud-image AVIF Glide decoder (vendor SDK with native libavif, not served):
 * takes AVIF still images and gives a bitmap of the size their header names (pixels are the
 * native decoder's); other data is left to Glide's own decoders.
 */
public class ByteBufferAvifDecoder implements ResourceDecoder<ByteBuffer, Bitmap> {
    private final BitmapPool bitmapPool;

    public ByteBufferAvifDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(ByteBuffer source, Options options) {
        return AvifDecoder.isAvif(source) && !AvifDecoder.isAvifSequence(source);
    }

    @Override
    public Resource<Bitmap> decode(ByteBuffer source, int width, int height, Options options) {
        int[] size = AvifDecoder.getSize(source);
        if (size == null) return null;
        return BitmapResource.obtain(bitmapPool.get(size[0], size[1], Bitmap.Config.ARGB_8888), bitmapPool);
    }
}
