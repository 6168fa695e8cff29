/*
 * Speaks one of three install-guidance messages through a Narrator, or, for any other kind, flips
 * the headset-microphone preference and refreshes the voice-chat menu. The branch casts target to
 * the type it needs, so the constructor has to pair the target with a matching kind: a Narrator
 * for kinds 0 to 2 and a MenuStackView for anything else. headsetMode picks the wording in every
 * branch, and every branch returns Unit.
 */
package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import kotlin.jvm.internal.Lambda
import textutil.TextFormat

/**
 * The constructor is private so that callers go through the two public constructors. The kind
 * decides both the branch and the type that target must have. A mismatched pair fails with a
 * ClassCastException when invoke runs.
 */
class HeadsetSetupAction private constructor(
    @JvmField val target: Any,
    @JvmField val headsetMode: Boolean,
    @JvmField val kind: Int,
) : Lambda<Any?>(0), () -> Any? {

    constructor(narrator: Narrator, headsetMode: Boolean, kind: Int) : this(narrator as Any, headsetMode, kind)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            // The two entries are spoken in order. When headsetMode is true, the second entry says
            // the app will flip the switch itself; otherwise it asks the user to double-tap it.
            val list = listOf(
                TextEntry("安装前要打开一个开关：允许本软件安装应用。"),
                TextEntry(
                    if (headsetMode) "屏幕上已经是那个页面。找到“允许安装未知应用”，这个开关我替你拨开，你不用动手。"
                    else "屏幕上已经是那个页面。找到“允许安装未知应用”就双击打开；打开以后我自己接着装，不用你回来点。"
                )
            )
            (target as Narrator).speak(list, true)
            Unit
        }
        1 -> {
            val list = listOf(
                TextEntry("引擎已经下好了，屏幕上会出现系统安装界面。"),
                TextEntry(
                    if (headsetMode) "那个“安装”我替你按，你什么都不用动，等我接着往下走。"
                    else "请找到“安装”并点一下。装完我会自己接着往下走。"
                )
            )
            (target as Narrator).speak(list, true)
            Unit
        }
        2 -> {
            // In this kind headsetMode separates outcomes: true announces that the engine is
            // installing the package, and false reports that the handoff failed and suggests
            // downloading again.
            val list = listOf(
                TextEntry(
                    if (headsetMode) "正在让语音引擎自己把这个包装进去，请稍等。"
                    else "没能把包交给语音引擎，可以再点一次下载试试。"
                )
            )
            (target as Narrator).speak(list, true)
            Unit
        }
        else -> {
            // Flip the headset-microphone preference, then reconnect an active voice room so it takes effect
            val app = AppSettings
            // The preference is written before anything else reads it, so the checks at 58 and 73
            // already see the new value.
            val next = !app.isMicHeadset()
            mu3bd_2.putBooleanPref(app.sp, "mic_headset", next)
            val haptics = Haptics
            val voiceChatManager = haptics.pattern
            if (voiceChatManager != null) {
                val hasHeadset = voiceChatManager.isHeadsetAttached()
                val isHeadsetMic2 = AppSettings.isMicHeadset()
                // The log names the headset mic only when the preference is on and a headset is
                // attached at that moment.
                voiceChatManager.log("实时语音 | 麦克风改成 ${if (isHeadsetMic2 && hasHeadset) "耳机麦克风" else "手机麦克风"}")
                if (voiceChatManager.activeIds.isNotEmpty()) {
                    val roomName = voiceChatManager.currentSession
                    val token = voiceChatManager.joinToken
                    // The room is rejoined only with both a room name and a token. Both
                    // disconnects run before connectRoom reuses those same credentials.
                    if (roomName.isNotBlank() && token.isNotBlank()) {
                        voiceChatManager.disconnectRoom()
                        voiceChatManager.disconnectRoom2()
                        voiceChatManager.connectRoom(roomName, token)
                    }
                }
            }
            val menuStack = target as MenuStackView
            // The audio-input page is rebuilt after the toggle so its items show the new setting.
            menuStack.updatePage("实时语音", GameSettingsMenu.createAudioInputItems(menuStack), false)
            Haptics.vibrateFor(20)
            val isHeadsetMic = AppSettings.isMicHeadset()
            // For example, headsetMode true with the preference now on yields 耳机麦克风 plus the
            // narrowband warning. With headsetMode false the message always names the phone mic
            // and adds that the option needs a headset.
            val chosen = if (headsetMode && isHeadsetMic) "耳机麦克风" else "手机麦克风"
            val note = if (headsetMode && isHeadsetMic) "注意：蓝牙耳机用耳机麦克风会走通话那条窄带，听感像打电话；想听宽频就改回手机麦克风。" else ""
            val message = if (headsetMode) {
                TextFormat.joinPartsWithNote("戴着耳机时用", chosen, "收声。", note)
            } else {
                TextFormat.joinParts("戴着耳机时用", chosen, "收声。这一项要戴上耳机才起作用。")
            }
            haptics.feedback?.speak(mu3bd_2.lineToSpeak(message), true)
            Unit
        }
    }

    /**
     * This constructor fixes kind at 3 so that invoke takes the preference-toggle branch with a
     * MenuStackView target.
     */
    constructor(headsetMode: Boolean, menuStack: MenuStackView) : this(menuStack, headsetMode, 3)
}
