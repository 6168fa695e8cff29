/*
 * Runs one of two menu actions, chosen by which public constructor built it: opening the system
 * audio-file picker, or loading or switching a voice. The private constructor keeps untyped slots
 * whose meaning depends on state, and invoke casts them back. State 0 reads them as context, file
 * and callback; any other state reads them as label, voice id and entry list.
 */
package com.torrato.ddz

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.gov.nist.core.mu3bd_2
import kotlin.jvm.internal.Lambda

class VoiceActionTask private constructor(
    private val state: Int,
    private val model: AudioTrackManager,
    private val voiceId: Any?,
    private val displayName: Any?,
    private val view: MenuPanel,
    private val refreshAttempts: Any?
) : Lambda<Unit>(0), () -> Unit {

    /** Opens the system picker for an audio file. */
    constructor(view: MenuPanel, context: Context, file: AudioFile, after: () -> Unit, model: AudioTrackManager) :
        this(0, model, context, file, view, after)

    /** Loads or switches to the voice [voiceId], announced as [label]. */
    constructor(model: AudioTrackManager, label: String, voiceId: String, view: MenuPanel, entries: List<Any?>) :
        this(1, model, label, voiceId, view, entries)

    override fun invoke() {
        when (state) {
            0 -> {
                val act = voiceId as Context
                val item = displayName as AudioFile
                @Suppress("UNCHECKED_CAST")
                val after = refreshAttempts as () -> Unit
                view.onSelected(false)
                // These are stored before the launch so that the result handler, which runs later,
                // can find the target folder and the callback.
                VoiceLibManager.pendingPath = item.dir.absolutePath
                VoiceLibManager.pendingCallback = after
                val host = act as? Activity
                // The warning stays null only when the picker started; a missing Activity or a
                // launch that throws yields a message instead.
                val warning = if (host == null) {
                    "现在打不开文件选择器。"
                } else {
                    val picker = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "audio/*"
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // 3090 is the request code the activity result handler expects for the audio picker
                    runCatching<String?> {
                        host.startActivityForResult(picker, 3090)
                        null
                    }.getOrElse { "打不开文件选择器，可以再试一次。" }
                }
                // On either failure, the error sound plays and the warning is spoken, cutting off
                // current speech.
                if (warning != null) {
                    model.playSound("error")
                    model.announce(mu3bd_2.lineToSpeak(warning), interrupt = true)
                }
            }
            else -> {
                // A voice that needs downloading is announced as loading, and DownloadTask runs on
                // a new thread rather than the calling one.
                if (model.needsDownload()) {
                    val label = voiceId as String
                    val tail = displayName as String
                    @Suppress("UNCHECKED_CAST")
                    val entries = refreshAttempts as List<Any?>
                    val merged = "正在加载${label}，请稍等。"
                    model.announce(listOf(TextMessage(merged)), interrupt = true)
                    Thread(DownloadTask(model, tail, label, view, entries)).start()
                } else {
                    val rawId = displayName as String
                    val label = voiceId as String
                    @Suppress("UNCHECKED_CAST")
                    val entries = refreshAttempts as List<Any?>
                    // The voice is saved to settings and the picker redrawn from entries only if
                    // the engine accepts it; otherwise nothing is stored.
                    if (model.selectVoice(rawId, true)) {
                        AppSettings.setTtsVoice(rawId)
                        VoiceLibManager.showEnginePicker(view, entries)
                        val merged = "已切换到${label}，试听。"
                        model.announce(listOf(TextMessage(merged)), interrupt = true)
                        VoiceLibManager.announceCurrentVoice()
                    } else {
                        model.playSound("error")
                        model.announce(mu3bd_2.lineToSpeak("这个音色换不上，引擎没认。"), interrupt = true)
                    }
                }
            }
        }
    }
}
