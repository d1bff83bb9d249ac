/*
 * Paints a bitmap through a clamped shader onto a new, transparent square, leaving the cut-off
 * corners empty.
 */
package com.alletia.meemo.appwidget.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader

object ImageUtil {
    /**
     * The bitmap scaled to size×size with rounded corners (radius a quarter of the size); null in,
     * null out.
     */
    fun createRoundedRectBitmap(source: Bitmap?, size: Int): Bitmap? {
        // A size of zero or less also gives null.
        if (source == null || size <= 0) {
            return null
        }
        // The source is scaled to a square whatever its aspect ratio, so a 200×100 source is
        // stretched. At size 96 the radius is 24.
        val scaled = Bitmap.createScaledBitmap(source, size, size, true)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val radius = size / 4f
        Canvas(out).drawRoundRect(RectF(0f, 0f, size.toFloat(), size.toFloat()), radius, radius, paint)
        return out
    }
}
