/*
 * Bundles four deferred tasks into one Runnable whose mode selects the work: 0 finishes a room
 * background download, 1 test-speaks a short clip and posts the sound check, 2 reports built-in
 * voice startup, and any other mode calls a completion callback. The constructors store their
 * arguments in the generic p0, p1, p2 and b0 slots, and run casts them back per mode.
 */
package com.torrato.ddz

import android.speech.tts.TextToSpeech
import java.io.Serializable
import kotlin.jvm.internal.Ref

/** 语音相关的合并 Runnable，按 mode 分派。 */
internal class TtsRunnable : Runnable {
    private val mode: Int
    private val p0: Any?
    private val p1: Any?
    private val p2: Any?
    private val b0: Boolean

    constructor(audio: AudioTrackManager, engine: TextToSpeech, voice: String, background: Boolean) {
        mode = 1
        p0 = audio
        p1 = engine
        p2 = voice
        b0 = background
    }

    constructor(done: ((Boolean, String) -> Unit)?, ok: Boolean, message: String, audio: AudioTrackManager) {
        mode = 3
        p0 = done
        b0 = ok
        p2 = message
        p1 = audio
    }

    /**
     * The caller picks the mode, so the slot types must match what run casts for it; for example,
     * mode 2 needs p0 as a Ref.BooleanRef and p2 as an AudioTrackManager.
     */
    constructor(flag: Boolean, p2: Any?, p0: Serializable?, p1: Any?, mode: Int) {
        this.mode = mode
        b0 = flag
        this.p2 = p2
        this.p0 = p0
        this.p1 = p1
    }

    override fun run() {
        when (mode) {
            0 -> MainActivity.downloadRoomBgDone(p1 as MainActivity, p2 as String, p0 as String, b0)
            1 -> with(p0 as AudioTrackManager) {
                val clip = speakWithTimeout(p1 as TextToSpeech, "嗯", p2 as String, 4000L)
                // The check passes only when speakWithTimeout returned a clip and
                // CacheStore.hasSound accepts its PCM, sample rate and channel count.
                val passed = clip != null && CacheStore.hasSound(2, clip.pcm, clip.sampleRate, clip.channelCount, AudioTrackManager.currentSpeedCap())
                // The result goes to the main handler rather than being handled on this thread.
                mainHandler.post(SoundCheckTask(passed, this, b0, clip))
            }
            2 -> with(p2 as AudioTrackManager) {
                // When b0 is true, startup succeeded: the runnable switches to the current voice,
                // reports success through postOnce, then schedules a follow-up task 2500 ms later.
                if (b0) {
                    changeSpeaker(ModelStore.currentVoiceId, "内置语音就绪", false)
                    AudioTrackManager.postOnce(p0 as Ref.BooleanRef, this, p1 as ((Boolean, String) -> Unit)?, true, "")
                    mainHandler.postDelayed(DelayedTask(8, this), 2500L)
                } else AudioTrackManager.postOnce(p0 as Ref.BooleanRef, this, p1 as ((Boolean, String) -> Unit)?, false,
                    "内置语音没有启动成功。可以在语音库里换一个语音库试试。")
            }
            else -> with(p1 as AudioTrackManager) {
                (p0 as ((Boolean, String) -> Unit)?)?.invoke(b0, p2 as String)
            }
        }
    }
}
