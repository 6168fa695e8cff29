/*
 * Maps a requested playback rate to two values: the clamped user rate and a compensation ratio
 * based on per-model measured speed curves. computeSpeedFactor picks a curve from the model name,
 * derives the model's measured rate at the user rate from the curve points around it, and divides
 * the user rate by it to get the extra speed-up.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

/** A measured speed curve: model speed [ys] at user speed [xs]. */
class SpeedCurve(val xs: FloatArray, val ys: FloatArray)

object SpeedCompensator {
    // 各模型在各档倍率下的实测倍率，档位之间线性插值（档位数不同故各自一份）。
    private val speedsA = floatArrayOf(1.0f, 1.5f, 2.0f, 3.0f, 4.0f, 5.0f)
    /**
     * This grid has an extra 2.5 step; each curve's ys must be the same length as its xs, because
     * the loop indexes both with the same i.
     */
    private val speedsB = floatArrayOf(1.0f, 1.5f, 2.0f, 2.5f, 3.0f, 4.0f, 5.0f)
    val huayanCurve = SpeedCurve(speedsA, floatArrayOf(1.00f, 1.20f, 1.29f, 1.54f, 1.50f, 1.62f))
    val xiaoyaCurve = SpeedCurve(speedsB, floatArrayOf(1.00f, 1.35f, 1.50f, 1.79f, 2.10f, 2.56f, 3.08f))
    val chaowenCurve = SpeedCurve(speedsB, floatArrayOf(1.00f, 1.31f, 1.69f, 2.01f, 2.39f, 2.90f, 3.45f))

    /**
     * 把用户倍率换算成 PlaybackParams 实参：
     *  - 第一值 = 限制在 0.25–5 之间的用户倍率。
     *  - 第二值 = 用户倍率 / 该模型在此倍率的实测倍率，限制在 1–3 之间。
     * 模型名未知 / 倍率不高于 1 → 第二值为 1。
     */
    fun computeSpeedFactor(modelName: String, rate: Float): Pair<Float, Float> {
        // Clamped before any lookup, so a request of 8 behaves as 5 and 0.1 as 0.25.
        val user = rate.coerceIn(0.25f, 5.0f)
        val rtf = when {
            user <= 1f -> user
            else -> modelName.substringAfterLast('#').lowercase().let {
                when {
                    it.contains("huayan") -> huayanCurve
                    it.contains("xiaoya") -> xiaoyaCurve
                    it.contains("chaowen") -> chaowenCurve
                    else -> null
                }
            }?.let { curve ->
                when {
                    user <= curve.xs[0] -> user
                    else -> (1 until curve.xs.size).firstNotNullOfOrNull { i ->
                        if (user <= curve.xs[i]) {
                            val x0 = curve.xs[i - 1]; val y0 = curve.ys[i - 1]
                            // The first grid point at or above user supplies the neighbours and
                            // the fraction; e.g. user 2.0 on speedsB stops at i=2 with fraction
                            // (2.0-1.5)/0.5 = 1.
                            mu3bd_2.iу(curve.ys[i], y0, (user - x0) / (curve.xs[i] - x0), y0)
                        } else null
                    } ?: curve.ys.last()
                }
            } ?: user
        }
        // A non-positive rtf gives 1; otherwise, if rtf were 1.62 at user 5.0, 5.0/1.62 ≈ 3.09 is
        // clamped to 3, and any ratio below 1 is raised to 1.
        return user to if (rtf > 0f) (user / rtf).coerceIn(1f, 3f) else 1f
    }

}
