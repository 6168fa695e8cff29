package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.media.AudioAttributes
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import callbacks.AudioCallbacks
import com.sun.jna.u43au3b3_2
import com.torrato.ddz.ErrorReporter
import io.livekit.android.room.track.LocalAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.audio.JavaAudioDeviceModule
import strings.Concat

class RtcClient(val context: Context, val instanceId: Int) {

    @Volatile var headsetPlugged = false
    var localAudioTrack: LocalAudioTrack? = null
    var tag: Any? = null
    var lastLogTime = 0L
    @Volatile var micMuted = false
    var peerConnectionFactory: PeerConnectionFactory? = null
    var started = false
    var onPeerCountChanged: ((Int) -> Unit)? = null
    @Volatile var recording = false
    @Volatile var publishing = false
    @Volatile var inRoom = false
    var onError: ((String) -> Unit)? = null
    var rtcAvailable: Boolean? = null
    var reconnectCount = 0
    @Volatile var totalSent = 0L
    var remoteAudioTrack: AudioTrack? = null
    var audioSource: AudioSource? = null
    var peerConnection: PeerConnection? = null
    @Volatile var imeVisible = false
    var audioDeviceModule: JavaAudioDeviceModule? = null
    var onStatus: ((String) -> Unit)? = null
    var routeTask: ClientTask? = null
    @Volatile var captureOk: Boolean? = null
    var onLog: ((String) -> Unit)? = null
    var startedAt = 0L
    @Volatile var totalReceived = 0L
    @Volatile var micLevel = 0
    @Volatile var currentRoom = ""
    var roomId = ""
    val activeIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    lateinit var mainHandler: Handler
    lateinit var workerHandler: Handler
    val bytesReceived = ConcurrentHashMap<String, Long>()
    val bytesSent = ConcurrentHashMap<String, Long>()
    @Volatile var lastStatus = ""
    var peerId = ""
    var roomSource = ""
    @Volatile var stopped = false
    val pendingIce = ConcurrentHashMap<String, Any>()
    val peerNames = HashMap<String, Any>()
    var mixBuffer = ShortArray(0)
    lateinit var taskHandler: Handler
    val connections = ConcurrentHashMap<String, PeerConnection>()
    val lastSeenMs = ConcurrentHashMap<String, Any>()
    val byName = ConcurrentHashMap<String, Any>()

    fun mixCapturedAudio(buffer: ByteBuffer, channels: Int, sampleRate: Int, systemOnly: Boolean, resetPosition: Boolean): Boolean {
        if (AppSettings.mixSource() != "mic" && PlaybackCapture.running && (channels > 0 && sampleRate > 0)) {
            // Samples are 16-bit, so each frame takes channels*2 bytes. For example, 960 bytes of
            // mono gives 480 frames.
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
                    // If the reader falls more than 12000 ring frames (250 ms at 48 kHz) behind,
                    // it skips ahead to the newest step frames. This drops stale system audio so
                    // latency stays bounded.
                    if (writePos - PlaybackCapture.readPos > 12000L) {
                        PlaybackCapture.readPos = writePos - step
                    }
                    val readPos = PlaybackCapture.readPos
                    val stepLong = step.toLong()
                    // If there is not yet a full step of captured audio, or the position is
                    // invalid, return false and leave the buffer untouched. readPos only advances
                    // on success.
                    if (writePos - readPos < stepLong || readPos < 0L) {
                        return false
                    }
                    // The ring holds 48000 stereo frames, which is one second. Each frame uses two
                    // interleaved shorts, so ring indexes are frame*2 and frame*2+1.
                    val start = readPos.mod(48000L).toInt()
                    val ratio = step.toDouble() / frames
                    for (i in 0 until frames) {
                        val pos = i * ratio
                        val index = pos.toInt() + start
                        val first = index % 48000
                        val second = (index + 1) % 48000
                        val frac = (pos - pos.toLong()).toFloat().coerceIn(0.0f, 1.0f)
                        val ring = PlaybackCapture.ring
                        val firstIndex = first.mod(48000) * 2
                        val leftA = ring[firstIndex]
                        val rightA = ring[firstIndex + 1]
                        val secondIndex = second.mod(48000) * 2
                        val leftB = ring[secondIndex]
                        val rightB = ring[secondIndex + 1]
                        // Linear interpolation between neighbouring ring frames resamples the ring
                        // to the buffer's rate.
                        val left = ((leftB - leftA) * frac + leftA).toInt()
                        val right = ((rightB - rightA) * frac + rightA).toInt()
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
                    PlaybackCapture.readPos = readPos + stepLong
                }
                val systemSourceOnly = AppSettings.mixSource() == "sys" || systemOnly
                val micGain = if (systemSourceOnly) 0.0f else 0.7f
                // With the mic present, both sides are scaled by 0.7 to leave headroom. For
                // example, a mix of 50% gives 0.35. With system audio only, the mix passes at full
                // gain and the mic is dropped.
                val mixGain = if (systemSourceOnly) 1.0f else AppSettings.mixPercent().coerceIn(0, 100) / 100.0f * 0.7f
                // The duplicate shares content with the caller's buffer but has its own position
                // and limit. clear() lets the whole capacity be read and written in place in
                // native byte order.
                val bytes = buffer.duplicate().order(ByteOrder.nativeOrder())
                bytes.clear()
                val shorts = bytes.asShortBuffer()
                for (i in 0 until frames) {
                    for (c in 0 until channels) {
                        val idx = i * channels + c
                        // The mic sample is read from the same index before it is overwritten.
                        val sum = (if (systemSourceOnly) 0 else (shorts.get(idx) * micGain).toInt()) + (mixBuffer[idx] * mixGain).toInt()
                        val magnitude = if (sum < 0) -sum else sum
                        val sample: Short
                        if (magnitude <= 32767) {
                            sample = sum.toShort()
                        } else {
                            // Soft clipping above full scale.
                            var clipped = 32767 - (magnitude - 32767) * 32767 / magnitude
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
                        ErrorReporter.ackDuplicate(e)
                    }
                }
                val now = SystemClock.uptimeMillis()
                // The log is throttled to at most once per second.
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

    fun closePeer(s: String) {
        val notStarted = "没起来（采集看守会再试）"
        // An unknown or already removed peer returns here, so a repeated close sends no second
        // bye.
        val connection = connections.remove(s) ?: return
        sendEvent("bye", s, null)
        u43au3b3_2.m(activeIds, s)
        byName.remove(s)
        bytesReceived.remove(s)
        bytesSent.remove(s)
        lastSeenMs.remove(s)
        // Totals are recomputed from the peers that remain.
        totalReceived = bytesReceived.values.sum()
        totalSent = bytesSent.values.sum()
        val label = Concat.join("与 ", s, " 拆线")
        // Capture is stopped before the connection is closed and disposed, to avoid the race with
        // the send thread being destroyed.
        val wasRecording = recording
        if (wasRecording) {
            val module = audioDeviceModule
            if (module != null) {
                try {
                    module.requestStopRecording()
                } catch (e: Throwable) {
                    ErrorReporter.ackDuplicate(e)
                }
            }
            recording = false
            RtcLog.necessaryOrNull("实时语音 | 音频链 | 拆线前先停采集（", label, "，防发送线销毁竞态）", this)
        }
        // close and dispose each catch their own failure, so dispose still runs if close throws.
        try {
            try {
                connection.close()
            } catch (e: Throwable) {
                ErrorReporter.ackDuplicate(e)
            }
            try {
                connection.dispose()
            } catch (e: Throwable) {
                ErrorReporter.ackDuplicate(e)
            }
        } finally {
            if (wasRecording && !micMuted && roomId.isNotEmpty() && inRoom) {
                log("实时语音 | 音频链 | 拆线完拉起采集（" + label + "）：" + (if (hasPublishedAudio()) "已恢复" else notStarted))
            }
        }
        // This reports the count after the peer has been removed.
        onPeerCountChanged?.invoke(activeIds.size)
    }

    fun setImeVisible(visible: Boolean) {
        // The flag is updated even outside a room, so the right state applies once the room is
        // joined. The track is only touched while in a room.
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

    fun postTask(delayMs: Long, what: () -> Unit) {
        val now = SystemClock.uptimeMillis()
        // Negative delays are clamped to now. The delay is carried in the task's runAt, while the
        // handler itself posts with no delay.
        val runAt = delayMs.coerceAtLeast(0L) + now
        val task = DelayedTask(runAt, this, what)
        taskHandler.removeCallbacks(task)
        taskHandler.postDelayed(task, 0L)
    }

    fun onHeadsetChanged() {
        val attached = isHeadsetAttached()
        // Repeated notifications with the same state are ignored.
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
        mu3bd_2.η(builder, micName, "（", source, "）｜建房间时用的是 ")
        log(builder.append(builtWith).toString())
        // Re-posting cancels any pending route task, so a burst of plug events within 250 ms leads
        // to a single update.
        routeTask?.let { mainHandler.removeCallbacks(it) }
        val task = ClientTask(this, 1)
        routeTask = task
        mainHandler.postDelayed(task, 250L)
    }

    fun initPeerFactory(): Boolean {
        // This only warns. Initialisation still proceeds off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) log("实时语音 | ⚠️ ensureFactory 被非主线程调用了 —— 这是竞态面，检查调用点")
        // The factory is built once. Later calls succeed immediately.
        if (peerConnectionFactory != null) return true
        // The class probe runs at most once, and its result is cached in rtcAvailable. Passing
        // false means the class is only located and its static initialiser is not run.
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
            // A stereoMode of 0 or 1 forces the choice. Any other value falls back to AudioConfig.
            val stereoInput = when (InputSettings.stereoMode) {
                0 -> false
                1 -> true
                else -> AudioConfig.stereoEnabled
            }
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
            val track = factory.createAudioTrack("ddz-mic", source)
            // The mic track starts disabled. Enabling it is left to later state changes.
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
                        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                        val connection = factory.createPeerConnection(configuration, AnchorObserver())
                        // Without this connection the engine still comes up, so a failure here is
                        // only logged.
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
            // aecFallback is consumed once, so the spoken notice plays at most once for each time
            // it is set.
            val aecLatched = AudioConfig.aecFallback
            AudioConfig.aecFallback = false
            if (aecLatched) {
                log("实时语音 | 音频链 | 外放 + 开了「硬件回声消除」→ 在 AEC3 之外再挂一层硬件 AEC（参考＝整机混音，本机背景音乐/读屏在里面，能被抵掉）")
                try {
                    Feedback.feedback?.let { tts ->
                        tts.enqueueBroadcast(listOf(TextMessage("现在用扬声器播放，已经额外打开硬件回声消除，本机放的音乐和读屏声也会一起被消掉。想关掉，在设置的实时语音里把硬件回声消除关掉。")), false)
                    }
                } catch (e: Throwable) { ErrorReporter.ackDuplicate(e) }
            }
            true
        } catch (e: Throwable) {
            lastStatus = "这台手机用不了实时语音。" + (e.message ?: "")
            log("实时语音 | 引擎建不起来：$e")
            false
        }
    }
}
