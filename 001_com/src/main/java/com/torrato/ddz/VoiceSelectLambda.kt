package com.torrato.ddz

import android.speech.tts.Voice
import kotlin.jvm.internal.Lambda

// Mode 0 maps a voice to its display name; other modes post a TTS task when the value reaches 50.
class VoiceSelectLambda(
    @JvmField val mode: Int,
    @JvmField val manager: AudioTrackManager
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(o: Any?): Any? {
        when (mode) {
            0 -> {
                // A non-Voice argument throws ClassCastException.
                val voice = o as Voice
                val string = voice.name
                return manager.voiceDisplayName(string)
            }
            else -> {
                val key = (o as Number).toInt()
                // Only exactly 50 posts the TTS task, and every other value is ignored.
                if (key == 50) {
                    Haptics.postOnMain(TtsTask(3, manager))
                }
                return Unit
            }
        }
    }
}
