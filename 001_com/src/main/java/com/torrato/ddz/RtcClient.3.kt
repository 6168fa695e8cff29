package com.torrato.ddz

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.SystemClock
import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job

// 实时语音客户端：中继混音与直连两种拓扑下的音频路由
class RtcClient(
    val context: Context,
    val relayMode: Int,
    val directMode: Int,
    val injectCallback: MixInjectCallback,
    val mixQueue: MixQueue,
    val handler: Handler,
    val createdAt: Long,
) {
    var relayTrack: LocalAudioTrack? = null
    var iceStallCount: Int = 0
    var parentStallCount: Int = 0
    @Volatile var roomName: String = ""
    @Volatile var joining: Boolean = false
    var muted: Boolean = false
    // 已挂上混入回调的麦克风轨
    var hookedMicTrack: LocalAudioTrack? = null
    var joined: Boolean = false
    // 最近一次有人说话的时间（elapsedRealtime）
    var lastTalkAt: Long = 0L
    var mixedFrames: Long = 0L
    @Volatile var released: Boolean = false
    var onReconnect: (() -> Unit)? = null
    @Volatile var closing: Boolean = false
    @Volatile var meshMode: Boolean = false
    var onStateChange: ((String) -> Unit)? = null
    var mixStartedAt: Long = 0L
    var mixJob: Job? = null
    var mixer: AudioMixer? = null
    var lastStatsAt: Long = 0L
    @Volatile var room: Room? = null
    var onLog: ((String) -> Unit)? = null
    var mixerPrimed: Boolean = false
    @Volatile var mode: Int = 0
    @Volatile var token: String = ""
    var myId: String = ""
    val roster = CopyOnWriteArrayList<RosterEntry>()
    // 当前确实收得到声音的人
    val live: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    // 每个人累计收到的字节数
    val rxBytes = ConcurrentHashMap<String, Long>()
    @Volatile var lastState: String = ""
    // 每个人当前挂上的音轨
    val attached = ConcurrentHashMap<String, Pair<Any, RemoteAudioTrack>>()
    @Volatile var role: String = ""                  // "relay" | "leaf" | ...
    @Volatile var parentId: String = ""
    @Volatile var children: List<String> = emptyList()
    @Volatile var parentIds: List<String> = emptyList()
    var mixSeq: Long = 0L
    @Volatile var reconnecting: Boolean = false
    val peerStates = HashMap<String, Int>()
    var missingSubs: Set<String> = emptySet()
    var lastParentBytes: Long = 0L
    var lastLiveBytes: Long = 0L
    val dialRetries = ConcurrentHashMap<String, Int>()
    val dialCooldownUntil = ConcurrentHashMap<String, Long>()
    val peerConnections = ConcurrentHashMap<String, Any>()

    /**
     * Any exception while reading the audio mode yields "?". A null AudioManager falls to the else
     * branch and prints its mode as null.
     */
    fun audioModeLabel(): String {
        val result = runCatching {
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            when (manager?.mode) {
                AudioManager.MODE_NORMAL -> "normal"
                AudioManager.MODE_IN_COMMUNICATION -> "in_communication"
                AudioManager.MODE_IN_CALL -> "in_call\uff08\u5bf9\u65b9\u5728\u6253\u7535\u8bdd\uff0c\u4e0d\u662f\u6211\u4eec\uff09"
                AudioManager.MODE_RINGTONE -> "ringtone"
                else -> "\u5176\u4ed6(" + manager?.mode + ")"
            }
        }
        return result.getOrElse { "?" }
    }

    /**
     * Mixer state is always reset, even with no mixer. The mic callback is only restored when a
     * mixer was actually attached.
     */
    fun detachMixer() {
        mixJob?.cancel(null)
        mixJob = null
        val hadMixer = mixer != null
        mixer = null
        relayTrack = null
        // This must be cleared before attachMicInjector runs below, otherwise its same-track check
        // would skip re-hooking the mic track.
        hookedMicTrack = null
        mixQueue.chunks.clear()
        mixStartedAt = 0L
        mixerPrimed = false
        mixSeq = -1L
        mixedFrames = 0L
        clearWatchdog()
        if (!hadMixer) {
            return
        }
        runCatching {
            val track = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
            val callback: AudioBufferCallback =
                if (AudioSourceSettings.source() != "mic") injectCallback else PlainMicCallback()
            track?.setAudioBufferCallback(callback)
            if (AudioSourceSettings.source() != "mic") {
                attachMicInjector()
            }
        }.exceptionOrNull()?.let { e ->
            log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u5378\u6df7\u97f3\u5668\u5931\u8d25\uff08\u65e0\u788d\uff0c\u91cd\u542f\u8fdb\u7a0b\u5373\u6062\u590d\uff09\uff1a"
                    + e)
        }
        log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u4e0d\u518d\u5f53\u6df7\u97f3\u4e2d\u7ee7\uff08\u6df7\u97f3\u5668\u5df2\u5378\uff09")
    }

    /**
     * Hooks the mix-in callback only in relay mode with a room, for a non-relay role and a
     * non-"mic" source. It is idempotent per track, and hookedMicTrack is set only on success, so
     * a failed hook is retried on the next call.
     */
    fun attachMicInjector() {
        if (mode == relayMode && room != null) {
            if (role == "relay") {
                return
            }
            if (AudioSourceSettings.source() == "mic") {
                return
            }
            val track = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
                ?: return
            if (track === hookedMicTrack) {
                return
            }
            runCatching {
                track.setAudioBufferCallback(injectCallback)
            }.onSuccess {
                hookedMicTrack = track
                log("\u5b9e\u65f6\u8bed\u97f3 | \u5185\u5f55\uff1a\u6df7\u5165\u56de\u8c03\u6302\u4e0a\u9ea6\u8f68\uff08\u97f3\u6e90="
                        + AudioSourceSettings.source() + "\uff09")
            }.onFailure { e ->
                log("\u5b9e\u65f6\u8bed\u97f3 | \u5185\u5f55\uff1a\u6302\u6df7\u5165\u56de\u8c03\u5931\u8d25\uff1a"
                        + e)
            }
        }
    }

    // 对账：按当前拓扑补订阅、补挂音轨、检查 ICE 与上游，直连模式下补拨
    fun reconcileRoutes() {
        if (mode == relayMode) {
            if (joined && myId.isNotEmpty()) {
                val currentRoom = room ?: return
                // Start from everyone else marked talking. A leaf narrows this below.
                var wanted: Set<String> = roster.filter { it.talking && it.id != myId }.map { it.id }.toSet()
                if (role == "leaf") {
                    val parent = parentId
                    wanted = if (parent.isEmpty()) {
                        emptySet()
                    } else {
                        val candidateParents = parentIds.toSet()
                        // A leaf always wants its parent, even if silent. Other candidate parents
                        // are wanted only while talking. With no candidate list, the parent alone
                        // is the pool.
                        val pool = if (candidateParents.isEmpty()) setOf(parent) else candidateParents
                        pool.filter { it == parent || wanted.contains(it) }.toSet()
                    }
                }
                val present = HashSet<String>()
                for (identity in currentRoom.remoteParticipants.keys) {
                    present.add(identity.value)
                }
                // Wanted but silent peers split in two: absent ones are not in the room, and
                // unsubscribed ones are in the room but carry no audio to us.
                val notLive = wanted.filter { !live.contains(it) }.toSet()
                val absent = notLive.filter { !present.contains(it) }.toSet()
                val unsubscribed = notLive.filter { present.contains(it) }.toSet()
                if (unsubscribed.isNotEmpty()) {
                    for ((identity, participant) in currentRoom.remoteParticipants) {
                        val id = identity.value
                        if (unsubscribed.contains(id)) {
                            for (publication in participant.trackPublications.values) {
                                val remote = publication as? RemoteTrackPublication
                                // Only publications with no track and no subscription are asked to
                                // subscribe. Failures are ignored and retried next tick.
                                if (remote == null || remote.track != null || remote.subscribed) {
                                    continue
                                }
                                runCatching { remote.setSubscribed(true) }
                            }
                        }
                    }
                    // Logs only when the set of missing subscriptions changes, not on every tick.
                    if (missingSubs != unsubscribed) {
                        missingSubs = unsubscribed
                        log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a"
                                + unsubscribed.sorted().joinToString("\u3001")
                                + " \u4eba\u5728\u5c4b\u91cc\u3001\u6211\u6ca1\u8ba2\u4e0a \u2014\u2014 \u8865\u8ba2\u4e00\u6b21")
                    }
                } else if (missingSubs.isNotEmpty()) {
                    missingSubs = emptySet()
                }
                var reattached = 0
                for ((identity, participant) in currentRoom.remoteParticipants) {
                    val id = identity.value
                    if (wanted.contains(id)) {
                        for (publication in participant.trackPublications.values) {
                            val remote = publication as? RemoteTrackPublication
                            if (remote == null || !remote.subscribed) {
                                continue
                            }
                            val track = remote.track as? RemoteAudioTrack ?: continue
                            // This is a reference comparison, so a peer who republished a new
                            // track object gets reattached.
                            if (attached[id]?.second !== track) {
                                attachRemoteTrack(track, id)
                                reattached++
                            }
                        }
                    }
                }
                if (reattached > 0) {
                    log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u8865\u6302 " + reattached
                            + " \u8def\u97f3\u9891\uff08\u6709\u4eba\u6362\u4e86\u8f68\uff0c\u6df7\u97f3\u4e0d\u4f1a\u5c11\u4eba\uff09")
                }
                // The relay role skips the frozen-audio check.
                if (role != "relay") {
                    var total = 0L
                    for (id in live) {
                        total += rxBytes[id] ?: 0L
                    }
                    // lastTalkAt of 0 means nobody has talked yet. "Recent" means within 2500 ms
                    // on elapsedRealtime.
                    val recentTalk = lastTalkAt != 0L && SystemClock.elapsedRealtime() - lastTalkAt < 2500L
                    // 有人在说话，但收到的总字节数没有增长
                    val frozen = total > 0L && total == lastLiveBytes
                    if (joined) {
                        if (live.isNotEmpty() && recentTalk && frozen) {
                            // Three consecutive frozen ticks trigger recovery, and the counter
                            // then restarts from 0. Recovery runs on its own thread so this tick
                            // is not blocked.
                            if (++iceStallCount >= 3) {
                                iceStallCount = 0
                                val reason = "\u5c4b\u91cc " + live.size +
                                        " \u4eba\u5728\u8bf4\uff0c\u6211\u8fd9 6 \u79d2\u4e00\u5e27\u6ca1\u6536\u5230"
                                log("\u5b9e\u65f6\u8bed\u97f3 | ICE \u91cd\u8fde\uff1a" + reason)
                                Thread({ recoverIce(reason) }, "ice-recover").start()
                            }
                        } else {
                            iceStallCount = 0
                        }
                    } else {
                        iceStallCount = 0
                    }
                    // Updated every tick, so "frozen" always compares against the previous tick
                    // only.
                    lastLiveBytes = total
                }
                trackStableSpeakers("\u4e2d\u7ee7\uff1a\u4ed6\u4eec\u4e0d\u5728\u6211\u8fd9\u6761\u4e2d\u7ee7\u4e0a\uff08\u8d70\u4e86\u76f4\u8fde\u6216\u6ca1\u8fde\u4e0a\u4e2d\u7ee7\uff09",
                        absent)
                if (role == "leaf" && parentId.isNotEmpty()) {
                    val parentBytes = rxBytes[parentId] ?: 0L
                    // Any byte change from a live parent clears the stall count. Otherwise three
                    // ticks in a row report "stalled".
                    if (live.contains(parentId) && parentBytes != lastParentBytes) {
                        parentStallCount = 0
                        lastParentBytes = parentBytes
                    } else if (++parentStallCount >= 3) {
                        parentStallCount = 0
                        // -1 can never equal a byte total, so the next tick with a live parent
                        // resets the count instead of counting it as still frozen.
                        lastParentBytes = -1L
                        log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u7236 " + parentId
                                + " \u7684\u58f0\u97f3\u8fde\u7eed 3 \u4e2a\u5bf9\u8d26 tick \u6ca1\u5230\uff08live="
                                + live.contains(parentId)
                                + "\uff09\u2014\u2014 \u8bf7\u670d\u52a1\u5668\u6362\u4e2a\u4eba\u6df7\uff08stalled\uff09")
                        reportTopoFailure("stalled")
                    }
                } else {
                    parentStallCount = 0
                    lastParentBytes = -1L
                }
            }
        } else if (mode == directMode && myId.isNotEmpty()) {
            // Mesh mode wants everyone in the room. Otherwise only people who are talking are
            // wanted.
            val candidates = if (meshMode) {
                roster.filter { it.inRoom }
            } else {
                roster.filter { it.inRoom && it.talking }
            }
            var wanted: Set<String> = candidates.map { it.id }.filter { it != myId }.toSet()
            if (role == "leaf") {
                val parent = parentId
                wanted = if (parent.isEmpty()) {
                    emptySet()
                } else {
                    val candidateParents = parentIds.toSet()
                    val pool = if (candidateParents.isEmpty()) setOf(parent) else candidateParents
                    pool.filter { it == parent || wanted.contains(it) }.toSet()
                }
            }
            val missing = trackStableSpeakers("\u76f4\u8fde\uff1a\u8be5\u5efa\u7684\u76f4\u8fde\u6ca1\u5efa\u8d77\u6765",
                    wanted.filter { !live.contains(it) }.toSet())
            // 不再需要连的人，重拨计数与冷却一并清掉
            dialRetries.keys.removeAll { it !in wanted }
            dialCooldownUntil.keys.removeAll { it !in wanted }
            if (missing.isNotEmpty()) {
                // Cooldowns are stored on uptimeMillis, so they must be compared on that same
                // clock.
                val now = SystemClock.uptimeMillis()
                for (id in missing) {
                    // A peer with no cooldown entry compares against 0 and is dialed at once.
                    if (now >= (dialCooldownUntil[id] ?: 0L)) {
                        // This only changes the log line. Whether to dial is decided by shouldDial
                        // alone.
                        val failed = peerStates[id] == 3
                        // 双方都在拨时，由 id 较小的一方发起
                        val shouldDial = !(meshMode && myId.compareTo(id) >= 0)
                        if (failed) {
                            log("\u5b9e\u65f6\u8bed\u97f3 | " + id + " "
                                    + (if (peerConnections[id] != null)
                                        "\u8fde\u63a5\u5728\u3001\u97f3\u8f68\u4e00\u76f4\u6ca1\u4e0a\u6765"
                                    else "\u8fde\u8fde\u63a5\u90fd\u6ca1\u5efa\u8d77\u6765")
                                    + (if (shouldDial) " \u2192 \u91cd\u62e8\u4e00\u6b21"
                                    else " \u2192 \u8be5\u7531\u5bf9\u9762\u62e8\uff0c\u6211\u5148\u7b49\u7740"))
                        }
                        if (shouldDial) {
                            dialPeer(id, true)
                            // An attempt is counted only if the peer is still not live after
                            // dialing.
                            if (!live.contains(id)) {
                                val attempts = (dialRetries[id] ?: 0) + 1
                                // Example: attempts 1–4 are stored. On the 5th, the count resets
                                // to 0 and dialing pauses until now + 30000 ms. The continue skips
                                // storing 5.
                                if (attempts >= 5) {
                                    dialRetries[id] = 0
                                    dialCooldownUntil[id] = 30000L + now
                                    log("\u5b9e\u65f6\u8bed\u97f3 | " + id
                                            + " \u8fde\u62e8 5 \u8f6e\u90fd\u6ca1\u6210 \u2014\u2014 \u964d\u5230 30 \u79d2\u4e00\u8f6e")
                                    continue
                                }
                                dialRetries[id] = attempts
                            }
                        }
                    }
                }
            }
        }
    }
}
