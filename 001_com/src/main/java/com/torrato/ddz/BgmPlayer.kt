package com.torrato.ddz

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.audio.AndroidMediaPlayer
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The room's background music controller: follows the room state the server sends (playlist, index, playing,
 * position, volume), plays the current song on one player, fetches the whole song in the background and switches
 * to it, prefetches the next one, and crossfades when players change. Everything runs on [mainHandler].
 * Also reached as BackgroundMusicPlayer.<member> (its companion forwards here).
 */
object BgmPlayer {
    @JvmField val mainHandler: Handler = Handler(Looper.getMainLooper())
    @JvmField var appContext: Context? = null

    /** The room's music state as last applied. */
    @JvmField var playlist: BgmState = BgmState.EMPTY

    /** The player making sound now (null: silent). */
    @JvmField var currentPlayer: AudioRecorder? = null

    /** Bumped at every start attempt; BackgroundMusicStartTask resets [retryCount] when its token is still current. */
    @JvmField var playToken = 0
    @JvmField var retryCount = 0

    /** Bumped whenever the slot changes (another song, a stop): late downloads check it. */
    @JvmField var playSeq = 0

    /** The song id the current player was started for, and the id while it still plays from the stream (0: from a local file). */
    @JvmField var stepCount = 0
    @JvmField var streamTrackIndex = 0

    /** The last volume given to the player (-1: apply again), the song's loudness gain, and the fade level 0..1. */
    @JvmField var lastVolume = -1f
    @JvmField var gainOffset = 1f
    @JvmField var fadeLevel = 1f

    @JvmField var pendingPrefetch = -1
    @JvmField var startedAt = 0L

    /** Told (song name, start position) when a song starts at a position other than 0. */
    @JvmField var volumeSetter: ((String, Int) -> Unit)? = null

    /** The song whose whole file is downloading, the one being prefetched (0: none). */
    @JvmField var downloadingId = 0
    @JvmField var loadingId = 0

    /** The song the slot is for, and the song the player plays (0: none). */
    @JvmField var lastSongId = 0
    @JvmField var playingId = 0

    /** A switch of players (stream to local file) is in progress. */
    @JvmField var loading = false
    @JvmField var resumePending = false

    /** Below 3000 the link is thin: downloads wait a little between pieces (PointsLogLoader kind 1). */
    @JvmField var dropThreshold = 3000

    /** A new song's playback position is corrected when it is off the room's by more than this. */
    private const val DRIFT_MS = 4000
    private const val FADE_STEPS = 10
    private const val FADE_STEP_MS = 80L
    private const val PREFS = "bgm"

    @JvmStatic
    fun getCurrentSongId(): Int = playingId

    /** The folder of whole songs: cacheDir/tjbgm/<hash>.<ext> (BgmPeerShare shares and scans the same folder). */
    fun cacheFileOf(ctx: Context, t: BgmTrack): File {
        val ext = t.format.ifEmpty { "mp3" }.trimStart('.')
        return File(File(ctx.cacheDir, "tjbgm"), t.storageKey() + "." + ext)
    }

    /** The server path of the whole song. */
    fun fileUrlPath(t: BgmTrack): String = "/api/music/get?k=" + java.net.URLEncoder.encode(t.storageKey(), "UTF-8")

    /** The server's HLS stream of the song, played while the whole file is not here yet. */
    fun streamUrl(t: BgmTrack): String? {
        val base = AppSettings.parseHostPort()?.baseUrl() ?: return null
        return base + "/api/music/hls?k=" + java.net.URLEncoder.encode(t.storageKey(), "UTF-8")
    }

    /** The listener's own offset to the room volume (-200..200), kept on this phone. */
    fun personalDiff(ctx: Context): Int = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("diff", 0)

    fun setPersonalDiff(ctx: Context, diff: Int) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt("diff", diff.coerceIn(-200, 200)).apply()
        lastVolume = -1f
        applyVolume()
    }

    /**
     * Follows the room state [s]: stops when it is paused or empty, keeps the player when the same song plays on
     * (correcting a large drift), and starts the current song otherwise.
     */
    fun apply(ctx: Context, s: BgmState) {
        appContext = ctx.applicationContext
        BgmPeerShare.appContext = appContext
        playlist = s
        val t = s.current()
        if (!s.active || t == null) {
            if (currentPlayer != null) GameLog.flow("背景音乐 | 房间停了音乐")
            stopPlayback()
            return
        }
        val p = currentPlayer
        if (p != null && playingId == t.id && lastSongId == t.id) {
            val want = s.resumePosition(-1L)
            val at = runCatching { p.currentPosition() }.getOrDefault(-1)
            if (at >= 0 && !loading && Math.abs(at - want) > DRIFT_MS) runCatching { p.seekTo(want.coerceAtLeast(0)) }
            if (!p.isRecording) runCatching { p.start() }
            lastVolume = -1f
            applyVolume()
            return
        }
        start(ctx, t)
    }

    /** Starts [t] on a new player: the local whole file when it is cached, the stream otherwise. */
    private fun start(ctx: Context, t: BgmTrack) {
        stopCurrent()
        playSeq++
        playToken++
        lastSongId = t.id
        playingId = t.id
        fadeLevel = 1f
        val file = cacheFileOf(ctx, t)
        val local = file.isFile && file.length() > 0
        val url = if (local) null else streamUrl(t)
        if (!local && url == null) {
            onLoadFailed(t.id, t.title, false)
            return
        }
        try {
            val player: AudioRecorder = when {
                url != null -> BackgroundMusicPlayer(ctx, url, t.durationSec * 1000)
                file.name.endsWith(".opus") -> BackgroundMusicPlayer(ctx, file, t.durationSec * 1000)
                else -> AndroidMediaPlayer(ctx, file)
            }
            currentPlayer = player
            GameLog.flow("背景音乐 | 装《" + t.title + "》" + (if (url != null) "（流式）" else "（本地整首）"))
            // A player error posts LeftSayTask kind 0: stop and report, if it is still the current one.
            player.setOnPrepared(P2pActionLambda(t.title, t.id, 0, player))
            val startTask = BackgroundMusicStartTask(playToken, player, t.id, url, ctx, if (local) file else null, t.title, Ref.BooleanRef(), 0)
            player.prepare { startTask.invoke() }
        } catch (e: Exception) {
            stopCurrent()
            GameLog.error("背景音乐 | 《" + t.title + "》起不来：" + e.javaClass.simpleName)
            onLoadFailed(t.id, t.title, true)
        }
    }

    /** Sets the current player's volume from the room volume, the listener's offset, the song's loudness gain and the fade. */
    @JvmStatic
    fun applyVolume() {
        val p = currentPlayer ?: return
        val ctx = appContext
        val vol = BgmList.adjustVolume(playlist.volume, if (ctx != null) personalDiff(ctx) else 0)
        val v = BgmList.computeGain(vol, 1f, fadeLevel, gainOffset)
        if (v == lastVolume) return
        lastVolume = v
        runCatching { p.setStereoVolume(v, v) }
    }

    /** Releases the current player. */
    fun stopCurrent() {
        val p = currentPlayer
        currentPlayer = null
        playingId = 0
        streamTrackIndex = 0
        loading = false
        resumePending = false
        if (p != null) {
            runCatching { p.stop() }
            runCatching { p.release() }
        }
    }

    /** Stops the music: the slot is given up, so late downloads and retries for it do nothing. */
    fun stopPlayback() {
        stopCurrent()
        playSeq++
        lastSongId = 0
    }

    /** The song could not be loaded: [retry] tries it once more after 3 s while it is still the room's song. */
    fun onLoadFailed(id: Int, name: String, retry: Boolean) {
        GameLog.warn("背景音乐 | 《$name》没装上")
        if (!retry || retryCount >= 2) return
        retryCount++
        val seq = playSeq
        mainHandler.postDelayed({
            val ctx = appContext
            val t = playlist.current()
            if (ctx != null && seq == playSeq && currentPlayer == null && t?.id == id && playlist.active) start(ctx, t)
        }, 3000L)
    }

    /** The player failed while playing (already stopped): [retry] starts the song again, from the local file if it came meanwhile. */
    fun onPlayFailed(id: Int, name: String, retry: Boolean) {
        GameLog.warn("背景音乐 | 《$name》播放出错")
        lastSongId = 0
        onLoadFailed(id, name, retry)
    }

    /** Downloads the whole song [t] (LoudnessTask kind 0), then BackgroundMusicTask switches to it. */
    fun playFullSong(t: BgmTrack?) {
        val ctx = appContext ?: return
        if (t == null || downloadingId == t.id) return
        downloadingId = t.id
        Thread(LoudnessTask(ctx, t.storageKey(), t, playSeq, t.id, t.title), "ddz-bgm-full").apply { isDaemon = true }.start()
    }

    /** Fetches the song after the current one into the cache, so it can start from the local file. */
    fun prefetchNext() {
        val ctx = appContext ?: return
        val list = playlist.playlist
        if (list.size < 2 || playlist.mode == "one" || loadingId != 0) return
        val next = list[(playlist.index + 1) % list.size]
        val f = cacheFileOf(ctx, next)
        if (f.isFile && f.length() > 0) return
        loadingId = next.id
        pendingPrefetch = next.id
        Thread(MusicPrefetchTask(next, 1), "ddz-bgm-prefetch").apply { isDaemon = true }.start()
    }

    /**
     * The new player [player] (prepared, muted) takes over from [old] for song [songId]; [gain] is its loudness
     * gain. While it is not playing yet and the room plays, this is handed back a few times (BackgroundMusicTask
     * kind 1); then the two are crossfaded.
     */
    fun onPlayerReady(player: AudioRecorder, old: AudioRecorder, songId: Int, gain: Float, key: String, retry: Int) {
        if (currentPlayer !== old || lastSongId != songId) {
            runCatching { player.release() }
            loading = false
            resumePending = false
            return
        }
        if (playlist.active && !player.isRecording && retry < 5) {
            mainHandler.postDelayed(BackgroundMusicTask(old, player, songId, gain, key, retry), 100L)
            return
        }
        currentPlayer = player
        streamTrackIndex = 0
        resumePending = false
        val target = if (gain > 0f) gain else 1f
        fadeStep(Ref.IntRef(), target, old, songId, key, player)
    }

    /**
     * One step of the crossfade from [old] to [next]: [counter] counts the steps; the new player's loudness gain
     * [gain] takes effect with it. At the end the old player is released and the switch is over.
     */
    fun fadeStep(counter: Ref.IntRef, gain: Float, old: AudioRecorder, songId: Int, key: String, next: AudioRecorder) {
        if (currentPlayer !== next || lastSongId != songId) {
            runCatching { old.release() }
            if (currentPlayer !== next) runCatching { next.release() }
            loading = false
            return
        }
        counter.element++
        val k = counter.element.toFloat() / FADE_STEPS
        val ctx = appContext
        val vol = BgmList.adjustVolume(playlist.volume, if (ctx != null) personalDiff(ctx) else 0)
        val oldV = BgmList.computeGain(vol, 1f, 1f - k, gainOffset)
        runCatching { old.setStereoVolume(oldV, oldV) }
        val newV = BgmList.computeGain(vol, 1f, k, gain)
        runCatching { next.setStereoVolume(newV, newV) }
        if (counter.element < FADE_STEPS) {
            mainHandler.postDelayed(DeferredPlayTask(counter, gain, old, songId, key, next, 0), FADE_STEP_MS)
            return
        }
        runCatching { old.stop() }
        runCatching { old.release() }
        gainOffset = gain
        lastVolume = -1f
        applyVolume()
        loading = false
        GameLog.flow("背景音乐 | 已切到本地整首（$key）")
    }

    /**
     * Fades [p] out over [timeoutMs] (steps of 80 ms; [mode] 0 releases it at the end, otherwise pauses it), then
     * runs [then]. [scale] is the level it has reached.
     */
    fun fadeOut(mode: Int, timeoutMs: Long, scale: Float, then: ThenAction, p: AudioRecorder) {
        val step = if (timeoutMs <= FADE_STEP_MS) 1f else FADE_STEP_MS.toFloat() / timeoutMs
        val level = (scale - step).coerceAtLeast(0f)
        val ctx = appContext
        val vol = BgmList.adjustVolume(playlist.volume, if (ctx != null) personalDiff(ctx) else 0)
        val v = BgmList.computeGain(vol, 1f, level, gainOffset)
        runCatching { p.setStereoVolume(v, v) }
        if (level > 0f) {
            mainHandler.postDelayed(DeferredThenTask(mode, timeoutMs, level, then, p), FADE_STEP_MS)
            return
        }
        if (mode == 0) {
            runCatching { p.stop() }
            runCatching { p.release() }
        } else {
            runCatching { p.pause() }
        }
        then()
    }
}

/**
 * Done when the in-place switch to the local file is ready (ActionDispatchFunction 0), or after 1200 ms
 * (MultiTaskRunnable 3): the switch is over once, the loudness gain of the file applies.
 */
class BackgroundMusicSwitchTask(
    private val done: Ref.BooleanRef,
    private val player: AudioRecorder,
    private val songId: Int,
    private val gain: Float,
    private val key: String,
    private val keepMs: Int,
    private val startedAt: Long,
) : () -> Unit {
    override fun invoke() {
        if (done.element) return
        done.element = true
        if (BgmPlayer.currentPlayer !== player || BgmPlayer.lastSongId != songId) return
        BgmPlayer.loading = false
        BgmPlayer.streamTrackIndex = 0
        if (gain > 0f) BgmPlayer.gainOffset = gain
        BgmPlayer.lastVolume = -1f
        BgmPlayer.applyVolume()
        GameLog.flow("背景音乐 | 同实例换成本地整首（$key），从 ${keepMs + (SystemClock.elapsedRealtime() - startedAt)} 毫秒接着放")
    }
}
