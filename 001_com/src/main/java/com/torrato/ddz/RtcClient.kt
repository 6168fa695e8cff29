/*
 * Runs one game room's real-time voice over two transports: a LiveKit relay room built from a
 * server-issued token, and direct WebRTC peer connections that the relay falls back to. Outgoing
 * signalling goes through emitEvent and sendEvent over the game's own connection, and onSignal
 * dispatches what comes back (roster, token, topology, speak, offer, answer, candidate, bye). A
 * main-looper monitor tick (monitorTick, then reconcileRoutes, then refreshStats) compares who
 * should be heard with whose audio actually arrives, and resubscribes, reattaches, redials or
 * reports stalls. State is shared between the main thread, coroutines and audio threads through
 * volatile fields and concurrent maps. join must run before any signalling counts, because
 * onSignal drops everything while roomId is empty, and leaveRoom tears the room down and hands the
 * audio route back.
 */
package com.torrato.ddz

import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.gov.nist.core.mu3bd_2
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import callbacks.AudioCallbacks
import io.livekit.android.AudioOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import livekit.org.webrtc.AudioTrackSink
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule
import rtc.RtcSession
import signal.SignalConnection
import strings.Concat

/**
 * Real-time voice client: LiveKit room, WebRTC peer connection, local capture and audio routing.
 * Real-time voice: direct peer links and the relay room, mic capture and call audio routing.
 */
// 实时语音客户端：中继混音与直连两种拓扑下的音频路由
class RtcClient(val context: Context) {
    /**
     * monitorTick and checkAudioRoute return without rescheduling themselves while this is true.
     */
    @Volatile var isReleased: Boolean = false
    var reconnectAttempts: Int = 0
    @Volatile var lastRemoteAudioAt: Long = 0L
    var pendingSignal: Any? = null
    var captureStartedAt: Long = 0L
    @Volatile var isConnecting: Boolean = false
    var connectJob: Job? = null
    @Volatile var onLevel: ((Float) -> Unit)? = null
    var frameCounter: Int = 0
    @Volatile var roomName: String = ""
    var peerConnectionFactory: PeerConnectionFactory? = null
    @Volatile var isRelayMode: Boolean = false
    var audioStarted: Boolean = false
    val isMuted: Boolean get() = muted
    val isDeafened: Boolean get() = deafened
    var retryAttempt: Int = 0
    @Volatile var isSpeaking: Boolean = false
    var audioRecord: AudioRecord? = null
    var localMicTrack: LocalAudioTrack? = null
    var enabled: Boolean = false
    var peerSession: PeerSession? = null
    @Volatile var lastStatsAt: Long = 0L
    /**
     * Guards against stacking speech timeouts: onLocalVoiceDetected posts speechTimeoutTask only
     * when this is false, and checkSpeechTimeout clears it, setting it again only when it
     * re-posts.
     */
    @Volatile var speechCheckPending: Boolean = false
    @Volatile var lastSyncAt: Long = 0L
    var statsJob: Job? = null
    val isPublishing: Boolean get() = publishing
    var retryCount: Int = 0
    var lastEnterAt: Long = 0L
    var micRetryCount: Int = 0
    @Volatile var lastRouteIsBluetooth: Boolean? = null
    var onStateChange: ((Int) -> Unit)? = null
    val isReconnecting: Boolean get() = reconnecting
    /**
     * leaveRoom sets this first and join clears it. While it is true, scheduleRetry, renegotiate,
     * onOffer and scheduleReconnect do nothing, so work already in flight cannot redial a room
     * that was left.
     */
    @Volatile @JvmField var closed: Boolean = false
    var onClosed: (() -> Unit)? = null
    @Volatile var micReady: Boolean = false
    var trackPublished: Boolean = false
    var onError: ((String) -> Unit)? = null
    var onLog: ((String) -> Unit)? = null
    var watchdogJob: Job? = null
    @Volatile var lastOfferAt: Long = 0L
    @Volatile var offerPending: Boolean = false
    var iceFailureCount: Int = 0
    var lastSpeakerphoneOn: Boolean? = null
    var paused: Boolean = false
    @Volatile @JvmField var lastPingAt: Long = 0L
    var bytesSent: Long = 0L
    /**
     * Non-null while this client mixes as the relay (applyRoleMode stores mixer here). detachMixer
     * reads whether it was set to decide if the mic callback must be swapped back.
     */
    var audioMixer: AudioMixer? = null
    var pollJob: Job? = null
    @Volatile var deafened: Boolean = false
    /**
     * checkMicHealth sets this before starting the mic-watch thread, so later health checks do not
     * start another one.
     */
    var captureThreadStarted: Boolean = false
    @Volatile var lastPongAt: Long = 0L
    var audioPolicy: AudioPolicy? = null
    /** The direct-path (P2P) microphone track, built by initPeerFactory. */
    @JvmField var localAudioTrack: AudioTrack? = null
    /**
     * Delegates to localAudioTrack, so both names read and write the same track; initPeerFactory
     * stores the direct-path mic track through this name.
     */
    var remoteAudioTrack: AudioTrack? by this::localAudioTrack
    var lastFrameAt: Long = 0L
    var audioSource: AudioSource? = null
    var peerConnection: PeerConnection? = null
    /**
     * Last headset state applied by updateMicRoute. checkHeadset compares against it to detect a
     * change, emitStatus uses it for the route label, and reportCapStats sends it as "hs".
     */
    @Volatile @JvmField var headsetConnected: Boolean = false
    @Volatile var iceRestartPending: Boolean = false
    @Volatile var lastIceAt: Long = 0L
    var lastActivityMs: Long = 0L
    /**
     * Set only after addSink succeeds, so a failed attach is tried again on the next call, and a
     * successful one is not repeated.
     */
    var localCounterSink: LocalAudioCounterSink? = null
    @Volatile @JvmField var idle: Boolean = false
    /**
     * The current relay room, or null when none exists. disconnectRoom nulls it before
     * disconnecting, so code that reads it afterwards sees no room rather than one being torn
     * down.
     */
    @Volatile @JvmField var room: Room? = null
    var audioSink: AudioSinkAdapter? = null
    var localMeter: LevelMeter? = null
    @JvmField var audioDeviceModule: JavaAudioDeviceModule? = null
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

    // From the direct-path piece.
    @JvmField val instanceId: Int = 0
    /**
     * Previous headset state for onHeadsetChanged, which acts only when it differs. connectRoom
     * and initPeerFactory read it to pick the capture source and the hardware echo canceller.
     */
    @Volatile var headsetPlugged = false
    var tag: Any? = null
    var lastLogTime = 0L
    /**
     * Local mute of the direct path: updateTrackEnabled, startDirectVoice and speakingPids all
     * treat the mic as off while it is set.
     */
    @Volatile @JvmField var micMuted = false
    var started = false
    var onPeerCountChanged: ((Int) -> Unit)? = null
    /**
     * Cleared by closePeer and stopRecording right after they ask the audio device module to stop;
     * hasPublishedAudio counts it as evidence that capture runs.
     */
    @Volatile @JvmField var recording = false
    @Volatile var publishing = false
    /**
     * setImeVisible and closePeer act on audio only while this is true.
     */
    @Volatile var inRoom = false
    var rtcAvailable: Boolean? = null
    var reconnectCount = 0
    @Volatile var totalSent = 0L
    /**
     * While the soft keyboard is up, updateTrackEnabled and setMicPublished keep both the direct
     * and the relay mic track disabled.
     */
    @Volatile var imeVisible = false
    var onStatus: ((String) -> Unit)? = null
    var routeTask: ClientTask? = null
    @Volatile var captureOk: Boolean? = null
    var startedAt = 0L
    @Volatile var totalReceived = 0L
    @Volatile var micLevel = 0
    /** The last microphone or engine error shown to the user; blank when there is none. */
    @Volatile @JvmField var currentRoom = ""
    /**
     * Pids with a working voice link. Direct teardown (closePeer, bye) and the relay sinks
     * (attachRemoteTrack, removeRemoteTrack) both add and remove entries, so its size is the count
     * given to onPeerCountChanged and micCallback.
     */
    @JvmField val activeIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Both handlers use the main looper, so anything posted through taskHandler or workHandler,
     * including the monitor tick, runs on the main thread.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    @JvmField val workerHandler = Handler(Looper.getMainLooper())
    val taskHandler: Handler get() = workerHandler
    /**
     * Direct-path byte totals per peer. totalReceived is recomputed as their sum whenever an entry
     * is dropped and on each refreshStats.
     */
    val bytesReceived = ConcurrentHashMap<String, Long>()
    /** Bytes sent to each direct peer. */
    val peerBytesSent = ConcurrentHashMap<String, Long>()
    @Volatile var lastStatus = ""
    var roomSource = ""
    @Volatile var stopped = false
    val pendingIce = ConcurrentHashMap<String, Any>()
    val peerNames = HashMap<String, Any>()
    /**
     * Scratch buffer for mixCapturedAudio; it grows to frames × channels shorts when needed, is
     * reused across calls and never shrinks.
     */
    var mixBuffer = ShortArray(0)
    /**
     * Direct links keyed by remote pid. peerFor adds entries; closePeer, the "bye" handler and
     * leaveRoom remove them, each closing and disposing the connection.
     */
    @JvmField val connections = ConcurrentHashMap<String, PeerConnection>()
    // Remote pid -> uptime of its last audible frame.
    @JvmField val lastSeenMs = ConcurrentHashMap<String, Long>()
    val byName = ConcurrentHashMap<String, Any>()

    // From the relay-topology piece.
    val injectCallback: MixInjectCallback = MixInjectCallback(this)
    val mixQueue: MixQueue = MixQueue()
    val handler: Handler get() = mainHandler
    val createdAt: Long = SystemClock.uptimeMillis()
    var relayTrack: LocalAudioTrack? = null
    var iceStallCount: Int = 0
    /**
     * Consecutive reconcile ticks in which a leaf's parent mix brought no new bytes. At 3 the
     * server is told "stalled" and the count restarts.
     */
    var parentStallCount: Int = 0
    @Volatile var joining: Boolean = false
    var muted: Boolean = false
    // 已挂上混入回调的麦克风轨
    var hookedMicTrack: LocalAudioTrack? = null
    var joined: Boolean = false
    // 最近一次有人说话的时间（elapsedRealtime）
    var lastTalkAt: Long = 0L
    var mixedFrames: Long = 0L
    @Volatile @JvmField var released: Boolean = false
    var onReconnect: (() -> Unit)? = null
    @Volatile var closing: Boolean = false
    /**
     * In direct mode, makes reconcileRoutes dial every member in the room instead of only the
     * talkers, with only the side whose id sorts lower dialing.
     */
    @Volatile var meshMode: Boolean = false
    var mixStartedAt: Long = 0L
    var mixJob: Job? = null
    var mixerPrimed: Boolean = false
    /**
     * Rebuilt by onRoster, which reuses existing entries by id. The copy-on-write list lets other
     * threads iterate it while the main thread replaces its contents.
     */
    val roster = CopyOnWriteArrayList<RosterEntry>()
    // 当前确实收得到声音的人
    val live: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    // 每个人累计收到的字节数
    val rxBytes = ConcurrentHashMap<String, Long>()
    @Volatile var lastState: String = ""
    // 每个人当前挂上的音轨
    val attached = ConcurrentHashMap<String, Pair<Any, RemoteAudioTrack>>()
    @Volatile var role: String = ""                  // "relay" | "leaf" | ...
    @Volatile var children: List<String> = emptyList()
    /**
     * detachMixer resets this to -1.
     */
    var mixSeq: Long = 0L
    @Volatile var reconnecting: Boolean = false
    /**
     * reconcileRoutes reads an entry of 3 to log the peer's condition before redialing it.
     */
    val peerStates = HashMap<String, Int>()
    /**
     * The last set of members who were present but unsubscribed; kept so the resubscribe log fires
     * only when that set changes.
     */
    var missingSubs: Set<String> = emptySet()
    /**
     * Parent bytes seen on the previous tick; -1 makes the next tick count as a change rather than
     * a stall.
     */
    var lastParentBytes: Long = 0L
    /**
     * Sum of bytes from live streams on the previous tick; an unchanged non-zero sum while someone
     * talks counts as a frozen stream.
     */
    var lastLiveBytes: Long = 0L
    /**
     * Redial count per pid in direct mode; at 5 failed rounds the pid gets a 30 s cooldown in
     * dialCooldownUntil. Entries for peers no longer wanted are pruned each tick.
     */
    val dialRetries = ConcurrentHashMap<String, Int>()
    val dialCooldownUntil = ConcurrentHashMap<String, Long>()
    val peerConnections: ConcurrentHashMap<String, PeerConnection> get() = connections

    // From the room-lifecycle piece.
    @JvmField var publishedTrack: LocalAudioTrack? = null
    // AudioDeviceCallback or BroadcastReceiver watching headset changes.
    @JvmField var audioDeviceListener: Any? = null
    @Volatile @JvmField var micArmed: Boolean = false
    // Set once the system refuses call-volume writes.
    @Volatile @JvmField var volumeLocked: Boolean = false
    @JvmField var volumeOkStreak: Int = 0
    @Volatile @JvmField var micMuteRequested: Boolean = false
    @JvmField var micTrack: LocalAudioTrack? = null
    @JvmField var trackReady: Boolean = false
    /**
     * The single pending token-wait timeout. scheduleTimeout replaces it, while onToken and
     * leaveRoom cancel it.
     */
    @JvmField var pendingTimeout: RtcTask? = null
    @Volatile @JvmField var relayActive: Boolean = false
    @JvmField var volumeFailStreak: Int = 0
    @Volatile @JvmField var headsetOverride: Boolean? = null
    @JvmField var micCallback: ((Int) -> Unit)? = null
    @Volatile @JvmField var voiceStarted: Boolean = false
    @Volatile @JvmField var relayPending: Boolean = false
    /** Whether the local mic is on. */
    @Volatile @JvmField var micOn: Boolean = false
    @JvmField var onEvent: ((Any?) -> Unit)? = null
    @JvmField var sessionCounter: Int = 0
    @JvmField var routeWatching: Boolean = false
    /**
     * Long.MAX_VALUE means no post-leave watch is running. releaseAudioRoute sets it 30 s ahead
     * only when unset, and cancelQuietWindow puts it back.
     */
    @Volatile @JvmField var routeReleaseDeadline: Long = Long.MAX_VALUE
    @JvmField var levelSink: LocalLevelSink? = null
    @JvmField var relayConnected: Boolean = false
    @JvmField var publishState: PublishState? = null
    @Volatile @JvmField var speakerOverride: Boolean? = null
    @Volatile @JvmField var joinTime: Long = 0L
    @JvmField var routeController: RouteController? = null
    @JvmField var headsetCheck: CheckTask? = null
    @JvmField var routeCheck: CheckTask? = null
    @JvmField var autoRoute: Boolean = true
    @JvmField var headsetWatching: Boolean = false
    @JvmField var rtcSession: RtcSession? = null
    @JvmField var relayJoined: Boolean = false
    @Volatile @JvmField var lastLocalVoiceAt: Long = 0L
    @Volatile @JvmField var relayAllowed: Boolean? = null
    @JvmField var logSink: ((String) -> Unit)? = null
    @Volatile @JvmField var peerBytesTotal: Long = 0L
    /**
     * mode holds 0 for no transport, this value for the relay, or modeDirect for peer links.
     */
    @JvmField val modeRelay: Int = 1
    @JvmField val modeDirect: Int = 2
    val relayMode: Int get() = modeRelay
    val directMode: Int get() = modeDirect
    /** The transport in use: 0 none, [modeRelay] or [modeDirect]. */
    @Volatile @JvmField var mode: Int = 0
    @Volatile @JvmField var modeNote: String = ""
    @Volatile @JvmField var roomState: Int = 0
    @JvmField val timeoutMs: Long = 5000L
    @Volatile @JvmField var token: String = ""
    @JvmField var localPid: String = ""
    @JvmField var roomId: String = ""
    @JvmField val peerBytes = ConcurrentHashMap<String, Long>()
    @Volatile @JvmField var statusText: String = ""
    @JvmField var sessionId: String = ""
    @JvmField var pendingRoom: String = ""
    /**
     * The sink and track attached for each relay pid; removeRemoteTrack compares the track against
     * it by identity before detaching.
     */
    @JvmField val trackPairs = ConcurrentHashMap<String, Pair<AudioTrackSink, RemoteAudioTrack>>()
    @Volatile @JvmField var transport: String = ""
    @Volatile @JvmField var transportReason: String = ""
    @Volatile @JvmField var candidates: List<String> = emptyList()
    @Volatile @JvmField var childIds: List<String> = emptyList()
    /**
     * Ids that were missing on the previous trackStableSpeakers call, so a peer must be missing
     * twice in a row to count.
     */
    @Volatile @JvmField var pendingSet: Set<String> = emptySet()
    @Volatile @JvmField var effectIndex: Int = -1
    /**
     * The one relay mixer; its pipes hold per-peer input and are cleared per peer on removal and
     * entirely on leave or rebuild.
     */
    @JvmField val mixer: AudioMixer = AudioMixer()
    @JvmField var pcmBuffer: ShortArray = ShortArray(4096)
    @Volatile @JvmField var resyncPending: Boolean = true
    @JvmField var lastSendAt: Long = 0L
    /**
     * Window after a mute request within which setMicMuted ignores the same request again.
     */
    @JvmField val shortDelayMs: Long = 400L
    /**
     * How recently voice must have been heard for a pid to count as speaking; the speech timeout
     * waits this plus 200 ms.
     */
    @JvmField val activeWindowMs: Long = 650L
    @JvmField val delayedTasks = HashMap<Any, Any?>()
    @JvmField var activePeers: Set<String> = emptySet()
    @JvmField var knownPeers: Set<String> = emptySet()
    /**
     * Holds only the post-leave route checks, so removeCallbacksAndMessages(null) on it clears
     * them without touching other handlers.
     */
    @JvmField val exitHandler = Handler(Looper.getMainLooper())
    /**
     * The AudioController is built on first use through audioController(); it receives this
     * client's log and headset check as callbacks.
     */
    @JvmField val lazyLogger: Lazy<AudioController> = lazy { AudioController(context, { log(it) }, { isHeadsetConnected() }) }
    @JvmField val watchHandler = Handler(Looper.getMainLooper())
    // Device types that count as a headset.
    @JvmField val allowedTypes: Set<Int> = setOf(3, 4, 22, 11, 8, 7, 26)
    @Volatile @JvmField var routeTag: String = ""
    /**
     * Three failed call-volume writes in a row set volumeLocked.
     */
    @JvmField val volumeFailLimit: Int = 3
    /**
     * Three successful writes in a row reset both streaks.
     */
    @JvmField val volumeOkLimit: Int = 3
    /** The direct (P2P) transport, which a failed relay falls back to. */
    val expectedMode: Int get() = modeDirect
    // Call volume saved before routing; -1 when nothing to restore.
    @Volatile @JvmField var commVolumeSnapshot: Int = -1
    /**
     * Pids with a retry thread already queued; scheduleRetry uses the add result to skip
     * duplicates.
     */
    @JvmField val queuedIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    // From the join piece.
    var headsetWatcher: Any? = null
    @Volatile var roomReady = false
    @Volatile var onFrame: ((String) -> Unit)? = null
    @Volatile var peerJoined = false
    @Volatile var tokenPending = false
    /**
     * The game connection the voice signalling goes through; emitEvent drops events while it is
     * null.
     */
    var connection: SignalConnection? = SignalConnection()
    var tokenAttempts = 0
    /**
     * Makes join post the ClientTask(this, 2) check at most once per client.
     */
    var watchdogScheduled = false
    /**
     * Long.MAX_VALUE when no deadline is set; join and reset put it back there.
     */
    @Volatile var deadlineAt = 0L
    /**
     * Uptime of the last accepted "enter room" tap, for the 2 s debounce in onEnterRoomClicked.
     */
    var lastEnterClickAt = 0L
    var monitorStarted = false
    var watchdogTask: ClientTask? = null
    var headsetCheckStarted = false
    /**
     * Cleared by applyTopology when role, parent or sources change; onSignal then calls
     * applyRoleMode, which sets it once the role's mic hook is in place.
     */
    var topologyApplied = false
    @Volatile var directReachable: Boolean? = null
    val sampleRate: Int = 48000
    val channels: Int = 1
    /** Join progress of the relay token: 0 until the token for this room arrives. */
    @Volatile var transportStage = 0
    val diagnostics: Diagnostics = Diagnostics()
    /**
     * The state last given to reportLink, so onStateChange fires only on a change.
     */
    @Volatile var connectState = 0
    val workHandler: Handler get() = workerHandler
    val peerStats = ConcurrentHashMap<String, Any>()
    val peerLastSeen = ConcurrentHashMap<String, Any>()
    var status: String = ""
    @Volatile var relays: List<String> = emptyList()
    /** Relay role: "relay", "leaf" or "" when the room has no relay tree. */
    var relayRole: String by this::role
    /** The relay this leaf receives the mix from. */
    @Volatile var relayParent: String = ""
    var parentId: String by this::relayParent
    /** Streams a leaf receives: its parent first, then its siblings. */
    @Volatile var leafSources: List<String> = emptyList()
    var parentIds: List<String> by this::leafSources
    /** Leaves whose own voice a relay leaves out of its mix. */
    @Volatile var relayKids: Set<String> = emptySet()
    /**
     * myId, playerId, selfId and localUserId all read and write localPid.
     */
    var myId: String by this::localPid
    var playerId: String by this::localPid

    /**
     * Each assignment here replaces any earlier handler, so the most recently constructed client
     * is the one that receives bitrate, capture and settings changes.
     */
    init {
        VoiceSettings.onBitrateChanged = { applyOpusBitrate() }
        // Capture always starts from the microphone.
        if (AudioPrefs.voiceSource() != "mic") {
            // The preference is written back, so voiceSource reads "mic" from then on.
            AudioPrefs.sp.edit().putString("voice_source", "mic").apply()
        }
        InternalAudioCapture.onStateChanged = { emitStatus() }
        VoiceSettings.onSettingsChanged = { applyVoiceSettings() }
    }

    /**
     * Another name for roster; clearing it on leave empties the roster.
     */
    val listeners: CopyOnWriteArrayList<RosterEntry> get() = roster
    val modeListen = 1
    val modeTalk = 2
    @Volatile var lastError: String = ""
    val connectionMonitor = ConnectionMonitor(this)
    @Volatile var lastVolume: Int = Int.MIN_VALUE
    /**
     * Period of the monitor tick that runs reconcileRoutes and refreshStats.
     */
    val periodMs = 3000L
    /**
     * A non-forced renegotiate skips a peer that got an offer less than this many milliseconds
     * ago.
     */
    val offerCooldown = 8000L
    var serverUrl: String = ""
    val remoteIdentities: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    val connectionCache = ConcurrentHashMap<String, Any>()
    val participantLevels = ConcurrentHashMap<String, Float>()
    var userId: String = ""
    var userName: String = ""
    var seatId: String = ""
    var tableId: String = ""
    /**
     * With a SupervisorJob, one failing child (event collector, reconnect delay) does not cancel
     * its siblings; Main.immediate keeps the room work on the main thread.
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
    @Volatile var captureEnabled: Boolean = true
    var lastSeq = -1L
    @Volatile var autoReconnect: Boolean = true
    val speakingSince = ConcurrentHashMap<String, Long>()
    val speechHandler = Handler(Looper.getMainLooper())
    val speechTimeoutTask = Runnable { checkSpeechTimeout() }
    /**
     * RMS level above which audio counts as speech; also exposed as vadThreshold.
     */
    val speechRmsThreshold = 0.012f
    /**
     * The stable missing set logged last, so trackStableSpeakers logs only when it changes.
     */
    var activeKeys: Set<String> = emptySet()
    @JvmField val delayHandler = Handler(Looper.getMainLooper())
    var lastRemoteVolume = Int.MIN_VALUE
    var emptyPcm = ShortArray(0)
    var lastRecordTime = -1L
    var lastPlayTime = -1L
    /**
     * Direct redial attempts per pid used by retryPendingConnections; removed on success, on
     * leaving and after maxAttempts.
     */
    val retryCounts = ConcurrentHashMap<String, Int>()
    /**
     * Uptime at which each pid's next redial is due.
     */
    val retryDeadlines = ConcurrentHashMap<String, Long>()
    val maxAttempts = 6
    val retryHandler = Handler(Looper.getMainLooper())
    val retryTask = Runnable { retryPendingConnections() }
    /**
     * Resolved on first use, then reused by routing, volume and route-label code.
     */
    val audioManager: AudioManager by lazy { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    @Volatile var currentRoute: String = ""
    val routeHandler = Handler(Looper.getMainLooper())
    val routeCheckTask = Runnable { checkAudioRoute() }
    /**
     * Period of checkAudioRoute's output-route polling.
     */
    val routeCheckIntervalMs = 2000L
    // AudioDeviceInfo types treated as headsets (wired, USB, Bluetooth).
    val headsetDeviceTypes = setOf(3, 4, 22, 11, 8, 7, 26)
    @Volatile var lastRouteLabel: String = ""
    val maxRetryCount = 3
    val maxIceRestarts = 3
    @Volatile var lastMicState: Int = -1
    /**
     * The audio mode logged last; -1 makes the next logAudioMode print.
     */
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
        // Returns while a sink is already attached or while no published mic track exists yet;
        // attachMicSink calls this again once it is published.
        if (localCounterSink != null) return
        val publication = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE) ?: return
        val track = publication.track as? LocalAudioTrack ?: return
        val sink = LocalAudioCounterSink(this)
        runCatching { track.addSink(sink) }
            .onSuccess { localCounterSink = sink }
            .onFailure {
                appendLog("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u6302\u672c\u673a\u8ba1\u6570\u5931\u8d25\uff08\u4e0d\u5f71\u54cd\u8bf4\uff09\uff1a$it")
            }
    }

    /** Rewrites the Opus fmtp line of an SDP to the configured bitrate, mono, with FEC and without DTX. */
    fun tuneOpusSdp(sdp: String): String {
        // The joined result keeps the SDP's own line break style.
        val lineBreak = if (sdp.contains("\r\n")) "\r\n" else "\n"
        val lines = sdp.split(lineBreak).toMutableList()
        // Takes the payload type of the first stereo Opus rtpmap line, for example "a=rtpmap:111
        // opus/48000/2" gives "111"; with no such line the SDP comes back unchanged.
        val payloadType = lines.firstNotNullOfOrNull {
            Regex("^a=rtpmap:(\\d+) opus/48000/2\\s*$").find(it)?.groupValues?.get(1)
        } ?: return sdp
        // The configured bitrate is clamped, so 8000 becomes 16000 and 200000 becomes 128000.
        val params = "maxaveragebitrate=" + VoiceSettings.opusBitrate.coerceIn(16000, 128000) +
                ";stereo=0;sprop-stereo=0;useinbandfec=1;usedtx=0"
        // An existing fmtp line for that payload is replaced as a whole, so any other parameters
        // it carried are dropped.
        val fmtpIndex = lines.indexOfFirst { it.startsWith("a=fmtp:$payloadType") }
        if (fmtpIndex < 0) {
            // The trailing space in the prefix keeps payload "11" from matching a "111" rtpmap
            // line.
            val rtpmapIndex = lines.indexOfFirst { it.startsWith("a=rtpmap:$payloadType ") }
            if (rtpmapIndex >= 0) {
                lines.add(rtpmapIndex + 1, "a=fmtp:$payloadType $params")
            }
        } else {
            lines[fmtpIndex] = "a=fmtp:$payloadType $params"
        }
        return lines.joinToString(lineBreak)
    }

    /** RMS of 16-bit little-endian PCM, sampling every fourth value. */
    fun computeRms(buffer: ByteBuffer, bitsPerSample: Int, frames: Int, channels: Int): Float {
        // Anything other than 16-bit samples, or zero frames, gives 0.
        var rms = 0f
        if (bitsPerSample == 16 && frames > 0) {
            // The duplicate keeps the caller's position, limit and byte order as they were.
            val samples = buffer.duplicate()
            samples.order(ByteOrder.LITTLE_ENDIAN)
            // Bounded both by the bytes left in the buffer and by frames × channels, so a short
            // buffer cannot be read past.
            val count = minOf(samples.remaining() / 2, frames * channels)
            if (count > 0) {
                var sum = 0.0
                var used = 0
                // Only every fourth sample is used: 480 samples give 120 squares. A constant
                // sample of 16384 gives 0.5, since 16384 / 32768 = 0.5.
                for (i in 0 until count step 4) {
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
        // A null message is treated like an empty one. The permission check comes first, then
        // in-use or busy, then empty; any other text is appended to a generic message.
        val text = message ?: ""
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
        // Each detection refreshes the timestamp, and the first also schedules the timeout after
        // 650 + 200 = 850 ms; later detections just push back the moment checkSpeechTimeout ends
        // speaking.
        lastVoiceAt = SystemClock.uptimeMillis()
        setSpeaking(true)
        if (!speechCheckPending) {
            speechCheckPending = true
            speechHandler.postDelayed(speechTimeoutTask, activeWindowMs + 200L)
        }
    }


    /**
     * Mixes system playback from PlaybackCapture's 48 kHz stereo ring into the capture buffer in
     * place and returns true when it did. Nothing happens when the mix source is "mic", capture is
     * not running, the format is zero, or the ring holds less than one buffer's worth.
     */
    fun mixCapturedAudio(buffer: ByteBuffer, channels: Int, sampleRate: Int, systemOnly: Boolean, resetPosition: Boolean): Boolean {
        if (AppSettings.mixSource() != "mic" && PlaybackCapture.running && (channels > 0 && sampleRate > 0)) {
            // Assumes 16-bit samples: a 960-byte mono buffer gives 480 frames, and the same bytes
            // in stereo give 240.
            val frames = buffer.capacity() / (channels * 2)
            if (frames <= 0) {
                return false
            }
            val needed = frames * channels
            if (mixBuffer.size < needed) {
                mixBuffer = ShortArray(needed)
            }
            val out = mixBuffer
            if (PlaybackCapture.running && frames > 0 && channels > 0 && sampleRate > 0 && out.size >= needed) {
                synchronized(PlaybackCapture.lock) {
                    // Ring frames to consume for this buffer, resampled to the 48k ring.
                    val step = (frames.toLong() * 48000 / sampleRate).toInt().coerceAtLeast(1)
                    val writePos = PlaybackCapture.writePos
                    // When the writer is more than 12000 ring frames ahead, the reader jumps to
                    // one step behind it, dropping the backlog to keep latency bounded.
                    if (writePos - PlaybackCapture.readPos > 12000L) {
                        PlaybackCapture.readPos = writePos - step
                    }
                    val readPos = PlaybackCapture.readPos
                    val stepLong = step.toLong()
                    // Too little buffered, or a negative read position, leaves the mic buffer
                    // untouched.
                    if (writePos - readPos < stepLong || readPos < 0L) {
                        return false
                    }
                    // The ring holds 48000 frames of two shorts (left, right); positions wrap
                    // modulo 48000.
                    val start = readPos.mod(48000L).toInt()
                    // Ring frames per output frame; with 480 ring frames for 160 output frames the
                    // ratio is 3, so output frame i reads ring position start + 3i.
                    val ratio = step.toDouble() / frames
                    for (i in 0 until frames) {
                        val pos = i * ratio
                        val index = pos.toInt() + start
                        val first = index % 48000
                        val second = (index + 1) % 48000
                        // Linear interpolation weight between the two neighbouring ring frames,
                        // for example 0.5 halfway between them.
                        val frac = (pos - pos.toLong()).toFloat().coerceIn(0.0f, 1.0f)
                        val ring = PlaybackCapture.ring
                        val firstIndex = first.mod(48000) * 2
                        val leftA = ring[firstIndex]
                        val rightA = ring[firstIndex + 1]
                        val secondIndex = second.mod(48000) * 2
                        val leftB = ring[secondIndex]
                        val rightB = ring[secondIndex + 1]
                        val left = ((leftB - leftA) * frac + leftA).toInt()
                        val right = ((rightB - rightA) * frac + rightA).toInt()
                        // Mono output takes the average of left and right; from the third channel
                        // on, multichannel output repeats the left sample.
                        if (channels == 1) {
                            out[i] = ((left + right) / 2).toShort()
                        } else {
                            val base = i * channels
                            val leftSample = left.toShort()
                            out[base] = leftSample
                            out[base + 1] = right.toShort()
                            for (c in 2 until channels) {
                                out[base + c] = leftSample
                            }
                        }
                    }
                    // The reader advances by one step under the lock, so the writer sees the
                    // consumed frames at once.
                    PlaybackCapture.readPos = readPos + stepLong
                }
                // With the system source alone the mic is dropped and the playback goes in at full
                // gain.
                val systemSourceOnly = AppSettings.mixSource() == "sys" || systemOnly
                val micGain = if (systemSourceOnly) 0.0f else 0.7f
                // Otherwise both sides are scaled: mic at 0.7, playback at percent × 0.7, so 50 %
                // gives 0.35, keeping typical sums below clipping.
                val mixGain = if (systemSourceOnly) 1.0f else AppSettings.mixPercent().coerceIn(0, 100) / 100.0f * 0.7f
                // clear() resets the duplicate's position and limit so the whole capacity can be
                // addressed without moving the caller's buffer.
                val bytes = buffer.duplicate().order(ByteOrder.nativeOrder())
                bytes.clear()
                val shorts = bytes.asShortBuffer()
                for (i in 0 until frames) {
                    for (c in 0 until channels) {
                        val idx = i * channels + c
                        val sum = (if (systemSourceOnly) 0 else (shorts.get(idx) * micGain).toInt()) + (mixBuffer[idx] * mixGain).toInt()
                        val magnitude = if (sum < 0) -sum else sum
                        val sample: Short
                        // Sums beyond 16-bit range are clipped, for example 40000 becomes 32767
                        // and -40000 becomes -32767.
                        if (magnitude <= 32767) {
                            sample = sum.toShort()
                        } else {
                            // Hard clipping to full scale.
                            var clipped = 32767
                            if (sum < 0) {
                                clipped = -clipped
                            }
                            sample = clipped.toShort()
                        }
                        shorts.put(idx, sample)
                    }
                }
                if (resetPosition) {
                    try {
                        buffer.position(0)
                    } catch (e: Throwable) {
                        // Ignored: the failure only ends this step.
                    }
                }
                val now = SystemClock.uptimeMillis()
                // At most one mix log per second.
                if (now - lastLogTime >= 1000L) {
                    lastLogTime = now
                    val source = AppSettings.mixSource()
                    val percent = AppSettings.mixPercent()
                    val captured = PlaybackCapture.frameCount
                    log(mu3bd_2.еϳк("实时语音 | 内录：混入 ", frames, " 帧（音源=", source, " 比例=").append(percent)
                        .append("% 采帧=").append(captured).append("）").toString())
                }
                return true
            }
        }
        return false
    }

    /**
     * Tears down one direct link: drops its bookkeeping, recounts totals, stops capture if it was
     * running, then closes and disposes the connection.
     */
    fun closePeer(s: String) {
        val notStarted = "没起来（采集看守会再试）"
        // No connection means nothing to do, so a bye goes only to peers that had a link.
        val connection = connections.remove(s) ?: return
        // The bye goes out before the connection closes, so the other side can drop its link too.
        sendEvent("bye", s, null)
        activeIds.remove(s)
        byName.remove(s)
        bytesReceived.remove(s)
        peerBytesSent.remove(s)
        lastSeenMs.remove(s)
        totalReceived = bytesReceived.values.sum()
        totalSent = peerBytesSent.values.sum()
        val label = Concat.join("与 ", s, " 拆线")
        // Capture is stopped before the connection is closed; recording is cleared so
        // hasPublishedAudio reports false until a record-start is seen again.
        val wasRecording = recording
        if (wasRecording) {
            val module = audioDeviceModule
            if (module != null) {
                try {
                    module.requestStopRecording()
                } catch (e: Throwable) {
                    // Ignored: the failure only ends this step.
                }
            }
            recording = false
            RtcLog.necessaryOrNull("实时语音 | 音频链 | 拆线前先停采集（", label, "，防发送线销毁竞态）", this)
        }
        try {
            try {
                connection.close()
            } catch (e: Throwable) {
                // Ignored: the failure only ends this step.
            }
            try {
                connection.dispose()
            } catch (e: Throwable) {
                // Ignored: the failure only ends this step.
            }
        } finally {
            // This only logs whether capture is back; restarting it is left to other code.
            if (wasRecording && !micMuted && roomId.isNotEmpty() && inRoom) {
                log("实时语音 | 音频链 | 拆线完拉起采集（" + label + "）：" + (if (hasPublishedAudio()) "已恢复" else notStarted))
            }
        }
        onPeerCountChanged?.invoke(activeIds.size)
    }

    @JvmName("setImeVisibleNow")
    fun setImeVisible(visible: Boolean) {
        // An unchanged state does nothing; outside a room the new state is only stored for the
        // next updateTrackEnabled.
        if (imeVisible == visible) {
            return
        }
        imeVisible = visible
        if (!inRoom) {
            return
        }
        updateTrackEnabled()
        log("实时语音 | 输入法" + if (visible) "弹起，先不采集" else "收起，接着采集")
    }

    /**
     * The delay travels inside the task as an absolute uptime, with negative delays treated as 0;
     * the task is posted at once.
     */
    fun postTask(delayMs: Long, what: () -> Unit) {
        val now = SystemClock.uptimeMillis()
        val runAt = delayMs.coerceAtLeast(0L) + now
        val task = RtcDelayedTask(runAt, this, what)
        taskHandler.removeCallbacks(task)
        taskHandler.postDelayed(task, 0L)
    }

    fun onHeadsetChanged() {
        // Acts only on an actual change in headset state.
        val attached = isHeadsetAttached()
        if (attached == headsetPlugged) {
            return
        }
        headsetPlugged = attached
        refreshStats()
        val useHeadsetMic = AppSettings.isMicHeadset()
        val source = if (attached && !useHeadsetMic) "mic" else "voice"
        val state = if (attached) "接上了" else "拔掉了"
        val useHeadsetMicNow = AppSettings.isMicHeadset()
        val micName = if (attached && useHeadsetMicNow) "耳机麦克风" else "手机麦克风"
        val builtWith = if (roomSource.isEmpty()) "（还没建）" else roomSource
        val builder = Concat.builder("实时语音 | 耳机", state, " —— 通道仍是", "媒体通道",
            "（一律媒体，不重开房间）｜采集源＝")
        mu3bd_2.appendFour(builder, micName, "（", source, "）｜建房间时用的是 ")
        log(builder.append(builtWith).toString())
        // A pending route task is dropped and a new one queued 250 ms later, so several quick plug
        // events lead to a single reroute.
        routeTask?.let { mainHandler.removeCallbacks(it) }
        val task = ClientTask(this, 1)
        routeTask = task
        mainHandler.postDelayed(task, 250L)
    }

    fun initPeerFactory(): Boolean {
        // Only logs when not on the main thread; the factory is built regardless.
        if (Looper.myLooper() != Looper.getMainLooper()) log("实时语音 | ⚠️ ensureFactory 被非主线程调用了 —— 这是竞态面，检查调用点")
        // Idempotent: once a factory exists, later calls return true straight away.
        if (peerConnectionFactory != null) return true
        // The probe result is cached in rtcAvailable, so a missing library is looked up once;
        // forName with initialize = false checks presence without running static code.
        val loadable = rtcAvailable ?: run {
            val ok = try {
                Class.forName("org.jni_zero.JniInit", false, RtcClient::class.java.classLoader)
                true
            } catch (e: Throwable) {
                RtcLog.necessaryOrNull("实时语音 | 直连不可用：包里缺 org.jni_zero.JniInit（", e.javaClass.simpleName, "）", this)
                false
            }
            rtcAvailable = ok
            ok
        }
        // Without the library, lastStatus carries the reason that syncPeerConnections reports
        // through onError.
        if (!loadable) {
            lastStatus = "这间房里有电脑端，语音要走直连，而这个版本缺直连组件，先听不到声音。"
            return false
        }
        lastStatus = ""
        currentRoom = ""
        return try {
            val options = PeerConnectionFactory.InitializationOptions.builder(context)
                .setEnableInternalTracer(false).createInitializationOptions()
            PeerConnectionFactory.initialize(options)
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            // 0 forces mono input, 1 forces stereo, and any other value defers to AudioConfig.
            val stereoInput = when (InputSettings.stereoMode) {
                0 -> false
                1 -> true
                else -> AudioConfig.stereoEnabled
            }
            // Recording continues while the track is disabled (setStopRecordingOnMute(false)), so
            // muting and unmuting does not restart capture. The hardware echo canceller depends on
            // whether the speaker and the phone mic are in use.
            val module = JavaAudioDeviceModule.builder(context)
                .setInputSampleRate(48000).setOutputSampleRate(48000)
                .setStopRecordingOnMute(false)
                .setUseStereoInput(stereoInput)
                .setUseStereoOutput(AudioConfig.stereoEnabled)
                .setUseHardwareAcousticEchoCanceler(
                    AudioConfig.resolveAec(
                        !headsetPlugged,
                        !AppSettings.isMicHeadset()
                    )
                )
                .setUseHardwareNoiseSuppressor(false)
                .setAudioAttributes(attrs)
                .setAudioSource(if (AudioConfig.sourceMode != 0) AudioConfig.sourceMode else MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioRecordStateCallback(AudioRecordCallback(this))
                .setAudioRecordErrorCallback(RecordErrorCallback(this))
                .setAudioBufferCallback(AudioCallbacks(2, this))
                .createAudioDeviceModule()
            audioDeviceModule = module
            hasPublishedAudio()
            val factory = PeerConnectionFactory.builder()
                .setAudioDeviceModule(module).createPeerConnectionFactory()
            peerConnectionFactory = factory
            val source = factory.createAudioSource(MediaConstraints())
            audioSource = source
            // The mic track starts disabled; updateTrackEnabled or startDirectVoice turn it on.
            val track = factory.createAudioTrack("ddz-mic", source)
            track.setEnabled(false)
            remoteAudioTrack = track
            // Keeps a local offer-only connection alive around the mic track.
            if (peerConnection == null) {
                val anchorTrack = remoteAudioTrack
                if (anchorTrack != null) {
                    try {
                        val configuration = PeerConnection.RTCConfiguration(emptyList())
                        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
                        // No ICE servers and a single gathering pass keep this connection purely
                        // local.
                        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                        val connection = factory.createPeerConnection(configuration, AnchorObserver())
                        if (connection == null) {
                            log("实时语音 | 锚点连接没建起来（createPeerConnection 返回空）")
                        } else {
                            connection.addTrack(anchorTrack, listOf("ddz-anchor"))
                            connection.createOffer(OfferObserver(0, connection, this), MediaConstraints())
                            peerConnection = connection
                        }
                    } catch (e: Throwable) {
                        log("实时语音 | 锚点连接出错（不影响通话）：" + e.javaClass.simpleName + " " + e.message)
                    }
                }
            }
            log("实时语音 | 引擎就绪（采集 48k｜硬件回声消除=${if (JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported()) "可用" else "不可用"}，硬件降噪=${if (JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported()) "可用" else "不可用"}）")
            // The fallback flag is read and then cleared, so its spoken notice is given once per
            // time it is raised.
            val aecLatched = AudioConfig.aecFallback
            AudioConfig.aecFallback = false
            if (aecLatched) {
                log("实时语音 | 音频链 | 外放 + 开了「硬件回声消除」→ 在 AEC3 之外再挂一层硬件 AEC（参考＝整机混音，本机背景音乐/读屏在里面，能被抵掉）")
                try {
                    Feedback.feedback?.let { tts ->
                        tts.enqueueBroadcast(listOf(TextMessage("现在用扬声器播放，已经额外打开硬件回声消除，本机放的音乐和读屏声也会一起被消掉。想关掉，在设置的实时语音里把硬件回声消除关掉。")), false)
                    }
                } catch (_: Throwable) {}
            }
            true
        } catch (e: Throwable) {
            lastStatus = "这台手机用不了实时语音。" + (e.message ?: "")
            log("实时语音 | 引擎建不起来：$e")
            false
        }
    }

    /**
     * A missing service or a failing read gives "?".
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
     * Mix state is reset on every call. Only when a mixer was attached does the relay mic get a
     * callback back: the inject callback for non-mic sources, otherwise a plain mic callback.
     */
    fun detachMixer() {
        mixJob?.cancel(null)
        mixJob = null
        val hadMixer = audioMixer != null
        audioMixer = null
        relayTrack = null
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

    fun attachMicInjector() {
        // Acts only in relay mode with a room. A relay uses the mixer callback instead, and the
        // plain microphone source needs no injector.
        if (mode == relayMode && room != null) {
            if (role == "relay") {
                return
            }
            if (AudioSourceSettings.source() == "mic") {
                return
            }
            val track = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
                ?: return
            // The same track is not hooked twice; hookedMicTrack changes only when the hook
            // succeeds.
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
        // The relay branch runs only after a roster arrived and the local id is known.
        if (mode == relayMode) {
            if (joined && myId.isNotEmpty()) {
                val currentRoom = room ?: return
                // By default everyone else who is talking should be heard.
                var wanted: Set<String> = roster.filter { it.talking && it.id != myId }.map { it.id }.toSet()
                // A leaf hears its parent plus those of its sources who talk. Example: parent P,
                // sources [P, S1, S2], talkers {S1, X}: wanted is {P, S1}. Without a parent
                // nothing is wanted.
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
                val present = HashSet<String>()
                for (identity in currentRoom.remoteParticipants.keys) {
                    present.add(identity.value)
                }
                // Wanted but silent ids are split into those not in the room at all and those
                // present whose track is not subscribed.
                val notLive = wanted.filter { !live.contains(it) }.toSet()
                val absent = notLive.filter { !present.contains(it) }.toSet()
                val unsubscribed = notLive.filter { present.contains(it) }.toSet()
                if (unsubscribed.isNotEmpty()) {
                    for ((identity, participant) in currentRoom.remoteParticipants) {
                        val id = identity.value
                        if (unsubscribed.contains(id)) {
                            for (publication in participant.trackPublications.values) {
                                val remote = publication as? RemoteTrackPublication
                                // Publications that already have a track or are already subscribed
                                // are left alone.
                                if (remote == null || remote.track != null || remote.subscribed) {
                                    continue
                                }
                                runCatching { remote.setSubscribed(true) }
                            }
                        }
                    }
                    // The resubscribe log fires only when the set of missing subscriptions
                    // changes.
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
                            // A subscribed track that differs from the attached one means the
                            // member switched tracks, so its sink is moved to the new one.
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
                // Relays skip the frozen-stream check; the others sum bytes over every live
                // stream.
                if (role != "relay") {
                    var total = 0L
                    for (id in live) {
                        total += rxBytes[id] ?: 0L
                    }
                    // Someone talked within the last 2.5 s of elapsed realtime.
                    val recentTalk = lastTalkAt != 0L && SystemClock.elapsedRealtime() - lastTalkAt < 2500L
                    // 有人在说话，但收到的总字节数没有增长
                    val frozen = total > 0L && total == lastLiveBytes
                    if (joined) {
                        if (live.isNotEmpty() && recentTalk && frozen) {
                            // Three frozen ticks in a row, about 9 s at the 3 s tick, trigger ICE
                            // recovery on its own thread so the main thread is not held up.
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
                    lastLiveBytes = total
                }
                // Logs members who should be heard but are absent from the relay room for two
                // ticks running.
                trackStableSpeakers("\u4e2d\u7ee7\uff1a\u4ed6\u4eec\u4e0d\u5728\u6211\u8fd9\u6761\u4e2d\u7ee7\u4e0a\uff08\u8d70\u4e86\u76f4\u8fde\u6216\u6ca1\u8fde\u4e0a\u4e2d\u7ee7\uff09",
                        absent)
                if (role == "leaf" && parentId.isNotEmpty()) {
                    val parentBytes = rxBytes[parentId] ?: 0L
                    // The parent counts as flowing only while it is live and its byte count moved
                    // since the last tick.
                    if (live.contains(parentId) && parentBytes != lastParentBytes) {
                        parentStallCount = 0
                        lastParentBytes = parentBytes
                    } else if (++parentStallCount >= 3) {
                        parentStallCount = 0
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
            // Direct mode wants the whole room in mesh mode, otherwise only the talkers, with the
            // same leaf narrowing as the relay branch.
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
            // Only peers missing on two ticks in a row get dialed, giving a new peer a tick to
            // connect on its own.
            val missing = trackStableSpeakers("\u76f4\u8fde\uff1a\u8be5\u5efa\u7684\u76f4\u8fde\u6ca1\u5efa\u8d77\u6765",
                    wanted.filter { !live.contains(it) }.toSet())
            // 不再需要连的人，重拨计数与冷却一并清掉
            dialRetries.keys.removeAll { it !in wanted }
            dialCooldownUntil.keys.removeAll { it !in wanted }
            if (missing.isNotEmpty()) {
                val now = SystemClock.uptimeMillis()
                for (id in missing) {
                    // Peers in their 30 s cooldown are skipped until it ends.
                    if (now >= (dialCooldownUntil[id] ?: 0L)) {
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
                            // Attempts are counted only while the peer is still not live after
                            // dialing.
                            if (!live.contains(id)) {
                                val attempts = (dialRetries[id] ?: 0) + 1
                                // Example: the fifth failed round resets the count to 0 and blocks
                                // redials until 30 s later, after which the cycle starts again.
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

    fun startDirectVoice(reason: String) {
        // Enables the direct mic according to micOn and micMuted, adds the level sink once, puts
        // the track on every connection and renegotiates each so the peers receive it.
        voiceStarted = true
        val track = localAudioTrack
        if (track != null) {
            runCatching { track.setEnabled(micOn && !micMuted) }
        }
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
            // Forced renegotiation bypasses the offer cooldown so every peer gets the new track at
            // once.
            runCatching { renegotiate(pid, true) }
        }
        val mic = if (micOn) "\u5f00" else "\u5173"
        val size = connections.size
        log("\u5b9e\u65f6\u8bed\u97f3 | \u76f4\u8fde\u5f00\u59cb\u53d1\u58f0\uff08$reason\uff1b\u9ea6=$mic\uff0c$size \u6761\u8fde\u63a5\uff09")
    }

    fun setMicMuted(on: Boolean) {
        // A repeated unmute is ignored, and so is a repeated mute within 400 ms; a repeated mute
        // after that is sent again.
        if (on == micMuteRequested) {
            val 现 = SystemClock.uptimeMillis()
            if (!on || 现 - joinTime < shortDelayMs) return
        }
        micMuteRequested = on
        // joinTime holds the time of the last accepted mute request, for the 400 ms check above.
        joinTime = SystemClock.uptimeMillis()
        // The whole room gets "speak" with on=1 or on=0.
        sendEventTo(
            this,
            "speak",
            linkedMapOf(
                "on" to if (on) "1" else "0",
            ), 4
        )
    }

    /**
     * Closes the session first so in-flight retries stop, stops capture and recording, then either
     * just hands the route back (nothing was open) or clears every piece of room state and closes
     * relay, SFU and direct links.
     */
    fun leaveRoom() {
        closed = true
        stopCapture()
        if (peerConnectionFactory != null) {
            stopRecording("\u9000\u623f")
        }
        // With no room id, no link and no relay room there is nothing to tear down: only the audio
        // route is handed back.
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
        // The headset watcher is unregistered according to its type: a device callback through
        // AudioManager, a broadcast receiver through the context.
        val listener = audioDeviceListener
        if (listener != null) {
            audioDeviceListener = null
            headsetWatcher = null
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
        lastMode = -1
        lastAudioMode = -1
        routeTag = ""
        resetVolumeJobs()
        publishState = null
        publishedTrack = null
        mixer.pipes.clear()
        transport = ""
        transportReason = ""
        candidates = emptyList()
        childIds = emptyList()
        pendingSet = emptySet()
        effectIndex = -1
        relayConnected = false
        relayJoined = false
        resyncPending = true
        pcmBuffer = ShortArray(4096)
        relayActive = false
        idle = true
        lastFrameAt = 0L
        disconnectRoom()
        disconnectRoom2()
        sessionId = ""
        // Keys are copied first because closePeer removes entries; this runs before roomId and
        // localPid are cleared, so each bye still carries the room and the sender.
        for (pid in connections.keys.toList()) {
            closePeer(pid)
        }
        listeners.clear()
        micOn = false
        micArmed = false
        mode = 0
        reportLink(0)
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
        // A second stop catches capture that came back during the teardown above.
        stopRecording("\u9000\u623f\u6536\u5c3e\u515c\u5e95")
        startQuietWindow()
    }

    fun audioController(): AudioController {
        return lazyLogger.value
    }

    fun setHeadsetOverride(headset: Boolean?, speaker: Boolean) {
        // The speaker choice applies only while a headset is forced on; otherwise it is cleared.
        headsetOverride = headset
        speakerOverride = if (headset == true) speaker else null
        updateMicRoute()
        // Forcing a headset starts the 400 ms headset polling once.
        if (headset == true) {
            if (!headsetWatching) {
                headsetWatching = true
                checkHeadset()
            }
            refreshStats()
        }
    }

    // Drops the sink only while [track] is still the one registered for [pid].
    fun removeRemoteTrack(track: RemoteAudioTrack, pid: String) {
        // Detaches only while track is still the one registered for pid, so a late removal of an
        // old track cannot remove the replacement attached by attachRemoteTrack.
        val pair = trackPairs[pid] ?: return
        if (pair.second !== track) return
        trackPairs.remove(pid)
        runCatching { pair.second.removeSink(pair.first) }
        live.remove(pid)
        attached.remove(pid)
        mixer.pipes.remove(pid)
        peerBytes.remove(pid)
        peerBytesTotal = peerBytes.values.sum()
        if (activeIds.remove(pid)) {
            log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u548c $pid \u65ad\u4e86")
            micCallback?.invoke(activeIds.size)
        }
    }

    /**
     * Unlike removeRemoteTrack, removes regardless of which track is attached and leaves live and
     * attached as they are; returns whether the pid was counted active.
     */
    fun removePeer(pid: String): Boolean {
        val pair = trackPairs.remove(pid)
        if (pair != null) {
            val (sink, track) = pair
            runCatching { track.removeSink(sink) }
        }
        mixer.pipes.remove(pid)
        peerBytes.remove(pid)
        peerBytesTotal = peerBytes.values.sum()
        return activeIds.remove(pid)
    }

    fun log(s: String) {
        // Without a log sink, messages are dropped.
        logSink?.invoke(s)
    }

    // Hands the audio route back to the system: normal mode, no speaker, saved call volume.
    fun releaseAudioRoute() {
        // The 30 s post-leave deadline starts at the first release and is not pushed back by later
        // ones.
        if (routeReleaseDeadline == Long.MAX_VALUE) {
            routeReleaseDeadline = SystemClock.uptimeMillis() + 30000L
        }
        runCatching {
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            if (manager != null) {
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
                // The saved call volume is restored once; -1 marks it as used.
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
            // In relay mode with transport "relay" a resync is requested before the mic is set
            // again.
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
        // A left room takes no retries, and a pid that already has a retry queued is skipped.
        if (closed) return
        if (!queuedIds.add(pid)) return
        val thread = Thread(IceRestartTask(this, pid, 1))
        // A daemon thread does not keep the process alive.
        thread.isDaemon = true
        thread.name = "ddz-rtc-retry"
        thread.start()
    }

    fun isHeadsetConnected(): Boolean {
        return runCatching {
            // An override wins over the device list; any failure counts as no headset.
            val override = headsetOverride
            if (override != null) return override
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
            val devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            devices.any { allowedTypes.contains(it.type) }
        }.getOrDefault(false)
    }

    fun stopRecording(reason: String) {
        // Without an audio device module only the anchor connection is closed.
        val module = audioDeviceModule
        if (module == null) {
            closePeerConnection()
            return
        }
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
        // At most one timeout is pending: a new call cancels the previous one, and this one fires
        // 5 s later.
        handler.postDelayed(RtcTask(this, pid, note, 5).also { pendingTimeout = it }, 5000L)
    }

    // Polls the headset state every 400 ms while watching is on.
    fun checkHeadset() {
        // Polling stops once headsetWatching is false; the next pass is posted even when this one
        // threw.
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
        watchHandler.postDelayed(CheckTask(this, 0), 400L)
    }

    // Pids heard within the active window; remote entries older than 4 s are dropped.
    fun speakingPids(): HashSet<String> {
        val uptimeMillis = SystemClock.uptimeMillis()
        val set = HashSet<String>(4)
        // The local pid counts only while the mic is on, unmuted, and voice was heard in the last
        // 650 ms.
        if (micOn && !micMuted && localPid.isNotEmpty() && uptimeMillis - lastLocalVoiceAt < activeWindowMs) {
            set.add(localPid)
        }
        for ((key, value) in lastSeenMs) {
            val elapsed = uptimeMillis - value
            if (elapsed < activeWindowMs) {
                set.add(key)
                continue
            }
            // Remote entries between 650 ms and 4 s old are kept but not counted; older ones are
            // removed.
            if (elapsed > 4000L) {
                lastSeenMs.remove(key)
            }
        }
        return set
    }

    // Writes the call volume and gives up once the system keeps rejecting it.
    fun applyCallVolume(manager: AudioManager, volume: Int) {
        // A volume already in place is not written.
        if (volume == manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)) return
        manager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0)
        // Reading the value back shows whether the system kept the write.
        if (manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) == volume) {
            if (++volumeOkStreak >= volumeOkLimit) {
                volumeFailStreak = 0
                volumeOkStreak = 0
            }
        } else {
            volumeOkStreak = 0
            // Once locked, syncVolumes stops writing for good; the fail streak only resets after
            // three successes in a row.
            if (++volumeFailStreak >= volumeFailLimit && !volumeLocked) {
                volumeLocked = true
                log("\u5b9e\u65f6\u8bed\u97f3 | \u901a\u8bdd\u97f3\u91cf\u6863\u88ab\u7cfb\u7edf\u56fa\u5b9a\uff0c\u5199\u4e0d\u8fdb\u53bb\uff08\u8363\u8000/\u534e\u4e3a\u7c7b ROM \u5e38\u89c1\uff09\u3002\u97f3\u91cf\u5bf9\u9f50\u505c\u7528\uff1b\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u8bf7\u5728\u8bbe\u7f6e\u91cc\u7528\u300c\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u300d\u8c03\uff08\u5e94\u7528\u5185\u589e\u76ca\uff0c\u4e00\u5b9a\u751f\u6548\uff09\u3002")
                VoiceLog.info("\u5b9e\u65f6\u8bed\u97f3 | \u901a\u8bdd\u97f3\u91cf\u6863\u88ab\u7cfb\u7edf\u56fa\u5b9a\uff0c\u5199\u4e0d\u8fdb\u53bb\uff08\u8363\u8000/\u534e\u4e3a\u7c7b ROM \u5e38\u89c1\uff09\u3002\u97f3\u91cf\u5bf9\u9f50\u505c\u7528\uff1b\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u8bf7\u5728\u8bbe\u7f6e\u91cc\u7528\u300c\u5b9e\u65f6\u8bed\u97f3\u97f3\u91cf\u300d\u8c03\uff08\u5e94\u7528\u5185\u589e\u76ca\uff0c\u4e00\u5b9a\u751f\u6548\uff09\u3002")
            }
        }
    }

    fun applyTopology(map: Map<String, String?>) {
        // Rebuilds the relay role, parent, leaf sources and kids from a topology message, logging
        // any change in the kids and any change in role, parent or sources.
        val role = map["role"]
        val parent = map["parent"]
        val relayList = IdLists.parse(map["relays"])
        val oldRole = relayRole
        val oldParent = relayParent
        val oldSources = leafSources
        val oldKids = relayKids
        val trimmedRole = role?.trim() ?: ""
        // Any role other than "relay" or "leaf" becomes blank.
        relayRole = if (trimmedRole != "relay" && trimmedRole != "leaf") "" else trimmedRole
        relayParent = if (relayRole == "leaf") parent?.trim() ?: "" else ""
        relays = relayList
        // Sources put the parent first, then each distinct sibling other than the parent: siblings
        // [S1, P, S1, S2] with parent P give [P, S1, S2].
        leafSources = if (relayRole == "leaf") {
            val me = ""
            val sources = ArrayList<String>()
            val trimmedParent = relayParent.trim()
            if (trimmedParent.isEmpty()) {
                emptyList()
            } else {
                sources.add(trimmedParent)
                for (sibling in IdLists.parse(map["sib"])) {
                    if (sibling != trimmedParent && sibling != me && !sources.contains(sibling)) {
                        sources.add(sibling)
                    }
                }
                sources
            }
        } else {
            emptyList()
        }
        // Only a relay has kids; everyone else gets an empty set.
        relayKids = if (relayRole == "relay") IdLists.parse(map["kids"]).toSet() else emptySet()
        if (oldKids != relayKids && relayRole == "relay") {
            val size = relayKids.size
            val kids = relayKids.joinToString("\u3001")
            log("\u5b9e\u65f6\u8bed\u97f3 | \u4e2d\u7ee7\uff1a\u6df7\u97f3\u8df3\u8fc7\u540d\u5355\u66f4\u65b0 \u2192 "
                    + size + " \u4e2a\u53f6\u5b50\uff08" + (if (kids.length == 0) "\u65e0" else kids) + "\uff09")
        }
        // A change in role, parent or sources clears topologyApplied, so onSignal reapplies the
        // role mode; a change in kids alone does not.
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
        // Taps within 2 s of the last accepted one are ignored; a failure anywhere is logged and
        // the tap continues.
        val error = runCatching {
            val now = SystemClock.uptimeMillis()
            // Ignore repeated taps within 2 seconds.
            if (now - lastEnterClickAt >= 2000L) {
                lastEnterClickAt = now
                cancelQuietWindow("\u70b9\u4e86\u8fdb\u623f")
                presetSpeaker()
                // With a headset, the headset polling starts once and audio is sent to the
                // headset.
                if (isHeadsetAttached()) {
                    if (!headsetCheckStarted) {
                        headsetCheckStarted = true
                        checkHeadset()
                    }
                    routeToHeadset()
                }
                val announcer = Feedback.feedback
                // The announcer is asked to make room only when it is idle, so a spoken hint in
                // progress is not cut off.
                val message = if (announcer == null) {
                    "\u5b9e\u65f6\u8bed\u97f3 | \u70b9\u4e86\u8fdb\u623f\uff0c\u4f46\u64ad\u62a5\u5668\u8fd8\u6ca1\u5efa\u597d \u2014\u2014 \u53ea\u9884\u7f6e\u8bbe\u5907\uff0c\u8fd9\u6b21\u4e0d\u8ba9\u4f4d"
                } else if (announcer.mainChannel.speaking || announcer.mainChannel.pendingText.length > 0) {
                    "\u5b9e\u65f6\u8bed\u97f3 | \u70b9\u8fdb\u623f\u65f6\u8bfb\u5c4f\u6b63\u5728\u64ad\u62a5 \u2014\u2014 \u4e0d\u8ba9\u4f4d\u3001\u4e0d\u6253\u65ad\uff0c\u7b49\u5b83\u5ff5\u5b8c"
                } else {
                    announcer.extendQuietWindow()
                    "\u5b9e\u65f6\u8bed\u97f3 | \u70b9\u8fdb\u623f\u90a3\u4e00\u523b\u5148\u628a\u58f0\u97f3\u8ba9\u4e00\u8ba9\uff08580ms\uff09\uff0c\u6362\u9875\u8fd9\u4e00\u79d2\u91cc\u628a\u97f3\u9891\u901a\u8def\u5207\u597d"
                }
                log(message)
            }
        }.exceptionOrNull()
        if (error != null) {
            log("\u5b9e\u65f6\u8bed\u97f3 | \u8fdb\u623f\u524d\u51c6\u5907\u97f3\u9891\u5931\u8d25\uff08\u4e0d\u5f71\u54cd\u51fa\u58f0\uff09\uff1a" + error)
        }
    }

    /**
     * Joins a voice room: the same room and player only resend sync, while a new room resets the
     * join state, requests sync and a token, and starts the monitor, headset and speaker watchers
     * once.
     */
    fun join(rid: String, pid: String) {
        val currentTransport = transportStage
        log("\u5b9e\u65f6\u8bed\u97f3 | join rid=" + rid + " pid=" + pid + "\uff5ctransport=" + currentTransport + " sfu=false")
        Thread(AudioChainRunnable(context, "\u8fdb\u623f\u524d\u5bf9\u8d26", 0), "audio-chain").start()
        // Same room and player: only resend sync (and token when not yet connected).
        if (roomId == rid && playerId == pid) {
            log("\u5b9e\u65f6\u8bed\u97f3 | join \u77ed\u8def\uff1a\u540c\u4e00\u95f4\u623f\uff0c\u53ea\u8865 sync\uff08transport=" +
                    transportStage + " micLocal=" + micOn + "\uff09")
            lastSyncAt = SystemClock.elapsedRealtime()
            emitEvent("sync")
            if (micOn) {
                emitEvent("state", linkedMapOf("on" to "1"))
            }
            if (transportStage == 0) {
                emitEvent("token")
                tokenAttempts = 0
                scheduleTimeout(rid, pid)
            }
            return
        }
        // A different room or player leaves the old room first.
        if (roomId.length > 0 && roomId != rid || playerId.length > 0 && playerId != pid) {
            leaveRoom()
        }
        roomId = rid
        playerId = pid
        // leaveRoom closed the old session; the new room takes retries again.
        closed = false
        // leaveRoom stopped the 系统内录 capture; the saved source starts it again on the share held.
        if (AudioPrefs.voiceSource() != "mic") startCapture()
        roomReady = false
        cancelQuietWindow("\u8fdb\u623f " + rid)
        peerJoined = false
        micOn = false
        // Everything about the token and deadline starts over for the new room.
        transportStage = 0
        token = ""
        directReachable = null
        tokenAttempts = 0
        tokenPending = false
        deadlineAt = Long.MAX_VALUE
        log("\u5b9e\u65f6\u8bed\u97f3 | \u8fdb\u623f " + rid + "\uff0c\u6211\u662f " + pid)
        log("\u5b9e\u65f6\u8bed\u97f3 | join \u8d70\u5b8c\u6574\u6d41\u7a0b\uff1a\u51c6\u5907\u8d77\u8bed\u97f3\u94fe\u8def\uff08rid=" + rid + "\uff09")
        log("\u5b9e\u65f6\u8bed\u97f3 | join \u6ca1\u6709\u8d70 SFU\uff08SfuVoice.enabled=false\uff09")
        emitEvent("sync")
        emitEvent("token")
        // The monitor starts once per client and keeps running across rooms.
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
            headsetConnected = isHeadsetAttached()
            val error = runCatching {
                val manager = context.getSystemService("audio") as? AudioManager
                if (manager != null) {
                    val watcher: Any
                    if (Build.VERSION.SDK_INT >= 23) {
                        val deviceCallback = HeadsetDeviceCallback(0, this)
                        watcher = deviceCallback
                        manager.registerAudioDeviceCallback(deviceCallback, null)
                    } else {
                        val plugReceiver = HeadsetPlugReceiver(0, this)
                        watcher = plugReceiver
                        context.registerReceiver(plugReceiver, IntentFilter("android.intent.action.HEADSET_PLUG"))
                    }
                    headsetWatcher = watcher
                    audioDeviceListener = watcher
                }
            }.exceptionOrNull()
            if (error != null) {
                log("\u5b9e\u65f6\u8bed\u97f3 | \u8033\u673a\u76ef\u68a2\u6ca1\u6302\u4e0a\uff08\u4e0d\u5f71\u54cd\u51fa\u58f0\uff09\uff1a" + error)
            }
            // The 400 ms headset polling is started only when not already on.
            if (!headsetWatching) {
                headsetCheckStarted = true
                headsetWatching = true
                checkHeadset()
            }
            log("\u5b9e\u65f6\u8bed\u97f3 | \u8033\u673a\u72b6\u6001\uff1d" + (if (headsetConnected) "\u5728" else "\u4e0d\u5728"))
        }
        // Each join lets the controller apply its route afresh.
        val controller = getAudioController()
        controller.routeApplied = false
        controller.routeAttempts = 0
        // Register the speaker watchers (noisy audio, bluetooth changes) once.
        if (!controller.watching) {
            controller.watching = true
            val error = runCatching {
                val noisyReceiver = RouteReceiver(controller, 1)
                val bluetoothReceiver = RouteReceiver(controller, 0)
                controller.noisyReceiver = noisyReceiver
                controller.bluetoothReceiver = bluetoothReceiver
                val noisyFilter = IntentFilter("android.media.AUDIO_BECOMING_NOISY")
                val sdk = Build.VERSION.SDK_INT
                val noisyContext = controller.context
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
            handler.removeCallbacks(routeCheck)
            // The controller's route check runs 700 ms after the receivers are registered.
            handler.postDelayed(routeCheck, 700L)
        }
        getAudioController().syncRoute()
        if (!watchdogScheduled) {
            watchdogScheduled = true
            mainHandler.postDelayed(ClientTask(this, 2), 3000L)
        }
        // The token wait starts: five seconds before the timeout task runs.
        scheduleTimeout(rid, pid)
    }


    // ---- Names the voice files use for members above ----
    val coroutineScope: CoroutineScope get() = scope
    var currentRid: String by this::roomId
    var currentSession: String by this::sessionId
    var joinToken: String by this::token
    var localUserId: String by this::localPid
    var linkState: Int by this::mode
    var connectionState: Int by this::mode
    val localLinkState: Int get() = modeRelay
    val peerLinkState: Int get() = modeDirect
    val vadThreshold: Float get() = speechRmsThreshold
    /** The capture source the relay room was built with ("mic" or "voice"); blank before any room. */
    var activeParticipantIds: String by this::roomSource
    /** Where setLocalDescription results of the direct links go. */
    val audioHelper: LiveAudioObserver by lazy { LiveAudioObserver(this) }
    val audioController: AudioController get() = audioController()
    @JvmName("audioControllerOf")
    fun getAudioController(): AudioController = audioController()
    fun addRemoteTrack(track: RemoteAudioTrack, pid: String) = attachRemoteTrack(track, pid)
    fun scheduleActivityPost() = onLocalVoiceDetected()
    fun timeline(s: String) = log(s)
    fun logLine(s: String) = log(s)
    fun logAILifecycle(s: String) = log(s)
    fun appendLog(s: String) = log(s)
    fun micErrorMessage(message: String?): String = describeMicError(message)
    var selfId: String by this::localPid
    fun callPeer(pid: String, force: Boolean) = renegotiate(pid, force)
    /** The peer should dial: wait 2.5 s, then dial it ourselves (IceRestartTask kind 1). */
    fun awaitPeer(pid: String) = scheduleRetry(pid)

    // ---- State the relay and direct paths share ----
    /** Whether capture has started (record-start callback seen, no record-stop since). */
    @Volatile @JvmField var audioReady: Boolean = false
    /** The Reconnecting timeout job of the relay room. */
    @JvmField var identityTask: Job? = null
    /** A relay connect is in flight and its outcome not yet known. */
    @Volatile @JvmField var pendingRecovery: Boolean = false
    /** Failed relay connects in a row. */
    @JvmField var bitrate: Int = 0
    /** Frames received over the relay, per pid. */
    @JvmField var frameTime: Long = 0L
    @JvmField var connectionTotal: Long = 0L
    @JvmField var lastLiveSum: Long = -1L
    @JvmField var idleSinceMillis: Long = 0L
    @JvmField var lastRetryMs: Long = 0L
    @JvmField var closed2: Boolean = false
    @JvmField var mixActive: Boolean = true
    @JvmField var chatAudioMuted: Boolean = false
    @JvmField var lastMuteMillis: Long = 0L
    @JvmField var lastRecordState: Int = -1
    @JvmField var publishRequested: Boolean = false
    @JvmField var micError: String = ""
    @JvmField var onMicError: ((String) -> Unit)? = null
    @JvmField var bluetoothState: AudioBufferHandler? = null
    /** Uptime of the last offer sent to each direct peer. */
    @JvmField val offerTimes = ConcurrentHashMap<String, Long>()
    @JvmField val peerLevels = ConcurrentHashMap<String, Long>()

    fun isHeadsetAttached(): Boolean = isHeadsetConnected()

    /** The direct-path mic track carries audio while the mic is on, unmuted and the keyboard is down. */
    fun updateTrackEnabled() {
        // The direct track is toggled at once; the relay track is toggled in a coroutine on the
        // client scope, leaving the publication in place.
        val enable = micOn && !micMuted && !imeVisible
        runCatching { localAudioTrack?.setEnabled(enable) }
        val current = room ?: return
        coroutineScope.launch {
            runCatching {
                current.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track?.rtcTrack?.setEnabled(enable)
            }
        }
    }

    fun hasPublishedAudio(): Boolean = recording || audioReady

    /** Signals the room over the game's own connection. */
    fun emitEvent(name: String, data: Map<String, String> = emptyMap()) {
        // Without a connection the event is logged and dropped.
        val conn = connection
        if (conn == null) {
            log("实时语音 | 信令还没接上，$name 没发出去")
            return
        }
        conn.send(name, roomId, localPid, data)
    }

    /** Sends a direct-path signalling event to one peer. */
    fun sendEvent(name: String, pid: String, data: Map<String, String>?) {
        // The data is copied and "to" is set last, so a "to" inside data is overwritten.
        emitEvent(name, LinkedHashMap(data ?: emptyMap()).also { it["to"] = pid })
    }

    fun requestRelay(name: String) = emitEvent(name)

    /** A voice message of this room ("RTC" over the realtime link): the server's answers, or a member's signalling. */
    fun onSignal(m: NetMessage) {
        // Messages are ignored outside a room and for other rooms; a message with no rid is
        // accepted.
        val rid = m.getString("rid", "")
        if (roomId.isEmpty() || rid.isNotEmpty() && rid != roomId) return
        val from = m.getString("from", "")
        when (m.getString("ev", "")) {
            "roster" -> onRoster(IdLists.parse(m.getString("ids", "")), IdLists.parse(m.getString("talk", "")).toSet())
            "token" -> onToken(m.getString("url", ""), m.getString("token", ""), m.getString("route", ""), m.getString("bps", ""))
            "topo" -> {
                applyTopology(m.fields)
                if (!topologyApplied) applyRoleMode()
            }
            "speak" -> {
                val on = m.getString("on", "") == "1"
                roster.firstOrNull { it.id == from }?.let { it.talking = on; it.active = on }
                // In direct mode a speaking change redials or drops peers at once rather than
                // waiting for the next tick.
                if (mode == modeDirect) reconcileRoutes()
            }
            "offer" -> onOffer(from, m.getString("sdp", ""))
            "answer" -> connections[from]?.let { pc ->
                runCatching { pc.setRemoteDescription(SdpAnswerObserver(this, from, pc), SessionDescription(SessionDescription.Type.ANSWER, m.getString("sdp", ""))) }
            }
            "cand" -> connections[from]?.let { pc ->
                runCatching { pc.addIceCandidate(IceCandidate(m.getString("mi", ""), m.getString("ml", "0").toIntOrNull() ?: 0, m.getString("c", ""))) }
            }
            "bye" -> connections.remove(from)?.let { pc ->
                log("实时语音 | $from 挂了直连")
                // A remote bye removes the connection without sending a bye back, unlike
                // closePeer.
                sentTrackIds.remove(from)
                activeIds.remove(from)
                bytesReceived.remove(from)
                peerBytesSent.remove(from)
                lastSeenMs.remove(from)
                runCatching { pc.close() }
                runCatching { pc.dispose() }
                refreshStats()
                onPeerCountChanged?.invoke(activeIds.size)
            }
        }
    }

    /** The room's voice members and who of them has the mic on. */
    fun onRoster(ids: List<String>, talk: Set<String>) {
        // Existing entries are reused by id; inRoom, talking and active are set anew from this
        // roster.
        val old = roster.associateBy { it.id }
        roster.clear()
        for (id in ids) roster.add((old[id] ?: RosterEntry(id)).also { it.inRoom = true; it.talking = id in talk; it.active = id in talk })
        joined = true
        roomReady = true
        // True when anyone other than this player is in the roster.
        peerJoined = ids.any { it != localPid }
        if (mode == modeDirect) syncPeerConnections()
        refreshStats()
    }

    /** The relay token for this room came: the relay room is (re)built at [url] with it. */
    fun onToken(url: String, tok: String, route: String, bps: String) {
        // A blank url or token is ignored, leaving the pending timeout in place.
        if (url.isBlank() || tok.isBlank()) return
        pendingTimeout?.let { mainHandler.removeCallbacks(it) }
        pendingTimeout = null
        // Stage 1 stops join's short path from asking for the token again.
        transportStage = 1
        tokenPending = false
        if (route.isNotEmpty()) voiceSource = route
        bps.toIntOrNull()?.let { VoiceSettings.opusBitrate = it }
        log("实时语音 | 中继票到了（$url）")
        // The old relay room is dropped before the new one connects.
        disconnectRoom()
        connectRoom(url, tok)
    }

    /** A member dials us: the offer is set and answered (SdpOfferObserver, SdpAnswerObserver). */
    fun onOffer(from: String, sdp: String) {
        if (from.isEmpty() || closed || !initPeerFactory()) return
        val pc = peerFor(from) ?: return
        // The mic track goes on before the remote offer is set, so the answer includes it.
        ensureTrackSent()
        runCatching { pc.setRemoteDescription(SdpOfferObserver(this, from, pc), SessionDescription(SessionDescription.Type.OFFER, sdp)) }
            .onFailure { log("实时语音 | 收 $from 的 offer 出错：$it") }
    }

    /** Tells [onStateChange] when the voice link comes up (the relay or direct mode) or goes (0). */
    fun reportLink(state: Int) {
        if (state == connectState) return
        connectState = state
        onStateChange?.invoke(state)
    }

    fun setRelayMic(on: Boolean) {
        // The flags change even without a room, so emitStatus and checkMicHealth see the request.
        micEnabled = on
        publishRequested = on
        val current = room ?: return
        coroutineScope.launch { applyMicToggle(current, on, this@RtcClient) }
        // Once the mic should be live, its health is checked (published, capture started).
        if (on) mainHandler.postDelayed(LiveVoiceTask(this, 2), 2000L)
    }

    fun disconnectRoom() {
        // The relay's Reconnecting timeout job is cancelled before the room is dropped.
        identityTask?.cancel(null)
        identityTask = null
        val current = room ?: return
        room = null
        enabled = false
        runCatching { current.disconnect() }
        runCatching { current.release() }
        log("实时语音 | 中继：断开房间")
    }

    fun resetMicState() {
        micArmed = false
        audioReady = false
        publishedTrack = null
        micTrack = null
        localCounterSink = null
    }

    fun resetVolumeJobs() {
        volumeFailStreak = 0
        volumeOkStreak = 0
    }

    fun clearWatchdog() {
        watchdogTask?.let { mainHandler.removeCallbacks(it) }
        watchdogJob?.cancel(null)
        watchdogJob = null
    }

    @JvmName("setSpeakingNow")
    fun setSpeaking(on: Boolean) {
        if (isSpeaking == on) return
        isSpeaking = on
        lastLocalVoiceAt = if (on) SystemClock.uptimeMillis() else lastLocalVoiceAt
    }

    /** Ends the speaking state once no voice has been heard for the active window. */
    fun checkSpeechTimeout() {
        speechCheckPending = false
        val quietFor = SystemClock.uptimeMillis() - lastVoiceAt
        // Example: after 300 ms of quiet the check is posted again 650 - 300 + 200 = 550 ms later.
        if (quietFor >= activeWindowMs) {
            setSpeaking(false)
        } else {
            speechCheckPending = true
            speechHandler.postDelayed(speechTimeoutTask, activeWindowMs - quietFor + 200L)
        }
    }

    fun closePeerConnection() {
        val pc = peerConnection ?: return
        peerConnection = null
        runCatching { pc.close() }
        runCatching { pc.dispose() }
    }

    fun reportTopoFailure(reason: String) {
        emitEvent("topo_fail", linkedMapOf("why" to reason))
    }

    /**
     * Runs on the caller's thread; reconcileRoutes calls it from its own thread.
     */
    fun recoverIce(reason: String) = IceRestartTask(this, reason, 0).run()

    /** Adds a remote relay track's sink, replacing an older track for the same pid. */
    fun attachRemoteTrack(track: RemoteAudioTrack, pid: String) {
        // An older track's sink for the same pid is removed first, so one pid never feeds two
        // sinks.
        trackPairs[pid]?.let { old -> runCatching { old.second.removeSink(old.first) } }
        val sink = AudioRelaySink(this, pid)
        runCatching { track.addSink(sink) }
        trackPairs[pid] = Pair(sink, track)
        attached[pid] = Pair(sink, track)
        live.add(pid)
        // The connect log and micCallback fire only when the pid is newly active.
        if (activeIds.add(pid)) {
            log("实时语音 | 中继：和 $pid 通了")
            micCallback?.invoke(activeIds.size)
        }
    }

    // ---- The voice client's remaining jobs ----
    /** The audio channel the relay room was built with; LiveVoiceTask kind 1 rebuilds a room built on another. */
    @Volatile var audioProfile: String = ""
    /** The pending audio-health check (LiveVoiceTask kind 6); cleared when it runs. */
    @JvmField var configHolder: Runnable? = null
    /** The relay mixer under the names the relay code uses (capture-side mix and per-peer input). */
    val tts: AudioMixer get() = mixer
    val chatState: AudioMixer get() = mixer
    /** The route the server chose for this room's voice; "sfu" insists on the relay. */
    var voiceSource: String by this::transport
    var remoteDescription: String by this::transport
    /** Whether the server insists on the relay for this room (null: not said). */
    var vadMode: Boolean? by this::relayAllowed
    /** Direct peers whose connection already carries the mic track. */
    @JvmField val sentTrackIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * posted by startMonitor and by each monitorTick.
     */
    @JvmField val monitorTask = ClientTask(this, 3)

    /** Recounts the byte totals and publishes the status line. */
    fun refreshStats() {
        totalReceived = bytesReceived.values.sum()
        totalSent = peerBytesSent.values.sum()
        peerBytesTotal = peerBytes.values.sum()
        lastStatsAt = SystemClock.uptimeMillis()
        emitStatus()
    }

    /** Builds the voice status line (link, mic, route, capture) and tells [onStatus] when it changed. */
    fun emitStatus() {
        // Example line: direct mode with 2 links, mic on, no headset gives "直连 2 人｜麦开｜外放｜"
        // followed by the capture summary.
        val link = when (mode) {
            modeRelay -> if (enabled) "中继已连上" else "中继连接中"
            modeDirect -> "直连 " + activeIds.size + " 人"
            else -> if (roomId.isEmpty()) "没进房" else "等线路"
        }
        val mic = if (!micOn && !micEnabled) "麦关" else if (micMuted) "麦静音" else "麦开"
        val route = if (headsetConnected) "耳机" else "外放"
        val text = link + "｜" + mic + "｜" + route + "｜" + captureSummary()
        // An unchanged line is not sent again.
        if (text == statusText) return
        statusText = text
        onStatus?.invoke(text)
    }

    /** Re-reads the headset state and re-applies the route; a changed capture source rebuilds the relay room (LiveVoiceTask kind 1). */
    fun updateMicRoute() {
        val connected = isHeadsetConnected()
        val changed = connected != headsetConnected
        headsetConnected = connected
        // headsetPlugged is kept in step so onHeadsetChanged and connectRoom see the same state.
        headsetPlugged = connected
        if (changed) {
            log("实时语音 | 音频路由：" + (if (connected) "耳机" else "不用耳机") + "｜" + describeAudioRoute(audioManager))
        }
        if (connected) routeToHeadset() else presetSpeaker()
        // A room-rebuild check is queued on every call, whether or not the headset changed.
        mainHandler.post(LiveVoiceTask(this, 1))
    }

    /**
     * Of [ids] (peers that should be heard but are not), returns those already missing on the
     * previous call, so a peer just arriving gets one tick to show up. Logs when that set changes.
     */
    fun trackStableSpeakers(label: String, ids: Set<String>): Set<String> {
        // Example: first call {A, B} with nothing pending gives {}; next call {B, C} gives {B},
        // since only B was missing both times.
        val stable = ids.filter { it in pendingSet }.toSet()
        pendingSet = ids
        if (stable != activeKeys) {
            activeKeys = stable
            if (stable.isNotEmpty()) log("实时语音 | " + label + "：" + stable.sorted().joinToString("、"))
        }
        return stable
    }

    /** After leaving: hands the audio route back and checks twice more that the mode stayed normal. */
    fun startQuietWindow() {
        releaseAudioRoute()
        // Earlier checks are cleared, so leaving twice still leaves two checks, at 1.5 s and 5 s.
        exitHandler.removeCallbacksAndMessages(null)
        exitHandler.postDelayed(LiveVoiceTask(this, 4), 1500L)
        exitHandler.postDelayed(LiveVoiceTask(this, 4), 5000L)
    }

    /** A new room starts: the checks of the last leave stop. */
    fun cancelQuietWindow(reason: String) {
        exitHandler.removeCallbacksAndMessages(null)
        if (routeReleaseDeadline != Long.MAX_VALUE) {
            routeReleaseDeadline = Long.MAX_VALUE
            log("实时语音 | 退房后的交还看守停了（$reason）")
        }
    }

    /** Adds the direct-path mic track to every direct connection that does not carry it yet. */
    fun ensureTrackSent() {
        val track = localAudioTrack ?: return
        for ((pid, pc) in connections) {
            // sentTrackIds stops the track from being added twice; peerFor clears the entry for a
            // new connection.
            if (sentTrackIds.contains(pid)) continue
            runCatching { pc.addTrack(track, listOf("ddz-voice")) }
                .onSuccess { sentTrackIds.add(pid) }
                .onFailure { log("实时语音 | 给 $pid 挂麦克风音轨失败：$it") }
        }
    }

    /**
     * Dials [pid], or renegotiates the link it has: builds the connection when missing, adds the
     * mic track and sends an offer. Without [force] an offer is not repeated within [offerCooldown].
     */
    fun renegotiate(pid: String, force: Boolean) {
        // Calls off the main thread are reposted to it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { renegotiate(pid, force) }
            return
        }
        if (closed || roomId.isEmpty() || pid.isEmpty() || pid == localPid) return
        val now = SystemClock.uptimeMillis()
        // Example: a non-forced call 5 s after the last offer to that pid does nothing, since the
        // cooldown is 8 s.
        if (!force && now - (offerTimes[pid] ?: 0L) < offerCooldown) return
        if (!initPeerFactory()) return
        val pc = peerFor(pid) ?: return
        ensureTrackSent()
        // The offer time is set before creating the offer and removed again on failure, so a
        // failed try does not block the next non-forced one.
        offerTimes[pid] = now
        lastOfferAt = now
        val constraints = MediaConstraints()
        constraints.mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
        val target = pc
        runCatching { target.createOffer(OfferObserver(this, pid, target), constraints) }
            .onFailure {
                offerTimes.remove(pid)
                log("实时语音 | 给 $pid 发 offer 出错：$it")
            }
    }

    /** The direct connection to [pid], built when missing; null when it can't be built. */
    fun peerFor(pid: String): PeerConnection? {
        // A new connection uses the configured ICE servers, unified plan and max bundle, and
        // reports to PeerObserver for this pid.
        connections[pid]?.let { return it }
        val factory = peerConnectionFactory ?: return null
        val configuration = PeerConnection.RTCConfiguration(buildIceServers())
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        configuration.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        val pc = runCatching { factory.createPeerConnection(configuration, PeerObserver(this, pid)) }.getOrNull()
        if (pc == null) {
            log("实时语音 | 和 $pid 的直连没建起来")
            return null
        }
        connections[pid] = pc
        // A new connection carries no mic track yet, so ensureTrackSent will add it.
        sentTrackIds.remove(pid)
        return pc
    }

    fun dialPeer(pid: String, force: Boolean) = renegotiate(pid, force)

    /** Closes the SFU session beside the relay room. */
    fun disconnectRoom2() {
        val session = rtcSession ?: return
        rtcSession = null
        relayJoined = false
        session.close()
        log("实时语音 | SFU：断开会话")
    }

    /** Drops the per-room relay and direct state before leaving. */
    fun reset() {
        // Cancels the pending jobs, retries and mixer, and clears every per-room map and counter
        // the relay and direct checks rely on.
        clearWatchdog()
        connectJob?.cancel(null)
        connectJob = null
        reconnectJob?.cancel(null)
        reconnectJob = null
        retryHandler.removeCallbacks(retryTask)
        retryCounts.clear()
        retryDeadlines.clear()
        detachMixer()
        live.clear()
        rxBytes.clear()
        attached.clear()
        dialRetries.clear()
        dialCooldownUntil.clear()
        peerStates.clear()
        missingSubs = emptySet()
        pendingSet = emptySet()
        activeKeys = emptySet()
        iceStallCount = 0
        parentStallCount = 0
        lastLiveBytes = 0L
        lastParentBytes = 0L
        joined = false
        roomReady = false
        peerJoined = false
        transportStage = 0
        token = ""
        tokenPending = false
        tokenAttempts = 0
        deadlineAt = Long.MAX_VALUE
        sentTrackIds.clear()
        offerTimes.clear()
    }

    /** Before the page switch: unless a headset is on, the speaker route is pressed early. */
    fun presetSpeaker() {
        // With a headset on, the speaker is left alone.
        if (isHeadsetAttached()) return
        runCatching { audioController().schedulePresses("enter_room") }
            .onFailure { log("实时语音 | 预置扬声器失败（不影响出声）：$it") }
    }

    /** Sends call audio to the attached headset: speaker off, and the headset as communication device from API 31. */
    fun routeToHeadset() {
        runCatching {
            val manager = audioManager
            if (manager.isSpeakerphoneOn) manager.isSpeakerphoneOn = false
            // From API 31 the first available headset is also made the communication device.
            if (Build.VERSION.SDK_INT >= 31) {
                val device = manager.availableCommunicationDevices.firstOrNull { headsetDeviceTypes.contains(it.type) }
                if (device != null) manager.setCommunicationDevice(device)
            }
            log("实时语音 | 声音走耳机（" + describeAudioRoute(manager) + "）")
        }.onFailure { log("实时语音 | 切到耳机失败：$it") }
    }

    /** Starts the periodic checks: the monitor tick every [periodMs] and the route label every [routeCheckIntervalMs]. */
    fun startMonitor() {
        // Removing before posting keeps a second start from doubling either loop.
        workHandler.removeCallbacks(monitorTask)
        workHandler.postDelayed(monitorTask, periodMs)
        routeHandler.removeCallbacks(routeCheckTask)
        routeHandler.postDelayed(routeCheckTask, routeCheckIntervalMs)
    }

    /** One monitor tick: in a room, reconciles the routes and refreshes the stats. */
    fun monitorTick() {
        if (isReleased) return
        // A failing reconcile is logged, and the stats still refresh and the tick still
        // reschedules.
        if (roomId.isNotEmpty()) {
            runCatching { reconcileRoutes() }.onFailure { log("实时语音 | 对账出错：$it") }
            refreshStats()
        }
        workHandler.postDelayed(monitorTask, periodMs)
    }

    /** Redials the direct peers whose retry is due; each gets at most [maxAttempts] tries. */
    fun retryPendingConnections() {
        val now = SystemClock.uptimeMillis()
        // Entries are removed while iterating, which ConcurrentHashMap allows.
        for ((pid, due) in retryDeadlines) {
            if (roomId.isEmpty() || activeIds.contains(pid)) {
                retryDeadlines.remove(pid)
                retryCounts.remove(pid)
                continue
            }
            if (now < due) continue
            val attempt = (retryCounts[pid] ?: 0) + 1
            if (attempt > maxAttempts) {
                retryDeadlines.remove(pid)
                retryCounts.remove(pid)
                log("实时语音 | $pid 重拨 $maxAttempts 次都没通，先不拨了")
                continue
            }
            retryCounts[pid] = attempt
            // Back-off grows with the attempt: the first retry waits 2.5 s to the next, the third
            // 7.5 s; after the sixth the pid is dropped.
            retryDeadlines[pid] = now + 2500L * attempt
            renegotiate(pid, true)
        }
        retryHandler.removeCallbacks(retryTask)
        // The loop polls every second while any pid remains.
        if (retryDeadlines.isNotEmpty()) retryHandler.postDelayed(retryTask, 1000L)
    }

    /** Notes when the output route changes (headset, speaker, earpiece). */
    fun checkAudioRoute() {
        if (isReleased) return
        val label = describeAudioRoute(audioManager)
        if (label != lastRouteLabel) {
            // The first label is stored without a log, and changes are logged only inside a room.
            if (lastRouteLabel.isNotEmpty() && roomId.isNotEmpty()) {
                log("实时语音 | 输出换到了$label（原来是$lastRouteLabel）")
            }
            lastRouteLabel = label
            currentRoute = label
        }
        routeHandler.postDelayed(routeCheckTask, routeCheckIntervalMs)
    }

    /** Applies the server's Opus bitrate: to the relay mic at once, and to the direct links by renegotiating (tuneOpusSdp). */
    fun applyOpusBitrate() {
        AudioBitrateLambda(this, 0).invoke(VoiceSettings.opusBitrate)
        for (pid in connections.keys.toList()) {
            runCatching { renegotiate(pid, true) }
        }
    }

    /** A voice setting changed: re-gates the mic, re-hooks the capture source and checks whether the room must be rebuilt. */
    fun applyVoiceSettings() {
        updateTrackEnabled()
        // With the plain mic source a non-relay puts back the plain callback; any other source
        // reattaches the injector.
        if (AudioSourceSettings.source() == "mic") {
            val hooked = hookedMicTrack
            if (hooked != null && role != "relay") {
                runCatching { hooked.setAudioBufferCallback(PlainMicCallback()) }
                hookedMicTrack = null
            }
        } else {
            attachMicInjector()
        }
        mainHandler.post(LiveVoiceTask(this, 1))
        refreshStats()
    }

    /** Connects the relay room at [url] with [joinToken]: a new room, its event collector, the 8 s guard and the connect. */
    fun connectRoom(url: String, joinToken: String) {
        if (url.isBlank() || joinToken.isBlank()) return
        // The url and token are kept so scheduleReconnect can reconnect without a new token.
        sessionId = url
        token = joinToken
        mode = modeRelay
        pendingRecovery = true
        audioProfile = "媒体通道"
        // With a headset whose mic is not used, the room records from the phone mic; otherwise
        // from voice communication.
        roomSource = if (headsetPlugged && !AppSettings.isMicHeadset()) "mic" else "voice"
        // The room's audio device module records from the source the room is built for, on the media usage (the
        // voice always goes the media channel); captured audio passes the voice enhancer.
        val source = if (roomSource == "mic") MediaRecorder.AudioSource.MIC else MediaRecorder.AudioSource.VOICE_COMMUNICATION
        val newRoom = LiveKit.create(context.applicationContext ?: context, LiveKitOverrides(AudioOptions(
            javaAudioDeviceModuleCustomizer = AudioDeviceModuleConfigurator(this, source, false),
            audioProcessorOptions = AudioProcessorOptions(capturePostProcessor = VqeAudioProcessor))))
        room = newRoom
        // A previous connect job is cancelled, so two connects never run at once.
        connectJob?.cancel(null)
        connectJob = scope.launch {
            launch { newRoom.collectEvents(this@RtcClient) }
            launch { DisconnectAfterDelay(this@RtcClient).invoke(this) }
            relayReconnect(this@RtcClient, url, newRoom, joinToken)
        }
    }

    /** Reconnects the relay after a growing pause (2, 4, 8 … 30 s) while the room is still wanted. */
    fun scheduleReconnect() {
        if (closed || roomId.isEmpty() || !autoReconnect) return
        val url = sessionId
        val joinToken = token
        // Without a stored url or token a new token is requested instead.
        if (url.isBlank() || joinToken.isBlank()) {
            requestRelay("token")
            return
        }
        reconnectJob?.cancel(null)
        // The failure count is clamped to 1..5, so the pause is 2, 4, 8, 16 s and then 30 s, since
        // 32 s is capped.
        val attempt = bitrate.coerceIn(1, 5)
        val delayMs = minOf(30000L, 1000L shl attempt)
        log("实时语音 | 中继：" + delayMs / 1000 + " 秒后重连")
        reconnectJob = scope.launch {
            delay(delayMs)
            // After the pause the room is rebuilt only while it is still wanted and not already
            // connected.
            if (!closed && roomId.isNotEmpty() && !enabled) {
                disconnectRoom()
                connectRoom(url, joinToken)
            }
        }
    }

    /** Puts the relay mic in its role's mode: a relay mixes the others into its capture; others send the plain or mix-in mic. */
    fun applyRoleMode() {
        // Without relay mode or a room this returns early and leaves topologyApplied false, so the
        // next topology message tries again.
        if (mode != modeRelay || room == null) return
        val track = room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack
        if (role == "relay") {
            // Without a published mic this waits: attachMicCallback applies it once the mic is on.
            if (track == null || (audioMixer != null && relayTrack === track)) return
            // The relay's buffer handler is built once and reused on later tracks.
            val callback = bluetoothState ?: AudioBufferHandler(this).also { bluetoothState = it }
            runCatching { track.setAudioBufferCallback(callback) }
                .onSuccess {
                    audioMixer = mixer
                    relayTrack = track
                    hookedMicTrack = null
                    mixStartedAt = SystemClock.uptimeMillis()
                    mixerPrimed = true
                    log("实时语音 | 中继：混音器挂上麦轨（别人的声音混进我发出的这一路）")
                }
                .onFailure { log("实时语音 | 中继：挂混音器失败：$it") }
        } else if (audioMixer != null) {
            detachMixer()
        } else {
            attachMicInjector()
        }
        topologyApplied = true
    }

    /** The relay could not be had ([reason]): the room's voice falls back to the direct links. */
    fun enterRelayMode(reason: String) {
        // Despite its name, this falls back to the direct transport: the relay room and the SFU
        // session are closed and the direct links are synced.
        log("实时语音 | $reason —— 兜底：退回 P2P 直连")
        modeNote = reason
        disconnectRoom()
        disconnectRoom2()
        mode = expectedMode
        syncPeerConnections()
    }

    /** Direct mode: closes links to peers who left and dials the ones that should be heard. */
    fun syncPeerConnections() {
        // Only in direct mode inside a room; a factory that cannot be built is reported through
        // onError.
        if (mode != modeDirect || roomId.isEmpty()) return
        if (!initPeerFactory()) {
            log("实时语音 | 直连起不来：$lastStatus")
            onError?.invoke(lastStatus)
            return
        }
        reportLink(modeDirect)
        val present = roster.filter { it.inRoom }.map { it.id }.toSet()
        // Keys are copied because closePeer removes entries.
        for (pid in connections.keys.toList()) {
            if (pid !in present) closePeer(pid)
        }
        reconcileRoutes()
        if (micOn) startDirectVoice("转直连")
    }

    /** Before a room rebuild: detaches every remote sink, the mixer and the mic state of the old room. */
    fun strictDisconnect() {
        // Every remote sink is detached, then the per-pid maps, the mixer and the mic state are
        // cleared for the rebuilt room.
        connectJob?.cancel(null)
        connectJob = null
        for (pair in trackPairs.values) {
            runCatching { pair.second.removeSink(pair.first) }
        }
        trackPairs.clear()
        attached.clear()
        live.clear()
        mixer.pipes.clear()
        detachMixer()
        resetMicState()
        pendingRecovery = false
        log("实时语音 | 中继：旧房间拆干净（音轨、混音器、麦）")
    }

    /** With the mic on: re-asserts an unpublished relay mic, re-gates the direct track, and watches a capture that has not begun. */
    fun checkMicHealth() {
        if (!micOn && !micEnabled) return
        if (mode == modeRelay) {
            val current = room
            // The mic is re-requested only when the relay is connected and no mic publication
            // exists.
            if (current != null && enabled && current.localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null) {
                log("实时语音 | 麦克风开着却没发布 —— 再开一次")
                setRelayMic(true)
            }
        } else if (mode == modeDirect) {
            mainHandler.post {
                updateTrackEnabled()
                ensureTrackSent()
            }
        }
        // A capture that has not begun starts the watcher thread once.
        if (!audioReady && !captureThreadStarted) {
            captureThreadStarted = true
            Thread(LiveVoiceTask(this, 3), "ddz-mic-watch").start()
        }
    }

    /** The periodic audio check in a room: call volume, Bluetooth SCO and the audio mode. */
    fun checkAudioHealth() {
        if (roomId.isEmpty()) return
        syncVolumes()
        checkBluetoothSco("巡查")
        logAudioMode()
    }

    /** Capture never started: toggles the relay mic off and on, or re-gates and renegotiates the direct links. */
    fun reapplyAudio() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { reapplyAudio() }
            return
        }
        if (mode == modeRelay) {
            val current = room ?: return
            scope.launch {
                // The mic is switched off and on again in one coroutine, so the second call
                // follows the first.
                runCatching { current.localParticipant.setMicrophoneEnabled(false) }
                applyMicToggle(current, true, this@RtcClient)
            }
        } else {
            updateTrackEnabled()
            ensureTrackSent()
            for (pid in connections.keys.toList()) {
                runCatching { renegotiate(pid, true) }
            }
        }
    }

    /** Hands the audio route back again (normal mode, speaker off, saved call volume). */
    fun restoreAudio() = releaseAudioRoute()

    /** Tells the room whether this phone's capture runs, from which source; repeated only on a change unless [force]. */
    fun reportCapStats(force: Boolean) {
        val state = if (audioReady) 1 else 0
        // The state is sent only when it changed, unless forced.
        if (!force && state == lastMicState) return
        lastMicState = state
        emitEvent("cap", linkedMapOf(
            "on" to state.toString(),
            "src" to AudioPrefs.voiceSource(),
            "hs" to if (headsetConnected) "1" else "0",
        ))
    }

    /**
     * Aligns the call volume with the media volume (the same share of each range). The call volume
     * is saved first so leaving restores it; nothing is written once the ROM has locked it.
     */
    fun syncVolumes() {
        if (volumeLocked) return
        runCatching {
            val manager = audioManager
            val media = manager.getStreamVolume(AudioManager.STREAM_MUSIC)
            // lastRecordState holds the media volume last aligned to; -1 forces a pass.
            if (media == lastRecordState) return
            lastRecordState = media
            val mediaMax = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
            val callMax = manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL).coerceAtLeast(1)
            // The call volume is saved once, before the first write, so leaving can restore it.
            if (commVolumeSnapshot < 0) {
                commVolumeSnapshot = manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL)
            }
            // Example: media 7 of 15 with call range 7 gives round(7 × 7 / 15) = 3; media 0 still
            // gives 1.
            val target = Math.round(media.toFloat() * callMax / mediaMax).coerceIn(1, callMax)
            applyCallVolume(manager, target)
        }.onFailure { log("实时语音 | 对齐通话音量失败：$it") }
    }

    /** After a volume setting changed: aligns the call volume again and logs the levels. */
    fun reportRemoteVolume() {
        // -1 forces syncVolumes to align again.
        lastRecordState = -1
        syncVolumes()
        runCatching {
            val manager = audioManager
            log("实时语音 | 音量：媒体 " + manager.getStreamVolume(AudioManager.STREAM_MUSIC) + "/" +
                    manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) + "，通话 " +
                    manager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + "/" +
                    manager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + "｜" + describeAudioRoute(manager))
        }
    }

    /** Logs when Bluetooth SCO turns on or off. */
    fun checkBluetoothSco(reason: String) {
        val on = isBluetoothScoOn(audioManager)
        // The first call always logs, since the stored state starts as null.
        if (on == bluetoothScoOn) return
        bluetoothScoOn = on
        log("实时语音 | 蓝牙通话链路（SCO）" + (if (on) "开着" else "关着") + "（" + reason + "）")
    }

    /** Logs the audio mode and route when the mode changed. */
    fun logAudioMode() {
        // A failing read counts as -1.
        val current = runCatching { audioManager.mode }.getOrDefault(-1)
        if (current == lastAudioMode) return
        lastAudioMode = current
        log("实时语音 | 音频模式＝" + audioModeLabel() + "｜" + describeAudioRoute(audioManager))
    }

    /** Adds the counting sink to the relay mic track once it is published. */
    fun attachMicSink() = attachLocalCounterSink()

    /** Hooks the capture callback the role needs on the (new) relay mic track. */
    fun attachMicCallback() {
        if (role == "relay") applyRoleMode() else attachMicInjector()
    }

    /** Keeps the relay mic track but stops (or resumes) sending its audio, e.g. while deafened. */
    fun setMicPublished(on: Boolean) {
        publishRequested = on
        val current = room ?: return
        scope.launch {
            runCatching {
                // The track stays published; its audio stops while on is false or the keyboard is
                // up.
                current.localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.track?.rtcTrack?.setEnabled(on && !imeVisible)
            }
        }
    }

    // ---------------------------------------------------------------- what the room screen, menus and settings call

    /** Pids heard speaking now (the room screen lights them up). */
    fun activePids(): Set<String> = speakingPids()

    /** Pids with a live voice link: the direct connections plus the relay room's attached tracks. */
    fun activeParticipantIds(): Set<String> = HashSet<String>(activeIds).apply { addAll(live) }

    /** The room's members as the voice client knows them. */
    val peers: List<RosterEntry> get() = roster
    val streams: List<RosterEntry> get() = roster

    /** Members whose seat is held while they are offline. */
    fun offlinePeerIds(): Set<String> = roster.filter { !it.inRoom }.map { it.id }.toSet()

    /** The mic is on: the room screen offers "双击闭麦". */
    val ready: Boolean get() = micOn

    /** Leaving the room: the voice chat stops and the audio route goes back. */
    fun stopPlayback() = leaveRoom()

    /** Before a hint spoken after leaving: logs [what] and, outside every room, hands the audio path back. */
    fun announce(what: String) {
        log("实时语音 | $what")
        // The route is handed back only when no room, link or relay room is left.
        if (roomId.isEmpty() && connections.isEmpty() && room == null) releaseAudioRoute()
    }

    /**
     * Runs [what] after [ms] once the audio mode is back to normal (waiting up to another [ms]), and
     * only while still outside every room (AudioIdleRunner).
     */
    fun runDelayed(ms: Long, what: () -> Unit) {
        // The runner gets an absolute deadline of twice ms from now: with ms = 500 it first runs
        // at 500 ms and can wait until 1000 ms.
        delayHandler.postDelayed(AudioIdleRunner(SystemClock.uptimeMillis() + 2 * ms, this, what), ms)
    }

    /** The capture source asked for while the system-capture permission is being requested. */
    @Volatile var pendingSource: String = ""

    /** Asks the UI for the system-capture permission a non-"mic" source needs. */
    var onNeedCapturePermission: ((String) -> Unit)? = null

    /** Switches the capture source ("mic" or with system audio) and re-hooks the relay mic's capture callback. */
    fun setAudioSource(source: String) {
        // The choice is persisted, capture is started or stopped to match, and the mic callback is
        // rehooked.
        pendingSource = ""
        AudioPrefs.sp.edit().putString("voice_source", source).apply()
        log("实时语音 | 音源切到 $source")
        if (source == "mic") stopCapture() else startCapture()
        // Clearing the hook lets attachMicInjector hook the same track again.
        hookedMicTrack = null
        if (source == "mic" && role != "relay") {
            runCatching {
                (room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.track as? LocalAudioTrack)
                    ?.setAudioBufferCallback(PlainMicCallback())
            }
        } else attachMicCallback()
        emitStatus()
    }

    /** The system-sound share the user allowed (onActivityResult 5263946): the 系统内录 recorder is built on it. */
    @Volatile var projection: android.media.projection.MediaProjection? = null

    /**
     * Starts the 系统内录 capture on the allowed share: a playback-capture recorder (media, game and untagged
     * sounds, 48 kHz stereo as PlaybackCapture's ring holds them) that MultiTaskRunnable 26 reads into the ring
     * on its own thread while CacheStore.stopPending is set.
     */
    fun startCapture() {
        // Needs a granted share, and does nothing while a recorder exists.
        val share = projection ?: return
        if (audioRecord != null) return
        // The foreground service starts before the recorder is built.
        context.startForegroundService(android.content.Intent(context, SysCapSvc::class.java))
        val record = runCatching {
            val config = MediaHelper.withUnknownUsage(MediaHelper.withGameUsage(MediaHelper.withMediaUsage(MediaHelper.createCaptureBuilder(share)))).build()
            AudioCompat.newAudioRecordBuilder().setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(android.media.AudioFormat.Builder().setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(48000).setChannelMask(android.media.AudioFormat.CHANNEL_IN_STEREO).build())
                .build().also {
                    // A recorder that fails to start is released, and the failure stops the
                    // service.
                    try {
                        it.startRecording()
                    } catch (e: Throwable) {
                        it.release()
                        throw e
                    }
                }
        }.getOrElse {
            log("实时语音 | 内录起不来：$it")
            context.stopService(android.content.Intent(context, SysCapSvc::class.java))
            return
        }
        audioRecord = record
        PlaybackCapture.frameCount = 0L
        CacheStore.stopPending = true
        Thread(MultiTaskRunnable(record), "sys-capture").start()
        log("实时语音 | 内录开始：48k 立体声")
        PlaybackCapture.onStateChanged?.invoke()
    }

    /** Stops the 系统内录 capture (back to the microphone, or the room's voice ended): the loop ends, the recorder is let go. */
    fun stopCapture() {
        val record = audioRecord ?: return
        audioRecord = null
        // The flag is cleared before the recorder stops, so the reading loop ends.
        CacheStore.stopPending = false
        runCatching { record.stop(); record.release() }
        context.stopService(android.content.Intent(context, SysCapSvc::class.java))
        log("实时语音 | 内录停了，采了 ${PlaybackCapture.frameCount} 帧")
        PlaybackCapture.onStateChanged?.invoke()
    }

    /** The voice self-check spoken from the settings: room, link, mic, route and capture. */
    fun selfCheck(): String {
        // Stats are refreshed first so the status line is current.
        if (roomId.isEmpty()) return "现在还没进实时语音。"
        refreshStats()
        return "房间 " + roomId + "｜" + statusText + "｜" + describeAudioRoute(audioManager) +
            (if (micError.isNotEmpty()) "｜$micError" else "")
    }

    // ---------------------------------------------------------------- VoiceMonitorTask's state

    /** Mode 0 of VoiceMonitorTask (the stuck-communication-mode guard) loops while this is set. */
    @Volatile @JvmField var gainApplied: Boolean = false
    /** Interval of that guard. */
    @JvmField var connectTimeoutMs: Long = 2000L
    @JvmField val eventHandler = Handler(Looper.getMainLooper())
    /** The leave-room quiet window mode 1 polls; null when none is pending. */
    @Volatile @JvmField var quietWindowState: AudioChannelState? = null
    @JvmField val delayHandler2 = Handler(Looper.getMainLooper())
    /** Mode 2 (unmute after the active window) is armed. */
    @Volatile @JvmField var bluetoothCheckScheduled: Boolean = false

    companion object {
        @JvmField
        val DEFAULT_STUN_SERVERS: List<String> = listOf(
            "stun:stun.miwifi.com:3478",
            "stun:stun.chat.bilibili.com:3478",
            "stun:stun.hitv.com:3478",
            "stun:stun.l.google.com:19302"
        )

        @JvmStatic
        fun asLong(value: Any?): Long = when (value) {
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: 0L
            else -> 0L
        }

        /** Label of the current output route: wired or Bluetooth headset, speaker or earpiece. */
        @JvmStatic
        fun describeAudioRoute(manager: AudioManager): String = runCatching {
            // The first output of a headset type decides: types 7, 8 and 26 take the second label,
            // the other headset types the first. Without one, the speakerphone state picks between
            // the other two labels; a failure gives the fallback label.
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
            // Reads the preferences and the capture counters afresh on each call.
            val source = AudioPrefs.voiceSource()
            val ratio = AudioPrefs.mixRatio()
            val captureInfo = "\u5185\u5f55 \u8dd1=" + InternalAudioCapture.running +
                    " \u91c7\u5e27=" + InternalAudioCapture.framesCaptured
            return "\u97f3\u6e90=" + source + " \u6bd4\u4f8b=" + ratio + "% " + captureInfo
        }

        /**
         * A failing read counts as off.
         */
        @JvmStatic
        fun isBluetoothScoOn(manager: AudioManager): Boolean =
            runCatching { manager.isBluetoothScoOn }.getOrDefault(false)

        /**
         * A missing identity gives an empty string.
         */
        @JvmStatic
        fun identityOf(participant: Participant): String = participant.identity?.value ?: ""

        // Names the voice files use for the helpers above.
        @JvmField
        val stunServers: List<String> = DEFAULT_STUN_SERVERS
        const val MIC_RETRY_ATTEMPTS = 1
        @JvmStatic
        fun participantIdentity(participant: Participant): String = identityOf(participant)
        /**
         * An empty identity becomes "?".
         */
        @JvmStatic
        fun participantLabel(participant: Participant): String = identityOf(participant).ifEmpty { "?" }
        @JvmStatic
        fun preferOpusBitrate(client: RtcClient, sdp: String): String = client.tuneOpusSdp(sdp)
        @JvmStatic
        fun micErrorMessage(client: RtcClient, message: String?): String = client.describeMicError(message)
        @JvmStatic
        fun computeRms(client: RtcClient, buffer: ByteBuffer, bitsPerSample: Int, frames: Int, channels: Int): Float =
            client.computeRms(buffer, bitsPerSample, frames, channels)
        @JvmStatic
        fun getAudioRouteName(manager: AudioManager): String = describeAudioRoute(manager)
        /** Sends [name] to the whole room; [mask] is the default-argument mask of the compiled call. */
        @JvmStatic
        fun sendEventTo(client: RtcClient, name: String, data: Map<String, String>, mask: Int) = client.emitEvent(name, data)
    }
}

/** The voice client under the names the rest of the app uses. */
typealias VoiceChatManager = RtcClient
typealias VoiceChatSession = RtcClient
