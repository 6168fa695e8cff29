package com.torrato.ddz

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

/**
 * The phone's speech engine under Robolectric: it starts up (reports success to the app's init listener, with
 * Chinese installed, as an engine on a phone does) and keeps each line the app hands it, printing it when [echo] is on,
 * with the speech rate, pitch and voice the app last set (printed before a line when they changed since the line before).
 */
@Implements(TextToSpeech::class)
class EchoTextToSpeech : ShadowTextToSpeech() {
    companion object {
        val heard = mutableListOf<String>()
        var echo = false
        /** The speech rate and pitch the app last gave the engine. */
        var rate = 1f
        var pitch = 1f
        private var spokenAt = ""

        /** The phone's installed speech engines (package to label); the first is the system default. */
        val engines = linkedMapOf("com.google.android.tts" to "Google 语音服务", "org.nobody.multitts" to "MultiTTS")

        /** Registers [engines] with Robolectric's package manager as a phone's installed TTS services. */
        fun installEngines(app: Application) {
            val pm = shadowOf(app.packageManager)
            for ((pkg, label) in engines) {
                val ai = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
                pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ai })
                val si = ServiceInfo().apply { packageName = pkg; name = "$pkg.TtsService"; applicationInfo = ai; nonLocalizedLabel = label; exported = true }
                pm.addOrUpdateService(si)
                pm.addIntentFilterForService(ComponentName(pkg, si.name), IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE))
            }
            Settings.Secure.putString(app.contentResolver, "tts_default_synth", engines.keys.first())
        }
    }

    /** The engine package the app bound this instance to (null: the system default). */
    private var enginePkg: String? = null

    @Implementation
    override fun __constructor__(context: android.content.Context?, listener: TextToSpeech.OnInitListener?, engine: String?, packageName: String?, useFallback: Boolean) {
        enginePkg = engine
        super.__constructor__(context, listener, engine, packageName, useFallback)
    }

    /**
     * The voices: the phone's two, and for MultiTTS also one per engine its files folder configures (each `- code:`
     * line of `files/voice/engines.yaml`, where an installed voice pack's engines are merged in).
     */
    @Implementation
    override fun getVoices(): MutableSet<Voice> {
        val all = LinkedHashSet(super.getVoices())
        if (enginePkg != "org.nobody.multitts") return all
        val ext = context?.getExternalFilesDir(null) ?: return all
        val yaml = java.io.File(ext.parentFile?.parentFile, "org.nobody.multitts/files/voice/engines.yaml")
        if (yaml.isFile) yaml.readLines().map { it.trim() }.filter { it.startsWith("- code:") }.forEach {
            all.add(Voice(it.removePrefix("- code:").trim(), Locale.CHINA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        return all
    }

    @Implementation
    override fun initTts(): Int {
        addLanguageAvailability(Locale.CHINA)
        for (name in listOf("cmn-cn-x-ccc-local", "cmn-cn-x-cce-local")) {
            addVoice(Voice(name, Locale.CHINA, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        Handler(Looper.getMainLooper()).post { onInitListener?.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun speak(text: CharSequence?, queueMode: Int, params: android.os.Bundle?, utteranceId: String?): Int {
        val line = text?.toString() ?: ""
        heard.add(line)
        val now = String.format(Locale.ROOT, "语速 %.2f，音高 %.2f", rate, pitch) + (currentVoice?.let { "，音色 ${it.name}" } ?: "")
        if (echo && line.isNotBlank() && now != spokenAt) println("引擎: $now")
        if (line.isNotBlank()) spokenAt = now
        if (echo && line.isNotBlank()) println("说: $line")
        return super.speak(text, queueMode, params, utteranceId)
    }

    @Implementation
    protected fun setSpeechRate(speechRate: Float): Int {
        rate = speechRate
        return TextToSpeech.SUCCESS
    }

    @Implementation
    protected fun setPitch(value: Float): Int {
        pitch = value
        return TextToSpeech.SUCCESS
    }

    /**
     * Synthesis to a file, as a phone's engine does it: a WAV (16 kHz mono) of about 0.2 s a character, shorter
     * as the rate goes up to the engine's top speed of 2.5, then onStart and onDone to the app's listener.
     */
    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: android.os.Bundle?, file: java.io.File, utteranceId: String?): Int {
        val frames = (text.length * 0.2f / rate.coerceIn(0.1f, 2.5f) * 16000).toInt()
        val data = java.nio.ByteBuffer.allocate(44 + frames * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(frames * 2)
        for (i in 0 until frames) data.putShort((6000 * Math.sin(i * 2 * Math.PI * 220 / 16000)).toInt().toShort())
        file.writeBytes(data.array())
        utteranceProgressListener?.onStart(utteranceId)
        utteranceProgressListener?.onDone(utteranceId)
        return TextToSpeech.SUCCESS
    }
}
