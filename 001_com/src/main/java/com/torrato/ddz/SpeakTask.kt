/*
 * A Runnable with two uses, chosen by constructor. Mode 0 hands its text, activity and ChatMessage
 * to MainActivity.announceRoomVoice. Mode 1 synthesizes a list of texts ahead of time and stores
 * the audio in the engine's sound cache. The fields are shared between the modes, so each cast in
 * run depends on which constructor set mode. In mode 1 the captured index acts as a generation
 * number: work stops as soon as the lane's sampleRate moves to another value.
 */
package com.torrato.ddz

import android.speech.tts.TextToSpeech
import com.torrato.ddz.Formatter

class SpeakTask : Runnable {
    val mode: Int
    val engineOrArg: Any?
    val jobsOrActivity: Any?
    val index: Int
    val flag: Boolean
    val laneOrCallback: Any?
    val rate: Float

    constructor(
        text: String,
        activity: MainActivity,
        code: Int,
        flag: Boolean,
        callback: ChatMessage,
        param: Float
    ) {
        this.mode = 0
        this.engineOrArg = text
        this.jobsOrActivity = activity
        this.index = code
        this.flag = flag
        this.laneOrCallback = callback
        this.rate = param
    }

    constructor(
        flag: Boolean,
        engine: AudioTrackManager,
        jobs: ArrayList<String>,
        index: Int,
        lane: SessionState,
        rate: Float
    ) {
        this.mode = 1
        this.flag = flag
        this.engineOrArg = engine
        this.jobsOrActivity = jobs
        this.index = index
        this.laneOrCallback = lane
        this.rate = rate
    }

    override fun run() {
        when (mode) {
            0 -> MainActivity.announceRoomVoice(
                engineOrArg as String,
                jobsOrActivity as MainActivity,
                index,
                flag,
                laneOrCallback as ChatMessage,
                rate,
            )
            else -> {
                val builtin = flag
                val engine = engineOrArg as AudioTrackManager
                @Suppress("UNCHECKED_CAST")
                val jobs = jobsOrActivity as ArrayList<String>
                val index = index
                val lane = laneOrCallback as SessionState
                val rate = rate
                val systemTts: TextToSpeech? =
                    if (builtin) null else engine.tts
                for (job in jobs) {
                    // Checked before each job, so a newer request on the lane ends this one
                    // without further synthesis.
                    if (index != lane.sampleRate) break
                    val presetKey = engine.buildCacheKey(rate, job, builtin)
                    // Texts already cached under this key are skipped, so a repeated list costs
                    // only the lookups.
                    if (engine.loadCachedSound(presetKey, job) != null) continue
                    val result = if (builtin) {
                        BuiltinTtsEngine.synthesizePcm(job, rate, SynthOptions.DEFAULT)
                            ?.let { PcmResult(it.first, it.second, it.third) }
                    } else if (systemTts != null) {
                        // Each system request gets a fresh utterance id, p plus the incremented
                        // pendingCount, with a timeout from replyDelayMs.
                        engine.speakWithTimeout(
                            systemTts,
                            job,
                            Formatter.numberedKey("p", engine.pendingCount++),
                            replyDelayMs(engine.lastCheckMs, job, true),
                        )
                    } else {
                        null
                    }
                    // A failed synthesis is noted and skipped; one failure does not stop the rest
                    // of the list.
                    if (result == null) {
                        engine.noteShortText(job)
                        continue
                    }
                    // Checked again because synthesis can take long; a result that finishes after
                    // the lane moved on is not cached.
                    if (index != lane.sampleRate) break
                    engine.cacheSynthesized(presetKey, job, result)
                    engine.recoverRate()
                }
            }
        }
    }
}
