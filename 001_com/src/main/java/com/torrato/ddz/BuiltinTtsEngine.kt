package com.torrato.ddz

import android.content.Context
import java.io.File

/**
 * The built-in neural engine ("@neural"): one voice model at a time, run through [SherpaTtsEngine]
 * (sherpa-onnx loaded by reflection). Without the engine's dex or a voice model everything here
 * reports "not available" and speech stays on the system TextToSpeech.
 *
 * A voice lives in `files/tts-voices/<id>/`: a VITS model (`*.onnx`, `tokens.txt`, optional
 * `lexicon.txt`, `dict/`, `espeak-ng-data/`, `*.fst` rules).
 */
object BuiltinTtsEngine {
    @Volatile private var generator: Any? = null
    private val lock = Any()

    /** Id of the loaded voice ("" when none). */
    @Volatile var currentVoiceId: String = ""
        private set

    /** Output rate of the loaded voice; 0 when nothing is loaded. */
    @Volatile var sampleRate: Int = 0
        private set

    fun currentVoiceId(): String = currentVoiceId

    fun getVoiceRoot(ctx: Context): File = File(ctx.filesDir, "tts-voices").apply { mkdirs() }

    fun voiceDir(ctx: Context, id: String): File = File(getVoiceRoot(ctx), id)

    /** A voice folder holds a model and its token table. */
    fun isVoiceReady(dir: File): Boolean =
        dir.isDirectory && File(dir, "tokens.txt").isFile && (dir.listFiles()?.any { it.name.endsWith(".onnx") } ?: false)

    /** An installed voice model: its folder under [getVoiceRoot], named by its id. */
    class InstalledVoice(val voiceId: String, val dir: File)

    /** The voice models installed and complete. */
    fun listVoices(ctx: Context): List<InstalledVoice> =
        getVoiceRoot(ctx).listFiles()?.filter { isVoiceReady(it) }?.map { InstalledVoice(it.name, it) } ?: emptyList()

    fun builtinVoices(): List<InstalledVoice> = Haptics.appContext?.let { listVoices(it) } ?: emptyList()

    /** Spoken name of voice [id]: the server's label when listed, the two Pocket models by name, else the id. */
    fun displayLabel(id: String): String {
        val model = id.substringBefore('#')
        SpeechSettingView.models.firstOrNull { it.id == model }?.let { return it.label }
        return when (model) {
            "pocketzh" -> "Pocket 中文语音"
            "pocket" -> "Pocket 英文语音"
            else -> id
        }
    }

    /** The engine's dex and native libraries are in place. */
    fun isRuntimeAvailable(): Boolean = SherpaTtsEngine.isEngineReady(Haptics.appContext)

    /** Loads voice [id]; false when the engine or the voice is missing. */
    fun loadVoice(ctx: Context, id: String): Boolean = synchronized(lock) {
        if (id.isBlank()) return false
        if (id == currentVoiceId && generator != null) return true
        val dir = voiceDir(ctx, id)
        if (!isVoiceReady(dir)) {
            GameLog.error("神经语音 | 音色 $id 不完整或没装")
            return false
        }
        if (!SherpaTtsEngine.loadEngine(ctx)) {
            GameLog.error("神经语音 | 引擎没装好：${SherpaTtsEngine.lastError}")
            return false
        }
        val model = dir.listFiles()?.firstOrNull { it.name.endsWith(".onnx") } ?: return false
        fun path(name: String) = File(dir, name).let { if (it.exists()) it.absolutePath else "" }
        val rules = dir.listFiles()?.filter { it.name.endsWith(".fst") }?.joinToString(",") { it.absolutePath } ?: ""
        val gen = SherpaTtsEngine.createVitsTts(
            model.absolutePath, path("lexicon.txt"), path("tokens.txt"),
            path("espeak-ng-data"), path("dict"), rules
        ) ?: return false
        SherpaTtsEngine.releaseQuietly(generator)
        generator = gen
        currentVoiceId = id
        sampleRate = SherpaTtsEngine.getSampleRate(gen)
        GameLog.flow("神经语音 | 音色 $id 就绪（$sampleRate Hz）")
        true
    }

    fun unloadEngine() = synchronized(lock) {
        SherpaTtsEngine.releaseQuietly(generator)
        generator = null
        currentVoiceId = ""
        sampleRate = 0
    }

    /** Deletes voice [id]; the loaded voice is unloaded first. */
    fun deleteVoice(ctx: Context, id: String): Boolean {
        if (id == currentVoiceId) unloadEngine()
        return voiceDir(ctx, id).deleteRecursively()
    }

    /**
     * Synthesises [text] at speed [rate] as mono 16-bit PCM: (samples, sampleRate, channels), or
     * null when no voice is loaded, synthesis fails or [cancelled] turns true meanwhile.
     */
    fun synthesizePcm(text: String, rate: Float, cancelled: () -> Boolean): Triple<ShortArray, Int, Int>? {
        val buf = synchronized(lock) {
            if (cancelled()) return null
            SherpaTtsEngine.generate(generator, text, 0, rate.coerceIn(0.5f, 3f))
        } ?: return null
        if (cancelled() || buf.samples.isEmpty() || buf.sampleRate <= 0) return null
        return Triple(buf.toPcm(), buf.sampleRate, 1)
    }

    fun synthesize(text: String, rate: Float, cancelled: () -> Boolean): Triple<ShortArray, Int, Int>? =
        synthesizePcm(text, rate, cancelled)

    /**
     * Synthesises [text] and hands it to [sink] in 100 ms chunks (pcm, sampleRate). Returns 0 when
     * all was delivered, 1 when [cancelled] cut it short, 2 when nothing was synthesised.
     */
    fun streamSynthesis(text: String, rate: Float, cancelled: () -> Boolean, sink: (ShortArray, Int) -> Unit): Int {
        val (pcm, sr, _) = synthesizePcm(text, rate, cancelled) ?: return if (cancelled()) 1 else 2
        val step = (sr / 10).coerceAtLeast(256)
        var pos = 0
        while (pos < pcm.size) {
            if (cancelled()) return 1
            val end = minOf(pcm.size, pos + step)
            sink(pcm.copyOfRange(pos, end), sr)
            pos = end
        }
        return 0
    }
}

typealias ModelStore = BuiltinTtsEngine
typealias OfflineSynth = BuiltinTtsEngine
typealias EmbeddedTts = BuiltinTtsEngine
