/*
 * Fills the shared arrays in call order at the index held in the shared Ref. Each kind is
 * Dfn3.lastLsnr or 0, depending on the audio engine, and calls after limit points are ignored.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Ref

/** 按调用顺序把 (x, y) 记进数组，最多 limit 个；同时记下当时 Dfn3 的值 */
class PointRecorder(private val index: Ref.IntRef, private val limit: Int, private val xs: FloatArray, private val ys: FloatArray, private val kinds: IntArray) : (Float, Float) -> Unit {
    override fun invoke(x: Float, y: Float) {
        if (index.element < limit) {
            xs[index.element] = x
            ys[index.element] = y
            kinds[index.element] = if (BuildConfig.AUDIO_ENGINE == "DFN3") Dfn3.lastLsnr.toInt() else 0
            index.element++
        }
    }
}
