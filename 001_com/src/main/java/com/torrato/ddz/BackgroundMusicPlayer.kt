/*
 * Wraps one MediaPlayer as an AudioRecorder, and each constructor begins preparing it
 * asynchronously. MediaPlayer cannot start or seek before it has prepared, so early requests are
 * stored in playWhenReady, pendingSeekMs and onPreparedOnce. onPlayerPrepared then applies them in
 * order: seek, start, callback. The getters wrap player calls in runCatching and return 0 or -1
 * instead of throwing. startRecording can swap the source of the stream-mode player in place. The
 * companion forwards its members to BgmPlayer, so both names share one state.
 */
package com.torrato.ddz

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import java.io.File
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 背景音乐播放器：mode 0 播放本地文件，mode 1 播放 HLS 网络流。
 * It plays through android.media.MediaPlayer (which reads HLS itself); the R8-inlined media3 ExoPlayer it was
 * built on (obfuscated packages u3bfu43a, u3f2m, u445u131 ...) is not part of this build.
 */
class BackgroundMusicPlayer : AudioRecorder {
    /**
     * Built by newPlayer in either constructor and never replaced, so startRecording reuses this
     * same instance.
     */
    val player: MediaPlayer
    /**
     * Every method branches on this, but the two branches run the same code except in getPosition
     * and startRecording.
     */
    val mode: Int
    /**
     * Set through setOnPrepared; within this class it is invoked only from the error listener.
     */
    var readyCallback: Function0<*>? = null
    /**
     * Kept at 0 or above; getDuration returns it only while the player reports no positive
     * duration.
     */
    val fallbackDuration: Int

    // 本地文件：缓冲较小，起播较快
    constructor(c: Context, file: File, fallbackDur: Int) {
        // The property initializers declared below (prepared, playWhenReady, pendingSeekMs and the
        // rest) run before this body, so prepareAsync starts with them reset.
        mode = 0
        // 播放器拿不到时长时使用的兜底时长
        fallbackDuration = if (fallbackDur <= 0) 0 else fallbackDur

        // MediaPlayer picks its own buffering; the media3 load control (200/500/1000/15000 ms) has no equivalent.
        this.player = newPlayer(0)
        // If setDataSource throws, the player is released before the exception propagates to the
        // caller.
        try {
            player.setDataSource(file.absolutePath)
        } catch (e: Exception) {
            player.release()
            throw e
        }
        // Returns at once; readiness arrives later through the prepared listener set in newPlayer.
        player.prepareAsync()
    }

    // HLS 网络流：缓冲更大，并经过磁盘缓存读取
    constructor(c: Context, url: String, fallbackDur: Int) {
        mode = 1
        // Zero or negative becomes 0, e.g. -5 gives 0 and 180000 stays 180000.
        fallbackDuration = if (fallbackDur > 0) fallbackDur else 0

        // MediaPlayer reads the HLS playlist and segments itself, over its own HTTP; the media3 buffers
        // (300/800/3000/15000 ms, 64 MB back buffer) and the disk cache through ContextDataSourceFactory /
        // CachingDataSource are ExoPlayer-only.
        this.player = newPlayer(1)
        // Only this mode tracks buffering; the stream branch of getPosition turns this percentage
        // into milliseconds.
        player.setOnBufferingUpdateListener { _, percent -> bufferedPercent = percent }
        try {
            player.setDataSource(url)
        } catch (e: Exception) {
            player.release()
            throw e
        }
        player.prepareAsync()
    }

    /** Set once MediaPlayer has prepared (it can't start or seek before); what was asked before waits here. */
    var prepared = false
    var playWhenReady = false
    var pendingSeekMs = -1
    var onPreparedOnce: Function0<*>? = null
    var bufferedPercent = 0

    private fun newPlayer(variant: Int): MediaPlayer {
        val p = MediaPlayer()
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        )
        // The listener ignores its MediaPlayer argument and always acts on this object's fields.
        p.setOnPreparedListener { onPlayerPrepared() }
        // After logging, readyCallback is invoked: whoever set it is told playback failed.
        p.setOnErrorListener { _, what, extra ->
            GameLog.error("背景音乐 | " + (if (variant == 0) "本地文件" else "HLS") + " 播放出错 what=$what extra=$extra")
            readyCallback?.invoke()
            // Returning true marks the error as handled, so MediaPlayer does not go on to call an
            // OnCompletionListener.
            true
        }
        return p
    }

    private fun onPlayerPrepared() {
        // Set first so that a callback run below sees the player as prepared; an onReady that
        // calls start reaches player.start directly.
        prepared = true
        // Seeking before starting makes playback begin at the requested position; -1 means no seek
        // is pending.
        if (pendingSeekMs >= 0) {
            runCatching { player.seekTo(pendingSeekMs) }
            pendingSeekMs = -1
        }
        if (playWhenReady) runCatching { player.start() }
        val r = onPreparedOnce
        // Cleared before the call, so the callback runs once and can register a new one without it
        // being wiped.
        onPreparedOnce = null
        r?.invoke()
    }

    /**
     * Both branches store the same callback, replacing any earlier one.
     */
    override fun setOnPrepared(callback: Function0<*>?) {
        when (mode) {
            0 -> this.readyCallback = callback
            else -> this.readyCallback = callback
        }
    }

    override fun start() {
        val p = this.player
        when (mode) {
            // Before preparation this only records the request; onPlayerPrepared starts the player
            // later.
            0 -> runCatching { playWhenReady = true; if (prepared) p.start() }
            else -> runCatching { playWhenReady = true; if (prepared) p.start() }
        }
    }

    override fun stop() {
        when (mode) {
            0 -> {
                val p = this.player
                runCatching {
                    playWhenReady = false
                    // stop is called only on a prepared player. reset then returns it to idle with
                    // prepared false, so later start or seek calls are only recorded until a new
                    // source is set and prepared.
                    if (prepared) p.stop()
                    prepared = false
                }
                runCatching { p.reset() }
            }
            else -> {
                val p = this.player
                runCatching {
                    playWhenReady = false
                    if (prepared) p.stop()
                    prepared = false
                }
                runCatching { p.reset() }
            }
        }
    }

    override fun pause() {
        val p = this.player
        when (mode) {
            0 -> runCatching { playWhenReady = false; if (prepared) p.pause() }
            else -> runCatching { playWhenReady = false; if (prepared) p.pause() }
        }
    }

    override fun release() {
        val p = this.player
        when (mode) {
            0 -> runCatching { p.release() }
            else -> runCatching { p.release() }
        }
    }

    override fun setStereoVolume(left: Float, right: Float) {
        val p = this.player
        when (mode) {
            0 -> runCatching {
                // Both channels get the clamped average: left 1.0 and right 0.4 give 0.7 on each
                // side, and 1.5 with 1.5 gives 1.0.
                val avgVolume = (left + right) / 2f
                avgVolume.coerceIn(0f, 1f).let { p.setVolume(it, it) }
            }
            else -> runCatching {
                val avgVolume = (left + right) / 2f
                avgVolume.coerceIn(0f, 1f).let { p.setVolume(it, it) }
            }
        }
    }

    override fun isRecording(): Boolean {
        return when (mode) {
            0 -> {
                runCatching {
                    val p = this.player
                    // False before preparation or when isPlaying throws.
                    prepared && p.isPlaying
                }.getOrDefault(false)
            }
            else -> {
                runCatching {
                    val p = this.player
                    prepared && p.isPlaying
                }.getOrDefault(false)
            }
        }
    }

    /**
     * Same effect as pause; prepare calls this one.
     */
    fun pausePlayback() {
        val p = this.player
        when (mode) {
            0 -> runCatching { playWhenReady = false; if (prepared) p.pause() }
            else -> runCatching { playWhenReady = false; if (prepared) p.pause() }
        }
    }

    override fun getPosition(): Int {
        // mode 0 固定返回 10000；mode 1 返回已缓冲但尚未播放的毫秒数
        return when (mode) {
            0 -> {
                10000
            }
            else -> {
                val p = this.player
                val bufferedAhead = runCatching {
                    // Buffered end minus current position. Duration 200000 ms at 50% with position
                    // 30000 gives 70000 ms ahead. The Long multiplication keeps long durations
                    // from overflowing.
                    if (!prepared) 0L else p.duration.toLong() * bufferedPercent / 100 - p.currentPosition
                }.getOrNull()
                if (bufferedAhead == null) 0 else {
                    // Negative results become 0, and values above Int.MAX_VALUE are capped.
                    if (bufferedAhead <= 0) 0 else if (bufferedAhead > Int.MAX_VALUE) Int.MAX_VALUE else bufferedAhead.toInt()
                }
            }
        }
    }

    override fun seekTo(position: Int) {
        val p = this.player
        when (mode) {
            0 -> {
                // Negative targets become 0. Before preparation the target waits in pendingSeekMs,
                // and a later call replaces an earlier one.
                runCatching { if (prepared) p.seekTo(position.coerceAtLeast(0)) else pendingSeekMs = position.coerceAtLeast(0) }
            }
            else -> {
                runCatching { if (prepared) p.seekTo(position.coerceAtLeast(0)) else pendingSeekMs = position.coerceAtLeast(0) }
            }
        }
    }

    override fun getDuration(): Int {
        return when (mode) {
            0 -> {
                val duration = runCatching {
                    val p = this.player
                    if (prepared) p.duration.toLong() else -1L
                }.getOrDefault(-1L)

                // A positive player duration wins. Otherwise (0, -1, not prepared or a thrown
                // call) fallbackDuration is used, and -1 when that is also 0.
                if (duration > 0) {
                    if (duration > Int.MAX_VALUE) Int.MAX_VALUE else duration.toInt()
                } else {
                    if (fallbackDuration > 0) fallbackDuration else -1
                }
            }
            else -> {
                val duration = runCatching {
                    val p = this.player
                    if (prepared) p.duration.toLong() else -1L
                }.getOrDefault(-1L)

                if (duration > 0) {
                    if (duration > Int.MAX_VALUE) Int.MAX_VALUE else duration.toInt()
                } else {
                    if (fallbackDuration > 0) fallbackDuration else -1
                }
            }
        }
    }

    override fun getState(): Int {
        return when (mode) {
            0 -> {
                val current = runCatching {
                    val p = this.player
                    // Playback position in milliseconds, or -1 before preparation or when the call
                    // throws.
                    if (prepared) p.currentPosition.toLong() else -1L
                }.getOrDefault(-1L)

                if (current < 0) -1 else if (current > Int.MAX_VALUE) Int.MAX_VALUE else current.toInt()
            }
            else -> {
                val current = runCatching {
                    val p = this.player
                    if (prepared) p.currentPosition.toLong() else -1L
                }.getOrDefault(-1L)

                if (current < 0) -1 else if (current > Int.MAX_VALUE) Int.MAX_VALUE else current.toInt()
            }
        }
    }

    // 在同一个播放器实例上切换到新的本地文件；失败时返回 false，由调用方改为新建播放器
    override fun startRecording(file: File, delayMs: Int, onVoiceDetected: ActionDispatchFunction?): Boolean {
        return when (mode) {
            0 -> {
                // This mode never switches source, so the caller always has to build a new player.
                false
            }
            else -> {
                val p = this.player

                val result = runCatching {
                    // 从指定起点与当前进度中较大的位置开始播放
                    val currentMs = runCatching {
                        if (prepared) p.currentPosition.toLong() else 0L
                    }.getOrDefault(0L)

                    // Example: delayMs 5000 at position 12000 gives 12000; delayMs -3 before
                    // preparation gives 0.
                    val startMs = max(delayMs.coerceAtLeast(0).toLong(), currentMs.coerceAtLeast(0L))

                    // When the new source is prepared, playback goes on from startMs and onVoiceDetected is told.
                    val wasPlaying = playWhenReady
                    // Cleared before reset, so no call made in between treats the idle player as
                    // ready.
                    prepared = false
                    // The new source is a local file, so getPosition treats it as fully buffered.
                    bufferedPercent = 100
                    p.reset()
                    p.setDataSource(file.absolutePath)
                    pendingSeekMs = startMs.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
                    // The earlier request is restored: a playing track resumes after preparation,
                    // and a paused one stays paused.
                    playWhenReady = wasPlaying
                    // Replaces any pending onPreparedOnce, such as one left by prepare.
                    onPreparedOnce = { onVoiceDetected?.invoke() }
                    p.prepareAsync()
                    true
                }

                // Reached when reset, setDataSource or prepareAsync throws; prepared stays false.
                result.getOrElse { error ->
                    GameLog.warn("背景音乐 | 同实例换源失败（${error.javaClass.simpleName}），退回新建引擎那套")
                    false
                }
            }
        }
    }

    /**
     * Pauses, then calls onReady once the player has prepared (at once when it already has).
     */
    override fun prepare(onReady: Function0<*>?) {
        when (mode) {
            0 -> {
                pausePlayback()
                // Any pending onPreparedOnce, such as the one startRecording sets, is overwritten
                // rather than chained.
                if (prepared) onReady?.invoke() else onPreparedOnce = onReady
            }
            else -> {
                pausePlayback()
                if (prepared) onReady?.invoke() else onPreparedOnce = onReady
            }
        }
    }

    /** The controller's state as BackgroundMusicPlayer.<member> callers reach it: the same fields as BgmPlayer. */
    companion object {
        /**
         * Each member reads and writes BgmPlayer's storage through delegation, so a change made
         * through either name is seen by both.
         */
        val mainHandler get() = BgmPlayer.mainHandler
        var currentPlayer: AudioRecorder? by BgmPlayer::currentPlayer
        var lastSongId: Int by BgmPlayer::lastSongId
        var playlist: BgmState by BgmPlayer::playlist
        var resumePending: Boolean by BgmPlayer::resumePending
        var loadingId: Int by BgmPlayer::loadingId
        fun getCurrentSongId(): Int = BgmPlayer.getCurrentSongId()
        fun onPlayerReady(player: AudioRecorder, old: AudioRecorder, songId: Int, gain: Float, key: String, retry: Int) =
            BgmPlayer.onPlayerReady(player, old, songId, gain, key, retry)
    }
}
