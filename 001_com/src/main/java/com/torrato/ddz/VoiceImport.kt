package com.torrato.ddz

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream
import kotlin.jvm.internal.Ref

/** The recorded voices (我的声音) as the import sees them: every voice folder's meta. */
object VoicePackStore {
    fun listInstalled(ctx: Context): List<VoiceModelMeta> =
        (VoiceLibManager.myVoiceRoot(ctx).listFiles()?.filter { it.isDirectory } ?: emptyList()).map { VoiceModelMeta.load(it) }
}

/** Adds each count of bytes written to [total] (BackgroundTask2 9). */
class LongRefSink(private val total: Ref.LongRef) : (Long) -> Unit {
    override fun invoke(bytes: Long) { total.element += bytes }
}

/** BackgroundTask2 8 on the main thread: the picked audio file, decoded (or null), becomes a sample of [slot]. */
class DispatchLambda4(
    private val decoded: Pair<ShortArray, Int>?,
    private val speaker: AudioTrackManager,
    private val slot: PackEntry,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        if (decoded == null) {
            speaker.playSound("error")
            speaker.enqueueBroadcast(listOf(TextPayload("这个文件读不出声音，换一个音频文件试试。")), true)
            return
        }
        VoiceLibManager.startVoiceTraining(slot, null, PcmChunk(decoded.first, decoded.second), true)
    }
}

/**
 * Adds the recording [pcm] at [rate] to the voice [slot] as its next sample (`sN.wav` at the clone rate) and merges
 * all samples into `ref.wav`; [sink] gets the bytes written. The voice, or the reason nothing was added.
 */
fun AudioEncoder.encodeRecording(slot: PackEntry, pcm: ShortArray, rate: Int, sink: (Long) -> Unit): ActionReason {
    val mono = resample(trimSilence(pcm), rate)
    validate(mono, CLONE_RATE)?.let { return ActionReason(null, it) }
    return runCatching {
        val name = "s${slot.meta.samples.size + 1}.wav"
        val file = File(slot.dir, name)
        WavWriter.write(file, fadeEdges(mono), CLONE_RATE)
        sink(file.length())
        val samples = slot.meta.samples + name
        val merged = samples.mapNotNull { n -> runCatching { parseWav(File(slot.dir, n).readBytes())?.pcm }.getOrNull() }
        val all = ShortArray(merged.sumOf { it.size })
        var pos = 0
        for (m in merged) { m.copyInto(all, pos); pos += m.size }
        val ref = File(slot.dir, "ref.wav")
        WavWriter.write(ref, all, CLONE_RATE)
        sink(ref.length())
        VoiceModelMeta(slot.meta.name, slot.meta.model, samples, System.currentTimeMillis()).save(slot.dir)
        GameLog.voice("我的声音 | ${slot.meta.name} 学了第 ${samples.size} 段（文件）")
        ActionReason(SpeechSettingsMenu.loadVoiceEntry(slot.dir), "")
    }.getOrElse { ActionReason(null, "写不进去，可能是手机空间不够。") }
}

/**
 * Imports the voice-pack file [pack] (a zip of one voice folder: meta.json, ref.wav and the samples) into 我的声音.
 * A name already taken ([taken]) gets a number added; [log] gets (percent, what). The voice, or why it failed.
 */
fun AudioEncoder.importPack(ctx: Context, pack: File, taken: (String) -> Boolean, log: (Any?, Any?) -> Any): ActionReason {
    val dir = File(VoiceLibManager.myVoiceRoot(ctx), "v" + System.currentTimeMillis())
    val ok = runCatching {
        dir.mkdirs()
        ZipInputStream(pack.inputStream().buffered()).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                val name = e.name.substringAfterLast('/')
                // Only the flat files of the voice folder are taken; anything with a path step is dropped.
                if (e.isDirectory || name.isEmpty() || e.name.contains("..")) continue
                File(dir, name).outputStream().use { zis.copyTo(it) }
                zis.closeEntry()
            }
        }
        File(dir, "meta.json").isFile && File(dir, "ref.wav").isFile
    }.getOrDefault(false)
    if (!ok) {
        dir.deleteRecursively()
        log(100, "失败 ${pack.name}")
        return ActionReason(null, "这个文件不是音色包，导不进来。")
    }
    val meta = VoiceModelMeta.load(dir)
    var name = meta.name
    var n = 2
    while (taken(name)) name = meta.name + n++
    VoiceModelMeta(name, meta.model, meta.samples, System.currentTimeMillis()).save(dir)
    log(100, name)
    return ActionReason(SpeechSettingsMenu.loadVoiceEntry(dir), "")
}
