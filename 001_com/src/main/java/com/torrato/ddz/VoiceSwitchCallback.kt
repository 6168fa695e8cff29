/*
 * Handles the result of a voice switch, and onDone runs before either branch. On success it
 * announces the new voice, either through FilePickerController or as three queued spoken messages.
 * On failure it plays an error sound, writes voiceId and voiceKey into the settings, and switches
 * to voiceId's package, handing the message to UndoVoiceLibCallback.
 */
package com.torrato.ddz

class VoiceSwitchCallback(
    val onDone: () -> Unit,
    val preferSystem: Boolean,
    val tts: AudioTrackManager,
    val voiceId: String,
    val voiceKey: String,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, msg: String) {
        onDone()
        if (ok) {
            if (preferSystem) FilePickerController.announceCurrentVoice()
            else tts.enqueueBroadcast(
                listOf(
                    TextMessage("已经切换到" + resolveVoiceLabel(Haptics.appContext) + "。"),
                    TextMessage("当前音色" + tts.voiceDisplayName(tts.getSpeaker().substringAfter('#')) + "，语速" + AppSettings.rateLabel(AppSettings.rate) + "。"),
                    TextMessage("如果想让它成为系统默认，可以在后面的“打开系统语音设置”里设置。"),
                ),
                true,
            )
        } else {
            tts.playSound("error")
            AppSettings.ttsEngine = voiceId
            AppSettings.ttsVoice = voiceKey
            tts.switchPackage(voiceId, UndoVoiceLibCallback(onDone, tts, msg))
        }
    }
}
