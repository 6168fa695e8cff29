/*
 * On success it saves the chosen voice, refreshes the engine picker with messages, queues a spoken
 * confirmation and announces the current voice; on failure it plays an error sound and speaks a
 * short message.
 */
package com.torrato.ddz

/** 音色切换的回调：成功则保存选择并试听，失败就报错。 */
internal class VoiceSwitchCallback2(private val success: Boolean, private val voiceName: String, private val speaker: AudioTrackManager, private val label: String, private val voicePack: MenuStackView, private val messages: List<String>) : Function0<Unit> { override fun invoke() {
          if (success) { AppSettings.setTtsVoice(voiceName)
            VoiceLibManager.showEnginePicker(voicePack, messages)
            speaker.enqueueBroadcast(listOf(TextPayload("已切换到${label}，试听。")), true); VoiceLibManager.announceCurrentVoice()
          } else { speaker.playSound("error"); speaker.enqueueBroadcast(listOf(TextPayload("这个音色没能加载出来。")), true) }
        } }
