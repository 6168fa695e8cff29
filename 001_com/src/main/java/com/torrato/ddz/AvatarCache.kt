package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.math.min

object AvatarCache {

    // ====================================================================
    // Tunables
    // ====================================================================

    private const val MAX_MEMORY_ENTRIES = 12

    /**
     * Files of this size or smaller count as missing for both loading and hasOwnAvatar.
     */
    private const val MIN_FILE_BYTES = 512L

    // ====================================================================
    // In-memory LRU
    // ====================================================================

    @Volatile private var cacheDir: File? = null

    /**
     * Null values are kept on purpose: they record a key with no usable file on disk.
     */
    val bitmapCache: BitmapLruCache =
        BitmapLruCache(
            MAX_MEMORY_ENTRIES, 0.75f, true, 0,
        )

    val lock = Any()
    val mainHandler = Handler(Looper.getMainLooper())
    val loadingKeys = HashSet<String>(4)
    val waiters = HashMap<String, ArrayList<() -> Unit>>(4)

    /** When each key's download was last tried; a key tried within 10 minutes is not fetched again. */
    val lastAttempt = ConcurrentHashMap<String, Long>()

    /** The keys being downloaded now. */
    val downloads = Downloads()

    class Downloads {
        val pending: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    // ====================================================================
    // Shared Paint / Path
    // ====================================================================

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val clipPath = Path()

    private val cacheStore = ConcurrentHashMap<String, Any>()

    /**
     * Only one worker is requested, so scan tasks on it run one at a time.
     */
    private val executor = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    // ====================================================================
    // Init
    // ====================================================================

    fun init(ctx: Context) {
        val dir = File(ctx.applicationContext.filesDir, "avatar")
        this.cacheDir = dir
        // Clearing loadingKeys here makes any decode still in flight drop its result.
        synchronized(lock) {
            bitmapCache.clear()
            loadingKeys.clear()
            waiters.clear()
        }
    }

    // ====================================================================
    // Get
    // ====================================================================

    /**
     * @return the cached bitmap, or null if it is missing or loading has been queued (will register [onReady]).
     */
    // Fast path: check memory cache then fall back to disk + async decode.
    fun loadBitmap(key: String, onReady: () -> Unit): Bitmap? {
        if (key.isBlank()) return null
        // Memory hit
        synchronized(lock) {
            // containsKey also matches a remembered miss, so the disk is not checked again until
            // init runs or the entry leaves the cache.
            if (bitmapCache.containsKey(key)) return bitmapCache[key]
        }
        // Disk cache → async decode
        val file = cacheFile(key)
        if (file != null && file.exists() && file.length() > MIN_FILE_BYTES) {
            val shouldLoad = synchronized(lock) {
                val w = waiters.getOrPut(key) { ArrayList(2) }
                w.add(onReady)
                // add returns false when a decode is already running, so later callers only queue
                // their callback.
                loadingKeys.add(key)
            }
            if (shouldLoad) {
                Thread {
                    val bmp = runCatching {
                        file.inputStream().use { BitmapFactory.decodeStream(it) }
                    }.getOrNull()
                    synchronized(lock) {
                        // A failed decode is stored as null and its file is deleted, so the same
                        // bad file is not decoded again.
                        if (this.loadingKeys.remove(key)) {
                            this.bitmapCache[key] = bmp
                            if (bmp == null) runCatching { file.delete() }
                        }
                        val ws = this.waiters.remove(key)
                        // Callbacks are posted to the main thread and run there without the
                        // lock held.
                        if (ws != null) mainHandler.post { ws.forEach { it.invoke() } }
                    }
                }.start()
            }
            return null
        }
        // No file on disk: remember the miss
        synchronized(lock) { this.bitmapCache[key] = null }
        return null
    }

    /**
     * Returns the cache key = "u" + sanitized uid (at most 24 chars), or "me" if nothing remains.
     */
    fun toCacheKey(uid: String): String {
        val clean = uid.filter { it.isLetterOrDigit() }.take(24)
        // For example, "ab-12" gives "uab12", and "--" gives "me".
        return if (clean.isEmpty()) "me" else "u$clean"
    }

    /**
     * Resolve disk cache file from key.
     */
    fun cacheFile(key: String): File? {
        val dir = cacheDir ?: return null
        // Keys are filtered again here, so "me" resolves to me.jpg, which hasOwnAvatar reads.
        return File(dir, "${key.filter { it.isLetterOrDigit() }.ifEmpty { "me" }}.jpg")
    }

    // ====================================================================
    // hasOwnAvatar — fast file-exists check (no bitmap decode)
    // ====================================================================

    fun hasOwnAvatar(): Boolean {
        val file = cacheFile("me") ?: return false
        return file.exists() && file.length() > MIN_FILE_BYTES
    }

    /** Drops the own avatar file and its decoded bitmap, so the default one shows. */
    fun clearOwnAvatar() {
        cacheFile("me")?.delete()
        synchronized(lock) { bitmapCache.remove("me") }
    }

    /**
     * Starts a background download for every uid in [uids].
     * Skips uids that are blank or equal to the own uid.
     * @param force  handed on to the download worker.
     */
    fun prefetchAvatars(uids: List<String>, force: Boolean) {
        // Step 1: filter blanks and own uid
        val filtered = ArrayList<String>(uids.size)
        for (uid in uids) {
            if (uid.isBlank()) continue
            // The own uid check uses the untrimmed uid.
            if (uid == AppSettings.getUid()) continue
            filtered.add(uid)
        }
        // Step 2: trim each remaining uid via map()
        val trimmed = filtered.map { it.trim() }
        // Step 3: deduplicate
        val unique = trimmed.distinct()
        // No thread starts for an empty list or when there is no API token.
        if (unique.isEmpty()) return
        if (!AppSettings.hasApiToken()) return
        Thread { batchDownloadJpegFiles(unique, force) }.start()
    }

    // ====================================================================
    // Upload pipeline (center-crop → resize → compress → upload)
    // ====================================================================

    // Blocks the calling thread for up to 40 s while the upload runs.
    fun uploadAvatar(app: Context, uri: Uri): String? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        app.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        val w0 = bounds.outWidth; val h0 = bounds.outHeight
        if (w0 <= 0 || h0 <= 0) return "这张图读不出来，换一张试试。"
        var sample = 1
        // Halves while the shorter side stays at least 512. For 3000×4000, sample is 4, which
        // gives about 750×1000.
        while (min(w0, h0) / (sample * 2) >= 512) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        val sampled = app.contentResolver.openInputStream(uri)
            ?.use { BitmapFactory.decodeStream(it, null, opts) }
            ?: return "这张图读不出来，换一张试试。"
        val side = min(sampled.width, sampled.height)
        val cropped = Bitmap.createBitmap(sampled, (sampled.width - side) / 2, (sampled.height - side) / 2, side, side)
        // The bitmap is only scaled down, so crops of 512 or smaller are uploaded at their own
        // size.
        val scaled = if (side > 512) Bitmap.createScaledBitmap(cropped, 512, 512, true) else cropped
        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val bytes = baos.toByteArray()
        // The identity checks stop a bitmap from being recycled twice when a create call hands
        // back its source.
        if (scaled !== cropped && scaled !== sampled) scaled.recycle()
        if (cropped !== sampled) cropped.recycle()
        sampled.recycle()
        var status: String? = null
        var error: String? = null
        val latch = CountDownLatch(1)
        // BinaryPostTask kind 0 posts the JPEG and returns the avatar state.
        ApiClient.runAsync(BinaryPostTask(0, bytes)) { resp: Result<Any?> ->
            status = resp.getOrNull() as? String
            error = resp.exceptionOrNull()?.let { AccessibilityHelper.describeError(it) }
            latch.countDown()
        }
        // On timeout, status is still empty, so the caller gets the fallback message.
        latch.await(40, TimeUnit.SECONDS)
        if (status.orEmpty().isNotEmpty()) {
            AppSettings.setAvatarState(status!!)
            GameLog.flow("头像 | 传上去了，状态=$status（等管理员审核）")
            return null
        }
        return error ?: "头像没能传上去，稍后再试。"
    }

    /**
     * Downloads each uid's avatar into its cache file. A file is fetched when [force] is set, when it
     * is missing or at most 512 bytes, or when its last try is 10 minutes old.
     */
    private fun batchDownloadJpegFiles(uids: List<String>, force: Boolean) {
        for (rawUrl in uids) {
            val key = toCacheKey(rawUrl)
            val file = cacheFile(key) ?: continue
            val now = System.currentTimeMillis()
            val needDownload = force || !file.exists() || file.length() <= MIN_FILE_BYTES ||
                now - (lastAttempt[key] ?: 0L) >= 600000L
            if (!needDownload) continue
            // If the add fails, another run is already downloading this key.
            if (!downloads.pending.add(key)) continue
            try {
                // The cache file is replaced only by a complete download over 512 bytes.
                val temp = File(file.parentFile, "$key.dl")
                temp.parentFile?.mkdirs()
                val ok = ApiClient.instance.downloadAvatar(temp, rawUrl)
                if (ok && temp.length() > MIN_FILE_BYTES) {
                    runCatching { temp.renameTo(file) }
                    // Dropping the decoded bitmap makes the next load read the new file.
                    synchronized(lock) { bitmapCache.remove(key) }
                } else {
                    temp.delete()
                }
                lastAttempt[key] = now
            } catch (e: Throwable) {
                Logger.error("头像 | 下载失败：" + e.message)
            } finally {
                downloads.pending.remove(key)
            }
        }
    }

    // ====================================================================
    // Draw helper — clip to circle inside a Canvas
    // ====================================================================

    fun drawCircleAvatar(
        canvas: Canvas,
        cx: Float, cy: Float,
        diameterPx: Float,
        bmp: Bitmap,
    ) {
        val w = diameterPx
        val half = w / 2f
        canvas.save()
        // The clip applies only between save and restore.
        clipPath.reset(); clipPath.addCircle(cx, cy, half, Path.Direction.CW); canvas.clipPath(clipPath)
        // paint and clipPath are shared, so drawing must run on one thread at a time.
        paint.alpha = 255
        canvas.drawBitmap(bmp, null, RectF(cx - half, cy - half, cx + half, cy + half), paint)
        canvas.restore()
    }
}
