/*
 * When invoked, first calls owner.onSelected(false), then takes one of three paths. An unrecorded
 * voice plays an error sound and asks for a recording, and an already selected voice is only
 * announced. Otherwise the reference clip is exported into the model's voice folder and the result
 * is spoken. onSwitched runs only after a successful export.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2

/**
 * 换上一条参考语音片段，并把结果播报出来。
 *
 * @param owner 先把它收起来。
 * @param voiceReady 这个声音是否已经录过。
 * @param statusView 播报用。
 * @param alreadySelected 当前用的是否就是这个音色。
 * @param request 要换上的那条参考片段。
 * @param onSwitched 换好之后调用。
 */
class VoiceSwitchAction(
    private val owner: MenuStackView,
    private val voiceReady: Boolean,
    private val statusView: AudioTrackManager,
    private val alreadySelected: Boolean,
    private val request: PackEntry,
    private val onSwitched: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        owner.onSelected(false)
        when {
            !voiceReady -> {
                statusView.playSound("error")
                statusView.enqueueBroadcast(
                    mu3bd_2.lineToSpeak("这个声音还没学过，先录一段。"),
                    true,
                )
            }

            alreadySelected -> {
                statusView.enqueueBroadcast(
                    mu3bd_2.lineToSpeak("现在用的就是这个音色。"),
                    true,
                )
            }

            else -> {
                // If Haptics has no app context or feedback manager, the action ends with no sound
                // or speech; from here on, output goes through Haptics.feedback, not statusView.
                val context = Haptics.appContext ?: return
                val manager = Haptics.feedback ?: return
                val modelDir = BuiltinTtsEngine.voiceDir(context, request.meta.model)
                // A non-empty string is treated as the error and is spoken exactly as returned.
                val error = AudioEncoder.exportRefToModel(request, modelDir)
                if (error.isNotEmpty()) {
                    manager.playSound("error")
                    manager.enqueueBroadcast(mu3bd_2.lineToSpeak(error), true)
                } else {
                    manager.playSound("ok")
                    val meta = request.meta
                    // For this kind of model, onSwitched runs after the "about ten-odd seconds"
                    // line is queued, and DelayedTask(16, manager) is then started on a new
                    // thread.
                    if (VoiceLibManager.isNeuralClone(meta.model)) {
                        manager.enqueueBroadcast(
                            mu3bd_2.lineToSpeak("换好了，正在装进语音库，大概十几秒。"),
                            true,
                        )
                        onSwitched()
                        Thread(DelayedTask(16, manager)).start()
                    } else {
                        // For other models the switch is reported after onSwitched, and the
                        // message tells the user to pick the model in the voice library to hear
                        // the new voice.
                        onSwitched()
                        // 内置的两个 Pocket 模型换成能念的名字
                        val modelName = when (val model = meta.model) {
                            "pocketzh" -> "Pocket 中文语音"
                            "pocket" -> "Pocket 英文语音"
                            else -> model
                        }
                        manager.enqueueBroadcast(
                            listOf(
                                TextMessage("换好了。"),
                                TextMessage(
                                    "现在用的不是「" + modelName +
                                        "」，去语音库里选它，就能听到这个嗓子。"
                                ),
                            ),
                            true,
                        )
                    }
                }
            }
        }
    }
}
