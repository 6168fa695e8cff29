/*
 * Prefetches a background-music file, then posts a kind-0 copy to the player's main handler, which
 * clears the loading marker only while it still holds this request's id.
 */
package com.torrato.ddz

/**
 * 背景音乐预取：kind 0 清除加载标记；其余 kind 预取文件，结束后再投递一个 kind 0 的任务。
 */
class MusicPrefetchTask(private val request: AudioRequest, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (BackgroundMusicPlayer.loadingId == request.id) BackgroundMusicPlayer.loadingId = 0
            else -> {
                val result = runCatching { com.torrato.ddz.HttpClient.resolveCachedFile(request, null) }
                if (result.isSuccess) AudioCache.onHashAnnounced(request.storageKey())
                if (result.exceptionOrNull() != null) Logger.network("背景音乐 | 预取《${request.title}》没成，不管它")
                // The kind-0 follow-up is posted whether the fetch succeeded or failed.
                BackgroundMusicPlayer.mainHandler.post(MusicPrefetchTask(request, 0))
            }
        }
    }
}
