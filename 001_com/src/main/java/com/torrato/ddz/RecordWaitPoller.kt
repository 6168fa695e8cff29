/*
 * Polls every 100 ms until the host has been available for 600 ms in a row, or until 8 s have
 * passed since startMillis, then calls onDone once. readySince holds the start of the current
 * available stretch and is reset to 0 whenever the host becomes unavailable.
 */
package com.torrato.ddz

import android.os.Handler
import android.os.SystemClock
import kotlin.jvm.internal.Ref

class RecordWaitPoller(
    private val host: AudioTrackManager,
    private val readySince: Ref.LongRef,
    private val onDone: () -> Unit,
    private val startMillis: Long,
    private val handler: Handler
) : Runnable {

    override fun run() {
        val now = SystemClock.uptimeMillis()
        if (host.isUnavailable()) {
            readySince.element = 0
        } else {
            if (readySince.element == 0L) readySince.element = now
            // For example, if the host becomes available at a poll at 1000 ms, onDone runs at the
            // first poll at 1600 ms or later.
            if (now - readySince.element >= stableMillis) {
                onDone(); return
            }
        }
        if (now - startMillis >= 8_000L) {
            Logger.flow("录音 | 等读屏念完超时（8000 毫秒），照样开麦")
            onDone(); return
        }
        // The poller reposts itself, so the loop ends only through an onDone return.
        handler.postDelayed(this, 100)
    }


    private val stableMillis = 600L
}
