package com.torrato.ddz

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider

/** A line of text in the speech queue (ActionCallback). */
typealias SpeechSegment = TextPayload

/** "Done" callback of a settings switch (the audio-source rows, the engine rebuild). */
typealias ResultListener = () -> Unit

/** Callback of the first-run wizard: runs when the wizard is left or finished. */
typealias PackCallback = () -> Unit

/** The menu view under the name the voice-library pages use. */
typealias MenuView = MenuStackView

/** The speaker, as the engine-install prompts (HeadsetSetupAction 0-2) call it. */
typealias Narrator = AudioTrackManager

/** VoiceMenuAction's shared instances under the name DeviceTips and RoomPanel use, and the phone brands. */
object RecorderFactory {
    /** Phone maker families that need their own settings tips (DeviceTips). */
    enum class Brand { XIAOMI, HUAWEI, HONOR, OPPO, VIVO, SAMSUNG, MEIZU, OTHER }

    /** Returns the Brand of this phone. */
    val detectPhoneBrand: () -> Any? get() = VoiceMenuAction.detectPhoneBrand
    val readVoiceConfig: () -> Any? get() = VoiceMenuAction.readVoiceConfig
}

/** The engine download of 语音设置 (VoiceSettingsAction 18): EngineTask kind 1. */
typealias EngineDownloadTask = EngineTask

/** The menu-sound categories under their other name (MenuText). */
typealias SpeechCategory = SoundCategory

/**
 * The five categories of menu sounds that 音效控制 turns on and off one by one
 * (AppSettings.isChannelEnabled keeps each switch under "ch_" + name).
 */
enum class SoundCategory(val label: String) {
    KEY("按键音"),
    NAV("移动和翻页音"),
    HINT("提示音"),
    ROOM("房间动静"),
    MSG("消息提醒"),
}

/**
 * Accessibility provider of a self-voicing view: the view is one node whose text is its content
 * description (the view keeps that up to date), so a system screen reader reads what the app reads.
 * [kind] 1 is the menu view, 3 a game view.
 */
class TaskWrapper(val view: View, val kind: Int) : AccessibilityNodeProvider() {
    override fun createAccessibilityNodeInfo(virtualViewId: Int): AccessibilityNodeInfo? {
        if (virtualViewId != View.NO_ID) return null
        val info = AccessibilityNodeInfo.obtain(view)
        view.onInitializeAccessibilityNodeInfo(info)
        info.text = view.contentDescription
        info.isFocusable = true
        info.isClickable = true
        return info
    }

    override fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean =
        view.performAccessibilityAction(action, arguments)
}

/** Setter of a settings switch that needs more than storing the value; [kind] 2 is 震动反馈. */
class MenuSetterLambda(val menu: MenuStackView, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        when (kind) {
            2 -> {
                AppSettings.vibrate = on
                // Turning it on is felt at once.
                if (on) Haptics.playConfirm()
            }
        }
    }
}

object DisplayLambda {
    /** 试一试震动: the four feels one after another, each named first. */
    val vibrationDemo: () -> Unit = {
        val steps = listOf<Pair<String, () -> Unit>>(
            "焦点移动" to { Haptics.playFocus() },
            "确认" to { Haptics.playConfirm() },
            "到边" to { Haptics.playEdge() },
            "出错" to { Haptics.playError() },
        )
        if (!AppSettings.isVibrate()) {
            Haptics.feedback?.speak("震动反馈现在是关着的，先把它打开。")
        } else {
            steps.forEachIndexed { i, (name, play) ->
                Haptics.mainHandler.postDelayed({
                    Haptics.feedback?.speak(name)
                    play()
                }, i * 1200L)
            }
        }
    }
}
