package com.torrato.ddz

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule

/**
 * Real-time voice client: LiveKit room, WebRTC peer connection, local capture and audio routing.
 */
class RtcClient(val context: Context) {
    @Volatile var isReleased: Boolean = false
    var localAudioTrack: LocalAudioTrack? = null
    var reconnectAttempts: Int = 0
    @Volatile var lastRemoteAudioAt: Long = 0L
    var pendingSignal: Any? = null
    var captureStartedAt: Long = 0L
    @Volatile var isConnecting: Boolean = false
    var connectJob: Job? = null
    @Volatile var onLevel: ((Float) -> Unit)? = null
    var frameCounter: Int = 0
    @Volatile var roomName: String? = null
    var peerConnectionFactory: PeerConnectionFactory? = null
    @Volatile var isRelayMode: Boolean = false
    var audioStarted: Boolean = false
    @Volatile var isMuted: Boolean = false
    @Volatile var isDeafened: Boolean = false
    var retryAttempt: Int = 0
    @Volatile var isSpeaking: Boolean = false
    var audioRecord: AudioRecord? = null
    var localMicTrack: LocalAudioTrack? = null
    var enabled: Boolean = false
    var peerSession: PeerSession? = null
    @Volatile var lastStatsAt: Long = 0L
    @Volatile var speechCheckPending: Boolean = false
    var lastSyncAt: Long = 0L
    var statsJob: Job? = null
    @Volatile var isPublishing: Boolean = false
    var retryCount: Int = 0
    var lastEnterAt: Long = 0L
    var micRetryCount: Int = 0
    @Volatile var lastRouteIsBluetooth: Boolean? = null
    var onStateChange: ((Int) -> Unit)? = null
    @Volatile var isReconnecting: Boolean = false
    @Volatile var closed: Boolean = false
    var onClosed: (() -> Unit)? = null
    @Volatile var micReady: Boolean = false
    @Volatile var trackPublished: Boolean = false
    var onError: ((String) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    var watchdogJob: Job? = null
    @Volatile var lastOfferAt: Long = 0L
    @Volatile var offerPending: Boolean = false
    var iceFailureCount: Int = 0
    var lastSpeakerphoneOn: Boolean? = null
    var connectionState: Int = 0
    var paused: Boolean = false
    @Volatile var lastPingAt: Long = 0L
    var bytesSent: Long = 0L
    var audioMixer: AudioMixer? = null
    var pollJob: Job? = null
    @Volatile var deafened: Boolean = false
    var captureThreadStarted: Boolean = false
    @Volatile var lastPongAt: Long = 0L
    var audioPolicy: AudioPolicy? = null
    var remoteAudioTrack: AudioTrack? = null
    var lastFrameAt: Long = 0L
    var audioSource: AudioSource? = null
    var peerConnection: PeerConnection? = null
    @Volatile var headsetConnected: Boolean? = null
    @Volatile var iceRestartPending: Boolean = false
    @Volatile var lastIceAt: Long = 0L
    var lastActivityMs: Long = 0L
    var localCounterSink: LocalAudioCounterSink? = null
    var idle: Boolean = false
    @Volatile var room: Room? = null
    var audioSink: AudioSinkAdapter? = null
    var localMeter: LevelMeter? = null
    var audioDeviceModule: JavaAudioDeviceModule? = null
    var onRemoteLevel: ((Float) -> Unit)? = null
    var remoteMeter: LevelMeter? = null
    var micEnabled: Boolean = false
    var speakerOn: Boolean = false
    var reconnectJob: Job? = null
    var hasJoined: Boolean = false
    var heartbeatJob: Job? = null
    @Volatile var lastVoiceAt: Long = 0L
    @Volatile var bluetoothScoOn: Boolean? = null
    var onParticipantsChanged: ((List<String>) -> Unit)? = null
    var joinedAt: Long = 0L
    var wasSpeaking: Boolean = false
    @Volatile var lastRemoteVoiceAt: Long = 0L
    @Volatile var remoteVoiceActive: Boolean = false

    init {
        // These are single assignable callbacks, so constructing another client replaces this
        // one's hooks.
        VoiceSettings.onBitrateChanged = { applyOpusBitrate() }
        // Capture always starts from the microphone.
        if (AudioPrefs.voiceSource() != "mic") {
            // apply() changes the in-memory value at once and writes to disk asynchronously.
            AudioPrefs.sp.edit().putString("voice_source", "mic").apply()
        }
        InternalAudioCapture.onStateChanged = { emitStatus() }
        VoiceSettings.onSettingsChanged = { applyVoiceSettings() }
    }

    val modeListen = 1
    val modeTalk = 2
    @Volatile var mode: Int = 0
    @Volatile var lastError: String = ""
    val connectionMonitor = ConnectionMonitor(this)
    @Volatile var lastVolume: Int = Int.MIN_VALUE
    val periodMs = 3000L
    val offerCooldown = 8000L
    @Volatile var token: String = ""
    var serverUrl: String = ""
    var roomId: String = ""
    val listeners = CopyOnWriteArrayList<(Float) -> Unit>()
    val remoteIdentities: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Also bound to the main looper, so its work runs on the UI thread like the other handlers.
     */
    val workerHandler = Handler(Looper.getMainLooper())
    val connectionCache = ConcurrentHashMap<String, Any>()
    val participantLevels = ConcurrentHashMap<String, Float>()
    @Volatile var statusText: String = ""
    var userId: String = ""
    var userName: String = ""
    var seatId: String = ""
    var tableId: String = ""
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs a
     * coroutine inline when already on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    val remoteTracks = ConcurrentHashMap<String, Any>()
    @Volatile var relayHost: String = ""
    @Volatile var localIdentity: String = ""
    @Volatile var speakers: List<String> = emptyList()
    @Volatile var participants: List<String> = emptyList()
    @Volatile var mutedIdentities: Set<String> = emptySet()
    @Volatile var audioRouteType: Int = -1
    val chainStats = ChainStats()
    var pcmBuffer = ShortArray(4096)
    @Volatile var captureEnabled: Boolean = true
    var lastSeq = -1L
    @Volatile var autoReconnect: Boolean = true
    val speakingSince = ConcurrentHashMap<String, Long>()
    val speechHandler = Handler(Looper.getMainLooper())
    val speechTimeoutTask = Runnable { checkSpeechTimeout() }
    val shortDelayMs = 400L
    val activeWindowMs = 650L
    val speechRmsThreshold = 0.012f
    val delayedTasks = HashMap<String, Runnable>()
    var activeKeys: Set<String> = emptySet()
    var pendingSet: Set<String> = emptySet()
    val delayHandler = Handler(Looper.getMainLooper())
    var lastRemoteVolume = Int.MIN_VALUE
    var emptyPcm = ShortArray(0)
    var lastRecordTime = -1L
    var lastPlayTime = -1L
    val retryCounts = ConcurrentHashMap<String, Int>()
    val retryDeadlines = ConcurrentHashMap<String, Long>()
    val maxAttempts = 6
    val retryHandler = Handler(Looper.getMainLooper())
    val retryTask = Runnable { retryPendingConnections() }
    val audioManager: AudioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    @Volatile var currentRoute: String = ""
    val routeHandler = Handler(Looper.getMainLooper())
    val routeCheckTask = Runnable { checkAudioRoute() }
    val routeCheckIntervalMs = 2000L
    // AudioDeviceInfo types treated as headsets (wired, USB, Bluetooth).
    val headsetDeviceTypes = setOf(3, 4, 22, 11, 8, 7, 26)
    @Volatile var lastRouteLabel: String = ""
    val maxRetryCount = 3
    val maxIceRestarts = 3
    @Volatile var lastMicState: Int = -1
    @Volatile var lastMode: Int = -1
    @Volatile var lastAudioMode: Int = -1
    val pendingOffers = ConcurrentHashMap<String, Any>()
    val pendingAnswers = ConcurrentHashMap<String, Any>()
    val offerTimeoutMs = 15000L
    val heartbeatMs = 5000L
    val candidateQueues = ConcurrentHashMap<String, Any>()
    val iceTimeoutMs = 8000L
    val handledOfferIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    val internalCapture = InternalAudioCapture()

    /** Builds the ICE server list: the user-configured STUN host first, then the defaults. */
    fun buildIceServers(): List<PeerConnection.IceServer> {
        // The host is entered without a port, so "myhost" becomes "stun:myhost:3478". A blank host
        // adds nothing and leaves only the defaults.
        val host = AudioPrefs.stunHost().trim()
        val urls = ArrayList<String>(5)
        if (host.isNotEmpty()) {
            urls.add("stun:$host:3478")
        }
        urls.addAll(DEFAULT_STUN_SERVERS)
        return urls.map { PeerConnection.IceServer.builder(it).createIceServer() }
    }

    /** Adds a sink to the published microphone track so local frames can be counted. */
    fun attachLocalCounterSink() {
        // Attaching is done at most once while a sink is held.
        if (localCounterSink != null) return
        // Returns without attaching if there is no room or the microphone is not published yet, so
        // it has to be called again after publishing.
        val publication = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE) ?: return
        val track = publication.track as? LocalAudioTrack ?: return
        val sink = LocalAudioCounterSink(this)
        // The field is set only when addSink succeeds, so a failed attach can be retried; the
        // failure is logged, not rethrown.
        runCatching { track.addSink(sink) }
            .onSuccess { localCounterSink = sink }
            .onFailure {
                appendLog("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u6302\u672c\u673a\u8ba1\u6570\u5931\u8d25\uff08\u4e0d\u5f71\u54cd\u8bf4\uff09\uff1a$it")
            }
    }

    /** Rewrites the Opus fmtp line of an SDP to the configured bitrate, mono, with FEC and without DTX. */
    fun tuneOpusSdp(sdp: String): String {
        // Keeps the SDP's own line ending, CRLF or LF, when the lines are joined back.
        val lineBreak = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val lines = sdp.split(lineBreak).toMutableList()
        // Only the first stereo 48 kHz Opus rtpmap is tuned; an SDP without one is returned
        // unchanged.
        val payloadType = lines.firstNotNullOfOrNull {
            Regex("^a=rtpmap:(\\d+) opus/48000/2\\s*$").find(it)?.groupValues?.get(1)
        } ?: return sdp
        // The bitrate is clamped, so 8000 becomes 16000 and 200000 becomes 128000.
        val params = "maxaveragebitrate=" + VoiceSettings.opusBitrate.coerceIn(16000, 128000) +
                ";stereo=0;sprop-stereo=0;useinbandfec=1;usedtx=0"
        val fmtpIndex = lines.indexOfFirst { it.startsWith("a=fmtp:$payloadType") }
        // With no fmtp line for Opus, one is inserted directly after the rtpmap line matched
        // above.
        if (fmtpIndex < 0) {
            val rtpmapIndex = lines.indexOfFirst { it.startsWith("a=rtpmap:$payloadType ") }
            if (rtpmapIndex >= 0) {
                lines.add(rtpmapIndex + 1, "a=fmtp:$payloadType $params")
            }
        } else {
            // The whole fmtp line is replaced, so any parameters it carried before are dropped.
            lines[fmtpIndex] = "a=fmtp:$payloadType $params"
        }
        return lines.joinToString(lineBreak)
    }

    /** RMS of 16-bit little-endian PCM, sampling every fourth value. */
    fun computeRms(buffer: ByteBuffer, bitsPerSample: Int, frames: Int, channels: Int): Float {
        var rms = 0f
        if (bitsPerSample == 16 && frames > 0) {
            // duplicate() leaves the caller's position, limit and byte order untouched; the copy
            // starts big-endian, so its order must be set on the next line.
            val samples = buffer.duplicate()
            samples.order(ByteOrder.LITTLE_ENDIAN)
            // Capped both by the bytes actually present and by frames times channels, so a short
            // buffer never sets the count beyond what it holds.
            val count = minOf(samples.remaining() / 2, frames * channels)
            if (count > 0) {
                var sum = 0.0
                var used = 0
                // Only every fourth sample is squared, so 480 values give 120 terms. The result is
                // 0 for non-16-bit input, zero frames or an empty buffer.
                for (i in 0 until count step 4) {
                    // Dividing by 32768 maps each sample into [-1, 1), which puts the result on
                    // the same scale as speechRmsThreshold (0.012).
                    val sample = samples.getShort(i * 2) / 32768f
                    sum += (sample * sample).toDouble()
                    used++
                }
                if (used != 0) {
                    rms = sqrt(sum / used).toFloat()
                }
            }
        }
        return rms
    }

    /** Turns a microphone start failure into a user-facing message. */
    fun describeMicError(message: String?): String {
        val text = message ?: ""
        // Matching is case-sensitive and runs in this order, so a message mentioning both
        // permission and busy gets the permission text. A null message is treated like an empty
        // one.
        return if (text.contains("permission") || text.contains("Permission")) {
            "\u9ea6\u514b\u98ce\u6743\u9650\u6ca1\u7ed9\u3002"
        } else if (text.contains("in use") || text.contains("busy")) {
            "\u9ea6\u514b\u98ce\u88ab\u522b\u7684\u5e94\u7528\u5360\u7740\u3002"
        } else if (text.isEmpty()) {
            "\u9ea6\u514b\u98ce\u8d77\u4e0d\u6765\u3002"
        } else {
            "\u9ea6\u514b\u98ce\u8d77\u4e0d\u6765\uff1a" + text
        }
    }

    /** Marks local voice activity and schedules the check that ends the speaking state. */
    fun onLocalVoiceDetected() {
        lastVoiceAt = SystemClock.uptimeMillis()
        setSpeaking(true)
        // Only one timeout check is queued at a time; later detections just move lastVoiceAt
        // forward. The check runs 650 + 200 = 850 ms after it is posted.
        if (!speechCheckPending) {
            speechCheckPending = true
            speechHandler.postDelayed(speechTimeoutTask, activeWindowMs + 200L)
        }
    }

    companion object {
        @JvmField
        val DEFAULT_STUN_SERVERS: List<String> = listOf(
            "stun:stun.miwifi.com:3478",
            "stun:stun.chat.bilibili.com:3478",
            "stun:stun.hitv.com:3478",
            "stun:stun.l.google.com:19302"
        )

        /**
         * Decimals are truncated (3.9 gives 3); unparseable strings, null and other types give 0.
         */
        @JvmStatic
        fun asLong(value: Any?): Long = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }

        /** Label of the current output route: wired or Bluetooth headset, speaker or earpiece. */
        @JvmStatic
        fun describeAudioRoute(manager: AudioManager): String = runCatching {
            // Must stay in step with headsetDeviceTypes. Only the first matching output device
            // decides the label; types 7, 8 and 26 are labelled Bluetooth, the rest wired.
            val headsetTypes = setOf(3, 4, 22, 11, 8, 7, 26)
            val device = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                .firstOrNull { headsetTypes.contains(it.type) }
            if (device != null) {
                val type = device.type
                if (type != 7 && type != 8 && type != 26) {
                    "\u6709\u7ebf\u8033\u673a"
                } else {
                    "\u84dd\u7259\u8033\u673a"
                }
            } else if (manager.isSpeakerphoneOn) {
                "\u626c\u58f0\u5668"
            } else {
                "\u542c\u7b52"
            }
        }.getOrDefault("\u672a\u77e5")

        /** Summary of the voice source, mix ratio and internal capture state. */
        @JvmStatic
        fun captureSummary(): String {
            val source = AudioPrefs.voiceSource()
            val ratio = AudioPrefs.mixRatio()
            val captureInfo = "\u5185\u5f55 \u8dd1=" + InternalAudioCapture.running +
                    " \u91c7\u5e27=" + InternalAudioCapture.framesCaptured
            return "\u97f3\u6e90=" + source + " \u6bd4\u4f8b=" + ratio + "% " + captureInfo
        }

        @JvmStatic
        fun isBluetoothScoOn(manager: AudioManager): Boolean =
            runCatching { manager.isBluetoothScoOn }.getOrDefault(false)

        @JvmStatic
        fun identityOf(participant: Participant): String = participant.identity?.value ?: ""
    }
}
