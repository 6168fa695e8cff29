package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

// Speech-path types the speaker's tasks use under several names.

/** Synthesised PCM with its rate and channel count. */
typealias PcmClip = PcmResult
typealias AudioClip = PcmResult

/** The whole clip is the audible range. */
val PcmResult.offset: Int get() = 0
val PcmResult.length: Int get() = pcm.size

/** The neural engine's output: float samples in -1..1 at [sampleRate]. */
class PcmBuffer(val samples: FloatArray, val sampleRate: Int) {
    fun toPcm(): ShortArray = ShortArray(samples.size) { i ->
        (samples[i].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort()
    }
}

/** Stale-lane checks: true once the lane's token moved past the captured one. */
typealias MismatchCheck = FieldMismatchCheck
typealias LaneCallback = FieldMismatchCheck

/** "Never cancelled", for synthesis that no lane waits on. */
object SynthOptions {
    @JvmField val DEFAULT: () -> Boolean = { false }
}
typealias SynthVoice = SynthOptions

/** The speaker's result callback after a voice loads (kind 2 tells the user their voice is in). */
typealias VoiceLoadCallback = SpeakerResultCallback

/** Decode timeout of a recorded clip: ModelSwitchTask kind 0. */
typealias SpeechTask = ModelSwitchTask

/** Judges whether synthesised PCM is long enough for its text (engines glitch into silence or stubs). */
object ClipValidator {
    /**
     * A Chinese syllable takes about 160 ms at rate 1; at [speedCap] the clip may be that much
     * shorter. A clip under a third of the expected length, or all but silent, is not plausible.
     */
    @JvmStatic
    fun isPlausible(chars: Int, pcm: ShortArray, sampleRate: Int, channels: Int, speedCap: Float): Boolean {
        if (pcm.isEmpty() || sampleRate <= 0 || channels <= 0) return false
        val ms = pcm.size * 1000L / (sampleRate.toLong() * channels)
        val expected = chars * 160L / speedCap.coerceAtLeast(1f)
        if (ms < expected / 3) return false
        var peak = 0
        for (s in pcm) { val a = kotlin.math.abs(s.toInt()); if (a > peak) peak = a }
        return peak > 300
    }
}

/** Main-thread outcome of a self-play step: 0 cool-down (speak live), 1 synthesis failed (speak live), 2 streamed to the end. */
class LaneUpdateTask(private val sequence: Int, private val lane: Lane, private val owner: AudioTrackManager, private val kind: Int) : Runnable {
    override fun run() {
        if (sequence != lane.sampleRate) return
        when (kind) {
            0, 1 -> owner.speakRealtime(lane, lane.pendingText)
            else -> owner.speakNext(lane)
        }
    }
}

/** Hands one sentence to the engine for live speech when self-play could not synthesise it. */
class PlainSpeechTask(private val sequence: Int, private val lane: Lane, private val text: String, private val owner: AudioTrackManager) : Runnable {
    override fun run() {
        if (sequence == lane.sampleRate) owner.speakRealtime(lane, text)
    }
}

/** Kind 6: the backup engine failed too; the sentence stays parked and the queue moves on. */
class TtsPlayTask(private val ran: Int, private val lane: Lane, private val owner: AudioTrackManager, private val kind: Int) : Runnable {
    override fun run() {
        if (ran != lane.ran) return
        owner.completeSpeech(lane)
    }
}

/** Kind 3: synthesis keeps coming out empty; measure the engine's speed again. */
class SynthesizerAction(private val kind: Int, private val owner: AudioTrackManager) : Runnable {
    override fun run() {
        if (kind == 3) owner.calibrateRate()
    }
}

/** Kind 5: the next step of the idle pre-synthesis after [index]. */
class ManagerTask(private val owner: AudioTrackManager, private val index: Int, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 5) owner.onPrewarmTick(index + 1)
    }
}

/** After engine init: kind 8 runs the silent self-check, kind 9 starts the idle pre-synthesis. */
class TeaTask(private val kind: Int, private val owner: AudioTrackManager) : Runnable {
    override fun run() {
        when (kind) {
            8 -> {
                val engine = owner.tts ?: return
                owner.cacheExecutor.execute(TtsRunnable(owner, engine, "chk${owner.pendingCount++}", false))
            }
            else -> owner.onPrewarmTick(0)
        }
    }
}

/** Kind 2: a sound effect that failed to decode is loaded again. */
class LogTask(private val owner: AudioTrackManager, private val path: String, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 2) owner.reloadSound(path)
    }
}

/** The warm-up check's result (ModelSwitchTask kind 1): audible → speak the sentence; silent → rebuild and retry. */
class WarmupResultTask(
    private val lane: Lane,
    private val ok: Boolean,
    private val token: Int,
    private val owner: AudioTrackManager,
    private val text: String
) : Runnable {
    override fun run() {
        if (token != lane.sampleRate) return
        if (ok) {
            owner.speakRealtime(lane, text)
        } else {
            GameLog.error("看门狗 | 预热出来是静音，重建引擎再试：${text.take(24)}")
            owner.timerExecutor.execute(ModelSwitchTask(0, lane, owner, text, "预热没声"))
        }
    }
}

/** Callback of a rebuild for a sentence that could not be spoken: retry it, or give up after three rebuilds. */
class WarmupRetry(
    private val attempt: Int,
    private val lane: Lane,
    private val owner: AudioTrackManager,
    private val text: String,
    private val why: String
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, err: String) {
        when {
            ok -> owner.mainHandler.post(SpeechTask2(lane, owner, attempt, text))
            attempt < 3 -> owner.timerExecutor.execute(ModelSwitchTask(attempt, lane, owner, text, why))
            else -> {
                mu3bd_2.tb("看门狗 | 重建三次还是不行，这一句放弃：", text.take(24), Logger)
                owner.completeSpeech(lane)
            }
        }
    }
}

/** Callback of the rebuild after the engine rejected a sentence: speak it again, or move on. */
class RebuildCallback(
    private val kind: Int,
    private val lane: Lane,
    private val owner: AudioTrackManager,
    private val text: String,
    private val reason: String
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, err: String) {
        if (ok) {
            owner.speakRealtime(lane, text)
        } else {
            GameLog.error("播报 | $reason，重建也没成：$err")
            owner.completeSpeech(lane)
        }
    }
}

/** Kind 8: runs the game flow's next step once speech has finished (SpeakerResetLambda). */
class PauseTask(private val kind: Int, private val next: Runnable) : Runnable {
    override fun run() {
        if (kind == 8) next.run()
    }
}

/** Keeps a diagnostic message on the lane as its note and logs it (HandlerPostLambda). */
fun Lane.showDiagnosticMessage(tag: String, handled: Boolean, message: String, what: Int) {
    note = message
    if (handled) Logger.flow("$tag | $label #$what：$message") else Logger.error("$tag | $label #$what 没处理：$message")
}
