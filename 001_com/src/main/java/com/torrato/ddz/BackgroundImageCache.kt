/*
 * Keeps two background bitmaps, index 1 for the current room's image and the other for the global
 * one, decoded lazily from files under cacheDir. drawCover asks for the bitmap; when it is absent
 * it starts loadInBackground and returns, and the daemon thread later calls the ready callback so
 * the caller can redraw. Each load also measures the image's mean brightness, which
 * computeDimAlpha turns into the opacity of a black overlay drawn over the centre-cropped image.
 * The bitmap, brightness and loading arrays are read and written only under lock.
 */
package com.torrato.ddz

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import java.io.File

object BackgroundImageCache {
    @JvmField val lock = Any()
    @JvmField val bitmaps = arrayOfNulls<Bitmap?>(2)
    @JvmField val loading = BooleanArray(2)
    /**
     * Mean brightness per slot, 0..1; -1f means not measured or unreadable.
     */
    @JvmField val alphas = floatArrayOf(-1f, -1f)

    @JvmField @Volatile var cacheDir: File? = null
    @Volatile @JvmField var roomId: String = ""

    @JvmField val fillPaint = Paint()
    @JvmField val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    @JvmField val srcRect = Rect()
    @JvmField val dstRect = RectF()

    fun getBitmap(idx: Int): Bitmap? = synchronized(lock) { bitmaps[idx] }

    fun getAlpha(idx: Int): Float = synchronized(lock) { alphas[idx] }

    fun loadInBackground(idx: Int, onLoaded: () -> Unit) {
        synchronized(lock) {
            // The loading flag keeps a second thread from starting for the same slot; files of
            // 1024 bytes or less count as absent.
            if (loading[idx]) return
            if (!hasCachedFile(idx)) return
            loading[idx] = true
        }
        Thread {
            val file = fileFor(idx)
            var bmp: Bitmap? = null
            if (file.exists() && file.length() > 1024) {
                bmp = try { BitmapFactory.decodeFile(file.absolutePath) }
                catch (e: Throwable) { null }
            }
            var bitmap: Bitmap? = bmp
            val alpha = if (bitmap != null) dominantColorAlpha(bitmap) else -1f
            // A failed decode stores null, so the next drawCover starts another load.
            synchronized(lock) {
                bitmaps[idx] = bitmap
                alphas[idx] = alpha
                loading[idx] = false
            }
            onLoaded()
        }.apply { name = "ddz-bg"; isDaemon = true }.start()
    }

    fun hasCachedFile(idx: Int): Boolean {
        val f = fileFor(idx)
        return f.exists() && f.length() > 1024
    }

    fun drawCover(
        canvas: Canvas, w: Float, h: Float, idx: Int,
        scaledVolume: Boolean = false,
        quietChrome: Boolean = false,
        ready: () -> Unit,
    ) {
        val bmp = getBitmap(idx)
        if (bmp == null) return loadInBackground(idx, ready)
        if (w <= 0f || h <= 0f || bmp.width <= 0 || bmp.height <= 0) return
        // The larger ratio makes the image cover the whole canvas: a 1080x1920 canvas over a
        // 2000x1000 bitmap gives scale 1.92, crop 562x1000, left 719, top 0.
        val scale = maxOf(w / bmp.width, h / bmp.height)
        val cropW = (w / scale).toInt().coerceAtMost(bmp.width)
        val cropH = (h / scale).toInt().coerceAtMost(bmp.height)
        val left = (bmp.width - cropW) / 2
        val top = (bmp.height - cropH) / 2
        srcRect.set(left, top, left + cropW, top + cropH)
        bitmapPaint.alpha = 255
        dstRect.set(0f, 0f, w, h)
        canvas.drawBitmap(bmp, srcRect, dstRect, bitmapPaint)

        // Puts the 0..255 opacity in the top byte, giving black at that opacity.
        fillPaint.color = computeDimAlpha(idx, scaledVolume, quietChrome) shl 24
        canvas.drawRect(0f, 0f, w, h, fillPaint)
    }

    // 遮罩不透明度（0..255）：按背景音量算底值，再按图片的亮度测量值压低或抬高。
    private fun computeDimAlpha(idx: Int, scaledVolume: Boolean, quietChrome: Boolean): Int {
        val bgVol = AppSettings.getBgTransparency()
        val alpha = getAlpha(idx)
        // Without quietChrome, a bright image (0.55 or more) gets no overlay at all.
        if (!quietChrome && alpha >= 0.55f) return 0
        var base = if (scaledVolume) AudioUtils.scaleVolume(bgVol) else 100 - bgVol.coerceIn(0, 100)
        if (!(alpha < 0f)) {
            val lo = if (quietChrome) 0.26f else 0.34f
            // With lo 0.34 and brightness 0.5, overlay is round((1 - 0.68) * 100) = 32; the
            // default path then caps base at 32, while quietChrome lets it rise by at most 22.
            val overlay = if (alpha <= lo) 0 else Math.round((1f - lo / alpha) * 100f).coerceIn(0, 100)
            base = if (quietChrome) minOf(base + 22, maxOf(base, overlay)) else minOf(base, overlay)
        }
        // Percent to 0..255: 40 becomes 102.
        return Math.round(base.coerceIn(0, 100) * 255f / 100f)
    }

    fun fileFor(idx: Int): File {
        val dir = cacheDir ?: return File("bg_none")
        // An empty roomId falls back to "default" in the file name.
        return if (idx == 1) File(dir, "bg_room_${roomId.ifEmpty { "default" }}.jpg")
        else File(dir, "bg_global.jpg")
    }

    /** The image's mean brightness, 0 (black) .. 1 (white), measured on a 32x32 copy; -1f when it cannot be read. */
    fun dominantColorAlpha(bmp: Bitmap): Float = try {
        // The scaled copy is recycled only when it is a separate object, since createScaledBitmap
        // may hand back the source itself.
        val small = Bitmap.createScaledBitmap(bmp, 32, 32, true)
        val px = IntArray(32 * 32)
        small.getPixels(px, 0, 32, 0, 0, 32, 32)
        if (small !== bmp) small.recycle()
        var sum = 0.0
        // Weighted luma of each pixel, later divided by 1024 pixels times 255.
        for (c in px) sum += 0.299 * ((c shr 16) and 0xFF) + 0.587 * ((c shr 8) and 0xFF) + 0.114 * (c and 0xFF)
        (sum / (px.size * 255.0)).toFloat()
    } catch (e: Throwable) {
        -1f
    }

}

/** ThemeConfig's name for this cache. */
typealias BackgroundCache = BackgroundImageCache
