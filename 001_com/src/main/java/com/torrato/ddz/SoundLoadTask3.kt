/*
 * Loads one sound into a SoundPool off the main thread. It prefers a local file over the bundled
 * asset and caches ids per asset in the manager. It waits briefly for the load to finish, then
 * posts a SoundLoadTask to the manager's main handler with the id, volume and duration.
 */
package com.torrato.ddz

import android.media.SoundPool
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class SoundLoadTask3(
    val file: File?,
    val manager: AudioTrackManager,
    val asset: String,
    val volumeRef: Ref.FloatRef,
    val pool: SoundPool,
    val priority: Int,
    val tag: String
) : Runnable {
    override fun run() {
        // 有本地文件时优先用它装载（同一 asset 只装一次）
        var soundId = 0
        val file = file
        if (file != null) {
            soundId = manager.fileSoundIds[asset] ?: run {
                val path = file.absolutePath
                val loaded = runCatching { pool.load(path, 1) }.getOrDefault(0)
                if (loaded != 0) manager.soundNames[loaded] = "$asset#boost"
                // If another thread stored an id first, putIfAbsent returns that one. A failed
                // load of 0 is cached too, so later runs skip the file and fall back to the asset.
                manager.fileSoundIds.putIfAbsent(asset, loaded) ?: loaded
            }
        }
        // 否则退回内置资源
        val sid = if (soundId != 0) soundId else runCatching {
            manager.assetSoundIds[asset] ?: run {
                val loaded = AudioTrackManager.loadAssetSound(manager, pool, AudioTrackManager.assetPath(asset))
                manager.assetSoundIds[asset] = loaded
                if (loaded != 0) manager.soundNames[loaded] = AudioTrackManager.assetPath(asset)
                loaded
            }
        }.getOrDefault(0)
        // Only file-loaded sounds use the setting, clamped to 0..2 and halved: 1.5 gives 0.75 and
        // 2.0 gives 1.0. NaN or infinity gives 0.
        val rawVolume = if (soundId != 0) {
            val setting = AppSettings.getVolume()
            if (setting.isNaN() || setting.isInfinite()) 0.0f
            else (setting.coerceIn(0.0f, 2.0f) * 0.72f / 1.44f).coerceIn(0.0f, 1.0f)
        } else volumeRef.element
        val duration = manager.assetDurations[asset] ?: manager.readDuration(asset).also { manager.assetDurations[asset] = it }
        // 等待装载完成，最多 debounceMs 毫秒
        if (sid != 0 && !manager.completedKeys.contains(sid)) {
            val latch = CountDownLatch(1)
            manager.listeners[sid] = latch
            // The recheck catches a load that completed after the first check but before the latch
            // was registered.
            if (!manager.completedKeys.contains(sid)) {
                runCatching { latch.await(manager.debounceMs, TimeUnit.MILLISECONDS) }
            }
            manager.listeners.remove(sid)
        }
        // Posted even when the wait timed out or sid is 0.
        manager.mainHandler.post(SoundLoadTask(priority, manager, asset, sid, tag, pool, rawVolume, duration))
    }
}
