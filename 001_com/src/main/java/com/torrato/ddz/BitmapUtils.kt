package com.torrato.ddz

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/** Bitmap helpers for the frosted backdrop behind menu popups. */
object BitmapUtils {
    /** Paint and rects for drawing the frost; used on the UI thread only. */
    val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    val tmpRect = Rect()
    val tmpRectF = RectF()

    /**
     * A strong blur: the picture is shrunk to 1/16 of its size and stretched back with filtering,
     * twice. Returns null when the bitmap is too small or the scaling fails.
     */
    fun blurStrong(src: Bitmap): Bitmap? {
        if (src.width < 16 || src.height < 16) return null
        return try {
            val w = maxOf(1, src.width / 16)
            val h = maxOf(1, src.height / 16)
            var small = Bitmap.createScaledBitmap(src, w, h, true)
            small = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(small, w * 2, h * 2, true), w, h, true)
            Bitmap.createScaledBitmap(small, src.width, src.height, true)
        } catch (e: Throwable) {
            Logger.error("雾 | 模糊失败：$e")
            null
        }
    }

    /** Lays black at [amount] (0..1) over the picture; an immutable bitmap is copied first. */
    fun darken(src: Bitmap, amount: Float): Bitmap {
        val out = if (src.isMutable) src else src.copy(Bitmap.Config.ARGB_8888, true)
        val alpha = (amount.coerceIn(0f, 1f) * 255f).toInt()
        Canvas(out).drawColor(Color.argb(alpha, 0, 0, 0))
        return out
    }
}
