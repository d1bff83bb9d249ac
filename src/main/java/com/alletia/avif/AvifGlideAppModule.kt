/*
 * Registers AVIF decoders with Glide so that InputStream and ByteBuffer sources can be decoded
 * into either a Bitmap or an AvifSequenceDrawable. Glide finds this module through @GlideModule
 * and calls registerComponents while it builds its registry. The decoders share Glide's bitmap
 * pool, and the stream decoders also use its array pool.
 */
package com.alletia.avif

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.annotation.Keep

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule
import com.tencent.libavif.AvifSequenceDrawable
import com.tencent.qcloud.image.avif.glide.avif.ByteBufferAvifDecoder
import com.tencent.qcloud.image.avif.glide.avif.ByteBufferAvifSequenceDecoder
import com.tencent.qcloud.image.avif.glide.avif.StreamAvifDecoder
import com.tencent.qcloud.image.avif.glide.avif.StreamAvifSequenceDecoder

import java.io.InputStream
import java.nio.ByteBuffer

@Keep
@GlideModule
class AvifGlideAppModule : AppGlideModule() {

    companion object {
        const val TAG = "AvifGlideAppModule"
    }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        Log.i(TAG, "registerComponents")
        try {
            // Prepend puts each decoder ahead of the built-in decoders for the same source and
            // result type, so AVIF decoding is tried first. The Bitmap decoders go into
            // BUCKET_BITMAP, while the sequence decoders use the overload that takes no bucket
            // name.
            registry
                    .prepend(
                            Registry.BUCKET_BITMAP, InputStream::class.java,
                            Bitmap::class.java,
                            StreamAvifDecoder(glide.bitmapPool, glide.arrayPool)
                    )
                    .prepend(
                            Registry.BUCKET_BITMAP, ByteBuffer::class.java,
                            Bitmap::class.java,
                            ByteBufferAvifDecoder(glide.bitmapPool)
                    )
                    .prepend(
                            InputStream::class.java,
                            AvifSequenceDrawable::class.java,
                            StreamAvifSequenceDecoder(
                                    glide.bitmapPool,
                                    glide.arrayPool
                            )
                    )
                    .prepend(
                            ByteBuffer::class.java,
                            AvifSequenceDrawable::class.java,
                            ByteBufferAvifSequenceDecoder(
                                    glide.bitmapPool
                            )
                    )

        } catch (e: Throwable) {
            // Catching Throwable means even Errors raised while building the decoders do not abort
            // Glide setup. Any prepend that finished before the failure stays registered.
            e.printStackTrace()
        }
    }
}
