/*
 * Runs one of ten kinds of background work, chosen by kind 0 to 9, with its inputs held in four
 * untyped slots. The secondary constructors either fix the kind or reorder their arguments into
 * those slots, and each branch of run reads the slots by position and casts them. If a slot holds
 * the wrong type for its kind, run throws ClassCastException. Several kinds do slow work such as
 * decoding, synthesis, file copying or encoding, then post the result to the main thread. PcmCheck
 * decides whether synthesized PCM is audible, and kind 6 uses it for both of its attempts.
 */
package com.torrato.ddz

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.speech.tts.TextToSpeech

import java.io.File
import java.util.LinkedHashMap

class BackgroundTask2(val kind: Int, val primary: Any?, val secondary: Any?, val tertiary: Any?, val quaternary: Any?) : Runnable {

    /**
     * The caller passes primary last, but it is still stored in the primary slot, and the kind is
     * passed explicitly.
     */
    constructor(kind: Int, secondary: Any?, tertiary: Any?, quaternary: Any?, primary: String?) :
        this(kind, primary, secondary, tertiary, quaternary)

    /**
     * The uri goes to primary, manager to secondary, extra to tertiary and context to quaternary,
     * which is the layout kinds 7 and 8 read.
     */
    constructor(context: Context?, uri: Uri?, manager: AudioTrackManager?, extra: Any?, kind: Int) :
        this(kind, uri, manager, extra, context)

    /**
     * Always kind 5, with the task lambda in quaternary.
     */
    constructor(executor: TaskExecutor?, manager: AudioTrackManager?, task: (() -> Unit)?, what: String?) :
        this(5, what, executor, manager, task)

    /**
     * Always kind 4, with name as the voice key, asset as the text and id as the pending-play key.
     */
    constructor(manager: AudioTrackManager?, id: Int?, name: String?, asset: String?) :
        this(4, name, asset, manager, id)

    constructor(owner: Any?, first: String?, second: String?, extra: Any?, kind: Int) :
        this(kind, first, second, owner, extra)

    /**
     * Always kind 0.
     */
    constructor(name: String?, context: Context?, first: String?, second: String?) :
        this(0, name, first, second, context)

    override fun run() {
        // A kind outside 0 to 9 matches no branch, so run does nothing.
        when (kind) {
            0 -> {
                val ctx = quaternary as android.content.Context
                val query = secondary as String
                val to = tertiary as String
                DebugInject.injectAssets(primary as String, ctx, query, to)
            }
            1 -> {
                val args = tertiary as UploadArgs
                MainActivity.finishLocalUpload(secondary as UploadJob, args, primary as String, quaternary as MainActivity)
            }
            2 -> {
                val name = secondary as String
                val act = quaternary as MainActivity
                MainActivity.downloadRoomBg2(tertiary as File, primary as String, name, act)
            }
            3 -> {
                val engine = tertiary as VoiceChatSession
                // Every map value is turned into a string, and a null value becomes an empty
                // string.
                engine.sendEvent(primary as String, secondary as String, (quaternary as LinkedHashMap<String, Any?>).mapValues { it.value?.toString() ?: "" })
            }
            4 -> {
                val mgr = tertiary as AudioTrackManager
                val voiceKey = primary as String
                val text = secondary as String
                val id = quaternary as Int
                // Only a play that is still pending is removed and logged; if it was already
                // taken, remove returns null and nothing happens. The wait is logged in whole
                // seconds, so 2500 ms shows as 2.
                if (mgr.pendingPlays.remove(id) != null) {
                    Logger.info("音效 | $voiceKey（$text）等了 ${mgr.holdTimeoutMs / 1000} 秒还没解码完，这一下静默跳过了")
                }
            }
            5 -> {
                val ctx = secondary as TaskExecutor
                val eng = tertiary as AudioTrackManager
                val block = quaternary as () -> Unit
                val key = primary as String
                val started = android.os.SystemClock.uptimeMillis()
                try {
                    // A stale executor that is no longer the manager's engineCall skips the block
                    // but still reaches the finally.
                    if (ctx === eng.engineCall) block()
                } catch (t: Throwable) {
                    Logger.error("播报 | 引擎调用抛了 ${t.javaClass.simpleName}（$key）：${t.message}")
                } finally {
                    // This sits in finally, so the duration is reported and the counter drops
                    // whether the block ran, threw or was skipped.
                    eng.checkSlowCall(key, android.os.SystemClock.uptimeMillis() - started)
                    if (ctx.pendingTasks.decrementAndGet() == 0) ctx.lastActivityAt = 0
                }
            }
            6 -> {
                val manager = secondary as AudioTrackManager
                val textToSpeak = primary as String
                val originalCallback = quaternary as SelfCheckCallback
                val selfCheckKey = "wa" + SystemClock.uptimeMillis()
                val tts = tertiary as TextToSpeech
                // Each attempt waits up to 5000 ms, and a null result is reported as a synthesis
                // failure.
                val result = AudioTrackManager.speakWithTimeout(manager, tts, textToSpeak, selfCheckKey, 5000L, 16)
                val readable = result != null &&
                    PcmCheck.isAudible(textToSpeak.length, result.pcm, result.sampleRate, result.channelCount, AudioTrackManager.currentSpeedCap())
                val resultText = if (result == null) "合成失败" else if (readable) "能读" else "空音（${result.pcm.size} 个采样）"

                // When the text synthesizes to silence, retry once with spaces inserted.
                val spaceFixedText = if (!readable) AudioUtils.insertSpaces(2, textToSpeak) else null
                var retryReadable = false
                if (spaceFixedText != null) {
                    // The retry is only logged; the callback still gets the first attempt's
                    // result.
                    val retry = AudioTrackManager.speakWithTimeout(manager, tts, spaceFixedText, "wa" + SystemClock.uptimeMillis(), 5000L, 16)
                    retryReadable = retry != null &&
                        PcmCheck.isAudible(spaceFixedText.length, retry.pcm, retry.sampleRate, retry.channelCount, AudioTrackManager.currentSpeedCap())
                }
                Logger.info("自检 | 「$textToSpeak」→ $resultText" +
                    (if (spaceFixedText != null) "；加空格「$spaceFixedText」→ ${if (retryReadable) "能读" else "也不行"}" else ""))
                // The callback runs on the main thread through the manager's handler.
                manager.mainHandler.post { originalCallback(readable, resultText) }
            }
            7 -> {
                val act = secondary as AudioTrackManager
                val uri = primary as android.net.Uri
                val ctx = quaternary as android.content.Context
                val afterImport = tertiary as () -> Unit
                // Copy the picked document into the cache so it can be read as a file.
                val staged = runCatching {
                    // The staging name is fixed, so each import overwrites the previous staging
                    // file.
                    val f = java.io.File(ctx.cacheDir, "import.tvoice")
                    val input = ctx.contentResolver.openInputStream(uri) ?: return@runCatching null
                    input.use { inp -> f.outputStream().use { out -> inp.copyTo(out) } }
                    // A missing stream or an empty copy gives null, and that takes the failure
                    // path.
                    if (f.length() > 0) f else null
                }.getOrNull()
                val finish: () -> Unit
                if (staged == null) {
                    finish = InstallEvent(10, act)
                } else {
                    // The names of the installed packs become the filter that importPack applies
                    // to entries.
                    val selectedKeys = VoicePackStore.listInstalled(ctx).map { it.name }.toSet()
                    val extracted = AudioEncoder.importPack(ctx, staged, { it in selectedKeys }, LogCallback.importLog)
                    // The staging file is removed after the import, and any error while deleting
                    // is ignored.
                    runCatching { staged.delete() }
                    finish = SpeakResultReporter(afterImport, extracted, act, 1)
                }
                Haptics.postOnMain(finish)
            }
            8 -> {
                val ctx = quaternary as android.content.Context
                val uri = primary as android.net.Uri
                val act = secondary as AudioTrackManager
                val slot = tertiary as AudioFile
                val decode = AudioDecoder.decodeAudioFromUri(ctx, uri)
                // Decoding happens on this thread, and only the result and the slot are handed to
                // the main thread.
                Haptics.postOnMain(DispatchLambda4(decode, act, slot, 8))
            }
            9 -> {
                val slot = primary as AudioFile
                val onInstalled = tertiary as () -> Unit
                val act = quaternary as AudioTrackManager
                // The LongRef is filled only through the LongRefSink given to the encoder, and
                // this branch does not read it.
                val byte = kotlin.jvm.internal.Ref.LongRef()
                val decoded = secondary as AudioClip
                val encoded = decoded.pcm
                val install = LongRefSink(byte)
                val extracted = AudioEncoder.encodeRecording(slot, encoded, decoded.sampleRate, install)
                Haptics.postOnMain(SpeakResultReporter(onInstalled, extracted, act, 0))
            }
            // the rest was a merged-in library event dispatch; no app code builds it
        }
    }
}

/** The result callback of one audit line: (readable, what was heard), like AuditResultCallback. */
typealias SelfCheckCallback = (Any?, Any?) -> Any?

/** Whether synthesised speech really makes a sound. */
object PcmCheck {
    /**
     * True when the clip for a text of [textLength] characters is long enough for that text at the
     * top speed [speedCap] (about 30 ms a character) and at least 2 % of its samples rise above the
     * noise floor.
     */
    fun isAudible(textLength: Int, pcm: ShortArray, sampleRate: Int, channelCount: Int, speedCap: Float): Boolean {
        if (pcm.isEmpty() || sampleRate <= 0) return false
        // Frames are counted per channel, so 4800 stereo samples make 2400 frames, and a
        // channelCount of 0 or less is treated as 1.
        val frames = pcm.size / channelCount.coerceAtLeast(1)
        // For example, 16000 Hz and 5 characters at speedCap 1 need 16000 × 0.03 × 5 = 2400
        // frames, while speedCap 2 halves that to 1200.
        val minFrames = (sampleRate * 0.03f * textLength.coerceAtLeast(1) / speedCap.coerceAtLeast(1f)).toInt()
        if (frames < minFrames) return false
        // Since loud × 50 must reach the sample count, 2400 samples need at least 48 loud ones.
        var loud = 0
        // Only values strictly beyond ±500 count as loud.
        for (v in pcm) if (v > 500 || v < -500) loud++
        return loud * 50 >= pcm.size
    }
}
