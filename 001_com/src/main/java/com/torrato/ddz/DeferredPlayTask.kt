/*
 * Runs one BgmPlayer.fadeStep call later with the captured counter, delay, recorders, seat and
 * key; every kind value makes the same call.
 */
package com.torrato.ddz

import kotlin.jvm.internal.Ref

class DeferredPlayTask(
    val counter: Ref.IntRef, val delay: Float,
    val oldState: AudioRecorder, val seat: Int,
    val key: String, val queue: AudioRecorder,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> BgmPlayer.fadeStep(counter, delay, oldState, seat, key, queue)
            else -> BgmPlayer.fadeStep(counter, delay, oldState, seat, key, queue)
        }
    }
}
