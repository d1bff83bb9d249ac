/*
 * Builds image URLs for a widget image host and loads them into app widgets through Glide.
 * getFinalImgUrl appends a processing query asking the host for AVIF or WebP output.
 * downloadBgAsync calls it, decodes the result into a transformed Bitmap and passes that to
 * AppWidgetHelper.updateBitmap for the given RemoteViews. The AVIF path is taken only when the
 * widget_avif config flag is on and Glide's generated module class can be found.
 */
package com.alletia.avif

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.widget.RemoteViews

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterInside
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.alletia.common.log.TLog
import com.alletia.meemo.appwidget.AppWidgetHelper
import com.alletia.meemo.appwidget.base.WidgetConfigMgr

object CloudInfinite {
    private const val WEBP_CMD = "?imageMogr2/format/webp"
    private const val AVIF_CMD = "?imageMogr2/format/avif"

    /**
     * Set to true only after a successful class lookup and never reset. A failed lookup is tried
     * again on the next call.
     */
    private var isAvifDecoderSupport: Boolean = false

    private fun isRegisterModule(): Boolean {
        try {
            if (isAvifDecoderSupport) return true
            // The generated class exists only when Glide's annotation processor handled an
            // AppGlideModule, so finding it is taken to mean the AVIF decoders are registered.
            // ClassNotFoundException is an Exception and lands in the catch.
            Class.forName("com.bumptech.glide.GeneratedAppGlideModuleImpl")
            isAvifDecoderSupport = true
        } catch (e: Exception) {
            Log.e("AppWidgetHelper", e.message.toString(), e)
        }

        return isAvifDecoderSupport
    }

    /**
     * True only for URLs on the widget host that have no imageMogr2 query yet, so a processing
     * command is never appended twice.
     */
    private fun supportWANGXIANG(url: String?): Boolean {
        if (url == null) {
            return false
        }
        return url.contains("img.widget-host.example")
                && !url.contains("?imageMogr2")
    }

    fun getFinalImgUrl(url: String): String {
        var finalImgUrl = url

        if (WidgetConfigMgr.optBool("widget_avif", false)
                && supportWANGXIANG(url)
                && isRegisterModule()
        ) {
            finalImgUrl += AVIF_CMD
        } else {
            // The WebP fallback applies only to URLs ending in .png, .jpg or .jpeg, and the check
            // is case-sensitive.
            if (supportWANGXIANG(url) && (url.endsWith(".png") || url.endsWith(".jpg") || url.endsWith(".jpeg"))) {
                finalImgUrl += WEBP_CMD
            }
        }

        return finalImgUrl
    }

    fun downloadBgAsync(
        context: Context, configBigBg: String, remoteView: RemoteViews,
        radius: Int, viewId: Int, appWidgetIds: IntArray,
    ) {
        try {
            val transformations: Array<BitmapTransformation>
            // A radius of zero or less skips rounding. Otherwise CenterInside fits the image
            // first, and RoundedCorners then rounds the fitted bitmap.
            if (radius <= 0) {
                transformations = arrayOf<BitmapTransformation>(CenterInside())
            } else {
                transformations = arrayOf<BitmapTransformation>(
                    CenterInside(),
                    RoundedCorners(radius)
                )
            }
            val finalImgUrl = getFinalImgUrl(configBigBg)
            // DiskCacheStrategy.ALL caches both the downloaded data and the transformed result.
            // PREFER_RGB_565 lets Glide use two bytes per pixel for images without transparency.
            Glide.with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .load(finalImgUrl)
                .format(DecodeFormat.PREFER_RGB_565)
                .transform(*transformations)
                .into(object : CustomTarget<Bitmap?>() {
                    // The target takes no size, so Glide loads at the original size before the
                    // transformations run.
                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap?>?,
                    ) {
                        TLog.e(
                            "AppWidgetHelper", "thread:" + Thread.currentThread().name
                                    + " onResourceReady bytes size:" + resource.getByteCount()
                                    + " url:" + finalImgUrl
                        )
                        AppWidgetHelper.updateBitmap(
                            resource,
                            context,
                            remoteView, viewId, appWidgetIds
                        )
                    }

                    // On failure nothing is pushed to the widget; the error is only logged.
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        TLog.e("BaseAppWidget", "onLoadFailed")
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {
                        TLog.e("BaseAppWidget", "onLoadCleared")
                    }
                })
        } catch (t: Throwable) {
            // This catch only covers errors thrown while building the request. Failures during the
            // asynchronous load arrive in onLoadFailed instead.
            t.printStackTrace()
            TLog.e("AppWidgetHelper", "", t)
        }
    }
}
