/*
 * Runs the two steps of deleting a downloaded voice library, picked by mode. A mode other than 0
 * shows a danger confirmation whose confirm item carries a copy of this lambda with mode 0 and the
 * same callbacks. Mode 0 refuses to delete the voice that the neural engine is using. Otherwise it
 * deletes the files, runs onRemoved and then onFinished, and speaks the outcome through the shared
 * speaker.
 */
package com.torrato.ddz

internal class DeleteVoiceLambda(
    val owner: MenuStackView,
    val track: TtsModel,
    val onRemoved: () -> Unit,
    val onFinished: () -> Unit,
    val mode: Int,
) : () -> Unit {
    override fun invoke() {
        when (this.mode) {
            0 -> {
                val voiceLib = this.owner
                // The picker is hidden before the context and speaker checks, so it closes even
                // when neither is available and nothing else happens.
                voiceLib.pickerShow(false)
                val ctx = Haptics.appContext
                if (ctx != null) {
                    val fb = Haptics.feedback
                    if (fb != null) {
                        // The voice counts as in use only when the engine setting is exactly
                        // "@neural" and the current voice id contains this model id as a
                        // substring.
                        val messages = if (AppSettings.ttsEngine == "@neural" && BuiltinTtsEngine.currentVoiceId.contains(this.track.modelId)) {
                            fb.playSound("error")
                            listOf(TextPayload("现在正在用${this.track.displayLabel}，不能删。"),
                                TextPayload("先在语音库里换一个别的，再回来删它。"))
                        } else {
                            val wasDeleted = BuiltinTtsEngine.deleteVoice(ctx, this.track.modelId)
                            // A failure while clearing the sound cache is swallowed, so the
                            // callbacks and the spoken result still follow.
                            runCatching { fb.clearSoundCache() }
                            // Both callbacks run whether or not deleteVoice reported success.
                            this.onRemoved()
                            this.onFinished()
                            val label = this.track.displayLabel
                            listOf(if (wasDeleted) {
                                fb.playSound("ok")
                                TextPayload("${label}已经删掉了，空间也腾出来了。")
                            } else {
                                fb.playSound("error")
                                TextPayload("没能删掉${label}。可能是文件被占用，重启软件后再试。")
                            })
                        }
                        // The refusal and the delete result go out through this single broadcast
                        // call.
                        fb.enqueueBroadcast(messages, true)
                    }
                }
            }
            else -> {
                val prompt = "删除 " + this.track.displayLabel
                val firstRow = "删除以后这个语音库就不能用了，但随时可以再下载回来。"
                this.owner.confirmPopup(prompt, listOf(
                    ActionItem(label = "确定删除", hint = "从本机删掉这个语音库的文件", shortcut = 'Z', closeOnSelect = true,
                        action = DeleteVoiceLambda(this.owner, this.track, this.onRemoved, this.onFinished, 0)),
                    ActionItem(label = "不删", hint = "什么都不变，留着它", shortcut = 'H', closeOnSelect = true,
                        action = SettingsAction(this.owner, 21)),
                ), note = firstRow, danger = true)
            }
        }
    }
}
