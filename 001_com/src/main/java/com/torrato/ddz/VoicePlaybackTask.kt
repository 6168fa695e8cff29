/*
 * A Runnable that does one of five jobs picked by kind, where the meaning of the owner and
 * soundFile slots depends on kind. Kind 1 fetches voice info, falls back to downloading the file,
 * and posts a VoiceReadyTask through MainThread.handler. Kind 3 runs a download function and posts
 * a kind-4 task to the manager's handler, and kind 4 plays the file with MediaPlayer. Tokens
 * discard stale work: kind 0 acts only when its token matches the watchdog's generation and the
 * watchdog is open, and kind 4 only when its token matches retryCount3. Kind 2 just forwards to
 * MainActivity.dispatchStep.
 */
package com.torrato.ddz

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.audiofx.LoudnessEnhancer
import java.io.File
import kotlin.math.log10

/**
 * 按 [kind] 分派的任务：0 超时检查，1 取语音并回主线程，2 交给 MainActivity，
 * 3 下载语音文件，4 播放下载好的语音。
 */
class VoicePlaybackTask(
    @JvmField val token: Int,
    @JvmField val owner: Any?,
    @JvmField val voiceId: Int,
    @JvmField val soundFile: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Kind 0: the timeout reason travels in the soundFile slot.
     */
    constructor(token: Int, voiceId: Int, owner: SessionWatchdog, reason: String) :
        this(token, owner, voiceId, reason, 0)

    /**
     * Kind 1: the Context travels in the soundFile slot.
     */
    constructor(owner: VoiceRequest, token: Int, voiceId: Int, context: Context) :
        this(token, owner, voiceId, context, 1)

    /**
     * Kind 3: the download function travels in the soundFile slot.
     */
    constructor(owner: AudioTrackManager, download: (Int) -> File?, token: Int, voiceId: Int) :
        this(token, owner, voiceId, download, 3)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val watchdog = owner as SessionWatchdog
                val reason = soundFile as String
                // 只处理仍是当前这一轮、且尚未结束的情况
                if (token == watchdog.generation && !watchdog.closed) {
                    SessionWatchdog.handleTimeout(voiceId, 12, watchdog, reason)
                }
            }
            1 -> {
                val request = owner as VoiceRequest
                val context = soundFile as Context
                // Any exception from fetchVoiceInfo becomes null and triggers the download
                // fallback; a failed download also yields null, and that null file is still handed
                // on.
                val info = runCatching { ApiClient.fetchVoiceInfo(request) }.getOrNull()
                val task = if (info != null) {
                    VoiceReadyTask(token, voiceId, request, info, context)
                } else {
                    val file = runCatching { ApiClient.downloadVoice(request, null) }.getOrNull()
                    VoiceReadyTask(token, file, request, voiceId, context)
                }
                MainThread.handler.post(task)
            }
            2 -> {
                val activity = owner as MainActivity
                val step = soundFile as StepAction
                MainActivity.dispatchStep(token, activity, voiceId, step)
            }
            3 -> {
                val download = soundFile as (Int) -> File?
                val manager = owner as AudioTrackManager
                // An exception from download becomes a null file, which kind 4 then treats as a
                // missing download. When building the kind-4 task, the original voiceId becomes
                // its staleness token and the original token becomes the id it logs.
                val file = runCatching { download(token) as File? }.getOrNull()
                // 新任务里 token 与 voiceId 互换位置
                manager.mainHandler.post(VoicePlaybackTask(voiceId, manager, token, file, 4))
            }
            else -> {
                // When the token no longer equals retryCount3, the file is ignored and nothing
                // below runs, not even resetJob.
                val manager = owner as AudioTrackManager
                val file = soundFile as File?
                if (token != manager.retryCount3) {
                    GameLog.voice("语音 $voiceId 下载回来时这一条已经作废（被打断或已超时），丢弃")
                } else {
                    // Playback needs an existing regular file with at least one byte.
                    if (file != null && file.isFile && file.length() > 0) {
                        val mp = MediaPlayer()
                        try {
                            // When the system TTS is ready, media usage is forced; otherwise the
                            // stream configured in settings is used.
                            val usage = if (manager.isSystemTtsReady()) {
                                AudioAttributes.USAGE_MEDIA
                            } else {
                                AppSettings.getVoiceStream().usage
                            }
                            mp.setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(usage)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()
                            )
                            mp.setDataSource(file.absolutePath)

                            // Example: a setting of 1.5 times manager volume 1 gives 1.5; with
                            // baseRate 0.8 the linear value 1.2 is clamped to 1.0.
                            val vol = (AppSettings.getVoiceVolume() * manager.volume).coerceIn(0f, 2f)
                            val linear = (manager.baseRate * vol).coerceIn(0f, 1f)
                            mp.setVolume(linear, linear)

                            // 播放器音量到顶后，超出的部分换算成 dB，交给 LoudnessEnhancer 补（最多 12 dB）
                            var boostDb = 0f
                            if (!vol.isNaN() && !vol.isInfinite()) {
                                // Boost starts only when vol exceeds about 1.39. At the maximum
                                // vol of 2, level is 1.44, which gives about 3.17 dB, so the 12 dB
                                // cap is never reached.
                                val level = vol.coerceIn(0f, 2f) * 0.72f
                                if (level > 1f) {
                                    boostDb = (log10(level.toDouble()) * 20.0).toFloat().coerceIn(0f, 12f)
                                }
                            }

                            mp.setOnCompletionListener(VoicePlaybackListener(voiceId, manager))

                            mp.setOnErrorListener(PlaybackErrorListener(voiceId, manager))

                            // Listeners are attached before prepare, and a failing prepare throws
                            // into the catch below.
                            mp.prepare()
                            // Gains of 0.2 dB or less, meaning vol up to about 1.42, are not worth
                            // an enhancer.
                            if (boostDb > 0.2f) {
                                runCatching {
                                    val le = LoudnessEnhancer(mp.audioSessionId)
                                    // The target gain is given in millibels, so 3.17 dB becomes
                                    // 316.
                                    le.setTargetGain((100f * boostDb).toInt())
                                    le.setEnabled(true)
                                    manager.loudnessEnhancer = le
                                    val boosted = "%.1f".format(boostDb)
                                    GameLog.voice("语音 $voiceId 额外补 $boosted dB（播放器旋钮已到顶）")
                                }.exceptionOrNull()?.let { t ->
                                    GameLog.voice("语音 $voiceId 的额外增益挂不上（${t.javaClass.simpleName}）,这一条只能到百分之139")
                                }
                            }

                            mp.start()
                            GameLog.voice("语音 $voiceId 起播，音量 %.2f".format(linear))
                            // The player is recorded only after start succeeds, and the return
                            // skips the resetJob cleanup.
                            manager.mediaPlayer = mp
                            manager.soundPlaying = true
                            return
                        } catch (e: Exception) {
                            GameLog.voice("语音 $voiceId 播不出来：${e.javaClass.simpleName} ${e.message}")
                            runCatching { mp.release() }
                            // The reference is cleared only if it still points at this failed
                            // player.
                            if (manager.mediaPlayer === mp) {
                                manager.mediaPlayer = null
                            }
                            manager.duckBgm = false
                        }
                    } else {
                        GameLog.voice("语音 $voiceId 拉不下来，跳过")
                        manager.duckBgm = false
                        manager.playSound("error", 1f)
                    }
                    // Reached after a playback exception or a missing file, never after a
                    // successful start, and releases the manager's active job.
                    manager.resetJob(manager.activeJob)
                }
            }
        }
    }
}
