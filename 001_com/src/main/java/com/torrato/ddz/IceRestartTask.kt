/*
 * Runs one of two deferred actions for an RtcClient, chosen by kind. Kind 0 reads and updates the
 * shared IceRestartGuard counters to choose between skipping, an ICE restart through reflective
 * calls into the room's engine, or a full disconnect. It then logs a result string, and the
 * disconnect is triggered by matching text in that string. Other kinds sleep 2.5 s, re-check the
 * client's rid, active ids, connections, listeners and mic flag, and call renegotiate only if
 * every check passes. In every case the peer id is removed from queuedIds afterwards.
 */
package com.torrato.ddz

import android.os.SystemClock

/**
 * Task posted by [RtcClient]. Kind 0 restarts the ICE transports of the current room.
 * Any other kind waits and then dials the peer [reason] itself if nothing happened in the meantime.
 */
class IceRestartTask(
    @JvmField val owner: RtcClient,
    @JvmField val reason: String,
    @JvmField val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            0 -> {
                val room = owner.room
                val result = if (room == null) {
                    "没房间，跳过（$reason）"
                } else {
                    val now = SystemClock.elapsedRealtime()
                    var prepared = 0
                    // At most 3 ICE restarts per 2-minute window, at least 15 s apart; after that the room is rejoined
                    val lastRestartAt = IceRestartGuard.lastRestartAt
                    // A zero lastRestartAt means no restart yet. If the last restart was 10 s ago,
                    // 10000 < 15000, so this attempt is skipped.
                    val outcome = if (lastRestartAt != 0L && now - lastRestartAt < 15000L) {
                        IceRestartOutcome.Skipped
                    } else {
                        val windowStartedAt = IceRestartGuard.windowStartedAt
                        // If the window started at t=0 and now is t=121 s, then 121000 > 120000,
                        // so the window and its count reset.
                        if (windowStartedAt == 0L || now - windowStartedAt > 120000L) {
                            IceRestartGuard.windowStartedAt = now
                            IceRestartGuard.restartCount = 0
                        }
                        val restartCount = IceRestartGuard.restartCount
                        // A fourth attempt inside one window finds count 3. It still stamps
                        // lastRestartAt, so the 15 s cooldown also spaces out rejoins.
                        if (restartCount >= 3) {
                            IceRestartGuard.lastRestartAt = now
                            IceRestartOutcome.FullRejoin
                        } else {
                            IceRestartGuard.restartCount = restartCount + 1
                            IceRestartGuard.lastRestartAt = now
                            IceRestartOutcome.Restarted
                        }
                    }
                    // Ordinal 0 and any ordinal above 3 both fall through to the reflective
                    // restart.
                    when (outcome.ordinal) {
                        1 -> "冷却中，跳过（$reason）"
                        2 -> "换路 3 次仍不通 → 整条重进（$reason）"
                        3 -> "这个 SDK 版本找不到 ICE 入口（$reason）"
                        else -> try {
                            // The engine and its transports are internal to the LiveKit SDK, so reach them by reflection
                            val engine = IceRestartGuard.callMethod(room, "getEngine\$livekit_android_sdk_release")
                            if (engine == null) {
                                // Forcing the count to 3 makes the next non-cooldown attempt in
                                // this window choose the rejoin branch instead of retrying
                                // reflection.
                                IceRestartGuard.restartCount = 3
                                "找不到 RTCEngine（$reason）"
                            } else {
                                // Each transport's failure is swallowed and counted as false, so
                                // one missing transport does not stop the other or the reconnect.
                                prepared = listOf("Publisher", "Subscriber").count { name ->
                                    runCatching {
                                        val transport = IceRestartGuard.callMethod(
                                            engine,
                                            "get$name\$livekit_android_sdk_release"
                                        )
                                        if (transport == null) {
                                            false
                                        } else {
                                            transport.javaClass.getMethod("prepareForIceRestart").invoke(transport)
                                            true
                                        }
                                    }.getOrDefault(false)
                                }
                                // Reconnect runs even when no transport was prepared, and any
                                // exception it throws becomes the failure message.
                                engine.javaClass.getMethod("reconnect").invoke(engine)
                                "已换 ICE 路（预标 $prepared 条传输）｜$reason"
                            }
                        } catch (e: Throwable) {
                            "换路失败：${e.javaClass.simpleName} ${e.message}（$reason）"
                        }
                    }
                }
                owner.log("实时语音 | ICE 重连：$result")
                // The rejoin case is recognised only by this substring of the logged message, so
                // rewording that message disables the disconnect.
                if (result.contains("整条重进")) {
                    runCatching { owner.room?.disconnect() }
                }
            }
            else -> {
                try {
                    try {
                        // The sleep blocks whichever thread executes this task.
                        Thread.sleep(2500L)
                    } catch (e: InterruptedException) {
                        // An interrupt ends the task without dialing, but the finally block still
                        // clears the queue entry.
                        return
                    }
                    // Dialing is pointless without a current rid, or if the peer is already active
                    // or has a connection.
                    if (owner.currentRid.isEmpty() || owner.activeIds.contains(reason)
                        || owner.connections.containsKey(reason)
                    ) {
                        return
                    }
                    if (owner.listeners.none { it.id == reason }) {
                        return
                    }
                    // With the mic off, a dial happens only for a listener with this id that is
                    // marked active.
                    if (!owner.micEnabled && owner.listeners.none { it.id == reason && it.active }) {
                        return
                    }
                    owner.log("实时语音 | 等了 2.5 秒 $reason 还没动静，我自己拨一次")
                    owner.renegotiate(reason, true)
                } finally {
                    owner.queuedIds.remove(reason)
                }
            }
        }
    }
}
