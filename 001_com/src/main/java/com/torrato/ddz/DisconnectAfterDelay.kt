/*
 * A coroutine body that waits eight seconds, then disconnects the client's room if it is still not
 * enabled and recovery is still pending.
 */
package com.torrato.ddz

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// 等 8 秒，仍未连上且在等待中就主动断开房间
class DisconnectAfterDelay(
    val owner: RtcClient
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        delay(8000)
        if (!owner.enabled && owner.pendingRecovery) {
            owner.log("实时语音 | 连中继 8 秒还没有结果，主动断开走既有收尾链")
            // Any exception from disconnect is swallowed, and a null room does nothing.
            runCatching { owner.room?.disconnect() }
        }
    }
}
