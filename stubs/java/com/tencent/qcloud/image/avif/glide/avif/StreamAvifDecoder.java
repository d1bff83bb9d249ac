package com.tencent.qcloud.image.avif.glide.avif;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/*
 * Stand-in for the cloud-image AVIF Glide decoder for streams (vendor SDK, not served): reads the
 * stream and hands it to ByteBufferAvifDecoder.
 */
public class StreamAvifDecoder implements ResourceDecoder<InputStream, Bitmap> {
    private final ByteBufferAvifDecoder decoder;

    public StreamAvifDecoder(BitmapPool bitmapPool, ArrayPool arrayPool) {
        decoder = new ByteBufferAvifDecoder(bitmapPool);
    }

    @Override
    public boolean handles(InputStream source, Options options) throws IOException {
        return decoder.handles(ByteBuffer.wrap(source.readNBytes(64)), options);
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height, Options options) throws IOException {
        return decoder.decode(ByteBuffer.wrap(source.readAllBytes()), width, height, options);
    }
}
