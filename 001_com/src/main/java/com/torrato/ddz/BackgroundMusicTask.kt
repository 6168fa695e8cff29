/*
 * Runs one of two jobs, chosen by the constructor used. Mode 0 handles a finished full-song
 * download and switches the current stream to the local file if the same song is still playing.
 * Mode 1 passes the player pair back to BgmPlayer.onPlayerReady with the retry count raised by
 * one. The fields are shared between the modes: source and cacheKey hold different types in each,
 * and retryCount holds the slot in mode 0.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import android.os.SystemClock
import app.audio.AndroidMediaPlayer
import java.io.File
import kotlin.jvm.internal.Ref

// ════════════════════════════════════════════
//  背景音乐 · 整首下载结束任务（mode=0）
//  与切换失败后的重试任务（mode=1）
// ════════════════════════════════════════════

class BackgroundMusicTask private constructor(
    val mode: Int,
    val source: Any?,
    val cacheKey: Any?,
    val songId: Int,
    val songName: String,
    val retryCount: Int,
    val volume: Float
) : Runnable {

    /** mode=0：整首下载结束；data 为 null 表示没下成，否则在播的仍是这首时切到本地文件。 */
    constructor(songId: Int, data: File?, name: String, slot: Int, cacheKey: String, volume: Float) :
            this(0, data, cacheKey, songId, name, slot, volume)

    /** mode=1：重试次数加一后交回 BgmPlayer。 */
    constructor(player: AudioRecorder, source: AudioRecorder, songId: Int, volume: Float, name: String, slot: Int) :
            this(1, player, source, songId, name, slot, volume)

    override fun run() {
        if (mode == 0) {
            val data = source as File?      // 整首本地文件；null=没下成
            if (BgmPlayer.downloadingId == songId) BgmPlayer.downloadingId = 0
            if (data == null) {
                GameLog.info("背景音乐 | 《" + songName + "》整首没下成，继续流式放（下次进房再试）")
                return
            }
            // 身份校验：须本槽播的还是这首
            if (retryCount == BgmPlayer.playSeq) {
                val track = BgmPlayer.playlist.current()
                if (track != null && track.id == songId) {
                    // The cast holds because the mode-0 constructor only accepts a String key.
                    BgmPeerShare.onHashAnnounced(cacheKey as String)
                    val context = BgmPlayer.appContext ?: return
                    val player = BgmPlayer.currentPlayer
                    // 只有正在播这首、且没有切换在进行时才切本地
                    if (player != null && BgmPlayer.lastSongId == songId && BgmPlayer.playingId == songId && !BgmPlayer.loading) {
                        // A failing position read becomes -1, and the next line then leaves the
                        // stream untouched.
                        val keep = runCatching { player.currentPosition() }.getOrDefault(-1)
                        if (keep < 0) return
                        // Setting loading before the switch makes the check above reject a second
                        // switch until this one ends; the catch below resets it.
                        BgmPlayer.loading = true
                        val positionSeed = SystemClock.elapsedRealtime()
                        val storageKey = BgmPlayer.playlist.current()?.storageKey() ?: ""
                        val done = Ref.BooleanRef()
                        val next = BackgroundMusicSwitchTask(done, player, songId, volume, storageKey, keep, positionSeed)
                        // When the player accepts the file itself, a check sharing the done flag
                        // with next runs 1200 ms later and no local player is built.
                        if (player.startRecording(data, keep, ActionDispatchFunction(0, next))) {
                            BgmPlayer.mainHandler.postDelayed(MultiTaskRunnable(3, done, next, false), 1200L)
                            return
                        }
                        try {
                            // 本地播放器：.opus 用 BackgroundMusicPlayer，其余用 AndroidMediaPlayer
                            val local: AudioRecorder = if (data.name.endsWith(".opus")) BackgroundMusicPlayer(context, data, 0) else AndroidMediaPlayer(context, data)
                            local.setOnPrepared(P2pActionLambda(songName, songId, 0, local))
                            local.prepare(ResumeAudioAction(player, songId, positionSeed, keep, local, volume, storageKey))
                            return
                        } catch (e: Exception) {
                            BgmPlayer.loading = false
                            GameLog.warn("背景音乐 | 切本地《" + songName + "》失败：" + e.javaClass.simpleName + "，继续流式")
                            return
                        }
                    }
                    // Same song but not playing or already switching: return without the cache
                    // log.
                    return
                }
            }
            mu3bd_2.ta("背景音乐 | 曲目 ", songId, " 的整首下回来时已经换了，留作缓存", GameLog)
        } else {
            // In mode 1 both source and cacheKey hold AudioRecorder instances.
            BgmPlayer.onPlayerReady(source as AudioRecorder, cacheKey as AudioRecorder, songId, volume, songName, retryCount + 1)
        }
    }
}
