/*
 * Runs one of several voice-chat jobs against a VoiceChatManager, picked by kind: headset, mic and
 * audio health checks, a room reconnect when the route or capture source must change, a capture
 * watchdog, a post-exit audio-mode restore, or a stats refresh. Each job reads and writes state
 * held on the owner, so its result depends on what the owner's other methods set before run() is
 * called.
 */
package com.torrato.ddz

import android.content.Context
import android.media.AudioManager

class LiveVoiceTask(
    private val owner: VoiceChatManager,
    private val kind: Int, // selects which of the owner's jobs run() performs
) : Runnable {
    override fun run() {
        // Kinds 2 and 5 do the same thing, and any kind outside 0 to 6 falls through to
        // refreshStats.
        when (kind) {
            0 -> owner.checkHeadset()
            1 -> {
                // A reconnect is only considered while a room exists or some participant id is
                // active.
                val engaged = owner.room != null || owner.activeIds.isNotEmpty()
                // The capture source is "mic" only when a headset is plugged in and
                // AppSettings.micHeadset is off; otherwise it is "voice".
                val newSource = if (owner.headsetPlugged && !AppSettings.micHeadset) "mic" else "voice"
                // the wanted route is always the media channel
                val modeChanged = engaged && owner.audioProfile != "媒体通道"
                val oldRev = owner.activeParticipantIds
                val revChanged = engaged && oldRev != newSource
                if (modeChanged || revChanged) {
                    val sid = owner.currentSession
                    val jt = owner.joinToken
                    // If either the session or the join token is blank, nothing is torn down and
                    // the current route stays as it is.
                    if (sid.isNotBlank() && jt.isNotBlank()) {
                        owner.log(
                            "实时语音 | 重开一次房间（通道 ${owner.audioProfile} → 媒体通道，采集源 " +
                                (if (owner.activeParticipantIds.isEmpty()) "（没建）" else owner.activeParticipantIds) +
                                " → $newSource）"
                        )
                        // The old connection is torn down before connectRoom runs again, using the
                        // session and token read above.
                        owner.strictDisconnect()
                        owner.disconnectRoom()
                        owner.connectRoom(sid, jt)
                    }
                }
            }
            2 -> owner.checkMicHealth()
            3 -> {
                try {
                    var waitedMs = 0L
                    var refreshed = false
                    // This watchdog runs at most 60 one-second ticks and returns as soon as the
                    // mic is off or audio reports ready.
                    for (i in 0 until 60) {
                        Thread.sleep(1000)
                        if (!owner.micEnabled || owner.audioReady) return
                        if (owner.deafened) continue
                        // only seconds in which capture should be running are counted
                        val state = owner.linkState
                        // A second counts only if the link is local and enabled, or the link is
                        // the peer state with at least one connection. Skipped seconds mean the
                        // loop can end after 60 ticks without reaching six counted seconds.
                        if (if (state == owner.localLinkState) !owner.enabled
                            else state != owner.peerLinkState || owner.connections.isEmpty()
                        ) continue
                        waitedMs += 1000
                        // After 3 counted seconds, reapplyAudio runs once. After 6, the loop stops
                        // and the failure path below runs.
                        if (waitedMs >= 3000 && !refreshed) {
                            owner.log("实时语音 | 连上了、闸也开着，可采集没起来 —— 先自救一次")
                            // A failing reapplyAudio does not end the watchdog.
                            runCatching { owner.reapplyAudio() }
                            refreshed = true
                        }
                        if (waitedMs >= 6000) break
                    }
                    if (!owner.micEnabled || owner.audioReady) return
                    // Any message already in currentRoom is kept; the default text is only used
                    // when it is blank.
                    owner.currentRoom = owner.currentRoom.ifBlank {
                        "麦克风开着，可这台手机一直没把声音送出去。可能是别的应用占着麦克风，或者这个麦克风被系统静音了。"
                    }
                    owner.log("实时语音 | 采集没起来：${owner.currentRoom}")
                    owner.onError?.invoke(owner.currentRoom)
                } catch (e: InterruptedException) {
                } finally {
                    // This runs on every exit, including the early returns and an interrupt, so
                    // the owner can start a new watchdog.
                    owner.captureThreadStarted = false
                }
            }
            4 -> {
                // 退房后兜底：模式要交还系统——不然 MODE_IN_COMMUNICATION 一直赖着。
                if (owner.currentRid.isEmpty()) {
                    runCatching {
                        val am = owner.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                        if (am != null && am.mode == AudioManager.MODE_IN_COMMUNICATION) {
                            GameLog.flow("实时语音 | 退房后发现模式又被顶回通话档，再交还一次")
                            owner.restoreAudio()
                        }
                    }
                }
            }
            5 -> owner.checkMicHealth()
            6 -> {
                // configHolder is cleared before the audio health check runs.
                owner.configHolder = null
                owner.checkAudioHealth()
            }
            else -> owner.refreshStats()
        }
    }
}
