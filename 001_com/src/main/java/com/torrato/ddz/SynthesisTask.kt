/*
 * Synthesizes one text item for a lane and hands the audio to playback, giving up whenever its
 * sequence no longer equals lane.sampleRate. It tries four sources in order: the cache, then
 * streaming from ModelStore straight into an AudioTrack, then handing the text back to the engine
 * during a cooldown, then whole-clip synthesis by the model or the system TextToSpeech. A whole
 * clip that looks too short gets one retry. A successful clip is cached, sped up with WSOLA and
 * passed to enqueueBatch. Shared counters on the synthesizer, lastCheckMs and errorCode, are
 * updated here, and lane updates go through mainHandler.
 */
package com.torrato.ddz

import android.os.SystemClock
import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.Ref

/** 一条合成任务：sequence 与号位当前序号对不上时直接跳过。 */
class SynthesisTask(
    val sequence: Int,         // 版本号
    val lane: Lane,            // 所属号位
    val synthesizer: AudioTrackManager,
    val text: String,          // 要合成的文本
    val instant: Boolean,      // 内置模型通道，否则走系统引擎
    val rate: Float,           // 引擎语速
    val stretch: Float,        // 额外拉伸倍率（1 = 不拉）
    val tts: TextToSpeech?,    // 系统引擎
    val id: String,
) : Runnable {
    /**
     * The sequence is checked again after each slow step, because a newer task can take over the
     * lane while this one is blocked.
     */
    override fun run() {
        if (sequence != lane.sampleRate) return  // 已被新版本取代
        // The key covers rate and channel as well as text, so the same sentence at a different
        // rate misses the cache.
        val key = synthesizer.buildCacheKey(rate, text, instant)
        // This is the share of the target tempo that the engine did not apply and playback must
        // add. For example, tempo 2.0 with a speed cap of 1.5 gives about 1.33. The instant
        // channel uses 1.
        val userGain = if (instant) 1f else AppSettings.getTempo() / AudioTrackManager.currentSpeedCap()
        // 一、先查缓存：有就省掉整段合成；没有就继续
        var clip = synthesizer.loadCachedSound(key, text)?.also {
            Logger.error("缓存 | 命中（${synthesizer.voiceDisplayName(synthesizer.getSpeaker())}）：${text.take(16)}")
        }
        // 二、流式通道（边合成边写轨）
        if (clip == null && instant && synthesizer.useAudioFocus) {
            val modelRate = ModelStore.sampleRate
            if (modelRate <= 0) {
                Logger.error("流式 | 模型还没就绪（采样率 0），这一块改回整块合成：${text.take(20)}")
            } else {
                // A resampler is created only when the output rate differs from the model's rate.
                val outRate = synthesizer.atLeastOutputRate(modelRate)
                val resamp = if (outRate != modelRate) Resampler(modelRate, outRate) else null
                // If no track is available, execution goes to the log at 120 and falls through to
                // whole-clip synthesis.
                val track = synthesizer.acquireTrack(outRate, 4, lane)
                if (track != null) {
                    val vol = AppSettings.getVolume()
                    // Volume is clamped to 0..2. With a valid gain, the track gets vol×0.5 and
                    // samples get ×1.44; for example, vol 1.5 gives track volume 0.75. Otherwise
                    // the track gets vol×0.72 clamped to 1, so 1.5 gives 1.0. NaN or infinite
                    // volume gives silence.
                    val gain = if (AudioEncoder.isValidGain(vol)) {
                        if (!vol.isNaN() && !vol.isInfinite()) (vol.coerceIn(0f, 2f) * 0.72f / 1.44f).coerceIn(0f, 1f) else 0f
                    } else if (!vol.isNaN() && !vol.isInfinite()) {
                        (vol.coerceIn(0f, 2f) * 0.72f).coerceIn(0f, 1f)
                    } else {
                        0f
                    }
                    val finalGain = if (AudioEncoder.isValidGain(AppSettings.getVolume())) 1.44f else 1f
                    // Stretches at or below 1.01 are treated as no stretch.
                    val pitchTrack = if (stretch > 1.01f) PitchTracker(stretch) else null
                    val allChunks = ArrayList<ShortArray>(8)  // 收齐给 clip 入缓存用
                    // Ref holders let StreamCallback report back. The copy at 105 needs
                    // totalFrames to equal the summed sizes of allChunks.
                    val totalFrames = Ref.IntRef()
                    val chunkCount = Ref.LongRef()
                    val asleep = Ref.BooleanRef()
                    val firstOut = Ref.LongRef()  // 首块出音时刻

                    val startTime = SystemClock.uptimeMillis()
                    // An exception here is logged at 117, and the code falls through to whole-clip
                    // synthesis.
                    val result = runCatching {
                        track.setVolume(gain)
                        ModelStore.streamSynthesis(text, rate, LaneCallback(sequence, 4, lane), StreamCallback(totalFrames, modelRate, synthesizer, allChunks, pitchTrack, resamp, finalGain, sequence, lane, outRate, track, asleep, firstOut, synthesizer, chunkCount))
                    }
                    val error = result.exceptionOrNull()
                    if (error == null) {
                        // Code 2 flushes the track and falls through to whole-clip synthesis. Code
                        // 1 always returns at 112. Code 0 also returns unless asleep was set. In
                        // that case, or for other codes with asleep set, the media player is
                        // activated and whole-clip synthesis runs.
                        val code = result.getOrThrow()
                        if (code == 2) {
                            runCatching { track.flush() }  // 清掉轨道缓冲里的残音
                        } else {
                            if (code == 0) {                   // 正常收尾：把拉伸器/重采样器里残余的尾巴也冲进轨
                                val pitchRemain = if (pitchTrack != null) {
                                    if (!(pitchTrack.rate <= 1.01f) && pitchTrack.frameLen > 0) {
                                        val tail = ArrayList<ShortArray>(4)
                                        pitchTrack.process(tail, true)
                                        if (pitchTrack.hasOutput) {
                                            // What is left in the accumulator past the last emitted frame.
                                            val pending = pitchTrack.frameLen - pitchTrack.frameSize
                                            // The samples between frameSize and frameLen are
                                            // emitted once, and the accumulator is zeroed up to
                                            // frameLen so they cannot be emitted again.
                                            if (pending > 0) {
                                                tail.add(PitchTracker.toShorts(pitchTrack.accum, pending))
                                                val size = pitchTrack.frameLen
                                                pitchTrack.accum.fill(0f, 0, size)
                                            }
                                        }
                                        // 清空拉伸器状态
                                        pitchTrack.samples = ShortArray(0)
                                        pitchTrack.pos = 0
                                        pitchTrack.hasOutput = false
                                        pitchTrack.lastMatch = -1
                                        pitchTrack.template = FloatArray(0)
                                        // All tail pieces are joined into one array so a single
                                        // write covers them.
                                        PitchTracker.concatShorts(tail)
                                    } else {
                                        PitchTracker.EMPTY
                                    }
                                } else {
                                    null
                                }
                                // The stretcher's tail is written before the resampler is flushed,
                                // so the resampler's held remainder comes last.
                                if (pitchRemain != null && pitchRemain.isNotEmpty()) AudioTrackManager.writePcmChunks(resamp, finalGain, sequence, lane, outRate, track, asleep, firstOut, synthesizer, chunkCount, pitchRemain)
                                val resampRemain = resamp?.flush()
                                if (resampRemain != null && resampRemain.isNotEmpty()) AudioTrackManager.writePcmChunks(resamp, finalGain, sequence, lane, outRate, track, asleep, firstOut, synthesizer, chunkCount, resampRemain)
                                // Latency is measured from lane.lastSpeakMs to the first chunk's
                                // write time.
                                if (sequence == lane.sampleRate && firstOut.element > 0) Logger.flow("起播 | 流式延迟 ${firstOut.element - lane.lastSpeakMs}ms（${chunkCount.element}帧 ${outRate} Hz，${text.length}字）")
                            }
                            if (!asleep.element || code == 1) {
                                if (code == 0 && sequence == lane.sampleRate) {
                                    val frameTotal = totalFrames.element
                                    // Only a completed, still-current stream is cached. It is
                                    // stored as mono at modelRate.
                                    if (frameTotal > 0) { val all = ShortArray(frameTotal); var offset = 0; for (c in allChunks) { c.copyInto(all, offset); offset += c.size }; synthesizer.cacheSynthesized(key, text, AudioClip(all, modelRate, 1)) }
                                }
                                if (sequence == lane.sampleRate) synthesizer.mainHandler.post(LaneUpdateTask(sequence, lane, synthesizer, 2))
                                val latency = SystemClock.uptimeMillis() - startTime
                                val frames = chunkCount.element
                                val note = if (code == 1) "被打断" else "完整"
                                Logger.flow("播完 | 流式用时 ${latency}ms（${frames}帧 ${outRate} Hz，合成$note）")
                                return
                            }
                            synthesizer.setMediaPlayerActive(true)
                        }
                    } else {
                        Logger.error("流式 | 合成抛异常（${error.javaClass.simpleName}: ${error.message}），改回整块合成")
                    }
                } else {
                    Logger.error("流式 | 轨道建不起来，这一块改回整块合成")
                }
            }
        }
        // 三、合成路冷却中：这一句直接交引擎实时播
        if (clip == null && !instant && SystemClock.uptimeMillis() < synthesizer.busyUntilMs) {
            Logger.error("加速 | 合成路被冷处理中，这一句直接交引擎实时：${text.take(20)}")
            synthesizer.mainHandler.post(LaneUpdateTask(sequence, lane, synthesizer, 0))
            return
        }
        // 四、整块合成（流式通道没出音时也走这里）
        var costMs = 0L
        if (clip == null) {
            if (instant) {
                clip = ModelStore.synthesizePcm(text, rate, LaneCallback(sequence, 2, lane))?.let {
                    AudioClip(it.first, it.second, it.third) }
            } else {
                val tts = tts
                if (tts != null) {
                    val t0 = SystemClock.uptimeMillis()
                    // 等待上限按耗时水位估算；非短句再封顶到 stallMs
                    val baseStall = replyDelayMs(synthesizer.lastCheckMs, text, synthesizer.boostWindows > 0)
                    val waitMs = if (!isShortUtterance(text)) minOf(baseStall, synthesizer.stallMs) else baseStall
                    clip = synthesizer.synthesizeAndWait(tts, text, id, waitMs, LaneCallback(sequence, 3, lane))
                    costMs = SystemClock.uptimeMillis() - t0
                    // 够长的句子把耗时计入水位（3:1 滑动平均）
                    if (clip != null && sequence == lane.sampleRate && text.length >= synthesizer.queueLimit && costMs > 0) {
                        synthesizer.lastCheckMs = if (synthesizer.lastCheckMs <= 0) costMs else (synthesizer.lastCheckMs * 3 + costMs) / 4
                    }
                }
            }
            // A superseded task returns without playing anything.
            if (sequence != lane.sampleRate) {
                // 已被取代：合成慢且没出音时仍记一笔
                if (clip == null && costMs >= 350) synthesizer.noteShortText(text)
                return
            }
            // On failure the text is marked and a boost is triggered, and PlainSpeechTask has the
            // system engine read it aloud.
            if (clip == null) {
                synthesizer.noteShortText(text)
                synthesizer.boostFromText(text)
                Logger.error("加速 | 合成拿不到（引擎不支持/超时），原句退回普通播放：${text.take(20)}")
                // 交系统引擎实时念这条
                synthesizer.mainHandler.post(PlainSpeechTask(sequence, lane, text, synthesizer))
                return
            }
            // 合成结果明显过短时重合成一次
            if (!ClipValidator.isPlausible(text.length, clip.pcm, clip.sampleRate, clip.channelCount, AudioTrackManager.currentSpeedCap())) {
                clip = if (tts != null) synthesizer.synthesizeAndWait(tts, text, id + "r") else null
                if (clip == null || !ClipValidator.isPlausible(text.length, clip.pcm, clip.sampleRate, clip.channelCount, AudioTrackManager.currentSpeedCap())) {
                    Logger.error("加速 | 合成两次都是空音或明显过短（引擎抽风/故障），重建后退普通播放：${text.take(20)}")
                    synthesizer.noteShortText(text)
                    synthesizer.boostFromText(text)
                    // 记一次失败，并在主线程通知号位
                    synthesizer.errorCode += 1
                    synthesizer.mainHandler.post(LaneUpdateTask(sequence, lane, synthesizer, 1))
                    if (synthesizer.errorCode >= 3 && !synthesizer.busy) {
                        synthesizer.errorCode = 0
                        Logger.error("语速量测 | 连续 3 条合成出空音，引擎特性可能变了，自动重新校准")
                        synthesizer.mainHandler.post(SynthesizerAction(3, synthesizer))
                    }
                    return
                }
                synthesizer.cacheSynthesized(key, text, clip)
                synthesizer.markSynthesisOk()
            } else {
                synthesizer.cacheSynthesized(key, text, clip)
                synthesizer.markSynthesisOk()
            }
        }
        if (sequence != lane.sampleRate) return
        // 五、变速后交给播放队列
        val c = clip!!
        // The remaining speed factor is stretch times userGain.
        val finalRatio = AudioTrackManager.calcSpeedRatio(stretch * userGain, c.sampleRate, c.channelCount, c.pcm)
        if (!instant) {
            val size = c.pcm.size
            // Duration in ms is samples×1000/(rate×channels). For example, 48000 samples at 24000
            // Hz mono is 2000 ms, and a ratio of 1.25 makes it 1600 ms.
            val before = if (size > 0 && c.sampleRate > 0 && c.channelCount > 0) size * 1000L / (c.sampleRate.toLong() * c.channelCount) else 0L
            val after = if (before > 0 && !(finalRatio <= 0f)) (before / finalRatio).toLong().coerceAtLeast(1) else before
            Logger.error("加速 | 倍速 ${String.format("%.2f", AudioTrackManager.currentSpeedCap())}×（引擎）×${String.format("%.2f", finalRatio)}×（播放）= ${String.format("%.2f", AudioTrackManager.currentSpeedCap() * finalRatio)}×，目标 ${String.format("%.2f", AppSettings.getTempo())}×，原声 ${before}ms → ${after}ms：${text.take(16)}")
        }
        val du = AudioEncoder.wsolaStretch(finalRatio, c.channelCount, c.sampleRate, c.pcm)
        // Stretching takes time, so the sequence is checked once more before queueing.
        if (sequence != lane.sampleRate) return
        // LaneSpeakTask2 is submitted before the batch is enqueued.
        synthesizer.cacheExecutor.execute(LaneSpeakTask2(instant, synthesizer, lane, sequence))
        synthesizer.enqueueBatch(lane, du, c.sampleRate, c.channelCount, sequence)
    }
}
