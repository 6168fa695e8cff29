package com.torrato.ddz

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// The speech path's PCM work on AudioEncoder (whose clone helpers live in AudioEncoder.kt):
// WSOLA time-stretching and the gain checks of self-play.

/** A speech volume that leaves room to move part of the gain into the samples (see SynthesisTask). */
fun AudioEncoder.isValidGain(vol: Float): Boolean = !vol.isNaN() && !vol.isInfinite() && vol >= 0.7f

/**
 * WSOLA: plays [pcm] [ratio] times faster at the same pitch. Frames of 20 ms overlap by half; each
 * next frame is taken where it best continues the last one (±8 ms search). Ratios at or below 1.01
 * return the input.
 */
fun AudioEncoder.wsolaStretch(ratio: Float, channels: Int, sampleRate: Int, pcm: ShortArray): ShortArray {
    if (ratio <= 1.01f || ratio.isNaN() || pcm.isEmpty() || sampleRate <= 0) return pcm
    val ch = max(1, channels)
    if (ch == 1) return wsolaMono(pcm, ratio, sampleRate)
    val frames = pcm.size / ch
    val parts = Array(ch) { c -> wsolaMono(ShortArray(frames) { pcm[it * ch + c] }, ratio, sampleRate) }
    val len = parts.minOf { it.size }
    val out = ShortArray(len * ch)
    for (i in 0 until len) for (c in 0 until ch) out[i * ch + c] = parts[c][i]
    return out
}

private fun wsolaMono(x: ShortArray, ratio: Float, rate: Int): ShortArray {
    val frame = (rate * 20 / 1000).coerceIn(64, 4096)
    val hop = frame / 2
    val search = (rate * 8 / 1000).coerceAtLeast(8)
    if (x.size < frame * 2) return x
    val win = FloatArray(frame) { i -> (0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / frame)).toFloat() }
    val outLen = (x.size / ratio).toInt() + frame
    val acc = FloatArray(outLen + frame)
    val norm = FloatArray(outLen + frame)
    var outPos = 0
    var prev = 0 // where the last frame was taken from
    var k = 0
    while (true) {
        val nominal = (k * hop * ratio).toInt()
        if (nominal + frame + search >= x.size || outPos + frame > acc.size) break
        var best = nominal
        if (k > 0) {
            // The candidate that best matches the natural continuation of the previous frame.
            val target = prev + hop
            var bestScore = Double.NEGATIVE_INFINITY
            val lo = max(0, nominal - search)
            val hi = min(x.size - frame, nominal + search)
            var cand = lo
            while (cand <= hi) {
                var s = 0.0
                var j = 0
                while (j < hop && target + j < x.size) {
                    s += x[cand + j].toDouble() * x[target + j]
                    j += 2
                }
                if (s > bestScore) { bestScore = s; best = cand }
                cand++
            }
        }
        for (j in 0 until frame) {
            acc[outPos + j] += x[best + j] * win[j]
            norm[outPos + j] += win[j]
        }
        prev = best
        outPos += hop
        k++
    }
    val n = min(outPos + hop, acc.size)
    return ShortArray(n) { i ->
        val w = norm[i]
        val v = if (w > 1e-3f) acc[i] / w else acc[i]
        v.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
    }
}

/** Multiplies by [gain] with a soft knee above 0.8 of full scale, so loud peaks round off instead of clipping. */
fun applySoftClip(pcm: ShortArray, gain: Float): ShortArray = ShortArray(pcm.size) { i ->
    val v = pcm[i] / 32768f * gain
    val a = abs(v)
    val shaped = if (a <= 0.8f) a else 0.8f + 0.2f * kotlin.math.tanh((a - 0.8f) / 0.2f)
    (Math.copySign(shaped, v) * 32767f).toInt().toShort()
}

/** The idle self-check of SoundCheckTask: the clip is long enough for [chars] characters and not silent (ClipValidator's rule). */
fun CacheStore.hasSound(chars: Int, pcm: ShortArray, sampleRate: Int, channels: Int, speedCap: Float): Boolean =
    ClipValidator.isPlausible(chars, pcm, sampleRate, channels, speedCap)

/** The warm-up check of ModelSwitchTask: at least [minLoud] samples of pcm[offset, offset + length) are louder than [threshold]. */
fun CacheStore.looksAudible(minLoud: Int, pcm: ShortArray, offset: Int, length: Int, threshold: Int): Boolean {
    var loud = 0
    val end = (offset + length).coerceAtMost(pcm.size)
    for (i in offset.coerceAtLeast(0) until end) {
        if (kotlin.math.abs(pcm[i].toInt()) > threshold && ++loud >= minLoud) return true
    }
    return false
}
