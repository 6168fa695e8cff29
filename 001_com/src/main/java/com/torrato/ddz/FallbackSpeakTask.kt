/*
 * Synthesizes one sentence into a temporary WAV file with a fallback TextToSpeech engine, then
 * plays the PCM through this process's own track via enqueueSpeech. The bound engine, its package
 * (lastText) and a readiness flag (interrupted) are stored on AudioTrackManager. They are reused
 * across runs while the package stays the same. At several steps myRan is compared with
 * handler.ran, and work stops once they differ. If binding, synthesis or parsing fails, the
 * sentence is marked pending and TtsPlayTask mode 6 is posted to the main handler.
 */
package com.torrato.ddz

import android.media.AudioAttributes
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * 用备用引擎合成一句话：备用引擎只负责合成 WAV，播放仍走本进程的轨道。
 */
class FallbackSpeakTask(
    val myRan: Int,
    val handler: SessionState,
    val audioTrackManager: AudioTrackManager,
    val fbPkg: String,
    val text: String,
    val fbToken: String,
    val fbRate: Float,
) : Runnable {
    override fun run() {
        // 这一轮已被新的请求取代，直接放弃
        if (myRan != handler.ran) return
        // stale is called before synthesis starts and after each wait slice; a true result
        // abandons the attempt.
        val stale = MismatchCheck(myRan, 1, handler)
        var tts: TextToSpeech? = audioTrackManager.fallbackTts
        // 手上没有已就绪、且绑的是同一个包的备用引擎时，释放旧的再重新绑定
        if (tts == null || !audioTrackManager.interrupted || audioTrackManager.lastText != fbPkg) {
            // The old engine is passed to onSpeechReady before the fields are cleared, and
            // lastText records the package now being bound.
            audioTrackManager.onSpeechReady(audioTrackManager.fallbackTts)
            audioTrackManager.fallbackTts = null; audioTrackManager.interrupted = false
            audioTrackManager.lastText = fbPkg
            // ok starts at -1, so a status that never arrived can be told apart from a reported
            // one.
            val done = CountDownLatch(1); val ok = Ref.IntRef().apply { element = -1 }
            tts = runCatching {
                // A blank package binds the system default engine instead of a named one.
                if (fbPkg.isNotBlank()) TextToSpeech(audioTrackManager.context, TtsInitListener2(ok, done), fbPkg)
                else TextToSpeech(audioTrackManager.context, TtsInitListener2(ok, done))
            }.getOrNull()
            if (tts == null) {
                GameLog.e("保响 | 备用引擎 $fbPkg 绑不上（包可能已被卸载）")
                tts = null
            } else {
                // The instance is stored before init finishes, so it is still released on the next
                // rebind even if setup fails below.
                audioTrackManager.fallbackTts = tts
                // 等 onInit 回调，超时按失败处理
                val opened = runCatching { done.await(audioTrackManager.extraDelayMs, TimeUnit.MILLISECONDS) }.getOrDefault(false)
                if (!opened || ok.element != TextToSpeech.SUCCESS) {
                    GameLog.e("保响 | 备用引擎 $fbPkg 起不来（${if (opened) "status=${ok.element}" else "onInit 没来"}）")
                    tts = null
                } else {
                    // If setLanguage throws, the language is treated as unsupported.
                    val lang = runCatching { tts.setLanguage(Locale.SIMPLIFIED_CHINESE) }
                        .getOrElse { TextToSpeech.LANG_NOT_SUPPORTED }
                    if (lang == TextToSpeech.LANG_NOT_SUPPORTED || lang == TextToSpeech.LANG_MISSING_DATA) {
                        GameLog.e("保响 | 备用引擎 $fbPkg 没有中文语音数据，换不了这一台")
                        tts = null
                    } else {
                        // Failures in attributes, rate or pitch are ignored; only language support
                        // decides whether the engine is usable.
                        runCatching {
                            tts.setAudioAttributes(AudioAttributes.Builder()
                                .setUsage(audioTrackManager.streamType.usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                        }
                        runCatching { tts.setSpeechRate(AudioTrackManager.currentSpeedCap()) }
                        runCatching { tts.setPitch(AppSettings.pitch) }
                        tts.setOnUtteranceProgressListener(UtteranceCallback(2, audioTrackManager))
                        // Only this success path sets the flag, so the next run for the same
                        // package skips rebinding.
                        audioTrackManager.interrupted = true
                        GameLog.flow("保响 | 备用引擎就绪：$fbPkg（这台只借来合成，播放仍走本进程的轨）")
                    }
                }
            }
        }
        // 合成到缓存目录里的临时 WAV，读回后立即删除
        var take: PcmResult? = null
        // If binding failed or the round is stale, take stays null and the failure path below
        // runs.
        if (tts != null && !stale()) run camp@{
            val sink = File(audioTrackManager.context.cacheDir, "$fbToken.wav")
            runCatching { sink.delete() }
            val ready = CountDownLatch(1)
            // fbToken is both the file name and the utterance ID, and it keys this latch; finally
            // removes the entry and deletes the file on every exit.
            audioTrackManager.activeStreams[fbToken] = ready
            try {
                val stated = runCatching { tts.synthesizeToFile(text, null, sink, fbToken) == TextToSpeech.SUCCESS }.getOrDefault(false)
                if (!stated) return@camp
                // 分段等待 onDone，期间这一轮被取代就放弃
                var camped = audioTrackManager.startPaddingMs
                while (camped > 0L) {
                    val step = minOf(40L, camped)
                    if (runCatching { ready.await(step, TimeUnit.MILLISECONDS) }.getOrDefault(false)) break
                    camped -= step
                    if (stale()) { GameLog.flow("保响 | 备用引擎的合成被用户划走了，放开线程"); return@camp }
                }
                if (camped <= 0L) {
                    GameLog.e("保响 | 备用引擎 ${audioTrackManager.startPaddingMs} 毫秒没有回调 onDone"); return@camp
                }
                val pcm = runCatching { sink.readBytes() }.getOrNull() ?: return@camp
                val wav = AudioEncoder.parseWav(pcm) ?: run { GameLog.e("保响 | 备用引擎给的 WAV 解析不了（${pcm.size} 字节），这一台不行"); return@camp }
                take = wav
            } finally {
                audioTrackManager.activeStreams.remove(fbToken); runCatching { sink.delete() }
            }
        }
        // Checked again after synthesis, so a result for a superseded round is neither enqueued
        // nor retried.
        if (myRan != handler.ran) return
        val seat = take
        if (seat == null) {
            // 备用引擎也失败：记下挂起状态，交回主引擎重试
            audioTrackManager.pendingText = fbPkg; audioTrackManager.cooldownMs = SystemClock.uptimeMillis()
            GameLog.e("保响 | 备用引擎 $fbPkg 也没合成出来，这一句先挂起，等主引擎回来补")
            audioTrackManager.mainHandler.post(TtsPlayTask(myRan, handler, audioTrackManager, 6)); return
        }
        // With tempo 1.5 and fbRate 1.0, weight is 1.5.
        val weight = AppSettings.tempo / fbRate
        val sk = AudioTrackManager.calcSpeedRatio(weight, seat.sampleRate, seat.channelCount, seat.pcm)
        // Only a ratio above 1.01 is stretched; any smaller value keeps the PCM as synthesized.
        val freight = if (sk > 1.01f) AudioEncoder.wsolaStretch(sk, seat.channelCount, seat.sampleRate, seat.pcm) else seat.pcm
        audioTrackManager.enqueueSpeech(handler, freight, seat.sampleRate, seat.channelCount, myRan)
    }
}
