/*
 * Handles each PCM chunk delivered for a Speaker stream. It keeps early chunks in collected up to
 * a sample limit, sends the chunk through the PitchTracker when its rate is above 1.01, and passes
 * the result to Speaker.writePcmChunks along with the AudioTrack. The Ref holders come from the
 * caller, so written, done, waitStart and stallTime persist across calls and stay visible outside.
 */
package com.torrato.ddz

import android.media.AudioTrack
import kotlin.jvm.internal.Ref

class StreamCallback(
    private val written: Ref.IntRef,
    private val limit: Int,
    private val speaker: Speaker,
    private val collected: ArrayList<ShortArray>,
    private val pitchTracker: PitchTracker?,
    private val resampler: Resampler?,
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
        // Collection stops once written reaches limit × fadeStepCount samples; the chunk that
        // crosses that line is still kept whole.
        if (written.element < limit * speaker.fadeStepCount) {
            collected += pcm
            written.element += pcm.size
        }
        var out = pcm
        val tracker = pitchTracker
        if (tracker != null) {
            if (pcm.isEmpty()) {
                out = PitchTracker.EMPTY
            } else {
                val speed = tracker.rate
                // 采样率变化或尚未初始化时，按 15ms 帧长重建窗口和缓冲
                val frame = if (sampleRate > 0) (sampleRate * 15 / 1000).coerceIn(64, 4096) else tracker.frameSize
                // Rebuilds only on a frame change or an uninitialised tracker, discarding pending
                // samples and match state.
                if (frame > 0 && (frame != tracker.frameSize || tracker.frameLen <= 0)) {
                    tracker.frameSize = frame
                    tracker.frameLen = frame * 2
                    // Example: frame 240 at rate 1.5 gives hop 360; never below 1.
                    tracker.hop = (frame * speed).toInt().coerceAtLeast(1)
                    tracker.searchRadius = tracker.frameSize / 2
                    val size = tracker.frameLen
                    val window = FloatArray(size)
                    for (i in 0 until size) {
                        // Hann window spanning frameLen, which is two frames.
                        window[i] = ((1.0 - Math.cos(i * 6.283185307179586 / tracker.frameLen)) * 0.5).toFloat()
                    }
                    tracker.window = window
                    tracker.accum = FloatArray(tracker.frameLen)
                    tracker.template = FloatArray(0)
                    tracker.lastMatch = -1
                    tracker.hasOutput = false
                    tracker.samples = ShortArray(0)
                    tracker.pos = 0
                }
                // At rate 1.01 or below, the chunk passes through unchanged; otherwise leftover
                // samples are prepended before process fills chunks.
                if (!(speed <= 1.01f) && tracker.frameLen > 0) {
                    val pending = tracker.samples
                    val merged: ShortArray
                    if (pending.isEmpty()) {
                        merged = pcm.copyOf()
                    } else {
                        merged = ShortArray(pending.size + pcm.size)
                        pending.copyInto(merged)
                        pcm.copyInto(merged, tracker.samples.size)
                    }
                    tracker.samples = merged
                    val chunks = ArrayList<ShortArray>(4)
                    tracker.process(chunks, false)
                    out = PitchTracker.concatShorts(chunks)
                }
            }
        }
        // Runs for every chunk, including empty or unprocessed output.
        Speaker.writePcmChunks(resampler, pitchRatio, chunkSize, lane, attemptLimit, track, done, waitStart, ttsOwner, stallTime, out)
    }
}
