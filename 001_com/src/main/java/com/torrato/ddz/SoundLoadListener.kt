package com.torrato.ddz

import android.media.SoundPool

/** 解码完成（或失败）回到这里：成功 → 登记样点、放掉对应信号量、执行等这个样点的待办；
 *  失败 → 放掉信号量，按次数拉长间隔重试，超过上限就放弃这一条。 */
class SoundLoadListener(val owner: AudioTrackManager) : SoundPool.OnLoadCompleteListener {
    override fun onLoadComplete(pool: SoundPool, sampleId: Int, status: Int) {
        // Status 0 means success.
        if (status == 0) {
            owner.completedKeys.add(sampleId)
            owner.listeners.remove(sampleId)?.countDown()
            owner.pendingPlays.remove(sampleId)?.invoke()  // 等这个样点就绪的播放立即开工（取消了就是 null，跳过）
            owner.fileCache.remove(sampleId)?.invoke()     // 等这个样点就绪的临时播放立即开工
        } else {
            // Waiters are released on failure too, so waking does not mean the sample loaded.
            val s = owner.listeners.remove(sampleId); if (s != null) s.countDown()
            val path = owner.boostIds.remove(sampleId) ?: run {
                Logger.flow("音效 | 样点 $sampleId 解码失败（SoundPool status=$status），查不到是哪一条")
                // A failed sample with no boostIds entry is only logged and never retried.
                return
            }
            val n = (owner.cacheEntries[path] ?: 0) + 1
            owner.assetCache.remove(path)                 // 失败的样点不留在缓存里
            owner.assetDurations.remove(path)             // 旧样点的时长也一并丢掉
            // bufferSize serves as the retry limit here.
            if (n <= owner.bufferSize) {
                owner.cacheEntries[path] = n
                Logger.error("音效 | $path 解码失败（status=$status），第 $n 次重试")
                // 间隔随重试次数拉长
                owner.mainHandler.postDelayed(LogTask(owner, path, 2), 350L * n)
            } else {
                // The count is dropped on giving up, so a later failure of this path starts again
                // from 1.
                owner.cacheEntries.remove(path)
                Logger.error("音效 | $path 连续 $n 次解码失败（status=$status），这一条确实放不出来")
            }
        }
    }
}
