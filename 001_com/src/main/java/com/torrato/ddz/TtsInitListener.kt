/*
 * Handles the TextToSpeech init callback for an AudioTrackManager. A failed init or missing
 * Chinese data sets enabled2 false and settles through AudioTrackManager.postOnce with a message.
 * On success it sets enabled2, applies attributes and params, records the engine package, settles
 * with true, then schedules a silent warm-up and two delayed TeaTask runs.
 */
package com.torrato.ddz

import android.media.AudioAttributes
import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * 语音库初始化回调：设置中文和音频属性，记下引擎包名，再用静音空文本预热引擎。
 */
class TtsInitListener(
    val owner: AudioTrackManager,
    val buildSettled: Ref.BooleanRef,
    val onSettled: ((Boolean, String) -> Unit)?,
    val audioAttributes: AudioAttributes,
    val pkg: String
) : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        // active is set before status is checked, so it is true even after a failed init.
        owner.active = true
        if (status != TextToSpeech.SUCCESS) {
            owner.enabled2 = false
            AudioTrackManager.postOnce(
                buildSettled,
                owner,
                onSettled,
                false,
                "这个语音库没有启动成功，可能还没装好语音数据。"
            )
            return
        }
        // 设置语言出错时按不支持处理
        val langRet = runCatching {
            // A null tts yields null here, which matches neither failure code, so init carries on
            // as if the language were set.
            owner.tts?.setLanguage(Locale.CHINA)
        }.getOrDefault(TextToSpeech.LANG_NOT_SUPPORTED)
        if (langRet == TextToSpeech.LANG_MISSING_DATA || langRet == TextToSpeech.LANG_NOT_SUPPORTED) {
            owner.enabled2 = false
            AudioTrackManager.postOnce(
                buildSettled,
                owner,
                onSettled,
                false,
                "这个语音库里还没有中文语音数据，请先到系统的文字转语音设置里下载中文。"
            )
            return
        }
        owner.enabled2 = true

        // An error while setting audio attributes is ignored, and init continues.
        runCatching { owner.tts?.setAudioAttributes(audioAttributes) }

        owner.verifyVoiceAndPlay(0)


        owner.applyParams(owner.tts)

        // 取不到默认引擎时用传入的包名
        val engPkg = runCatching { owner.tts?.defaultEngine ?: "" }.getOrDefault("")
        // Both a null engine name and a thrown error give an empty string, so ifBlank falls back
        // to pkg.
        owner.currentText = engPkg.ifBlank { pkg }
        owner.tts?.setOnUtteranceProgressListener(UtteranceCallback(1, owner))

        // Success is reported before the warm-up is scheduled, so onSettled does not wait for it.
        postOnce@ run { AudioTrackManager.postOnce(buildSettled, owner, onSettled, true, "") }
        // 音量为 0 的空文本预热，把引擎进程和音频通道先拉起来
        owner.tts?.let { eng ->
            val warmParams = Bundle()
            runCatching {
                warmParams.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0f)
            }
            owner.schedule("warm", SwitchLambda(owner, eng, warmParams, 22))
            GameLog.flow("播报 | 空文本预热（天坦同款：先喊一嗓子，把引擎进程和音频通道拉起来）")
        }
        owner.setStatus("引擎就绪", true)
        // TeaTask 8 runs at 2500 ms and TeaTask 9 at 8000 ms, although 9 is posted first.
        owner.mainHandler.postDelayed(
            TeaTask(9, owner),
            8000L
        )
        owner.mainHandler.postDelayed(
            TeaTask(8, owner),
            2500L
        )
    }
}
