/*
 * Manages room-background pictures: files under filesDir/roombg, an in-memory bitmap cache, and
 * uploads of picked images. compressUriToJpeg downsamples, rescales and JPEG-encodes an image,
 * then blocks the calling thread for up to 40 seconds waiting for the async post's callback.
 * scheduleUpload throttles each key through lastSentTimes and pendingKeys before starting a
 * background thread. init sets cacheDir; until then, cacheFileFor returns null.
 */
package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.gov.nist.core.mu3bd_2
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlin.math.max

object ImageCache {
    val memoryCache = BitmapLruCache(18, 0.75f, true, 1)
    val lastSentTimes = ConcurrentHashMap<String, Long>()
    /**
     * Synchronized set whose add both checks and marks a key, serving as the in-flight guard for
     * scheduleUpload.
     */
    val pendingKeys = Collections.synchronizedSet(HashSet<String>())
    @Volatile var cacheDir: File? = null
    @Volatile var cacheDirProvider: (() -> File)? = null

    fun init(ctx: Context) {
        cacheDir = File(ctx.applicationContext.filesDir, "roombg")
        synchronized(memoryCache) { memoryCache.clear() }
        lastSentTimes.clear()
    }

    // ======== 图片压缩：长边 1600，JPEG 88，然后上传 ========
    // 读图或转码失败时返回提示文字；上传回调给出文字时原样返回；否则记日志并返回 null
    fun compressUriToJpeg(ctx: Context, uri: Uri): String? {
        // 两次解码：先 bounds，再按 inSampleSize 解码
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { ins ->
            BitmapFactory.decodeStream(ins, null, bounds)
        }
        val outW = bounds.outWidth
        val outH = bounds.outHeight
        // A non-positive size means the bounds pass found no image, which also covers
        // openInputStream returning null.
        if (outW <= 0 || outH <= 0) return "这张图读不出来，换一张试试。"

        val maxEdge = 1600
        var sample = 1
        // sample doubles while halving once more would still leave the long side at or above 1600.
        // For 5000 px: 5000/2=2500 gives 2, then 5000/4=1250 stops, so the image decodes at about
        // 2500 and the exact scaling below brings it to 1600.
        while (max(outW, outH) / (sample * 2) >= maxEdge) sample *= 2

        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = ctx.contentResolver.openInputStream(uri)?.use { ins ->
            BitmapFactory.decodeStream(ins, null, opts)
        } ?: return "这张图读不出来，换一张试试。"

        // 再按最大边精细缩放
        val longSide = max(bmp.width, bmp.height)
        // Example: a 2500x1875 decode gives ratio 0.64, so the result is 1600x1200.
        val scaled = if (longSide > maxEdge) {
            val ratio = maxEdge.toFloat() / longSide
            val w = (bmp.width * ratio).toInt()
            val h = (bmp.height * ratio).toInt()
            Bitmap.createScaledBitmap(bmp, w, h, true)
        } else bmp

        val bytes = ByteArrayOutputStream().use { bos ->
            scaled.compress(Bitmap.CompressFormat.JPEG, 88, bos)
            bos.toByteArray()
        }
        // Recycling happens after compress has written the bytes; the scaled copy is freed only
        // when it is a separate object from bmp.
        if (scaled !== bmp) scaled.recycle()
        bmp.recycle()

        if (bytes.isEmpty()) return "这张图没能转成 JPEG，换一张试试。"

        // 上传后最多等待 40 秒回调结果
        val body = bytes
        val holder = Ref.ObjectRef<String?>()
        val infoOut = Ref.ObjectRef<Any?>()
        infoOut.element = ""
        val latch = CountDownLatch(1)
        ApiClient.runAsync(BinaryPostTask(1, body), ResultWaitCallback(latch, holder, infoOut))
        // The await result is ignored, so after a timeout holder may still be null and the log
        // branch runs, just as when the callback supplies no text.
        latch.await(40, TimeUnit.SECONDS)

        return if (holder.element != null) {
            holder.element
        } else {
            // The colon suffix is added only when the callback left non-empty text in infoOut.
            mu3bd_2.flowLog2("房间背景 | 交上去等审核了", if (infoOut.element?.toString().orEmpty().isNotEmpty()) "：" + infoOut.element else "", GameLog)
            null
        }
    }

    fun cacheKey(rid: String, id: String): String {
        // Example: cacheKey("r-12","a b") gives "r12_ab". Each part keeps only letters and digits,
        // capped at 24 characters, so any underscore in the inputs is dropped and the joining one
        // stays the sole separator.
        val safeId = sanitizeName(rid)
        val safeRole = sanitizeName(id)
        return "${safeId}_${safeRole}"
    }

    fun sanitizeName(s: String): String =
        s.filter { it.isLetterOrDigit() }.take(24)

    // key 形如 "前缀_后缀"：在后台线程处理该房间背景；
    // 距上次记录不足 5 分钟或同一 key 正在处理时跳过
    fun scheduleUpload(key: String) {
        val p = key.indexOf('_')
        // Splits at the first underscore and needs text on both sides: "12_ab" gives ("12","ab"),
        // while "_ab" or "12_" is rejected.
        val pair = if (p > 0 && p < key.length - 1)
            key.substring(0, p) to key.substring(p + 1) else null
        if (pair == null) return
        if (!AppSettings.hasApiToken() || AppSettings.parseHostPort() == null) return
        val now = System.currentTimeMillis()
        val lastSent = lastSentTimes[key] ?: 0L
        // 300_000 ms is five minutes; a key with no recorded time counts as 0, so its first call
        // passes.
        if (now - lastSent < 300_000L) return
        // Because add fails for a key already present, concurrent calls for one key start at most
        // one thread.
        if (!pendingKeys.add(key)) return
        Thread(MultiTaskRunnable(17, key, pair)).start()
    }

    fun decodeScaled(src: File): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(src.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        val maxEdge = 720
        var sample = 1
        // Uses the same power-of-two sampling as compressUriToJpeg, here capped at a 720 px long
        // side.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val bmp = BitmapFactory.decodeFile(src.absolutePath, opts) ?: return null
        val longSide = max(bmp.width, bmp.height)
        if (longSide <= maxEdge) return bmp
        val ratio = maxEdge.toFloat() / longSide
        val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * ratio).toInt(), (bmp.height * ratio).toInt(), true)
        // The source is recycled only when createScaledBitmap returned a new object.
        if (scaled !== bmp) bmp.recycle()
        return scaled
    }

    fun cacheFileFor(key: String): File? {
        val dir = cacheDir ?: return null
        // Unlike sanitizeName, this keeps underscores: "ab_12" maps to ab_12.jpg, while a key left
        // empty or without an underscore gets no file.
        val safe = key.filter { it.isLetterOrDigit() || it == '_' }
        if (safe.isEmpty() || !safe.contains('_')) return null
        return File(dir, "$safe.jpg")
    }

    // The names the menu's gallery cards use for this cache (MenuStackView.drawCard).
    val memory: BitmapLruCache get() = memoryCache

    fun fileFor(key: String): File? = cacheFileFor(key)

    /**
     * Only starts the throttled background work; it returns nothing.
     */
    fun fetch(key: String) = scheduleUpload(key)
}

/** The cover-art cache of gallery cards: the room-background pictures, keyed "room_id". */
typealias ArtCache = ImageCache

/** Decodes a cached picture into [ImageCache.memoryCache] off the main thread. */
typealias DecodeTask = BitmapDecodeTask
