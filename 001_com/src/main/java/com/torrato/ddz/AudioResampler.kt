/*
 * Converts a stream of 16-bit samples from inputRate to outputRate by interpolating through a
 * precomputed windowed-sinc table, treating each short as one frame. Each resample call joins the
 * tail kept in pending with the new input. It emits as many outputs as the filter can reach
 * without exceeding what the total input count implies, then keeps the tail the next call needs.
 * flush drains that tail with zero padding and resets all counters.
 */
package com.torrato.ddz

import kotlin.math.abs

// 流式多相 FIR 重采样：把输入采样率变到输出采样率。状态跨调用保留（pending 尾块 + position）。
class AudioResampler(val inputRate: Int, val outputRate: Int) {
    // 插值滤波器：Kaiser 窗 sinc，512 相 × 32 抽头。输入输出采样率相同时直接返回输入。
    val taps = 32
    val halfTaps = 16
    /**
     * Input samples advanced per output sample; 44100 to 48000 gives 0.91875.
     */
    val ratio = inputRate.toDouble() / outputRate
    private val phases = 512
    val filterTable = FloatArray(phases * taps).also { arr ->
        for (p in 0 until phases) {
            val frac = p.toDouble() / phases
            var sum = 0.0
            val tmp = DoubleArray(taps)
            for (k in 0 until taps) {
                // Distance from the output point to the sample tap k reads, at base - 15 + k, so
                // the taps span 15 samples to the left and 16 to the right.
                val rel = frac - (k - (halfTaps - 1)).toDouble()
                val s = if (abs(rel) >= halfTaps) 0.0
                        else {
                            val sinc = if (abs(rel) < 1e-9) 1.0 else kotlin.math.sin(kotlin.math.PI * rel) / (kotlin.math.PI * rel)
                            val xi = rel / halfTaps
                            val window = 1.0 - xi * xi
                            val beta = 8.0 // Kaiser β
                            sinc * (if (window <= 0.0) 0.0 else DspMath.besselI0(beta * kotlin.math.sqrt(window)) / DspMath.besselI0(beta))
                        }
                tmp[k] = s
                sum += s
            }
            // 权重和近乎为 0 时只取中心抽头
            if (abs(sum) < 1e-9) { tmp[halfTaps - 1] = 1.0; sum = 1.0 }
            // 归一化，让 DC 增益 = 1
            for (k in 0 until taps) tmp[k] /= sum
            for (k in 0 until taps) arr[p * taps + k] = tmp[k].toFloat()
        }
    }

    var pending = ShortArray(0)
    var position = 0.0 // 浮点输入位置（相对 pending[0]）
    var outputCount = 0L // 累计已输出帧数，用于对齐输入→输出映射
    var inputCount = 0L // 累计已收入帧数
    fun resample(pcm: ShortArray): ShortArray {
        // Equal or invalid rates return the caller's own array.
        if (inputRate == outputRate || inputRate <= 0 || outputRate <= 0) return pcm
        if (pcm.isEmpty() && pending.isEmpty()) return EMPTY
        inputCount += pcm.size
        val input = if (pending.isEmpty()) pcm else pending + pcm
        // 可输出帧数按 (input.size - taps) / ratio 估算
        val endExcl = input.size - taps // 不含；通过 floor 直接算
        // Example: 441 fresh samples at 44100 to 48000 give endExcl 409, 409 / 0.91875 ≈ 445.2,
        // and so 446 outputs.
        val outCount0 = kotlin.math.floor((endExcl).toDouble() / ratio).toInt().let { if (it < 0) 0 else it + 1 }
        // 不超发：本来该有的输出总帧数 = floor(inputCount·out/in) - outputCount
        val streamAhead = ((inputCount * outputRate) / inputRate).toInt() - outputCount
        val outCount = if (outCount0 > streamAhead) streamAhead.toInt() else outCount0
        // With nothing to emit, all input is kept and position is left unchanged.
        if (outCount <= 0) { pending = input; return EMPTY }
        val out = ShortArray(outCount)
        var pos = position
        for (i in 0 until outCount) {
            val base = kotlin.math.floor(pos).toInt()
            val frac = pos - base
            // Rounds the fraction to the nearest of 512 phases, e.g. 0.3 gives 154.
            val phase = ((frac * phases) + 0.5).toInt().coerceAtMost(phases - 1)
            var sum = 0f
            val tableBase = phase * taps
            val start = base - (halfTaps - 1)
            for (k in 0 until taps) {
                val idx = start + k
                // Taps falling outside input, such as before the first sample on the first call,
                // add nothing.
                if (idx in input.indices) sum += input[idx] * filterTable[tableBase + k]
            }
            out[i] = (if (sum > Short.MAX_VALUE) Short.MAX_VALUE.toInt() else if (sum < Short.MIN_VALUE) Short.MIN_VALUE.toInt() else sum.toInt()).toShort()
            pos += ratio
        }
        outputCount += outCount
        // 留尾在 pending，下次再算（核还要用到 halfTaps - 1 个左侧样本）
        val keepStart = (kotlin.math.floor(pos).toInt() - (halfTaps - 1)).coerceAtLeast(0)
        pending = if (keepStart >= input.size) ShortArray(0) else input.copyOfRange(keepStart, input.size)
        position = pos - keepStart
        return out
    }

    /** 把 pending 尾块用零补满一个滤波核长度，吐出剩余输出后复位状态。 */
    fun flush(): ShortArray {
        if (inputRate == outputRate || inputRate <= 0 || outputRate <= 0 || pending.isEmpty()) return EMPTY
        val padded = pending + ShortArray(taps)
        pending = padded
        // The empty call adds nothing to inputCount, so the owed-frame cap still limits output to
        // real input; the padding only lets the filter reach the last samples.
        val r = resample(ShortArray(0))
        pending = ShortArray(0); position = 0.0; outputCount = 0; inputCount = 0
        return r
    }

    companion object { val EMPTY = ShortArray(0) }
}

typealias Resampler = AudioResampler
