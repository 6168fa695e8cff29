package com.torrato.ddz

import android.app.Activity
import android.os.Bundle
import android.speech.tts.TextToSpeech
import kotlin.jvm.internal.Ref

/**
 * Voice check page (音色体检): binds the engine named by the extra "pkg", logs its voices, tries the
 * voice whose name contains the extra "pick", speaks one test line and closes (TtsInitListener3 kind 0).
 */
class TtsProbeActivity : Activity() {
    private val holder = Ref.ObjectRef<TextToSpeech?>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pkg = intent?.getStringExtra("pkg") ?: ""
        val pick = intent?.getStringExtra("pick") ?: ""
        val listener = TtsInitListener3(holder, pkg, this, pick)
        holder.element = if (pkg.isNotBlank()) TextToSpeech(this, listener, pkg) else TextToSpeech(this, listener)
    }
}
