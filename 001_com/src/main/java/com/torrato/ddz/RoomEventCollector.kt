/*
 * One emit method dispatches on kind. In kind 0 the RtcClient is shared mutable state that each
 * room event edits in place. Connected and Reconnected clear pendingRecovery and cancel
 * identityTask. Reconnecting swaps in a fresh timeout job. Disconnected wipes sinks, caches and
 * counters and then calls scheduleReconnect. Track events add or drop remote audio, and a leaf
 * client filters out peers that are not its parent or children.
 */
package com.torrato.ddz

import android.os.SystemClock
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * 事件流收集器，按 [kind] 分三种用法：
 * - 0：监听 LiveKit Room 的事件流，把几个关键事件翻译成 log + 状态更新，[target] 是 RtcClient
 * - 1：把收到的值存进 [target]（Ref.ObjectRef）后立刻中止收集
 * - 其他：丢掉 null，其余的转给 [target] 这个下游收集器
 */
class RoomEventCollector(
    val kind: Int,
    val target: Any
) : FlowCollector<Any?> {
    /**
     * Runs once per upstream value; the casts of target and value throw ClassCastException if kind
     * does not match the object passed as target.
     */
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val client = target as RtcClient
                when (val event = value as RoomEvent) {
                    is RoomEvent.Connected -> {
                        client.enabled = true
                        client.pendingRecovery = false
                        // Cancels the timeout job the Reconnecting branch may have started, so a
                        // restored link does not later run awaitReconnectTimeout.
                        client.identityTask?.cancel(null)
                        client.bitrate = 0
                        client.muted = false
                        client.log("实时语音 | 中继：已连上")
                        client.reportLink(client.modeRelay)
                    }
                    is RoomEvent.Reconnecting -> {
                        client.log("实时语音 | 中继：网络抖了，正在重连")
                        // The old job is cancelled before a new one is launched, so repeated
                        // Reconnecting events leave only one awaitReconnectTimeout job in
                        // identityTask.
                        client.identityTask?.cancel(null)
                        client.identityTask =
                            client.coroutineScope.launch { client.awaitReconnectTimeout() }
                    }
                    is RoomEvent.Reconnected -> {
                        client.enabled = true
                        client.pendingRecovery = false
                        client.identityTask?.cancel(null)
                        client.bitrate = 0
                        client.muted = false
                        client.log("实时语音 | 中继：重连回来了")
                        // The relay mic is switched back on only if micEnabled was already set
                        // before the drop.
                        if (client.micEnabled) {
                            client.setRelayMic(true)
                        }
                        client.applyRoleMode()
                        client.getAudioController().setFlag("room_connected", true)
                        client.resetVolumeJobs()
                        // After reconnecting, micCallback is told the current number of activeIds;
                        // a null callback is skipped.
                        var connObj = client.micCallback
                        if (connObj != null) {
                            connObj.invoke(client.activeIds.size)
                        }
                    }
                    is RoomEvent.Disconnected -> {
                        client.enabled = false
                        client.pendingRecovery = false
                        client.identityTask?.cancel(null)
                        client.frameCounter = 0
                        client.lastLiveSum = -1L
                        client.lastActivityMs = 0L
                        client.log("实时语音 | 中继：断开（${event.reason}）")

                        // Each cached pair is split into sink and track and detached. A failing
                        // removeSink is swallowed so the rest still get detached, and the map is
                        // cleared only after the loop.
                        var cache = client.trackPairs
                        for (pair in cache.values) {
                            val (sink, track) = pair
                            try {
                                track.removeSink(sink)
                            } catch (_: Throwable) {}
                        }
                        cache.clear()
                        client.connectionCache.clear()
                        client.resetMicState()
                        client.idleSinceMillis = 0L
                        client.delayedTasks.clear()
                        client.activeKeys = setOf()
                        client.pendingSet = setOf()
                        client.mode = 0
                        client.lastRecordTime = -1L
                        // reportLink gets modeRelay on connect and 0 here, matching mode being
                        // reset to 0.
                        client.reportLink(0)

                        // The callback fires with 0 only when there were active ids, so an already
                        // empty set gives no extra notification.
                        if (client.activeIds.isNotEmpty()) {
                            client.activeIds.clear()
                            client.micCallback?.invoke(0)
                        }

                        // Reconnect is scheduled last, after every field above has been reset.
                        client.scheduleReconnect()
                    }
                    is RoomEvent.ParticipantConnected -> {
                        val identity = RtcClient.participantIdentity(event.participant)
                        client.log("实时语音 | 中继：$identity 进房")
                    }
                    is RoomEvent.ParticipantDisconnected -> {
                        val identity = RtcClient.participantIdentity(event.participant)
                        // The departure is logged only when removePeer returns true.
                        if (client.removePeer(identity)) {
                            client.log("实时语音 | 中继：$identity 退房了")
                        }
                    }
                    is RoomEvent.TrackSubscribed -> {
                        val track = event.track
                        val id = RtcClient.participantIdentity(event.participant)
                        // For a leaf with a parentId, only tracks from the parent or a childIds
                        // member are kept. With parent "a" and children {"b"}, a track from "c" is
                        // unsubscribed and removed. With an empty parentId nothing is filtered.
                        if (client.role == "leaf" &&
                            client.parentId.isNotEmpty() &&
                            id != client.parentId &&
                            id !in client.childIds) {

                            try {
                                (event.publication as? RemoteTrackPublication)?.setSubscribed(false)
                            } catch (_: Throwable) {}
                            if (track is RemoteAudioTrack) {
                                client.removeRemoteTrack(track, id)
                            }
                            client.log("实时语音 | 中继：叶子退掉非树内的一路（$id）")
                            // Returning here skips addRemoteTrack and the remote_audio flag for
                            // the rejected track.
                            return
                        }
                        // Only RemoteAudioTrack instances are added and set the remote_audio flag;
                        // other track types pass through untouched.
                        val isAudio = track is RemoteAudioTrack
                        if (isAudio) {
                            client.addRemoteTrack(track as RemoteAudioTrack, id)
                        }
                        if (isAudio) {
                            client.getAudioController().setFlag("remote_audio", true)
                        }
                    }
                    is RoomEvent.TrackUnsubscribed -> {
                        val track = event.track
                        if (track is RemoteAudioTrack) {
                            val id = RtcClient.participantIdentity(event.participant)
                            client.removeRemoteTrack(track, id)
                        }
                    }
                    is RoomEvent.TrackStreamStateChanged -> {
                        // Only a change to PAUSED is logged; other stream states are ignored.
                        if (event.streamState == Track.StreamState.PAUSED) {
                            val sid = event.trackPublication.sid
                            client.log("实时语音 | 中继：$sid 停推了（对方关麦或没在采）")
                        }
                    }
                    is RoomEvent.ActiveSpeakersChanged -> {
                        // lastActivityMs moves only when someone is speaking, but an empty list is
                        // still logged as "[]".
                        if (event.speakers.isNotEmpty()) {
                            client.lastActivityMs = SystemClock.elapsedRealtime()
                        }
                        val list = event.speakers
                            .map { it.identity?.toString() ?: "?" }
                            .joinToString("，")
                        client.log("实时语音 | 中继：正在说话 [$list]")
                    }
                    is RoomEvent.TrackSubscriptionFailed -> {
                        val sid = event.sid
                        client.log("实时语音 | 中继：订阅失败（$sid）")
                    }
                    else -> {}
                }
            }
            1 -> {
                // The value is stored before the throw, so the ref holds the first emitted value.
                // The AbortException carries this collector so the abort can be matched to it.
                @Suppress("UNCHECKED_CAST")
                (target as Ref.ObjectRef<Any?>).element = value
                throw FlowAbort.AbortException(this)
            }
            else -> {
                // Null values are dropped; every other value is forwarded unchanged to the
                // downstream collector.
                if (value != null) {
                    @Suppress("UNCHECKED_CAST")
                    (target as FlowCollector<Any?>).emit(value)
                }
            }
        }
    }
}
