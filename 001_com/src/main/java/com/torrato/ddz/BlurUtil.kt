/*
 * Captures a small snapshot of a View and blurs a copy of a bitmap with a three-pass separable box
 * blur. captureView draws the view through a scaled canvas into a bitmap about one sixth its size.
 * boxBlur copies the source, reads its pixels into an int array and alternates boxBlurH and
 * boxBlurV between two arrays. It then writes the final array back into the copy. divideClamp
 * turns each window's channel sum into a 0..255 average.
 */
package com.torrato.ddz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

/**
 * 视图缩略抓取与盒式模糊工具。
 * 抓取时宽高各缩到约 1/6(至少 8 像素);模糊在复制出的位图上做三轮水平 + 垂直盒式模糊。
 */
object BlurUtil {

    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    val tmpRectF = RectF()
    val tmpRect = Rect()

    fun captureView(view: View, srcWidth: Int, srcHeight: Int): Bitmap? {
        if (srcWidth <= 0 || srcHeight <= 0) return null
        // Each side is shrunk by integer division and raised to at least 8, e.g. 1080x1920 gives
        // 180x320 and a 30-pixel side gives max(5, 8) = 8.
        val w = (srcWidth / 6).coerceAtLeast(8)
        val h = (srcHeight / 6).coerceAtLeast(8)
        val bmp = runCatching { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) }.getOrNull() ?: return null
        val canvas = Canvas(bmp)
        // The scale maps full-size view coordinates onto the small bitmap, e.g. 180/1080 shrinks
        // everything to one sixth.
        canvas.scale(w.toFloat() / srcWidth, h.toFloat() / srcHeight)
        // view.draw returns Unit, so ok is null only when drawing throws, in which case the
        // half-drawn bitmap is recycled and null returned.
        val ok = runCatching { view.draw(canvas) }.getOrNull()
        if (ok == null) { bmp.recycle(); return null }
        return bmp
    }

    /** 盒式模糊:三轮水平 + 垂直,半径取宽的一半、高的一半与 12 中的最小值。在 copy 出的位图上处理。 */
    fun boxBlur(src: Bitmap): Bitmap? {
        val w = src.width
        val h = src.height
        if (w <= 2 || h <= 2) return null
        val bmp = runCatching { src.copy(Bitmap.Config.ARGB_8888, true) }.getOrNull() ?: return null
        val pixels = IntArray(w * h)
        val target = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        // Radius is the smallest of w/2, 12 and h/2, e.g. a 180x5 bitmap gets min(12, 2) = 2.
        var radius = (w / 2).coerceAtMost(12)
        if (radius > h / 2) radius = h / 2
        if (radius >= 1) {
            // Each pass reads pixels into target horizontally and then target back into pixels
            // vertically, so after the loop the result sits in pixels for setPixels.
            for (pass in 0 until 3) {
                boxBlurH(pixels, target, w, h, radius)
                boxBlurV(target, pixels, w, h, radius)
            }
            bmp.setPixels(pixels, 0, w, 0, 0, w, h)
        }
        return bmp
    }

    /**
     * Sliding-window blur per row: per-channel sums are seeded over offsets -r..r around x = 0,
     * then each step writes the average and shifts the window by one, subtracting the pixel at x-r
     * and adding the one at x+r+1. With r = 2 the first window holds pixels 0, 0, 0, 1, 2.
     */
    private fun boxBlurH(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val area = 2 * r + 1
        for (y in 0 until h) {
            val row = y * w
            var a = 0; var rr = 0; var g = 0; var b = 0
            for (i in -r..r) {
                val c = src[row + i.coerceIn(0, w - 1)]
                a += (c ushr 24) and 0xFF; rr += (c ushr 16) and 0xFF; g += (c ushr 8) and 0xFF; b += c and 0xFF
            }
            for (x in 0 until w) {
                // All four channels, alpha included, are averaged and repacked into one ARGB int.
                dst[row + x] = (divideClamp(a, area) shl 24) or (divideClamp(rr, area) shl 16) or (divideClamp(g, area) shl 8) or divideClamp(b, area)
                // Indices clamped to the row edge repeat the border pixel, so the window always
                // sums exactly area entries.
                val remove = src[row + (x - r).coerceAtLeast(0)]
                val add = src[row + (x + r + 1).coerceAtMost(w - 1)]
                a += ((add ushr 24) and 0xFF) - ((remove ushr 24) and 0xFF)
                rr += ((add ushr 16) and 0xFF) - ((remove ushr 16) and 0xFF)
                g += ((add ushr 8) and 0xFF) - ((remove ushr 8) and 0xFF)
                b += (add and 0xFF) - (remove and 0xFF)
            }
        }
    }

    /**
     * Same sliding window as boxBlurH but down each column, stepping the index by w per row.
     */
    private fun boxBlurV(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
        val area = 2 * r + 1
        for (x in 0 until w) {
            var a = 0; var rr = 0; var g = 0; var b = 0
            for (i in -r..r) {
                val c = src[(i.coerceIn(0, h - 1)) * w + x]
                a += (c ushr 24) and 0xFF; rr += (c ushr 16) and 0xFF; g += (c ushr 8) and 0xFF; b += c and 0xFF
            }
            for (y in 0 until h) {
                dst[y * w + x] = (divideClamp(a, area) shl 24) or (divideClamp(rr, area) shl 16) or (divideClamp(g, area) shl 8) or divideClamp(b, area)
                val remove = src[(y - r).coerceAtLeast(0) * w + x]
                val add = src[(y + r + 1).coerceAtMost(h - 1) * w + x]
                a += ((add ushr 24) and 0xFF) - ((remove ushr 24) and 0xFF)
                rr += ((add ushr 16) and 0xFF) - ((remove ushr 16) and 0xFF)
                g += ((add ushr 8) and 0xFF) - ((remove ushr 8) and 0xFF)
                b += (add and 0xFF) - (remove and 0xFF)
            }
        }
    }

    /**
     * Integer division truncates, e.g. 1274 / 5 = 254, and the clamp keeps the value within one
     * byte for packing.
     */
    fun divideClamp(sum: Int, count: Int): Int = (sum / count).coerceIn(0, 255)
}
