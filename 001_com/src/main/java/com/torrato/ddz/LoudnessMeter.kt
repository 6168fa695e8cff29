/*
 * Measures loudness of 16-bit interleaved PCM. Each sample is scaled to [-1, 1), then passed
 * through a high-shelf and then a high-pass biquad for its channel. The filtered energy of each
 * frame is summed into blocks of 100 ms. A block whose mean energy per frame exceeds gateThreshold
 * adds to sumGatedLoudness and gatedBlocks, and quieter blocks are discarded. Filter state and the
 * partial block carry over between process calls, so one instance must see one continuous stream
 * in order.
 */
package com.torrato.ddz

import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class LoudnessMeter(val sampleRate: Int, channelCount: Int) {
    /**
     * Values outside 1..2 are clamped, e.g. 0 becomes 1 and 6 becomes 2; process steps through the
     * samples in frames of this size.
     */
    val channels = channelCount.coerceIn(1, 2)

    // 高架滤波器 (Highshelf) 参数
    val shelfCoeffs: FloatArray
    // 高通滤波器 (Highpass) 参数
    val highpassCoeffs: FloatArray

    // 状态变量，用于高架和高通滤波
    val shelfState1 = FloatArray(channels)
    val shelfState2 = FloatArray(channels)
    val highpassState1 = FloatArray(channels)
    val highpassState2 = FloatArray(channels)

    // 块大小（100ms）和累积变量
    val blockSize = ((if (sampleRate <= 0) 48000 else sampleRate) * 0.1).toInt().coerceAtLeast(1)
    val gateThreshold = 10.0.pow(-6.930899999999999) // -69.309 dB 对应的能量门限

    var blockEnergy = 0.0
    var blockSamples = 0
    var gatedBlocks = 0
    var sumGatedLoudness = 0.0
    var blockCount = 0L
    /**
     * Sum of the squared unfiltered samples over every channel and every call, kept apart from the
     * block energy.
     */
    var sumSquares = 0.0

    init {
        val rate = if (sampleRate <= 0) 48000.0 else sampleRate.toDouble()
        // 计算高架 (Highshelf) 滤波器系数
        shelfCoeffs = run {
            val gain = 10.0.pow(0.099_996_096_349_333_68)
            val w0 = 10_568.157_157_295_256 / rate
            val alpha = sin(w0) / 1.414_350_473_910_839_2
            val cosW0 = cos(w0)
            val sqrtA2Alpha = 2.0 * sqrt(gain) * alpha
            val b0 = gain * ((gain + 1.0) + (gain - 1.0) * cosW0 + sqrtA2Alpha)
            val b1 = gain * (-2.0 * ((gain - 1.0) + (gain + 1.0) * cosW0))
            val b2 = gain * ((gain + 1.0) + (gain - 1.0) * cosW0 - sqrtA2Alpha)
            val a0 = (gain + 1.0) - (gain - 1.0) * cosW0 + sqrtA2Alpha
            val a1 = 2.0 * ((gain - 1.0) - (gain + 1.0) * cosW0)
            val a2 = (gain + 1.0) - (gain - 1.0) * cosW0 - sqrtA2Alpha
            // Each coefficient is divided by a0 and stored as [b0, b1, b2, a1, a2]; process relies
            // on this order.
            floatArrayOf(
                (b0 / a0).toFloat(),
                (b1 / a0).toFloat(),
                (b2 / a0).toFloat(),
                (a1 / a0).toFloat(),
                (a2 / a0).toFloat()
            )
        }
        // 计算高通 (Highpass) 滤波器系数
        highpassCoeffs = run {
            val w0 = 239.612_230_290_611_8 / rate
            val alpha = sin(w0) / 1.000_654_074_647_754_6
            val cosW0 = cos(w0)
            val b0 = (1.0 + cosW0) / 2.0
            val b1 = -(1.0 + cosW0)
            val b2 = (1.0 + cosW0) / 2.0
            val a0 = 1.0 + alpha
            val a1 = -2.0 * cosW0
            val a2 = 1.0 - alpha
            floatArrayOf(
                (b0 / a0).toFloat(),
                (b1 / a0).toFloat(),
                (b2 / a0).toFloat(),
                (a1 / a0).toFloat(),
                (a2 / a0).toFloat()
            )
        }
    }

    /**
     * Only whole frames are processed: with stereo and length 5, frames start at 0 and 2, and
     * sample 4 is ignored. length is clamped to the array size.
     */
    fun process(samples: ShortArray, length: Int) {
        val limit = length.coerceAtMost(samples.size)
        var index = 0
        while (index + channels - 1 < limit) {
            var energySum = 0.0
            for (channel in 0 until channels) {
                val sample = samples[index + channel] / 32768.0f
                // Transposed direct-form II: the output uses the stored state, and the state is
                // then updated with the a1 and a2 terms at indices 3 and 4.
                val shelfOut = shelfCoeffs[0] * sample + shelfState1[channel]
                shelfState1[channel] = shelfCoeffs[1] * sample - shelfCoeffs[3] * shelfOut + shelfState2[channel]
                shelfState2[channel] = shelfCoeffs[2] * sample - shelfCoeffs[4] * shelfOut
                val highpassOut = highpassCoeffs[0] * shelfOut + highpassState1[channel]
                highpassState1[channel] = highpassCoeffs[1] * shelfOut - highpassCoeffs[3] * highpassOut + highpassState2[channel]
                highpassState2[channel] = highpassCoeffs[2] * shelfOut - highpassCoeffs[4] * highpassOut
                // The energies of all channels in one frame are added together, so a stereo block
                // sums both channels.
                energySum += highpassOut.toDouble() * highpassOut
                sumSquares += sample.toDouble() * sample
            }
            // Counts frames, one per loop pass, across all calls.
            blockCount++
            blockEnergy += energySum
            blockSamples++
            if (blockSamples >= blockSize) {
                // Mean energy per frame over the completed block; a block left partial at the end
                // of a call is finished by the next call.
                val mean = blockEnergy / blockSamples
                if (mean > gateThreshold) {
                    sumGatedLoudness += mean
                    gatedBlocks++
                }
                blockEnergy = 0.0
                blockSamples = 0
            }
            index += channels
        }
    }
}
