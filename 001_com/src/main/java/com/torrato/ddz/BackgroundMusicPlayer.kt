package com.torrato.ddz

import android.content.Context
import android.net.Uri
import androidx.media3.exoplayer.hls.HlsMediaSource
import java.io.File
import kotlin.math.max
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * 背景音乐播放器：mode 0 播放本地文件，mode 1 播放 HLS 网络流。
 */
class BackgroundMusicPlayer : AudioRecorder {
    val player: u3bfu43a.u3b5c_2
    /**
     * Only 0 and 1 are ever assigned here, and every method treats any value other than 0 the same
     * way as 1.
     */
    val mode: Int
    var readyCallback: (() -> Unit)? = null
    /**
     * Never negative, and zero means there is no fallback, so getDuration returns -1 when the
     * player reports no usable length.
     */
    val fallbackDuration: Int

    // 本地文件：缓冲较小，起播较快
    constructor(c: Context, file: File, fallbackDur: Int) {
        mode = 0
        // 播放器拿不到时长时使用的兜底时长
        fallbackDuration = if (fallbackDur <= 0) 0 else fallbackDur

        val builder = u3bfu43a.u3f3_2(c)

        // These values must keep 200 ≤ 1000, 500 ≤ 1000 and 1000 ≤ 15000; each call below passes a
        // value together with the bound it is checked against and that bound's name.
        val vfPlaybackMs = 200
        u3bfu43a.u43eu4bb_2.iу("bufferForPlaybackMs", vfPlaybackMs, 0, "0")
        val rfPlaybackMs = 500
        u3bfu43a.u43eu4bb_2.iу("bufferForPlaybackAfterRebufferMs", rfPlaybackMs, 0, "0")
        val minBuffer = 1000
        u3bfu43a.u43eu4bb_2.iу("minBufferMs", minBuffer, vfPlaybackMs, "bufferForPlaybackMs")
        u3bfu43a.u43eu4bb_2.iу("minBufferMs", minBuffer, rfPlaybackMs, "bufferForPlaybackAfterRebufferMs")
        u3bfu43a.u43eu4bb_2.iу("maxBufferMs", 15000, minBuffer, "minBufferMs")
        val allocator = vv.u43au3bf_2()
        val loadControl = u3bfu43a.u43eu4bb_2(allocator, minBuffer, 15000, vfPlaybackMs, rfPlaybackMs, -1, false, 0, false)
        u445u131.mu3bd_2.pϳχ(!builder.tb)
        builder.βιп = an.u3b9_2(10, loadControl)
        u445u131.mu3bd_2.pϳχ(!builder.tb)
        builder.tb = true

        val player = u3bfu43a.u3b5c_2(builder)
        player.αѕϲ(u3c1u3b5.u43au3bf_2(2))

        val listener = MusicPlayerListener(this, 0)
        player.ьуχ.iу(listener)

        val fileFactory = u3f2m.u3f2m_2()
        val extractors = u458u3bc.u3c2u3f2_2()
        val extractorFactory = an.u3b9_2(19, extractors)
        val errorPolicy = an.mu3bd_2(17)

        val mediaItem = u3c1u3b5.u3f3u4bb_2.iу(Uri.fromFile(file))
        mediaItem.рη!!
        mediaItem.рη!!
        mediaItem.рη!!

        val drm = k.b_2.iу
        val source = u456.u455_2(mediaItem, fileFactory, extractorFactory, drm, errorPolicy)

        player.ь()
        val list = listOf(source)
        player.ь()
        player.ь()
        // -9223372036854775807L equals C.TIME_UNSET, the same constant getDuration tests against.
        player.η(list, -1, -9223372036854775807L, true)
        player.ηmс()

        this.player = player
    }

    // HLS 网络流：缓冲更大，并经过磁盘缓存读取
    constructor(c: Context, url: String, fallbackDur: Int) {
        mode = 1
        fallbackDuration = if (fallbackDur > 0) fallbackDur else 0

        // Stream buffers are larger than the file ones, and 300, 800 and 3000 keep the same
        // ordering. 3000 is also checked under the name backBufferDurationMs.
        val vfPlaybackMs = 300
        u3bfu43a.u43eu4bb_2.iу("bufferForPlaybackMs", vfPlaybackMs, 0, "0")
        val rfPlaybackMs = 800
        u3bfu43a.u43eu4bb_2.iу("bufferForPlaybackAfterRebufferMs", rfPlaybackMs, 0, "0")
        val minBuffer = 3000
        u3bfu43a.u43eu4bb_2.iу("minBufferMs", minBuffer, vfPlaybackMs, "bufferForPlaybackMs")
        u3bfu43a.u43eu4bb_2.iу("minBufferMs", minBuffer, rfPlaybackMs, "bufferForPlaybackAfterRebufferMs")
        u3bfu43a.u43eu4bb_2.iу("maxBufferMs", 15000, minBuffer, "minBufferMs")
        u3bfu43a.u43eu4bb_2.iу("backBufferDurationMs", minBuffer, 0, "0")
        val allocator = vv.u43au3bf_2()

        // 64 * 1024 * 1024 is 67,108,864; the file constructor passes -1 in this position.
        val loadControl = u3bfu43a.u43eu4bb_2(allocator, minBuffer, 15000, vfPlaybackMs, rfPlaybackMs, 64 * 1024 * 1024, true, minBuffer, true)
        val builder = u3bfu43a.u3f3_2(c)

        u445u131.mu3bd_2.pϳχ(!builder.tb)
        builder.βιп = an.u3b9_2(10, loadControl)
        u445u131.mu3bd_2.pϳχ(!builder.tb)
        builder.tb = true

        val player = u3bfu43a.u3b5c_2(builder)
        player.αѕϲ(u3c1u3b5.u43au3bf_2(2))

        val listener = MusicPlayerListener(this, 1)
        player.ьуχ.iу(listener)

        // HTTP 数据源：设置超时并允许跨协议重定向
        val httpFactory = u3f2m.oh_2()
        httpFactory.рη = 4000
        httpFactory.іx = 8000
        httpFactory.γ = true

        // 先读磁盘缓存，未命中再走网络
        val cacheFactory = u445u131.u3f3_2()
        val fileFactory = u3f2m.u3f2m_2()
        cacheFactory.іx = fileFactory
        cacheFactory.рη = HlsCacheManager.getCache(c)
        cacheFactory.γ = httpFactory
        cacheFactory.iу = 2

        val dataSourceFactory = ContextDataSourceFactory(c, cacheFactory)
        val factory = HlsMediaSource.Factory(dataSourceFactory)

        val mediaItem = u3c1u3b5.u3f3u4bb_2.iу(Uri.parse(url))
        val localConfiguration = mediaItem.рη
        localConfiguration!!

        val playlistParserFactory = factory.іx
        val streamKeys = localConfiguration.іx

        // When the item has no stream keys, the stock parser factory is used without a wrapper.
        val parserFactory: v.u445u131_2 = if (!streamKeys.isEmpty()) {
            FilteredPlaylistParserFactory(6, playlistParserFactory, streamKeys)
        } else {
            playlistParserFactory
        }

        val extractorFactory = factory.рη
        factory.βιп.рη(mediaItem)

        val drm = k.b_2.iу
        factory.γ!!
        val errorPolicy = factory.ε
        val hlsDataSourceFactory = factory.iу

        val playlistTracker = v.u251j_2(hlsDataSourceFactory, errorPolicy, parserFactory)
        val sequenceLoaderFactory = factory.αμ
        val offsetMs = factory.ѵт
        val chunklessPreparation = factory.pϳχ
        val metadataType = factory.υγ
        val sourceDataSourceFactory = factory.iу

        val hlsSource = u3f3u4bb.oh_2(mediaItem, sourceDataSourceFactory, extractorFactory, sequenceLoaderFactory, drm, errorPolicy, playlistTracker, offsetMs, chunklessPreparation, metadataType)
        player.ь()
        val list = listOf(hlsSource)
        player.ь()
        player.ь()
        player.η(list, -1, -9223372036854775807L, true)
        player.ηmс()

        this.player = player
    }

    /**
     * Both modes only store the callback, and passing null clears it.
     */
    override fun setOnPrepared(callback: (() -> Unit)?) {
        when (mode) {
            0 -> this.readyCallback = callback
            else -> this.readyCallback = callback
        }
    }

    /**
     * Failures are swallowed here, as they are in pause, seekTo and release, so none of these
     * throws to the caller.
     */
    override fun start() {
        val p = this.player
        when (mode) {
            0 -> runCatching { p.kεκ(true) }
            else -> runCatching { p.kεκ(true) }
        }
    }

    override fun stop() {
        when (mode) {
            0 -> {
                val p = this.player
                runCatching {
                    p.ь()
                    p.x.γ(1, p.βсς())
                    p.u(null)

                    val emptyCues = u43ac.u44c_2.βаμ
                    p.ypи.tb
                    u3f3.u251j_2(emptyCues)
                }
                // This has its own runCatching so it still runs when the block above throws.
                runCatching { p.iу() }
            }
            else -> {
                val p = this.player
                runCatching {
                    p.ь()
                    p.x.γ(1, p.βсς())
                    p.u(null)

                    val emptyCues = u43ac.u44c_2.βаμ
                    p.ypи.tb
                    u3f3.u251j_2(emptyCues)
                }
                runCatching { p.iу() }
            }
        }
    }

    override fun pause() {
        val p = this.player
        when (mode) {
            0 -> runCatching { p.kεκ(false) }
            else -> runCatching { p.kεκ(false) }
        }
    }

    override fun release() {
        val p = this.player
        when (mode) {
            0 -> runCatching { p.ɑ() }
            else -> runCatching { p.ɑ() }
        }
    }

    /**
     * Left and right are averaged, so balance is lost. For example, 1.0 and 0.0 give 0.5, while
     * 1.5 and 1.5 are clamped to 1.0.
     */
    override fun setStereoVolume(left: Float, right: Float) {
        val p = this.player
        when (mode) {
            0 -> runCatching {
                val avgVolume = (left + right) / 2f
                p.hoτ(avgVolume.coerceIn(0f, 1f))
            }
            else -> runCatching {
                val avgVolume = (left + right) / 2f
                p.hoτ(avgVolume.coerceIn(0f, 1f))
            }
        }
    }

    /**
     * Returns true only when mvп() is 3, βсς() holds and ypи.βаμ is 0. Any exception counts as
     * false.
     */
    override fun isRecording(): Boolean {
        return when (mode) {
            0 -> {
                runCatching {
                    val p = this.player
                    val possiblePlayingSign = p.mvп() == 3 && p.βсς()
                    if (possiblePlayingSign) {
                        p.ь()
                        p.ypи.βаμ == 0
                    } else false
                }.getOrDefault(false)
            }
            else -> {
                runCatching {
                    val p = this.player
                    val possiblePlayingSign = p.mvп() == 3 && p.βсς()
                    if (possiblePlayingSign) {
                        p.ь()
                        p.ypи.βаμ == 0
                    } else false
                }.getOrDefault(false)
            }
        }
    }

    /**
     * Does the same as pause; prepare calls this form.
     */
    fun pausePlayback() {
        val p = this.player
        when (mode) {
            0 -> runCatching { p.kεκ(false) }
            else -> runCatching { p.kεκ(false) }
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
                    p.αμ() - p.еϳк()
                }.getOrNull()
                // A failed read gives 0, a negative difference gives 0, and anything above
                // Int.MAX_VALUE is capped. For example, 12500 and 9000 give 3500.
                if (bufferedAhead == null) 0 else {
                    if (bufferedAhead <= 0) 0 else if (bufferedAhead > Int.MAX_VALUE) Int.MAX_VALUE else bufferedAhead.toInt()
                }
            }
        }
    }

    override fun seekTo(position: Int) {
        val p = this.player
        when (mode) {
            0 -> {
                // Negative positions are clamped to 0, so seekTo(-50) goes to 0.
                runCatching { p.рη(position.coerceAtLeast(0).toLong()) }
            }
            else -> {
                runCatching { p.рη(position.coerceAtLeast(0).toLong()) }
            }
        }
    }

    override fun getDuration(): Int {
        return when (mode) {
            0 -> {
                val duration = runCatching {
                    val p = this.player
                    p.oκj()
                }.getOrDefault(-1L)

                // Lengths above Int.MAX_VALUE are capped. An unset, failed (-1) or zero length
                // falls back to fallbackDuration, and to -1 when there is no fallback.
                if (duration != androidx.media3.common.C.TIME_UNSET && duration > 0) {
                    if (duration > Int.MAX_VALUE) Int.MAX_VALUE else duration.toInt()
                } else {
                    if (fallbackDuration > 0) fallbackDuration else -1
                }
            }
            else -> {
                val duration = runCatching {
                    val p = this.player
                    p.oκj()
                }.getOrDefault(-1L)

                if (duration != androidx.media3.common.C.TIME_UNSET && duration > 0) {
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
                    p.еϳк()
                }.getOrDefault(-1L)

                // A failure reads as -1 and values past Int.MAX_VALUE are capped, so -1 is the
                // only negative result.
                if (current < 0) -1 else if (current > Int.MAX_VALUE) Int.MAX_VALUE else current.toInt()
            }
            else -> {
                val current = runCatching {
                    val p = this.player
                    p.еϳк()
                }.getOrDefault(-1L)

                if (current < 0) -1 else if (current > Int.MAX_VALUE) Int.MAX_VALUE else current.toInt()
            }
        }
    }

    // 在同一个播放器实例上切换到新的本地文件；失败时返回 false，由调用方改为新建播放器
    override fun startRecording(file: File, delayMs: Int, onVoiceDetected: ActionDispatchFunction?): Boolean {
        // Mode 0 never swaps in place and always returns false, so the caller builds a new player.
        return when (mode) {
            0 -> {
                false
            }
            else -> {
                val p = this.player

                val result = runCatching {
                    val fileFactory = u3f2m.u3f2m_2()
                    val extractors = u458u3bc.u3c2u3f2_2()
                    val extractorFactory = an.u3b9_2(19, extractors)
                    val errorPolicy = an.mu3bd_2(17)

                    val mediaItem = u3c1u3b5.u3f3u4bb_2.iу(Uri.fromFile(file))
                    mediaItem.рη!!
                    mediaItem.рη!!
                    mediaItem.рη!!

                    val drm = k.b_2.iу
                    val source = u456.u455_2(mediaItem, fileFactory, extractorFactory, drm, errorPolicy)

                    // 从指定起点与当前进度中较大的位置开始播放
                    val currentMs = runCatching {
                        p.еϳк()
                    }.getOrDefault(0L)

                    // For example, delayMs -200 with current 4200 starts at 4200, and delayMs 6000
                    // with current 4200 starts at 6000. If the position can't be read, current
                    // counts as 0.
                    val startMs = max(delayMs.coerceAtLeast(0).toLong(), currentMs.coerceAtLeast(0L))

                    // Each call adds another SourceSwapListener, even when a later step throws.
                    val swapListener = SourceSwapListener(onVoiceDetected, this)
                    p.ьуχ.iу(swapListener)

                    p.ь()
                    val list = listOf(source)
                    p.ь()
                    p.η(list, 0, startMs, false)
                    p.ηmс()
                    true
                }

                // Any exception during the swap is logged and reported as false instead of being
                // thrown.
                result.getOrElse { error ->
                    GameLog.warn("背景音乐 | 同实例换源失败（${error.javaClass.simpleName}），退回新建引擎那套")
                    false
                }
            }
        }
    }

    /**
     * Does not wait for the player: it pauses, then calls onReady at once on the calling thread.
     */
    override fun prepare(onReady: () -> Unit) {
        when (mode) {
            0 -> {
                pausePlayback()
                onReady()
            }
            else -> {
                pausePlayback()
                onReady()
            }
        }
    }
}
