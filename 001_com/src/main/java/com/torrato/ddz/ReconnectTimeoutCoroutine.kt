package com.torrato.ddz

import kotlinx.coroutines.delay

/**
 * Waits 12 seconds; if the relay has still not come back by then, disconnects
 * the room so that the client's own retry chain takes over.
 */
suspend fun RtcClient.awaitReconnectTimeout() {
    delay(12000L)
    // Checked once, after the full wait. If enabled is back to true, nothing happens.
    if (!enabled) {
        timeline("实时语音 | 中继：重连 12 秒还没回来 —— 主动断，走自己的重试链")
        // A null room is skipped, and any failure from disconnect is swallowed.
        runCatching {
            room?.disconnect()
        }
    }
}
