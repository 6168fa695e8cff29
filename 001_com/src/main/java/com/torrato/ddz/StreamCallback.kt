package com.torrato.ddz

import android.media.AudioTrack
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

class StreamCallback(
    private val written: Ref.IntRef,
    private val limit: Int,
    private val speaker: Speaker,
    private val collected: ArrayList<ShortArray>,
    private val pitchTracker: PitchTracker?,
    private val resampler: Resampler,
    private val pitchRatio: Float,
    private val chunkSize: Int,
    private val lane: Lane,
    private val attemptLimit: Int,
    private val track: AudioTrack,
    private val done: Ref.BooleanRef,
    private val waitStart: Ref.LongRef,
    private val ttsOwner: Speaker,
    private val stallTime: Ref.LongRef
) : Function2<ShortArray, Int, Unit> {
    override fun invoke(pcm: ShortArray, sampleRate: Int) {
        // The check runs before adding, so collected can overshoot limit * fadeStepCount by up to
        // one chunk.
        if (written.element < limit * speaker.fadeStepCount) {
            collected += pcm
            written.element += pcm.size
        }
        var out = pcm
        val tracker = pitchTracker
        if (tracker != null) {
            // Empty input yields PitchTracker.EMPTY and leaves tracker state untouched.
            if (pcm.isEmpty()) {
                out = PitchTracker.EMPTY
            } else {
                val speed = tracker.speed
                // 采样率变化或尚未初始化时，按 15ms 帧长重建窗口和缓冲
                if (sampleRate > 0 && (sampleRate != tracker.sampleRate || tracker.windowSize <= 0)) {
                    tracker.sampleRate = sampleRate
                    val frame = (sampleRate * 15 / 1000).coerceIn(64, 4096)
                    tracker.frameSize = frame
                    tracker.windowSize = frame * 2
                    // The hop scales with speed and stays at least 1, so a tiny speed cannot
                    // produce a zero step.
                    tracker.hopSize = (frame * speed).toInt().coerceAtLeast(1)
                    tracker.halfFrame = tracker.frameSize / 2
                    val size = tracker.windowSize
                    val window = FloatArray(size)
                    for (i in 0 until size) {
                        window[i] = ((1.0 - Math.cos(i * 6.283185307179586 / tracker.windowSize)) * 0.5).toFloat()
                    }
                    tracker.window = window
                    tracker.accumulator = FloatArray(tracker.windowSize)
                    tracker.carry = FloatArray(0)
                    tracker.lastOffset = -1
                    tracker.primed = false
                    tracker.pending = ShortArray(0)
                    tracker.readPos = 0
                }
                // Stretching runs only above speed 1.01 with a built window. Otherwise pcm is
                // written unchanged.
                if (!(speed <= 1.01f) && tracker.windowSize > 0) {
                    val pending = tracker.pending
                    val merged: ShortArray
                    if (pending.isEmpty()) {
                        // Copies so pending never shares the caller's buffer.
                        merged = pcm.copyOf()
                    } else {
                        merged = ShortArray(pending.size + pcm.size)
                        pending.copyInto(merged)
                        pcm.copyInto(merged, tracker.pending.size)
                    }
                    tracker.pending = merged
                    val chunks = ArrayList<ShortArray>(4)
                    tracker.drain(chunks, false)
                    out = PitchTracker.concat(chunks)
                }
            }
        }
        // Runs on every call, including when out is empty.
        Speaker.writePcmChunks(resampler, pitchRatio, chunkSize, lane, attemptLimit, track, done, waitStart, ttsOwner, stallTime, out)
    }
}
