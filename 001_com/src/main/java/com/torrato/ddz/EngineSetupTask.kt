/*
 * Wraps one of three deferred actions as a no-argument function: kind picks the branch and fixes
 * the types target and payload are cast to. Kind 0 toggles a local track's selection, kind 1
 * switches the speaker voice, and any other kind announces the result of the speech engine setup.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

internal class EngineSetupTask(
    private val kind: Int,
    private val target: Any?,
    private val payload: Any?,
    private val selected: Boolean,
) : () -> Unit {
    constructor(speaker: AudioTrackManager, payload: String, selected: Boolean) :
            this(1, speaker, payload, selected)
    override fun invoke() {
        when (kind) {
            0 -> {
                val r = payload as LocalTrack; val act = target as MainActivity
                // Here selected is the state before the toggle, so true removes the id and false
                // adds it; the sound and speech follow the same choice.
                if (selected) act.localSel.remove(r.id) else act.localSel.add(r.id)
                act.menu.updatePage(act.localTitle(), act.localMusicItems(), false)
                act.speaker.playSound(if (selected) "cd" else "enter"); act.speak(if (selected) "不选了。${r.title}" else "选上了。${r.title}")
            }
            1 -> {
                val act = target as AudioTrackManager
                // The finally block resets bgmOn even if the voice change throws.
                try {
                    // When the manager is not ready, the id falls back to the TTS voice name, and
                    // to an empty string if tts is null, has no voice, or throws.
                    val id = if (act.isReady) ModelStore.currentVoiceId
                    else act.tts?.let { tts -> runCatching { tts.voice?.name.orEmpty() }.getOrDefault("") } ?: ""
                    act.changeSpeaker(id, payload as String, selected); act.syncVoice()
                } finally { act.bgmOn = false }
            }
            else -> {
                val act = (target as AudioTrackManager)
                if (selected) {
                    act.playSound("ok")
                    act.enqueueBroadcast(
                        mu3bd_2.lineToSpeak("语音引擎装好了。"),
                        true,
                    )
                    if (AppSettings.getTtsEngine() == "@neural") {
                        act.switchPackage("@neural", null)
                    }
                    VoiceLibManager.fetchServerVoiceLibs(payload as MenuStackView)
                } else {
                    act.playSound("error")
                    act.enqueueBroadcast(listOf(BroadcastLine("引擎没装上。${SherpaTtsEngine.lastError}"),
                        BroadcastLine("过一会儿再试一次；要是每次都这样，就把这句话告诉我们。")),
                        true,
                    )
                }
            }
        }
    }
}
