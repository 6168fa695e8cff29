package com.torrato.ddz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * Draws the shadow seam left of the edge of a page sliding over another (screen swaps and menu page
 * turns). The shadow is a horizontal ramp, clear at the far side and darkest at the edge.
 */
object SeamRenderer {
    /** A 64x1 ramp from clear to black, scaled to the seam's size when drawn. */
    val gradientBitmap: Bitmap by lazy {
        val n = 64
        val bmp = Bitmap.createBitmap(n, 1, Bitmap.Config.ARGB_8888)
        for (i in 0 until n) {
            val t = (i + 1).toFloat() / n
            bmp.setPixel(i, 0, ((t * t * 255f).toInt() shl 24))
        }
        bmp
    }

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val src = Rect()
    private val dst = RectF()

    /** Draws the seam ending at [x], [width] wide and [height] tall, at [alpha] (0..255). */
    fun draw(canvas: Canvas, x: Float, width: Float, height: Float, alpha: Int) {
        val bmp = gradientBitmap
        src.set(0, 0, bmp.width, 1)
        dst.set(x - width, 0f, x, height)
        paint.alpha = alpha
        canvas.drawBitmap(bmp, src, dst, paint)
    }
}
