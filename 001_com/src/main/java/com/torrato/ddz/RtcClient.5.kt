package com.torrato.ddz

import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import io.livekit.android.room.track.LocalAudioTrack
import signal.SignalConnection
import java.util.concurrent.ConcurrentHashMap

class RtcClient(val context: Context) {
    @Volatile var headsetConnected = false
    var headsetWatcher: Any? = null
    @Volatile var roomReady = false
    @Volatile var onFrame: ((String) -> Unit)? = null
    @Volatile var peerJoined = false
    var localAudioTrack: LocalAudioTrack? = null
    var trackPublished = false
    @Volatile var lastSyncAt = 0L
    var onStatus: ((String) -> Unit)? = null
    var onClosed: (() -> Unit)? = null
    @Volatile var tokenPending = false

    /** Whether the local mic is on. */
    @Volatile var micOn = false
    var onLevel: ((String) -> Unit)? = null
    var connection: SignalConnection? = null
    var tokenAttempts = 0
    var watchdogScheduled = false
    @Volatile var deadlineAt = 0L
    @Volatile var lastStatsAt = 0L
    var lastEnterClickAt = 0L
    var monitorStarted = false
    var watchdogTask: ClientTask? = null
    var onLog: ((String) -> Unit)? = null
    var headsetCheckStarted = false
    var topologyApplied = false
    @Volatile var directReachable: Boolean? = null
    var closed = false
    @Volatile var lastFrameAt = 0L
    val sampleRate: Int
    val channels: Int
    @Volatile var transport = 0
    @Volatile var token: String = ""
    val diagnostics: Diagnostics
    @Volatile var connectState = 0
    var playerId: String = ""
    var roomId: String = ""
    val workHandler: Handler
    val peerStats: ConcurrentHashMap<String, Any>
    val peerLastSeen: ConcurrentHashMap<String, Any>
    @Volatile var lastError: String = ""
    var status: String = ""

    /** Relay role: "relay", "leaf" or "" when the room has no relay tree. */
    @Volatile var relayRole: String = ""

    /** The relay this leaf receives the mix from. */
    @Volatile var relayParent: String = ""
    @Volatile var relays: List<String> = emptyList()

    /** Streams a leaf receives: its parent first, then its siblings. */
    @Volatile var leafSources: List<String> = emptyList()

    /** Leaves whose own voice a relay leaves out of its mix. */
    @Volatile var relayKids: Set<String> = emptySet()
    val mainHandler: Handler

    /**
     * Rebuilds the relay tree from one topology map. Role, parent, sources and kids are derived
     * together, so a role change clears whatever fields the old role used.
     */
    fun applyTopology(map: Map<String, String?>) {
        val role = map["role"]
        val parent = map["parent"]
        val relayList = IdLists.parse(map["relays"])
        val oldRole = relayRole
        val oldParent = relayParent
        val oldSources = leafSources
        val oldKids = relayKids
        val trimmedRole = role?.trim() ?: ""
        // Any role other than "relay" or "leaf", including null, means no tree. Surrounding spaces
        // are ignored.
        relayRole = if (trimmedRole != "relay" && trimmedRole != "leaf") "" else trimmedRole
        // Only a leaf keeps a parent; relays and the no-tree case always store "".
        relayParent = if (relayRole == "leaf") parent?.trim() ?: "" else ""
        relays = relayList
        leafSources = if (relayRole == "leaf") {
            val me = ""
            val sources = ArrayList<String>()
            val trimmedParent = relayParent.trim()
            // A leaf with a blank parent receives nothing, even if siblings are listed.
            if (trimmedParent.isEmpty()) {
                emptyList()
            } else {
                sources.add(trimmedParent)
                for (sibling in IdLists.parse(map["sib"])) {
                    // The parent stays first and each sibling appears once, in first-seen order.
                    // If IdLists.parse yields [c, b, c, d] with parent b, the sources are [b, c,
                    // d].
                    if (sibling != trimmedParent && sibling != me && !sources.contains(sibling)) {
                        sources.add(sibling)
                    }
                }
                sources
            }
        } else {
            emptyList()
        }
        // Kids matter only to a relay; every other role gets an empty set.
        relayKids = if (relayRole == "relay") IdLists.parse(map["kids"]).toSet() else emptySet()
        // Logs only when a relay's skip list actually changes. A kids-only change does not reset
        // topologyApplied.
        if (oldKids != relayKids && relayRole == "relay") {
            val size = relayKids.size
            val kids = relayKids.joinToString("\u3001")
            log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u6df7\u97f3\u8df3\u8fc7\u540d\u5355\u66f4\u65b0 \u2192 "
                    + size + " \u4e2a\u53f6\u5b50\uff08" + (if (kids.length == 0) "\u65e0" else kids) + "\uff09")
        }
        // Any change to role, parent or sources marks the topology as not yet applied, so it gets
        // applied again.
        if (oldRole != relayRole || oldParent != relayParent || oldSources != leafSources) {
            topologyApplied = false
            val message = when (relayRole) {
                "relay" -> {
                    val joined = relayList.joinToString("\u3001")
                    val shown = if (joined.length == 0) "?" else joined
                    val size = relayKids.size
                    "\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u6211\u88ab\u9009\u4e3a**\u6df7\u97f3\u4e2d\u7ee7**\uff08\u672c\u623f\u4e2d\u7ee7 " +
                            shown +
                            "\uff09\u2014\u2014\u522b\u4eba\u7684\u58f0\u97f3\u7531\u6211\u6df7\u6210\u4e00\u8def\u53d1\u4e0b\u53bb\uff1b**\u8df3\u8fc7\u6211\u7684 " +
                            size +
                            " \u4e2a\u53f6\u5b50**\uff08\u4ed6\u4eec\u81ea\u5df1\u90a3\u4efd\u4e0d\u6df7\uff0c\u514d\u5f97\u56de\u58f0\uff09"
                }
                "leaf" -> {
                    val joined = leafSources.joinToString("\u3001")
                    "\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u6211\u662f\u53f6\u5b50\uff0c\u6536 " +
                            (if (joined.length == 0) relayParent else joined) +
                            " \u8fd9\u51e0\u8def\uff08\u7236\u7684\u6df7\u97f3 + \u5144\u5f1f\u539f\u58f0\uff1b**\u6211\u81ea\u5df1\u7684\u58f0\u97f3\u4e0d\u5728\u91cc\u9762**\uff09"
                }
                else -> "\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u672c\u623f\u6ca1\u5efa\u6811\uff0c\u7167\u65e7\u4ece\u670d\u52a1\u5668\u76f4\u63a5\u6536\u6bcf\u4e00\u8def"
            }
            log(message)
        }
    }

    /** Called when the user taps "enter room": prepares the audio route before the page switch. */
    fun onEnterRoomClicked() {
        val error = runCatching {
            // Uses uptime, so the 2-second gate is unaffected by wall-clock changes.
            val now = SystemClock.uptimeMillis()
            // Ignore repeated taps within 2 seconds.
            if (now - lastEnterClickAt >= 2000L) {
                lastEnterClickAt = now
                cancelQuietWindow("\u70b9\u4e86\u8fdb\u623f")
                // Runs before the headset check, so an attached headset's route is applied after
                // the speaker preset.
                presetSpeaker()
                if (isHeadsetAttached()) {
                    // The headset check starts at most once; join shares this flag.
                    if (!headsetCheckStarted) {
                        headsetCheckStarted = true
                        checkHeadset()
                    }
                    routeToHeadset()
                }
                val announcer = AnnouncerHolder.announcer
                // The announcer is asked to yield only when it exists and is neither speaking nor
                // holding pending text.
                val message = if (announcer == null) {
                    "\u5b9e\u65f6\u8bed\u97f3 | \u70b9\u4e86\u8fdb\u623f\uff0c\u4f46\u64ad\u62a5\u5668\u8fd8\u6ca1\u5efa\u597d \u2014\u2014 \u53ea\u9884\u7f6e\u8bbe\u5907\uff0c\u8fd9\u6b21\u4e0d\u8ba9\u4f4d"
                } else if (announcer.state.speaking || announcer.state.pendingText.length > 0) {
                    "\u5b9e\u65f6\u8bed\u97f3 | \u70b9\u8fdb\u623f\u65f6\u8bfb\u5c4f\u6b63\u5728\u64ad\u62a5 \u2014\u2014 \u4e0d\u8ba9\u4f4d\u3001\u4e0d\u6253\u65ad\uff0c\u7b49\u5b83\u5ff5\u5b8c"
                } else {
                    announcer.yieldAudio()
                    "\u5b9e\u65f6\u8bed\u97f3 | \u70b9\u8fdb\u623f\u90a3\u4e00\u523b\u5148\u628a\u58f0\u97f3\u8ba9\u4e00\u8ba9\uff08580ms\uff09\uff0c\u6362\u9875\u8fd9\u4e00\u79d2\u91cc\u628a\u97f3\u9891\u901a\u8def\u5207\u597d"
                }
                log(message)
            }
        }.exceptionOrNull()
        // Failures here are only logged; the tap never throws to the caller.
        if (error != null) {
            log("\u5b9e\u65f6\u8bed\u97f3 | \u8fdb\u623f\u524d\u51c6\u5907\u97f3\u9891\u5931\u8d25\uff08\u4e0d\u5f71\u54cd\u51fa\u58f0\uff09\uff1a" + error)
        }
    }

    fun join(rid: String, pid: String) {
        val currentTransport = transport
        log("\u5b9e\u65f6\u8bed\u97f3 | join rid=" + rid + " pid=" + pid + "\uff5ctransport=" + currentTransport + " sfu=false")
        // Started on every join, including the same-room short-circuit below.
        Thread(AudioChainRunnable(context, "\u8fdb\u623f\u524d\u5bf9\u8d26", 0), "audio-chain").start()
        // Same room and player: only resend sync (and token when not yet connected).
        if (roomId == rid && playerId == pid) {
            log("\u5b9e\u65f6\u8bed\u97f3 | join \u77ed\u8def\uff1a\u540c\u4e00\u95f4\u623f\uff0c\u53ea\u8865 sync\uff08transport=" +
                    transport + " micLocal=" + micOn + "\uff09")
            lastSyncAt = SystemClock.elapsedRealtime()
            emitEvent("sync")
            if (micOn) {
                emitEvent("state", linkedMapOf("on" to "1"))
            }
            // Transport 0 is the value a full join resets to. A token is re-requested only while
            // it is still 0, and the attempt count restarts.
            if (transport == 0) {
                emitEvent("token")
                tokenAttempts = 0
                scheduleTimeout(rid, pid)
            }
            return
        }
        // The old room is left only when a non-empty room or player differs. The first join after
        // creation skips this.
        if (roomId.length > 0 && roomId != rid || playerId.length > 0 && playerId != pid) {
            leaveRoom()
        }
        roomId = rid
        playerId = pid
        // Per-room state is reset before sync and token are sent, so replies for the new room
        // start from a clean state.
        roomReady = false
        cancelQuietWindow("\u8fdb\u623f " + rid)
        peerJoined = false
        micOn = false
        transport = 0
        token = ""
        // Null means reachability is not known yet for this room.
        directReachable = null
        tokenAttempts = 0
        tokenPending = false
        // Long.MAX_VALUE holds the deadline at "none" until scheduleTimeout runs at the end of
        // join.
        deadlineAt = Long.MAX_VALUE
        log("\u5b9e\u65f6\u8bed\u97f3 | \u8fdb\u623f " + rid + "\uff0c\u6211\u662f " + pid)
        log("\u5b9e\u65f6\u8bed\u97f3 | join \u8d70\u5b8c\u6574\u6d41\u7a0b\uff1a\u51c6\u5907\u8d77\u8bed\u97f3\u94fe\u8def\uff08rid=" + rid + "\uff09")
        log("\u5b9e\u65f6\u8bed\u97f3 | join \u6ca1\u6709\u8d70 SFU\uff08SfuVoice.enabled=false\uff09")
        emitEvent("sync")
        emitEvent("token")
        // The monitor starts once per client. Peer stats and timestamps are cleared only on that
        // first start, not per room.
        if (!monitorStarted) {
            monitorStarted = true
            peerStats.clear()
            peerLastSeen.clear()
            lastFrameAt = 0L
            lastStatsAt = 0L
            startMonitor()
        }
        // Watch headset changes once.
        if (headsetWatcher == null) {
            // Initial headset state is read before the watcher is registered.
            headsetConnected = isHeadsetAttached()
            val error = runCatching {
                val manager = context.getSystemService("audio") as? AudioManager
                if (manager != null) {
                    val watcher: Any
                    // API 23 and later use an audio device callback; older levels listen for the
                    // headset plug broadcast.
                    if (Build.VERSION.SDK_INT >= 23) {
                        val deviceCallback = HeadsetDeviceCallback(0, this)
                        watcher = deviceCallback
                        AudioCompat.registerDeviceCallback(manager, deviceCallback)
                    } else {
                        val plugReceiver = HeadsetPlugReceiver(0, this)
                        watcher = plugReceiver
                        context.registerReceiver(plugReceiver, IntentFilter("android.intent.action.HEADSET_PLUG"))
                    }
                    headsetWatcher = watcher
                }
            }.exceptionOrNull()
            // A failed watcher registration is logged and join continues.
            if (error != null) {
                log("\u5b9e\u65f6\u8bed\u97f3 | \u8033\u673a\u76ef\u68a2\u6ca1\u6302\u4e0a\uff08\u4e0d\u5f71\u54cd\u51fa\u58f0\uff09\uff1a" + error)
            }
            if (!headsetCheckStarted) {
                headsetCheckStarted = true
                checkHeadset()
            }
            log("\u5b9e\u65f6\u8bed\u97f3 | \u8033\u673a\u72b6\u6001\uff1d" + (if (headsetConnected) "\u5728" else "\u4e0d\u5728"))
        }
        val controller = getAudioController()
        // Cleared on every join so the route is re-applied for the new room.
        controller.routeApplied = false
        controller.routeAttempts = 0
        // Register the speaker watchers (noisy audio, bluetooth changes) once.
        if (!controller.watching) {
            // Set before registering, so a failed registration is not retried on later joins.
            controller.watching = true
            val error = runCatching {
                val noisyReceiver = RouteReceiver(controller, 1)
                val bluetoothReceiver = RouteReceiver(controller, 0)
                controller.noisyReceiver = noisyReceiver
                controller.bluetoothReceiver = bluetoothReceiver
                val noisyFilter = IntentFilter("android.media.AUDIO_BECOMING_NOISY")
                val sdk = Build.VERSION.SDK_INT
                val noisyContext = controller.context
                // From API 33 registration goes through ReceiverCompat; earlier levels use the
                // plain registerReceiver.
                if (sdk >= 33) {
                    ReceiverCompat.register(noisyContext, noisyReceiver, noisyFilter)
                } else {
                    noisyContext.registerReceiver(noisyReceiver, noisyFilter)
                }
                val bluetoothFilter = IntentFilter()
                bluetoothFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED")
                bluetoothFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED")
                bluetoothFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED")
                val bluetoothContext = controller.context
                if (sdk >= 33) {
                    ReceiverCompat.register(bluetoothContext, bluetoothReceiver, bluetoothFilter)
                } else {
                    bluetoothContext.registerReceiver(bluetoothReceiver, bluetoothFilter)
                }
                controller.applyRoute()
            }.exceptionOrNull()
            val logSink = controller.logSink
            if (error != null) {
                logSink("\u5b9e\u65f6\u8bed\u97f3 | \u626c\u58f0\u5668\uff1a\u5e7f\u64ad\u6ca1\u6302\u4e0a\uff08\u4e0d\u5f71\u54cd\u51fa\u58f0\uff09\uff1a" + error)
            }
            logSink("\u5b9e\u65f6\u8bed\u97f3 | \u626c\u58f0\u5668\uff1a\u770b\u5b88\u6302\u4e0a\u4e86\uff08\u62d4\u8033\u673a / \u84dd\u7259\u53d8\u52a8 / \u8bbe\u5907\u88ab\u6362\u6389\u90fd\u4f1a\u91cd\u8bbe\uff09\uff5c" +
                    controller.describeRoute() + (if (controller.huaweiQuirk)
                "\uff5c\u534e\u4e3a\u7279\u4f8b\uff1a\u5a92\u4f53\u901a\u9053\u4e0b\u4e5f\u8bbe\uff0c\u4e0d\u7b49\u901a\u8bdd\u6a21\u5f0f"
            else ""))
            val handler = controller.handler
            val routeCheck = controller.routeCheck
            // Removing first keeps a single pending route check, which runs 700 ms after the
            // watchers are registered.
            handler.removeCallbacks(routeCheck)
            handler.postDelayed(routeCheck, 700L)
        }
        getAudioController().syncRoute()
        // The watchdog is posted once per client, 3 seconds after the first full join.
        if (!watchdogScheduled) {
            watchdogScheduled = true
            mainHandler.postDelayed(ClientTask(this, 2), 3000L)
        }
        // Runs on both join paths, so each join gets its own timeout for this room and player.
        scheduleTimeout(rid, pid)
    }
}
