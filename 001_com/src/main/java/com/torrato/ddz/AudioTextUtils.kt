/*
 * Splits Chinese text into runs of Han characters and other characters, and bends the pitch of
 * recorded speech so each syllable follows a target tone contour. synthesizeTonedAudio drives the
 * audio path. segmentSyllables finds one sample range per character from an RMS envelope.
 * estimatePitch gives an f0 track used to trim each range to its voiced frames. Each range is then
 * cut into frames that are resampled to change pitch and stretched back toward their length by
 * WSOLA, which uses normalizedCorrelation. hannWindowCache is shared across calls and threads.
 * segmentText and flushBuffer form a separate text path with no shared state.
 */
package com.torrato.ddz

import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** 汉语声调变调与断句工具 */
object AudioTextUtils {

    /** 断句用的中英文标点与空白 */
    val punctuationPattern = Regex("[，。！？；：、,.!?;:…—~～\\s]")

    /** 汉宁窗缓存，避免变速时每帧重复计算窗函数 */
    val hannWindowCache = ConcurrentHashMap<Int, FloatArray>()

    /** 自相关基频估计：返回每帧基频（无声或不可靠的帧为 0）和帧移；采样率较高时先平均降采样 */
    fun estimatePitch(x: FloatArray, sampleRate: Int, minHz: Int, maxHz: Int): Pair<FloatArray, Int> {
        // Brings the rate down to about 8 kHz. For example, 44100 Hz gives factor 6 (5.51 rounds
        // to 6), so each new sample is the mean of 6 inputs and the recursion runs at 7350 Hz.
        val factor = max(1, (sampleRate / 8000.0).roundToInt())
        if (factor > 1) {
            val n = x.size / factor
            val down = FloatArray(n)
            val scale = 1f / factor
            for (k in 0 until n) {
                val base = k * factor
                var sum = 0f
                for (j in 0 until factor) sum += x[base + j]
                down[k] = sum * scale
            }
            // The reduced rate rounds back to factor 1, so the recursion ends after one level. The
            // hop is multiplied by factor so that frame k still maps to input sample k*hop.
            val (f0, hop) = estimatePitch(down, sampleRate / factor, minHz, maxHz)
            return Pair(f0, hop * factor)
        }

        val rate = sampleRate.toFloat()
        // At 8000 Hz a frame is 256 samples (32 ms) and the hop is 80 samples (10 ms).
        val frameLen = (0.032f * rate).toInt()
        val hop = max(1, (0.01f * rate).toInt())
        // Lags are periods in samples. For 70 to 420 Hz at 8000 Hz, minLag is 19 and maxLag is
        // 114. Only lags below maxLag are scored.
        val minLag = sampleRate / maxHz
        val maxLag = sampleRate / minHz
        // An empty f0 array means no pitch data, and callers check for it.
        if (x.size < frameLen || maxLag >= frameLen) return Pair(FloatArray(0), hop)

        // For example, 8000 samples give (8000-256)/80+1 = 97 frames.
        val numFrames = (x.size - frameLen) / hop + 1
        val f0 = FloatArray(numFrames)
        // Each lag's score is kept in corr so the octave check can read another lag's score
        // without recomputing it.
        val lagCount = max(1, maxLag - minLag)
        val corr = FloatArray(lagCount)
        var prev = 0f
        for (k in 0 until numFrames) {
            val base = k * hop
            var energy = 0f
            for (j in 0 until frameLen) {
                val s = x[base + j]
                energy = s * s + energy
            }
            val n = frameLen.toFloat()
            // 静音帧
            if (sqrt(energy / n) < 0.008f) { prev = 0f; continue }
            var sum = 0f
            for (j in 0 until frameLen) sum += x[base + j]
            val mean = sum / n
            var variance = 0f
            for (j in 0 until frameLen) {
                val d = x[base + j] - mean
                variance = d * d + variance
            }
            if (variance < 1e-9f) { prev = 0f; continue }

            // 在周期范围内找归一化自相关最大的延迟
            var bestLag = -1
            var bestCorr = 0f
            for (lag in minLag until maxLag) {
                var acc = 0f
                for (j in 0 until frameLen - lag) {
                    val idx = base + j
                    acc = (x[idx + lag] - mean) * (x[idx] - mean) + acc
                }
                // The divisor is the variance of the whole frame, while fewer products are summed
                // as the lag grows, so longer lags tend to score lower.
                val r = acc / variance
                corr[lag - minLag] = r
                if (r > bestCorr) { bestCorr = r; bestLag = lag }
            }
            if (bestCorr < 0.3f) { prev = 0f; continue }
            var pitch = rate / bestLag

            // 与上一帧接近倍频或半频时，尝试纠正八度错误
            if (prev > 0f) {
                val jump = pitch / prev
                // A ratio near 0.5 or 2 suggests an octave error. For example, prev 200 Hz and
                // pitch 390 Hz give a jump of 1.95. Doubling to 780 Hz maps to a negative index
                // and fails. Halving to 195 Hz maps to lag 41, index 22, and is taken if that lag
                // scored at least 0.25, since it is closer to prev.
                if (jump > 0.45f && jump < 0.62f || jump > 1.6f && jump < 2.3f) {
                    for (mult in floatArrayOf(2f, 0.5f)) {
                        val cand = mult * pitch
                        val lagIdx = (rate / cand).toInt() - minLag
                        if (lagIdx >= 0 && lagIdx < lagCount && corr[lagIdx] >= 0.25f
                            && abs(cand - prev) < abs(pitch - prev)
                        ) {
                            pitch = cand
                            break
                        }
                    }
                }
            }
            f0[k] = pitch
            prev = pitch
        }
        return Pair(f0, hop)
    }

    /** 两段波形的互相关，只按第一段的能量归一，用于 WSOLA 对齐 */
    fun normalizedCorrelation(a: FloatArray, offA: Int, offB: Int, len: Int): Float {
        // Both ranges index the same array, with the candidate at offA and the reference at offB.
        // A near-silent candidate returns -Float.MAX_VALUE so it never wins.
        var dot = 0f
        var na = 0f
        for (j in 0 until len) {
            val x = a[offA + j]
            val y = a[offB + j]
            dot += x * y
            na += x * x
        }
        return if (na < 1e-9f) -Float.MAX_VALUE else dot / sqrt(na)
    }

    /** 按标点切句，再把汉字段（每段至多 8 个字）与其它字符分开 */
    fun segmentText(text: String): ArrayList<LabeledText> {
        val result = ArrayList<LabeledText>()
        // Punctuation and whitespace are dropped, and each piece is scanned on its own, so no run
        // crosses a delimiter.
        for (chunk in punctuationPattern.split(text)) {
            if (chunk.isEmpty()) continue
            val han = StringBuilder()
            val other = StringBuilder()
            fun flushOther() {
                if (other.isNotEmpty()) {
                    result.add(LabeledText(other.toString(), null))
                    other.setLength(0)
                }
            }
            for (ch in chunk) {
                // Only the U+4E00..U+9FFF block counts as Han. Extension blocks and surrogate
                // pairs go into the other buffer.
                if (ch.code in 0x4E00..0x9FFF) {
                    flushOther()
                    // A 20-character Han run is emitted as pieces of 8, 8 and 4. Han pieces are
                    // labelled with their own text, and other pieces with null.
                    if (han.length >= 8) flushBuffer(han, result)
                    han.append(ch)
                } else {
                    // Each buffer is flushed before the other one is filled, which keeps the
                    // output in source order.
                    flushBuffer(han, result)
                    other.append(ch)
                }
            }
            flushBuffer(han, result)
            flushOther()
        }
        return result
    }

    /** 按每个字的声调逐音节改变基频；被停止或没有处理任何音节时返回 null */
    fun synthesizeTonedAudio(
        x: FloatArray,
        sampleRate: Int,
        hz: String,
        tones: Map<Char, Int>,
        stop: () -> Boolean
    ): FloatArray? {
        // Each character of hz counts as one syllable, so boundaries holds a start and an end per
        // character.
        val boundaries = segmentSyllables(x, hz.length, sampleRate)
            ?: return null

        val (f0, hop) = estimatePitch(x, sampleRate, 70, 420)
        // Syllables that are skipped keep their original samples in out.
        val out = x.copyOf()
        var modified = 0
        // For example, at 16000 Hz the minimum syllable length is 640 samples.
        val minSegSamples = (sampleRate * 0.04f).toInt()

        for (i in hz.indices) {
            if (stop()) return null
            // Characters missing from tones, or with a tone outside 1..4, are left unchanged.
            val tone = tones[hz[i]] ?: 0
            if (tone !in 1..4) continue
            var segStart = boundaries[2 * i]
            var segEnd = boundaries[2 * i + 1]
            if (segEnd - segStart < minSegSamples) continue

            // 基频包络收边：裁到有基频的帧附近
            if (f0.isNotEmpty()) {
                // The scan starts one f0 frame before the syllable and ends one frame after it,
                // clamped to the f0 length.
                var from = (segStart / hop - 1).coerceAtLeast(0)
                val to = segEnd / hop + 1
                var lf = -1
                var lt = -1
                var count = 0
                while (from <= to.coerceAtMost(f0.size - 1)) {
                    if (f0[from] > 0f) { if (lf < 0) lf = from; lt = from; count++ }
                    from++
                }
                // With at least three voiced frames, the range can only shrink. For example, hop
                // 160 with voiced frames 10..20 limits it to samples 1440..3520.
                if (count >= 3) {
                    segStart = maxOf(segStart, lf * hop - hop)
                    segEnd = minOf(segEnd, (lt + 1) * hop + hop)
                }
            }
            val segLen = segEnd - segStart
            if (segLen < minSegSamples) continue
            // For example, a 1440-sample syllable at 16 kHz (240 samples per 15 ms) tries 8 frames
            // (180) and 7 frames (205), then settles on 6 frames of 240.
            var nFrames = 8
            while (nFrames > 3 && segLen / nFrames < (sampleRate * 0.015f).toInt()) nFrames--
            val frameLen = segLen / nFrames
            if (frameLen < 16) continue
            // At 16 kHz the fade is 48 samples, unless a quarter frame is shorter.
            val fadeLen = min(frameLen / 4, (sampleRate * 0.003f).toInt())

            // piece starts as the original syllable, and each frame overwrites its own slice at
            // offset dst.
            val piece = x.copyOfRange(segStart, segEnd)
            for (i in 0 until nFrames) {
                val fs = segStart + i * frameLen
                val fe = if (i == nFrames - 1) segEnd else fs + frameLen
                val frame = fe - fs
                val pos = ((fs + fe) * 0.5f - segStart) / segLen  // 段内位置 0~1

                // 各声调的目标音高（半音）
                val semitone = when (tone) {
                    1 -> 4.8f                                          // 一声：高平
                    2 -> 3.0f + pos * 2f                              // 二声：上升
                    3 -> if (pos < 0.55f) 2.2f - pos / 0.55f * 1.2f   // 三声：降→升
                         else 1.0f + (pos - 0.55f) / 0.45f * 3.2f
                    4 -> 5.0f - pos * 4f                               // 四声：下降
                    else -> 3.0f
                }
                // Semitone 3 is neutral, and the offset is scaled by 2.6. Tone 1 gives
                // 2^(1.8*2.6/12) ≈ 1.31, which is clamped to 1.24. Tone 4 near the end gives about
                // 0.77, which is clamped to 0.82.
                val f = 2.0.pow((semitone - 3f) * 2.6f / 12.0).toFloat()
                    .coerceIn(0.82f, 1.24f)
                val dst = fs - segStart
                // A factor within 2% of 1 just copies the original frame.
                if (abs(f - 1f) < 0.02f) {
                    x.copyInto(piece, dst, fs, fe)
                } else {
                    // 第一步：线性插值变调
                    val seg = x.copyOfRange(fs, fe)
                    // Playing a shorter copy raises the pitch: a 240-sample frame with f = 1.2
                    // becomes 200 samples. The step maps the first and last samples exactly.
                    val target = maxOf(16, (frame / f).roundToInt())
                    var resampled = if (target <= 1 || seg.size < 2) FloatArray(target.coerceAtLeast(0))
                    else if (target == seg.size) seg.copyOf()
                    else {
                        val out2 = FloatArray(target)
                        val step = (seg.size - 1).toFloat() / (target - 1)
                        for (n in 0 until target) {
                            val p = n * step
                            val i0 = p.toInt()
                            val i1 = (i0 + 1).coerceAtMost(seg.size - 1)
                            val t = p - i0
                            out2[n] = seg[i0] * (1f - t) + seg[i1] * t
                        }
                        out2
                    }

                    // 第二步：30ms Hann WSOLA拉伸回原长，修复相位不连续
                    val ratio = frame.toFloat() / target
                    run wsola@{
                        if (abs(ratio - 1f) < 0.01f) return@wsola
                        val syn = resampled.size
                        // The window is at most 30 ms, even and shorter than the input, and grains
                        // overlap by half. Under 32 samples of overlap, or an output no longer than
                        // one window, stretching is skipped.
                        val ow = minOf((sampleRate * 0.03f).toInt(), ((syn - 1) / 2) * 2)
                        val ha = ow / 2
                        if (ha < 32) return@wsola
                        val out2 = (ratio * syn).roundToInt()
                        if (out2 <= ow) return@wsola
                        // nf3 is the number of output hops after the first window, and hop3
                        // spreads the input start positions evenly across the input.
                        val nf3 = maxOf(1, (out2 - ow) / ha)
                        val hop3 = maxOf(1, ((syn - ow).toFloat() / nf3).roundToInt())
                        // The cache is keyed by window length, and the window is computed once per
                        // length.
                        val hann = hannWindowCache.getOrPut(ow) {
                            FloatArray(ow) { (0.5 * (1 - cos(2 * Math.PI * it / ow))).toFloat() }
                        }
                        // The accumulators are padded by ow because a grain starting near out2
                        // still writes ow samples.
                        val accMax = out2 + ow
                        val acc2 = FloatArray(accMax)
                        val wsum2 = FloatArray(accMax)
                        // The search spans ±7.5 ms around the nominal position: a coarse pass in
                        // steps of 4, then a ±4 refinement around the best result.
                        val maxSearch = maxOf(1, (sampleRate * 0.0075f).toInt())
                        var pos2 = 0f
                        var refEnd = -1
                        for (fr3 in 0..out2 step ha) {
                            if (pos2 + ow > syn) break
                            var s3 = pos2.roundToInt().coerceIn(0, syn - ow)
                            // The first grain sits at its nominal position. Later grains are
                            // matched to refEnd, the input that follows the previous grain's first
                            // half.
                            if (refEnd >= 0) {
                                val lo = maxOf(0, s3 - maxSearch)
                                val hi = minOf(s3 + maxSearch, syn - ow)
                                var best = -Float.MAX_VALUE
                                for (cand in lo..hi step 4) {
                                    val n = normalizedCorrelation(resampled, cand, refEnd, ha)
                                    if (n > best) { best = n; s3 = cand }
                                }
                                for (cand in maxOf(lo, s3 - 4)..minOf(hi, s3 + 4)) {
                                    val n = normalizedCorrelation(resampled, cand, refEnd, ha)
                                    if (n > best) { best = n; s3 = cand }
                                }
                            }
                            for (j in 0 until ow) { acc2[fr3 + j] += resampled[s3 + j] * hann[j]; wsum2[fr3 + j] += hann[j] }
                            refEnd = s3 + ha
                            // A reference that would run past the input is dropped, so the next
                            // grain is not aligned.
                            if (refEnd + ha > syn) refEnd = -1
                            pos2 += hop3
                        }
                        val stretched = FloatArray(out2)
                        // Overlap-add is divided by the summed window weight, and output with no
                        // coverage becomes 0.
                        for (n in 0 until out2) stretched[n] = if (wsum2[n] < 1e-6f) 0f else acc2[n] / wsum2[n]
                        resampled = stretched
                    }

                    // 拼接到音节缓冲，非首帧开头做交叉淡入
                    val copyLen = min(frame, resampled.size)
                    // The fade blends the samples already in piece at this slice, which are this
                    // frame's original samples, into the new output.
                    if (i > 0 && fadeLen > 1) {
                        val n = minOf(fadeLen, copyLen)
                        for (j in 0 until n) {
                            val a = j.toFloat() / fadeLen; val idx = dst + j
                            piece[idx] = piece[idx] * (1f - a) + resampled[j] * a
                        }
                        resampled.copyInto(piece, dst + fadeLen, fadeLen, copyLen)
                    } else {
                        resampled.copyInto(piece, dst, 0, copyLen)
                    }
                }
            }
            // The syllable is written into out only after all of its frames are done.
            piece.copyInto(out, segStart)
            modified++
        }
        // Returns null when no syllable was changed.
        return if (modified > 0) out else null
    }

    /** 粗略找音节边界，用于后面单独处理每个音节 */
    private fun segmentSyllables(
        samples: FloatArray,
        syllableCount: Int,
        sampleRate: Int
    ): IntArray? { // [start0, end0, start1, end1, ...]
        if (syllableCount <= 0) return null

        // Uses 10 ms hops and 25 ms frames.
        val hopLen = max(1, (sampleRate * 0.01f).toInt())
        val frameLen = (sampleRate * 0.025f).toInt()
        if (samples.size < frameLen) return null

        // 帧包络
        val numFrames = (samples.size - frameLen) / hopLen
        // At least one envelope frame per syllable is required.
        if (numFrames < syllableCount) return null
        val envelope = FloatArray(numFrames)
        var globalMax = 0f
        for (f in 0 until numFrames) {
            var energy = 0f
            val base = f * hopLen
            for (i in 0 until frameLen) {
                val s = samples[base + i]
                energy += s * s
            }
            val rms = sqrt(energy / frameLen)
            envelope[f] = rms
            if (rms > globalMax) globalMax = rms
        }
        // All-silent input returns null. Otherwise the envelope is scaled so its peak is 1.
        if (globalMax <= 0f) return null
        for (i in envelope.indices) envelope[i] /= globalMax

        // 平滑
        val smoothed = FloatArray(numFrames)
        // The sum is always divided by 5, so the first and last two frames are damped.
        for (i in 0 until numFrames) {
            var sum = 0f
            for (k in i - 2..i + 2) {
                if (k in 0 until numFrames) sum += envelope[k]
            }
            smoothed[i] = sum / 5f
        }

        // 取峰值：每次取高于阈值、且与已选峰值相距足够远的最高帧
        val minNotes = (sampleRate * 0.075f / hopLen).toInt()
        val peaks = IntArray(syllableCount)
        var topCount = 0
        while (topCount < syllableCount) {
            // Peaks must exceed 0.06 of the normalized maximum, and the highest frame that is far
            // enough from the chosen peaks wins.
            var bestVal = 0.06f
            var bestFrame = -1
            for (f in 0 until numFrames) {
                if (smoothed[f] <= bestVal) continue
                var isClose = false
                for (t in 0 until topCount) {
                    if (abs(peaks[t] - f) < minNotes) { isClose = true; break }
                }
                if (!isClose) {
                    bestFrame = f
                    bestVal = smoothed[f]
                }
            }
            if (bestFrame < 0) break
            peaks[topCount++] = bestFrame
        }
        if (topCount < syllableCount) return null

        // 峰值排序
        peaks.sort()

        // 边界：相邻峰值之间包络最低的帧
        val bounds = IntArray(syllableCount + 1)
        // The first syllable starts at frame 0 and the last ends at numFrames.
        bounds[0] = 0
        for (i in 0 until syllableCount - 1) {
            var minVal = Float.MAX_VALUE
            var minFrame = peaks[i]
            for (f in peaks[i] until peaks[i + 1]) {
                if (smoothed[f] < minVal) {
                    minFrame = f
                    minVal = smoothed[f]
                }
            }
            bounds[i + 1] = minFrame
        }
        bounds[syllableCount] = numFrames

        // 换算成样本区间，两侧各多留一帧
        val out = IntArray(syllableCount * 2)
        for (i in 0 until syllableCount) {
            // Widening by one hop on each side makes neighbours overlap. For example, boundary
            // frame 50 with hop 160 ends one range at 8160 and starts the next at 7840.
            out[2 * i] = max(0, (bounds[i] - 1) * hopLen)
            out[2 * i + 1] = min(samples.size, (bounds[i + 1] + 1) * hopLen)
        }
        return out
    }

    /** 把缓冲的汉字段加入结果并清空缓冲 */
    fun flushBuffer(buf: StringBuilder, out: ArrayList<LabeledText>) {
        if (buf.isNotEmpty()) {
            out.add(LabeledText(buf.toString(), buf.toString()))
            buf.setLength(0)
        }
    }
}
