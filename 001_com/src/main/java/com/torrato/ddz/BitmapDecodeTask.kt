/*
 * Decodes an image file off the main thread and hands the result to one of two caches; argument
 * order picks the path. Path 0 decodes the full file into AvatarCache under its lock and passes
 * any queued waiter callbacks to the main handler. Path 1 decodes a scaled bitmap into ImageCache,
 * posts BackgroundJob(6) on success and always clears its "decode:" pending key.
 */
package com.torrato.ddz

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.jvm.internal.Ref

/** 在工作线程解码位图并写入缓存，再回到主线程通知。[type] 0 为 (file, key) 变体，1 为 (key, file) 变体。 */
class BitmapDecodeTask private constructor(private val type: Int, private val key: String, private val file: File) : Runnable {
    constructor(file: File, key: String) : this(0, key, file)
    constructor(key: String, file: File) : this(1, key, file)
    private fun decodeFile() {
        val file = file
        val key = key
        val bitmap = runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
        val waiting = Ref.ObjectRef<List<() -> Unit>>()
        synchronized(AvatarCache.lock) {
            // A failed decode stores null, and the key still leaves loadingKeys.
            AvatarCache.bitmapCache[key] = bitmap
            AvatarCache.loadingKeys.remove(key)
            // The waiter list is removed under the same lock as the cache write, so each list is
            // taken once.
            waiting.element = AvatarCache.waiters.remove(key) ?: emptyList()
        }
        if (waiting.element.isNotEmpty()) {
            // A main-thread post happens only when at least one waiter is queued.
            AvatarCache.mainHandler.post(TaskRunner(2, waiting))
        }
    }

    override fun run() {
        if (type == 0) { decodeFile(); return }
        val key = key
        val file = file
        try {
            val bitmap = runCatching { ImageCache.decodeScaled(file) }.getOrNull()
            if (bitmap != null) {
                synchronized(ImageCache.memoryCache) { ImageCache.memoryCache[key] = bitmap }
                // putIfAbsent keeps an earlier timestamp if one exists.
                ImageCache.lastSentTimes.putIfAbsent(key, System.currentTimeMillis())
                Handler(Looper.getMainLooper()).post(BackgroundJob(6))
            }
        } finally {
            // The finally block clears the pending mark even when decoding yields null or throws.
            ImageCache.pendingKeys.remove("decode:$key")
        }
    }
}
