package com.torrato.ddz

import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/**
 * The phone's speech engine under Robolectric: it starts up (reports success to the app's init listener, with
 * Chinese installed, as an engine on a phone does) and keeps each line the app hands it, printing it when [echo] is on.
 */
@Implements(TextToSpeech::class)
class EchoTextToSpeech : ShadowTextToSpeech() {
    companion object {
        val heard = mutableListOf<String>()
        var echo = false
    }

    @Implementation
    override fun initTts(): Int {
        addLanguageAvailability(Locale.CHINA)
        Handler(Looper.getMainLooper()).post { onInitListener?.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun speak(text: CharSequence?, queueMode: Int, params: android.os.Bundle?, utteranceId: String?): Int {
        val line = text?.toString() ?: ""
        heard.add(line)
        if (echo && line.isNotBlank()) println("说: $line")
        return super.speak(text, queueMode, params, utteranceId)
    }
}
