/*
 * Starts a prepared background-music player, but only if it is still the current player. A
 * different BgmPlayer.currentPlayer means this player is just released. Otherwise the task writes
 * the track into BgmPlayer's shared state and loads its stored gain. It starts playback only when
 * the playlist is active and its current entry is this track. Any exception stops playback and
 * reports a load failure.
 */
package com.torrato.ddz

import android.content.Context
import android.os.SystemClock
import java.io.File
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Ref

/**
 * 背景音乐装好（下完或流式就绪）后的起播任务：播放器仍是当前那一个就配置并开播，
 * 否则把它释放掉。
 */
class BackgroundMusicStartTask(
    val sessionId: Int,
    val player: AudioRecorder,
    val trackIndex: Int,
    val streamUrl: String?,
    val appContext: Context,
    val cacheFile: File?,
    val trackName: String,
    val opId: Ref.BooleanRef,
    val startPosition: Int,
) : Function0<Unit> {
    override fun invoke() {
        // The retry counter is reset only for the latest play session; a stale session leaves it
        // as it is.
        if (BgmPlayer.playToken == sessionId) {
            BgmPlayer.retryCount = 0
        }
        // This is a reference comparison, because a newer request may have replaced the player
        // while this one was loading.
        if (BgmPlayer.currentPlayer !== player) {
            // 已经不是当前播放器了：只释放，不动正在放的
            runCatching { player.release() }
        } else {
            try {
                BgmPlayer.stepCount = trackIndex
                // A local whole-file track records 0 here; a stream records its track index.
                BgmPlayer.streamTrackIndex = if (streamUrl == null) 0 else trackIndex
                BgmPlayer.lastVolume = -1f
                // 响度：按当前这首的存储键取存好的方案，有缓存文件再排一次分析。
                val songKey = BgmPlayer.playlist.current()?.takeIf { it.id == trackIndex }?.storageKey().orEmpty()
                BgmPlayer.gainOffset = AudioLoudness.loadStoredGain(appContext, songKey)
                cacheFile?.let { AudioLoudness.scheduleAnalysis(appContext, songKey, it, P2pMessageHandler(trackIndex, 0)) }
                BgmPlayer.pendingPrefetch = -1
                BgmPlayer.startedAt = SystemClock.elapsedRealtime()
                // An inactive playlist gives null, which leads to the "server says stopped"
                // branch.
                val playnow = (BgmPlayer.playlist.active).let { on -> if (on) BgmPlayer.playlist.current() else null }
                if (playnow?.id == trackIndex) {
                    // A negative resume position is clamped to 0, and a failed seek is swallowed
                    // so that start still runs.
                    runCatching { player.seekToPosition(BgmPlayer.playlist.resumePosition(-1L).coerceAtLeast(0)) }
                    BgmPlayer.applyVolume()
                    player.start()
                    GameLog.flow("背景音乐 | 开播《" + trackName + "》" + (if (streamUrl != null) "（流式）" else "（本地整首）"))
                    // When opId.element is true, only the player starts; the full-song fetch, the
                    // prefetch and the startPosition callback are skipped.
                    if (!opId.element) {
                        if (streamUrl != null) BgmPlayer.playFullSong(BgmPlayer.playlist.current())
                        BgmPlayer.prefetchNext()
                        val seekBackTo = startPosition
                        if (seekBackTo != 0) runCatching { BgmPlayer.volumeSetter?.invoke(trackName, seekBackTo) }
                    }
                } else {
                    GameLog.flow("背景音乐 | 装好了《" + trackName + "》，但服务器说停着，先不响")
                }
            } catch (e: Exception) {
                BgmPlayer.stopPlayback()
                GameLog.error("背景音乐 | 《" + trackName + "》装不进播放器：" + e.javaClass.simpleName)
                BgmPlayer.onLoadFailed(trackIndex, trackName, true)
            }
        }
    }
}
