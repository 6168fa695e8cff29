/*
 * Stores the TextToSpeech init status in the shared IntRef, then counts down the latch so a
 * waiting thread can read it.
 */
package com.torrato.ddz

import android.speech.tts.TextToSpeech
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class TtsInitListener2(
    @JvmField val status: Ref.IntRef,
    @JvmField val latch: CountDownLatch,
) : TextToSpeech.OnInitListener {

    override fun onInit(state: Int) {
        status.element = state
        latch.countDown()
    }
}
