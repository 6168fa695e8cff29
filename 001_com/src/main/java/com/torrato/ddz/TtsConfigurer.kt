/*
 * Applies voice, speech rate and pitch to a text-to-speech engine, copying the voice from a source
 * engine when one is kept.
 */
package com.torrato.ddz

import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.Lambda

class TtsConfigurer(
    private val newEngine: Boolean, private val source: TextToSpeech?, manager: AudioTrackManager,
    private val tts: TextToSpeech, private val speechRate: Float, private val pitch: Float
) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        // copy the source engine's voice unless a new engine is used
        if (!newEngine && source != null) {
            val voice = runCatching { source?.voice }.getOrNull()
            // A voice is applied only when the source reports one.
            if (voice != null) runCatching { tts.setVoice(voice) }
        }
        // Each setting is wrapped separately, so one failure skips only that setting.
        runCatching { tts.setSpeechRate(speechRate) }
        runCatching { tts.setPitch(pitch) }
    }
}
