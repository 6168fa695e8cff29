package com.torrato.ddz

import java.util.concurrent.CancellationException

// Small pieces of the voice client that RtcClient and its helpers name: the internal-capture ring,
// the server's audio settings, log outlets and the names some voice files use for existing classes.

/**
 * The system-audio capture ring (内录): the capture service writes 48 kHz stereo frames into [ring]
 * and advances [writePos]; RtcClient.mixCapturedAudio reads from [readPos] under [lock].
 */
class PlaybackCapture {
    companion object {
        /** The capture runs (CacheStore.stopPending is the same flag: the capture loop runs while it is set). */
        var running: Boolean
            get() = CacheStore.stopPending
            set(value) { CacheStore.stopPending = value }
        @JvmField val lock = Any()
        /** One second of 48 kHz stereo, interleaved. */
        @JvmField val ring = ShortArray(48000 * 2)
        @Volatile @JvmField var writePos: Long = 0L
        @Volatile @JvmField var readPos: Long = 0L
        /** Frames captured since the capture started. */
        @Volatile @JvmField var frameCount: Long = 0L
        val framesCaptured: Long get() = frameCount
        /** Told when the capture starts or stops. */
        @JvmField var onStateChanged: (() -> Unit)? = null
    }
}

typealias InternalAudioCapture = PlaybackCapture

/** Live-voice audio settings the server sends (client-config "audio") and the capture uses. */
object AudioConfig {
    /** Stereo capture and playback. */
    @Volatile @JvmField var stereoEnabled: Boolean = false
    /** Hardware echo cancelling wanted by the user/server. */
    @Volatile @JvmField var aecEnabled: Boolean = false
    /** The AudioRecord source; 0 means the default voice-communication source. */
    @Volatile @JvmField var sourceMode: Int = 0
    /** Noise-reduction level forced by the server; -1 leaves the local setting. */
    @Volatile @JvmField var aecMode: Int = -1
    /** Whether the server allows the full-band (48 kHz) enhancer. */
    @Volatile @JvmField var vqeFull: Boolean = true
    /** Set when the speaker path switched hardware AEC on; consumed once by the engine start to tell the user. */
    @Volatile @JvmField var aecFallback: Boolean = false
    val instance: AudioConfig get() = this

    /**
     * Takes the server's client-config "audio" section (keys named as these settings; an absent key
     * keeps the current value) and returns a description for the log. A changed noise-reduction
     * level rebuilds the capture chain.
     */
    fun applyConfig(cfg: ConfigMap): String {
        stereoEnabled = cfg.getBoolean("stereoEnabled", stereoEnabled)
        aecEnabled = cfg.getBoolean("aecEnabled", aecEnabled)
        sourceMode = cfg.getInt(sourceMode, "sourceMode")
        vqeFull = cfg.getBoolean("vqeFull", vqeFull)
        val oldAec = aecMode
        aecMode = cfg.getInt(aecMode, "aecMode")
        if (aecMode != oldAec) Thread(AudioChainTask(Haptics.appContext, "服务端改了降噪档", 0), "audio-chain").start()
        return "立体声 " + (if (stereoEnabled) "开" else "关") + "，硬件回声消除 " + (if (aecEnabled) "开" else "关") +
            "，采集源 " + (if (sourceMode == 0) "默认" else sourceMode.toString()) +
            "，降噪档 " + (if (aecMode < 0) "按本机设置" else aecMode.toString()) + "，全带 " + (if (vqeFull) "开" else "关")
    }

    /**
     * Hardware AEC is used only when playing through the speaker with the phone's own mic (a
     * headset has no echo path) and when it is enabled; that case latches [aecFallback].
     */
    @JvmStatic
    fun resolveAec(speakerOut: Boolean, phoneMic: Boolean): Boolean {
        val use = aecEnabled && speakerOut && phoneMic
        if (use) aecFallback = true
        return use
    }
}

typealias AudioConfig2 = AudioConfig

/** Capture channel choice: 0 mono, 1 stereo, anything else follows [AudioConfig.stereoEnabled]. */
object InputSettings {
    @Volatile @JvmField var stereoMode: Int = -1
}

/** Voice bitrate and settings hooks; RtcClient registers the callbacks. */
object VoiceSettings {
    @JvmField var onBitrateChanged: (() -> Unit)? = null
    @JvmField var onSettingsChanged: (() -> Unit)? = null

    /** Opus bitrate in bps, set from the server; a change is applied at once. */
    @Volatile var opusBitrate: Int = 32000
        set(value) {
            if (field == value) return
            field = value
            onBitrateChanged?.invoke()
        }

    /** Called after a voice setting changed. */
    fun changed() {
        onSettingsChanged?.invoke()
    }
}

/** The live-voice capture source: "mic", "sys" or "mix". */
object AudioSourceSettings {
    @JvmStatic
    fun source(): String = AppSettings.voiceSource()
}

typealias VoiceLog = Logger

/** Joins the parts of a voice log line and hands it to the client's log. */
object RtcLog {
    @JvmStatic
    fun necessaryOrNull(a: String, b: String, c: String, client: RtcClient) = client.log(a + b + c)
}

object AudioParamFormatter {
    /** 32000 gives "32kbps". */
    @JvmStatic
    fun formatBitrate(bps: Int): String = if (bps % 1000 == 0) "${bps / 1000}kbps" else "${bps / 1000.0}kbps"
}

/** Limits ICE restarts of the relay room: at most 3 per 2-minute window, 15 s apart. */
object IceRestartGuard {
    @Volatile @JvmField var lastRestartAt: Long = 0L
    @Volatile @JvmField var windowStartedAt: Long = 0L
    @Volatile @JvmField var restartCount: Int = 0

    /** Calls the no-argument method [name] on [target] by reflection; null when it has none. */
    @JvmStatic
    fun callMethod(target: Any, name: String): Any? {
        val method = runCatching { target.javaClass.getMethod(name) }.getOrNull()
            ?: target.javaClass.declaredMethods.firstOrNull { it.name == name && it.parameterCount == 0 }
            ?: return null
        method.isAccessible = true
        return method.invoke(target)
    }
}

enum class IceRestartOutcome { Restarted, Skipped, FullRejoin, NoEntry }

/** Stops a flow collection after the first value (RoomEventCollector kind 1). */
object FlowAbort {
    class AbortException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")
}

/** The counting sink on the relay mic track. */
typealias LocalAudioCounterSink = LiveAudioSession
/** The level sink on the direct-path mic track. */
typealias LocalLevelSink = LiveAudioObserver
typealias HeadsetDeviceCallback = AudioDeviceWatcher
typealias HeadsetPlugReceiver = NetworkReceiver
typealias AudioChainRunnable = AudioChainTask
/** The org.webrtc record-error callback of the direct path. */
typealias RecordErrorCallback = AudioRecordErrorListener
/** The LiveKit record-error callback of the relay path. */
typealias RecordErrorListener = AudioRecordErrorForwarder

/** The mix-in capture callback on the relay mic track (system audio into the mic). */
typealias MixInjectCallback = JsonAudioCallback
/** The direct path's anchor connection observer: it acts on nothing. */
typealias AnchorObserver = PeerConnectionObserverAdapter
typealias RouteController = AudioController
typealias AudioPolicy = AudioController
typealias AudioSinkAdapter = AudioRelaySink
typealias LevelMeter = LiveAudioSession
typealias PeerSession = rtc.RtcSession

/** The plain mic capture callback: buffers pass through untouched. */
class PlainMicCallback : io.livekit.android.audio.AudioBufferCallback {
    override fun onBuffer(buffer: java.nio.ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long): Long =
        captureTimeNs
}

// Held by RtcClient; nothing reads them yet.
class Diagnostics
class ChainStats
class PublishState
class ConnectionMonitor(@JvmField val owner: RtcClient)

/** Registers a receiver for system broadcasts; from API 33 the exported flag is required. */
object ReceiverCompat {
    @JvmStatic
    fun register(context: android.content.Context, receiver: android.content.BroadcastReceiver, filter: android.content.IntentFilter) {
        context.registerReceiver(receiver, filter, android.content.Context.RECEIVER_EXPORTED)
    }
}

/** Something told when the audio route changes (CommDeviceListener's other kind). */
object AudioRoute {
    fun interface Watcher {
        fun refresh()
    }
}
