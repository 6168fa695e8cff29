package com.torrato.ddz

import android.content.BroadcastReceiver
import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.AudioTrackSink
import org.webrtc.AudioTrack
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule
import rtc.RtcSession

// Real-time voice: direct peer links and the relay room, mic capture and call audio routing.
class RtcClient {

    @Volatile
    @JvmField
    var headsetConnected: Boolean

    @JvmField
    var publishedTrack: LocalAudioTrack?

    // AudioDeviceCallback or BroadcastReceiver watching headset changes.
    @JvmField
    var audioDeviceListener: Any?

    @Volatile
    @JvmField
    var closed: Boolean

    @JvmField
    var peerConnectionFactory: PeerConnectionFactory?

    @Volatile
    @JvmField
    var micArmed: Boolean

    // Set once the system refuses call-volume writes.
    @Volatile
    @JvmField
    var volumeLocked: Boolean

    @JvmField
    var volumeOkStreak: Int

    @Volatile
    @JvmField
    var micMuteRequested: Boolean

    @JvmField
    var audioRecord: AudioRecord?

    @JvmField
    var micTrack: LocalAudioTrack?

    @JvmField
    var trackReady: Boolean

    @JvmField
    var pendingTimeout: TaskRunnable?

    @Volatile
    @JvmField
    var relayActive: Boolean

    @JvmField
    var volumeFailStreak: Int

    @Volatile
    @JvmField
    var headsetOverride: Boolean?

    @JvmField
    var micCallback: ((Int) -> Unit)?

    @Volatile
    @JvmField
    var recording: Boolean

    @Volatile
    @JvmField
    var voiceStarted: Boolean

    @Volatile
    @JvmField
    var relayPending: Boolean

    @Volatile
    @JvmField
    var micOn: Boolean

    @JvmField
    var onEvent: ((Any?) -> Unit)?

    @JvmField
    var sessionCounter: Int

    @JvmField
    var routeWatching: Boolean

    @Volatile
    @JvmField
    var routeReleaseDeadline: Long

    @JvmField
    var levelSink: LocalLevelSink?

    @JvmField
    var relayConnected: Boolean

    @Volatile
    @JvmField
    var lastPingAt: Long

    @JvmField
    var publishState: PublishState?

    @JvmField
    var localAudioTrack: AudioTrack?

    @Volatile
    @JvmField
    var speakerOverride: Boolean?

    @Volatile
    @JvmField
    var micMuted: Boolean

    @Volatile
    @JvmField
    var joinTime: Long

    @JvmField
    var routeController: RouteController?

    @Volatile
    @JvmField
    var room: Room?

    @JvmField
    var headsetCheck: CheckTask?

    @JvmField
    var audioDeviceModule: JavaAudioDeviceModule?

    @JvmField
    var routeCheck: CheckTask?

    @JvmField
    var autoRoute: Boolean

    @JvmField
    var headsetWatching: Boolean

    @JvmField
    var rtcSession: RtcSession?

    @JvmField
    var relayJoined: Boolean

    @Volatile
    @JvmField
    var lastLocalVoiceAt: Long

    @Volatile
    @JvmField
    var relayAllowed: Boolean?

    @JvmField
    var logSink: ((String) -> Unit)?

    @JvmField
    var lastFrameAt: Long

    @Volatile
    @JvmField
    var peerBytesTotal: Long

    @JvmField
    val context: Context

    @JvmField
    val modeRelay: Int

    @JvmField
    val modeDirect: Int

    @Volatile
    @JvmField
    var mode: Int

    @Volatile
    @JvmField
    var modeNote: String

    @Volatile
    @JvmField
    var roomState: Int

    @JvmField
    val timeoutMs: Long

    @Volatile
    @JvmField
    var token: String

    @JvmField
    var localPid: String

    @JvmField
    var roomId: String

    @JvmField
    val listeners: CopyOnWriteArrayList<Any>

    @JvmField
    val activeIds: ConcurrentHashMap.KeySetView<String, Boolean>

    @JvmField
    val mainHandler: Handler

    @JvmField
    val workerHandler: Handler

    @JvmField
    val peerBytes: ConcurrentHashMap<String, Long>

    @Volatile
    @JvmField
    var statusText: String

    @JvmField
    var roomName: String

    @JvmField
    var sessionId: String

    @JvmField
    var pendingRoom: String

    @JvmField
    val trackPairs: ConcurrentHashMap<String, Pair<AudioTrackSink, RemoteAudioTrack>>

    @Volatile
    @JvmField
    var transport: String

    @Volatile
    @JvmField
    var transportReason: String

    @Volatile
    @JvmField
    var candidates: List<String>

    @Volatile
    @JvmField
    var childIds: List<String>

    @Volatile
    @JvmField
    var pendingSet: Set<String>

    @Volatile
    @JvmField
    var effectIndex: Int

    @JvmField
    val mixer: AudioMixer

    @JvmField
    var pcmBuffer: ShortArray

    @Volatile
    @JvmField
    var resyncPending: Boolean

    @JvmField
    var lastSendAt: Long

    @Volatile
    @JvmField
    var idle: Boolean

    // Remote pid -> uptime of its last audible frame.
    @JvmField
    val lastSeenMs: ConcurrentHashMap<String, Long>

    @JvmField
    val shortDelayMs: Long

    @JvmField
    val activeWindowMs: Long

    @JvmField
    val delayedTasks: HashMap<Any, Any?>

    @JvmField
    var activePeers: Set<String>

    @JvmField
    var knownPeers: Set<String>

    @JvmField
    val exitHandler: Handler

    @JvmField
    val lazyLogger: Lazy<AudioController>

    @JvmField
    val watchHandler: Handler

    // Device types that count as a headset.
    @JvmField
    val allowedTypes: Set<Int>

    @Volatile
    @JvmField
    var routeTag: String

    @JvmField
    val volumeFailLimit: Int

    @JvmField
    val volumeOkLimit: Int

    @Volatile
    @JvmField
    var expectedMode: Int

    @Volatile
    @JvmField
    var directMode: Int

    // Call volume saved before routing; -1 when nothing to restore.
    @Volatile
    @JvmField
    var commVolumeSnapshot: Int

    @JvmField
    val connections: ConcurrentHashMap<String, Any>

    @JvmField
    val queuedIds: ConcurrentHashMap.KeySetView<String, Boolean>

    fun startDirectVoice(reason: String) {
        voiceStarted = true
        val track = localAudioTrack
        if (track != null) {
            // The track carries audio only while the mic is on and not muted.
            runCatching { track.setEnabled(micOn && !micMuted) }
        }
        // levelSink stays null when addSink fails, so the next start tries to attach again.
        if (track != null && levelSink == null) {
            val sink = LocalLevelSink(this)
            runCatching { track.addSink(sink) }
                .onSuccess { levelSink = sink }
                .onFailure {
                    log("\u5b9e\u65f6\u8bed\u97f3 | \u76f4\u8fde\uff1a\u6302\u672c\u673a\u7535\u5e73\u76d1\u542c\u5931\u8d25\uff08\u4e0d\u5f71\u54cd\u8bf4\uff09\uff1a$it")
                }
        }
        ensureTrackSent()
        for (pid in connections.keys.toList()) {
            // Each peer is renegotiated on its own, so one failure does not stop the others.
            runCatching { renegotiate(pid, true) }
        }
        val mic = if (micOn) "\u5f00" else "\u5173"
        val size = connections.size
        log("\u5b9e\u65f6\u8bed\u97f3 | \u76f4\u8fde\u5f00\u59cb\u53d1\u58f0\uff08$reason\uff1b\u9ea6=$mic\uff0c$size \u6761\u8fde\u63a5\uff09")
    }

    fun setMicMuted(on: Boolean) {
        // A repeated unmute request is always dropped. A repeated mute is dropped only within
        // shortDelayMs of the last send, so a mute asked again later goes out again.
        if (on == micMuteRequested) {
            val 现 = SystemClock.uptimeMillis()
            if (!on || 现 - joinTime < shortDelayMs) return
        }
        micMuteRequested = on
        // joinTime here is the time of the last speak event sent, which the repeat check above
        // measures against.
        joinTime = SystemClock.uptimeMillis()
        sendEventTo(
            this,
            "speak",
            linkedMapOf(
                "on" to if (on) "1" else "0",
            ), 4
        )
    }

    fun leaveRoom() {
        // closed is set first so scheduleRetry refuses new retry threads while teardown runs.
        closed = true
        if (peerConnectionFactory != null) {
            stopRecording("\u9000\u623f")
        }
        // With no room id, no direct links and no relay room, only the quiet window and the
        // controller release run.
        if (roomId.isEmpty() && connections.isEmpty() && room == null) {
            startQuietWindow()
            audioController().release("\u9000\u623f\uff08\u672c\u6765\u5c31\u6ca1\u6709\u8fde\u63a5\uff09")
            return
        }
        log("\u5b9e\u65f6\u8bed\u97f3 | \u9000\u623f\uff0c\u6536\u6389 " + connections.size + " \u6761\u76f4\u8fde"
                + (if (room != null) " + \u4e2d\u7ee7" else ""))
        reset()
        audioController().release("\u9000\u623f")
        val ctx = context
        headsetWatching = false
        watchHandler.removeCallbacksAndMessages(null)
        val check = routeCheck
        if (check != null) {
            mainHandler.removeCallbacks(check)
        }
        routeCheck = null
        // The field is cleared before unregistering, so a failed unregister never leaves a stale
        // listener behind. The failure is swallowed.
        val listener = audioDeviceListener
        if (listener != null) {
            audioDeviceListener = null
            runCatching {
                val manager = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                if (listener is AudioDeviceCallback) {
                    manager?.unregisterAudioDeviceCallback(listener)
                } else if (listener is BroadcastReceiver) {
                    ctx.unregisterReceiver(listener)
                }
            }
        }
        routeWatching = false
        exitHandler.removeCallbacksAndMessages(null)
        pendingRoom = ""
        expectedMode = -1
        directMode = -1
        routeTag = ""
        resetVolumeJobs()
        publishState = null
        publishedTrack = null
        mixer.buffers.clear()
        transport = ""
        transportReason = ""
        candidates = emptyList()
        childIds = emptyList()
        pendingSet = emptySet()
        effectIndex = -1
        relayConnected = false
        relayJoined = false
        // After leaving, the next relay session starts with a resync pending and an empty
        // 4096-sample buffer.
        resyncPending = true
        pcmBuffer = ShortArray(4096)
        relayActive = false
        idle = true
        lastFrameAt = 0L
        disconnectRoom()
        disconnectRoom2()
        sessionId = ""
        // Keys are copied first because closePeer may change connections during the loop.
        for (pid in connections.keys.toList()) {
            closePeer(pid)
        }
        listeners.clear()
        micOn = false
        micArmed = false
        mode = 0
        modeNote = ""
        relayAllowed = null
        sessionCounter = 0
        delayedTasks.clear()
        activePeers = emptySet()
        knownPeers = emptySet()
        roomId = ""
        localPid = ""
        val pending = pendingTimeout
        if (pending != null) {
            mainHandler.removeCallbacks(pending)
        }
        pendingTimeout = null
        lastSeenMs.clear()
        resetMicState()
        lastLocalVoiceAt = 0L
        val sink = levelSink
        if (sink != null) {
            runCatching { localAudioTrack?.removeSink(sink) }
        }
        levelSink = null
        localAudioTrack?.setEnabled(false)
        // This stop runs unconditionally. With no audio device module it still closes the peer
        // connection.
        stopRecording("\u9000\u623f\u6536\u5c3e\u515c\u5e95")
        startQuietWindow()
    }

    fun audioController(): AudioController {
        return lazyLogger.value
    }

    fun setHeadsetOverride(headset: Boolean?, speaker: Boolean) {
        headsetOverride = headset
        // A speaker override is kept only while the headset is forced on.
        speakerOverride = if (headset == true) speaker else null
        updateMicRoute()
        if (headset == true) {
            // Only the first forced-headset call starts the 400 ms polling chain. Later calls just
            // refresh stats.
            if (!headsetWatching) {
                headsetWatching = true
                checkHeadset()
            }
            refreshStats()
        }
    }

    // Drops the sink only while [track] is still the one registered for [pid].
    fun removeRemoteTrack(track: RemoteAudioTrack, pid: String) {
        // The identity check stops a late removal for a replaced track from tearing down the sink
        // of the newer track now registered for the same pid.
        val pair = trackPairs[pid] ?: return
        if (pair.second !== track) return
        trackPairs.remove(pid)
        runCatching { pair.second.removeSink(pair.first) }
        mixer.buffers.remove(pid)
        peerBytes.remove(pid)
        // The total is summed again from the remaining per-peer counts, so it never keeps bytes
        // from a removed peer.
        peerBytesTotal = peerBytes.values.sum()
        // The log and the callback fire only when pid was active, and the callback gets the new
        // active count.
        if (activeIds.remove(pid)) {
            log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u548c $pid \u65ad\u4e86")
            micCallback?.invoke(activeIds.size)
        }
    }

    fun removePeer(pid: String): Boolean {
        val pair = trackPairs.remove(pid)
        if (pair != null) {
            val (sink, track) = pair
            runCatching { track.removeSink(sink) }
        }
        mixer.buffers.remove(pid)
        peerBytes.remove(pid)
        peerBytesTotal = peerBytes.values.sum()
        return activeIds.remove(pid)
    }

    fun log(s: String) {
        logSink?.invoke(s)
    }

    // Hands the audio route back to the system: normal mode, no speaker, saved call volume.
    fun releaseAudioRoute() {
        // The deadline is armed only while it sits at Long.MAX_VALUE, so repeated releases do not
        // push it back. For example, a first release at uptime 100000 sets it to 130000.
        if (routeReleaseDeadline == Long.MAX_VALUE) {
            routeReleaseDeadline = SystemClock.uptimeMillis() + 30000L
        }
        runCatching {
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (manager != null) {
                // clearCommunicationDevice exists only from API 31. Its failure is caught here so
                // the mode and volume steps still run.
                if (Build.VERSION.SDK_INT >= 31) {
                    runCatching { manager.clearCommunicationDevice() }
                }
                if (manager.isSpeakerphoneOn) {
                    manager.isSpeakerphoneOn = false
                }
                val message = if (manager.mode != AudioManager.MODE_NORMAL) {
                    manager.mode = AudioManager.MODE_NORMAL
                    "\u5b9e\u65f6\u8bed\u97f3 | \u97f3\u9891\u6a21\u5f0f\u4ea4\u8fd8\uff1aNORMAL"
                } else {
                    "\u5b9e\u65f6\u8bed\u97f3 | \u6a21\u5f0f\u5df2\u7ecf\u662f NORMAL\uff08\u65ad\u4f1a\u8bdd\u65f6 SDK \u81ea\u5df1\u4ea4\u8fd8\u4e86\uff09\uff0c\u8fd9\u91cc\u6e05\u901a\u4fe1\u8bbe\u5907\u548c\u97f3\u91cf"
                }
                VoiceLog.info(message)
                // The snapshot is consumed before the write, so one saved volume is restored at
                // most once. A value of -1 means nothing to restore.
                val saved = commVolumeSnapshot
                if (saved >= 0) {
                    commVolumeSnapshot = -1
                    if (manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != saved) {
                        manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, saved, 0)
                    }
                }
            }
        }.onFailure {
            VoiceLog.warn("\u5b9e\u65f6\u8bed\u97f3 | \u4ea4\u8fd8\u97f3\u9891\u8def\u7531\u5931\u8d25\uff08\u4e0d\u5f71\u54cd\u9000\u623f\uff09\uff1a$it")
        }
    }

    fun reassertMic() {
        log("\u5b9e\u65f6\u8bed\u97f3 | \u5f00\u9ea6\uff08\u5df2\u7ecf\u662f\u5f00\u7684\uff09\u2014\u2014 \u91cd\u65b0\u9489\u4e00\u6b21")
        val current = mode
        if (current == modeRelay) {
            // A resync is requested only on the relay transport, and the relay mic is set again
            // either way.
            if (transport == "relay") {
                resyncPending = true
            }
            setRelayMic(true)
        } else if (current == modeDirect) {
            updateTrackEnabled()
            ensureTrackSent()
        }
    }

    fun scheduleRetry(pid: String) {
        if (closed) return
        // add returns false while a retry for pid is already queued, so each pid has at most one
        // retry thread.
        if (!queuedIds.add(pid)) return
        val thread = Thread(IceRestartTask(this, pid, 1))
        // As a daemon thread, the retry never keeps the process alive on exit.
        thread.isDaemon = true
        thread.name = "ddz-rtc-retry"
        thread.start()
    }

    fun isHeadsetConnected(): Boolean {
        return runCatching {
            val override = headsetOverride
            // A forced override wins over the device list. Any failure, or no AudioManager, counts
            // as no headset.
            if (override != null) return override
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            devices.any { allowedTypes.contains(it.type) }
        }.getOrDefault(false)
    }

    fun stopRecording(reason: String) {
        val module = audioDeviceModule
        if (module == null) {
            closePeerConnection()
            return
        }
        // recording is cleared even if the stop request throws.
        runCatching { module.requestStopRecording() }
        recording = false
        log("\u5b9e\u65f6\u8bed\u97f3 | \u91c7\u96c6\u4e2d\u6b62\u5df2\u4ea4\u8fd8\uff08$reason\uff09")
        closePeerConnection()
    }

    fun scheduleTimeout(pid: String, note: String) {
        val pending = pendingTimeout
        val handler = mainHandler
        if (pending != null) {
            handler.removeCallbacks(pending)
        }
        // Only one timeout is pending at a time, and a new call cancels the earlier one before
        // posting the next 5 s task.
        handler.postDelayed(TaskRunnable(this, pid, note, 5).also { pendingTimeout = it }, 5000L)
    }

    // Polls the headset state every 400 ms while watching is on.
    fun checkHeadset() {
        // The polling chain ends once headsetWatching is false. leaveRoom also clears any post
        // already queued on watchHandler.
        if (!headsetWatching) return
        runCatching {
            val connected = isHeadsetConnected()
            if (connected != headsetConnected) {
                log("\u5b9e\u65f6\u8bed\u97f3 | \u770b\u5b88\u53d1\u73b0\u8033\u673a"
                        + (if (connected) "\u63a5\u4e0a\u4e86" else "\u62d4\u6389\u4e86"))
                updateMicRoute()
            }
            refreshStats()
        }
        // The next poll is posted even when the check above throws, because the failure is
        // swallowed by runCatching.
        watchHandler.postDelayed(CheckTask(this, 0), 400L)
    }

    // Pids heard within the active window; remote entries older than 4 s are dropped.
    fun speakingPids(): HashSet<String> {
        val uptimeMillis = SystemClock.uptimeMillis()
        val set = HashSet<String>(4)
        // The local pid counts only while the mic is on and unmuted and a pid is known.
        if (micOn && !micMuted && localPid.isNotEmpty() && uptimeMillis - lastLocalVoiceAt < activeWindowMs) {
            set.add(localPid)
        }
        for ((key, value) in lastSeenMs) {
            val elapsed = uptimeMillis - value
            if (elapsed < activeWindowMs) {
                set.add(key)
                continue
            }
            // Entries older than the active window but within 4 s are kept and not reported. For
            // example, a frame 5000 ms old is removed. Removing while iterating is allowed on a
            // ConcurrentHashMap.
            if (elapsed > 4000L) {
                lastSeenMs.remove(key)
            }
        }
        return set
    }

    // Writes the call volume and gives up once the system keeps rejecting it.
    fun applyCallVolume(manager: AudioManager, volume: Int) {
        // A write that would change nothing is skipped and leaves both streaks untouched.
        if (volume == manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)) return
        manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0)
        // Each write is verified by reading the volume back. volumeOkLimit verified writes in a
        // row clear both streaks.
        if (manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == volume) {
            if (++volumeOkStreak >= volumeOkLimit) {
                volumeFailStreak = 0
                volumeOkStreak = 0
            }
        } else {
            volumeOkStreak = 0
            // The !volumeLocked guard makes the lock and both log lines happen once, after
            // volumeFailLimit failed writes in a row.
            if (++volumeFailStreak >= volumeFailLimit && !volumeLocked) {
                volumeLocked = true
                log("\u5b9e\u65f6\u8bed\u97f3 | \u901a\u8bdd\u97f3\u91cf\u6863\u88ab\u7cfb\u7edf\u56fa\u5b9a\uff0c\u5199\u4e0d\u8fdb\u53bb\uff08\u8363\u8000/\u534e\u4e3a\u7c7b ROM \u5e38\u89c1\uff09\u3002\u97f3\u91cf\u5bf9\u9f50\u505c\u7528\uff1b\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u8bf7\u5728\u8bbe\u7f6e\u91cc\u7528\u300c\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u300d\u8c03\uff08\u5e94\u7528\u5185\u589e\u76ca\uff0c\u4e00\u5b9a\u751f\u6548\uff09\u3002")
                VoiceLog.info("\u5b9e\u65f6\u8bed\u97f3 | \u901a\u8bdd\u97f3\u91cf\u6863\u88ab\u7cfb\u7edf\u56fa\u5b9a\uff0c\u5199\u4e0d\u8fdb\u53bb\uff08\u8363\u8000/\u534e\u4e3a\u7c7b ROM \u5e38\u89c1\uff09\u3002\u97f3\u91cf\u5bf9\u9f50\u505c\u7528\uff1b\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u8bf7\u5728\u8bbe\u7f6e\u91cc\u7528\u300c\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u300d\u8c03\uff08\u5e94\u7528\u5185\u589e\u76ca\uff0c\u4e00\u5b9a\u751f\u6548\uff09\u3002")
            }
        }
    }
}
