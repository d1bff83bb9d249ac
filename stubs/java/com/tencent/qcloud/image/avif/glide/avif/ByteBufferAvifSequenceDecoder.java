package com.tencent.qcloud.image.avif.glide.avif;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.SimpleResource;
import com.tencent.libavif.AvifDecoder;
import com.tencent.libavif.AvifSequenceDrawable;

import java.nio.ByteBuffer;

/*
 * Stand-in for the cloud-image animated AVIF Glide decoder (vendor SDK with native libavif, not
 * served): takes AVIF image sequences and gives a one-frame drawable of the size their header
 * names.
 */
public class ByteBufferAvifSequenceDecoder implements ResourceDecoder<ByteBuffer, AvifSequenceDrawable> {
    private final BitmapPool bitmapPool;

    public ByteBufferAvifSequenceDecoder(BitmapPool bitmapPool) {
        this.bitmapPool = bitmapPool;
    }

    @Override
    public boolean handles(ByteBuffer source, Options options) {
        return AvifDecoder.isAvifSequence(source);
    }

    @Override
    public Resource<AvifSequenceDrawable> decode(ByteBuffer source, int width, int height, Options options) {
        int[] size = AvifDecoder.getSize(source);
        if (size == null) return null;
        return new SimpleResource<>(new AvifSequenceDrawable(bitmapPool.get(size[0], size[1], Bitmap.Config.ARGB_8888)));
    }
}
