package com.torrato.ddz

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 依次在 0、150、400、900、1800 ms 时刷新一次 client 的状态
 */
class RetryBackoff(val client: RtcClient) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val delays = longArrayOf(0L, 150L, 400L, 900L, 1800L)
        var last = 0L
        for (d in delays) {
            // Delays are absolute offsets, so only the gap is waited. For example, 400 after 150
            // waits 250.
            if (d > last) {
                delay(d - last)
                last = d
            } else {
                last = d
            }
            client.refreshStats()
        }
        return Unit
    }

    companion object {
        /** The end of the refresh steps above: MicToggleContinuation re-toggles the mic once they have run. */
        const val BACKOFF_MS = 1800L
    }
}
