package com.torrato.ddz

import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.concurrent.CountDownLatch

/** 等 TTS 引擎初始化完成（onInit 回调里记日志并 countDown）。 */
class TtsInitListener4(val ready: CountDownLatch) : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        Log.i("TtsProbe", "init status=$status")
        // Counts down whatever the status, so waiters also wake when init fails.
        ready.countDown()
    }
}
