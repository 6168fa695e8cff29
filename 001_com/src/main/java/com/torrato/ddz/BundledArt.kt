package com.torrato.ddz

import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * The gallery's built-in pictures (art key "bd:N"): assets/bd/N.jpg, decoded once off the main
 * thread and kept in memory. A picture that cannot be read is remembered as a miss.
 */
object BundledArt {
    private val memory = BitmapLruCache(18, 0.75f, true, 1)
    private val waiters = HashMap<Int, ArrayList<() -> Unit>>()

    fun cached(id: Int): Bitmap? = synchronized(memory) { memory["bd:$id"] }

    /** Decodes picture [id] in the background; [onReady] runs on that thread once it is in memory. */
    fun request(id: Int, onReady: () -> Unit) {
        val ctx = Haptics.appContext ?: return
        val key = "bd:$id"
        synchronized(memory) {
            // A remembered miss is not read again.
            if (memory.containsKey(key)) return
            val w = waiters[id]
            // A decode is already running: only queue the callback.
            if (w != null) { w.add(onReady); return }
            waiters[id] = arrayListOf(onReady)
        }
        Thread {
            val bmp = runCatching { ctx.assets.open("bd/$id.jpg").use { BitmapFactory.decodeStream(it) } }.getOrNull()
            if (bmp == null) GameLog.flow("图库 | 内置图 $id 读不出来")
            val ws = synchronized(memory) {
                memory[key] = bmp
                waiters.remove(id)
            }
            if (bmp != null) ws?.forEach { it() }
        }.apply { name = "ddz-art"; isDaemon = true }.start()
    }
}
