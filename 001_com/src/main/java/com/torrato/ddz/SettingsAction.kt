/*
 * Runs one settings action picked by caseIndex each time this object is called as a no-argument
 * function. Most branches first store a new value in AppSettings.sp with apply(), then redraw the
 * matching section of the panel through GameSettingsMenu or SpeechSettingsMenu, and then queue a
 * spoken confirmation. The spoken text is built by reading AppSettings again after the write, not
 * from the local value. Every call on Haptics.feedback is null-safe, so when it is null the
 * setting still changes and the panel still redraws, but nothing plays or is spoken.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.media.AudioManager

/**
 * caseIndex stays fixed for the life of the object, so each instance always runs the same branch.
 * Any index outside 0 to 28, negatives included, falls to the reader toggle in else.
 */
class SettingsAction(
    private val panel: MenuStackView,
    private val caseIndex: Int,
) : () -> Unit {
    override fun invoke(): Unit {
        when (caseIndex) {
            0 -> {
                val next = AppSettings.uiSoundStyle.next()
                // The when is used as an expression over the enum, so it must cover every
                // UiSoundStyle value, and adding a new value will not compile until a key is
                // mapped here.
                AppSettings.sp.edit().putString("uiSound", when (next) {
                    UiSoundStyle.TUNED -> "tuned"
                    UiSoundStyle.HAPPY -> "happy"
                    UiSoundStyle.CLASSIC -> "classic"
                }).apply()
                GameSettingsMenu.showRoundBroadcastSection(panel)
                // Settings are reloaded after the redraw and before the preview, so the focus
                // sound fetched below matches the newly chosen style.
                Haptics.feedback?.reloadSettings()
                val f = Haptics.feedback
                if (f != null) {
                    val title = TextPayload("提示音风格${AppSettings.uiSoundStyle.cn}。")
                    val focus = Haptics.feedback?.getString("focus") ?: ""
                    // 焦点音为空时不放进播报队列
                    f.enqueueBroadcast(listOf<ChatItem>(
                        title,
                        AssetEntry(focus),
                        TextPayload("这是焦点音。"),
                    ).filter { !(it is AssetEntry && it.asset.isEmpty()) }, true)
                }
            }
            1 -> {
                GameSettingsMenu.showRoundBroadcastSection(panel)
            }
            2 -> {
                val all = CardPack.packs
                // The current ordinal plus one, wrapped by modulo, picks the next pack. For
                // example, with three packs and ordinal 2, the result is 3 % 3 = 0, back to the
                // first pack.
                val np = all[(AppSettings.cardPack.ordinal + 1) % all.size]
                AppSettings.sp.edit().putString("cardPack", np.key).apply()
                GameSettingsMenu.showRoundBroadcastSection(panel)
                // The voice map is refreshed before any keys are resolved, so the sample clips
                // below come from the new pack.
                Haptics.feedback?.refreshVoiceMap()
                Haptics.feedback?.reloadSettings()
                val preview = mutableListOf<ChatItem>(TextPayload("配音包换成${AppSettings.cardPack.displayName}。"))
                for (k in listOf("shunzi", "pair7", "king_bomb")) {
                    // A key that resolves to null is skipped, so the preview may hold only the
                    // title line.
                    Haptics.feedback?.resolveKey(k)?.let { preview.add(it) }
                }
                mu3bd_2.ɑ("这是这个包的叫法。", preview)
                Haptics.feedback?.enqueueBroadcast(preview, true)
                // The cancel hook runs after the preview is queued, as the last step of this
                // branch.
                Haptics.onCancel?.invoke()
            }
            3 -> {
                GameSettingsMenu.showRoundBroadcastSection(panel)
            }
            4 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            5 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            6 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            7 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            8 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            9 -> {
                // 简略 → 正常 → 详细 → 简略，依次循环
                val nextLevel = when (AppSettings.verboseLevel) {
                    AppSettings.ReadMode.SIMPLE -> AppSettings.ReadMode.NORMAL
                    AppSettings.ReadMode.NORMAL -> AppSettings.ReadMode.CHATTY
                    AppSettings.ReadMode.CHATTY -> AppSettings.ReadMode.SIMPLE
                }
                // The stored integers run 1, 2 and 3 in the same order as the cycle above.
                AppSettings.sp.edit().putInt("verbose", when (nextLevel) {
                    AppSettings.ReadMode.SIMPLE -> 1
                    AppSettings.ReadMode.NORMAL -> 2
                    AppSettings.ReadMode.CHATTY -> 3
                }).apply()
                GameSettingsMenu.showReadAloudSection(panel)
                val desc = when (AppSettings.verboseLevel) {
                    AppSettings.ReadMode.SIMPLE -> "只报最要紧的，牌桌上最清净。"
                    AppSettings.ReadMode.NORMAL -> "该报的都会报。"
                    AppSettings.ReadMode.CHATTY -> "连手牌分组和台面细节都会报出来。"
                }
                Haptics.feedback?.let { f ->
                    f.enqueueBroadcast(listOf(TextPayload("播报详略设为${AppSettings.verboseLevel.label}。$desc")), true)
                }
            }
            10 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            11 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            12 -> {
                GameSettingsMenu.showReadAloudSection(panel)
            }
            13 -> {
                mu3bd_2.putIntPref(AppSettings.sp, "sys_gain_pct",
                    if (AppSettings.historyLimit < 100) 10 + AppSettings.historyLimit else 10)
                panel.updatePage("实时语音", GameSettingsMenu.createAudioInputItems(panel), false)
                Haptics.vibrateFor(16L)
                val gain = AppSettings.historyLimit
                Haptics.feedback?.let { f ->
                    val t = if (gain >= 100) "内录音量百分之百，和麦克风一样大。" else "内录音量百分之${gain}。"
                    f.enqueueBroadcast(listOf(TextPayload(t)), true)
                }
            }
            14 -> {
                mu3bd_2.putIntPref(AppSettings.sp, "lp",
                    (AppSettings.defaultLimit + 100).let { if (it > 1200) 300 else it })
                GameSettingsMenu.showGestureSection(panel)
                Haptics.vibrateFor(24L)
                // The bands are 400 or below, 900 or above, and everything in between. The default
                // of 430 set in case 16 lands in the middle band.
                val hint = when {
                    AppSettings.defaultLimit <= 400 -> "手一停就算长按，比较灵敏。"
                    AppSettings.defaultLimit >= 900 -> "要按住将近一秒才算长按，不容易误触。"
                    else -> "一般力度按住即可。"
                }
                Haptics.feedback?.let { f ->
                    f.enqueueBroadcast(listOf(TextPayload("长按判定${AppSettings.defaultLimit}毫秒。$hint")), true)
                }
            }
            15 -> {
                GameSettingsMenu.showGestureSection(panel)
            }
            16 -> {
                mu3bd_2.putIntPref(AppSettings.sp, "lp", 430)
                mu3bd_2.putBooleanPref(AppSettings.sp, "tapMove", false)
                GameSettingsMenu.showGestureSection(panel)
                Haptics.feedback?.let { f ->
                    f.enqueueBroadcast(mu3bd_2.lineToSpeak("操作手感已恢复默认。"), true)
                }
            }
            17 -> {
                val all = AudioStreamType.entries
                // This uses the same modulo wrap as the pack cycle, so the last entry of
                // AudioStreamType moves back to the first.
                val nextStream = all[(AppSettings.voiceStream.ordinal + 1) % all.size]
                AppSettings.sp.edit().putInt("voiceStream", nextStream.streamId).apply()
                GameSettingsMenu.showVolumeSection(panel)
                Haptics.feedback?.let { f ->
                    f.playSound("ok")
                }
                Haptics.feedback?.let { f ->
                    f.enqueueBroadcast(listOf(
                        TextPayload("语音消息现在走${AppSettings.voiceStream.label}。"),
                        TextPayload("按手机音量键时，调的就是这一路。"),
                    ), true)
                }
            }
            18 -> {
                // The in-app volumes reset to 1.0, except voiceReplyVolume, which goes to 1.1.
                // That matches the 110 percent announced below.
                AppSettings.volume = 1.0f
                AppSettings.voiceVolume = 1.0f
                AppSettings.soundEffectVolume = 1.0f
                AppSettings.voiceReplyVolume = 1.1f
                AppSettings.syncMediaVolume = true
                Haptics.feedback?.let { f ->
                    val am = f.context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    am?.let {
                        runCatching {
                            // The media stream is scaled by AppSettings.volume and clamped to the
                            // device range. For example, with a max of 15 and a volume of 1.0, the
                            // stream is set to 15. runCatching drops any exception, so a failure
                            // here skips only the stream change and its log line.
                            val max = it.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                            val scaled = Math.round(max * AppSettings.volume).coerceIn(0, max)
                            it.setStreamVolume(AudioManager.STREAM_MUSIC, scaled, 0)
                            GameLog.flow("媒体音量 -> $scaled/$max（读屏音量 ${(AppSettings.volume * 100).toInt()}%）")
                        }
                    }
                }
                // Rate status is logged and the remote volume is reported after the reset, before
                // the section redraws.
                Haptics.feedback?.logRateStatus()
                Haptics.pattern?.reportRemoteVolume()
                GameSettingsMenu.showVolumeSection(panel)
                Haptics.feedback?.let { f ->
                    f.playSound("enter")
                }
                Haptics.feedback?.let { f ->
                    f.enqueueBroadcast(mu3bd_2.lineToSpeak("四路音量都回到默认了。实时语音是百分之110。"), true)
                }
            }
            19 -> {
                panel.rebuild()
            }
            20 -> {
                panel.rebuild()
            }
            21 -> {
                panel.goBack(false)
            }
            22 -> {
                panel.goBack(false)
            }
            23 -> {
                panel.goBack(false)
            }
            24 -> {
                SpeechSettingsMenu.showSpeechRateSection(panel)
            }
            25 -> {
                val refresh = { SpeechSettingsMenu.showSpeechRateSection(panel) }
                Haptics.feedback?.let { f ->
                    val next = AppSettings.nextRateStep(AppSettings.volume)
                    AppSettings.volume = next
                    refresh()
                    f.playSound("ok")
                    val suffix = when {
                        next <= 0f -> "已经关掉，什么声音都听不到了。"
                        next <= 0.4f -> "声音比较小。"
                        next < 1.0f -> "还可以再大一点。"
                        else -> "已经是最大了。"
                    }
                    f.enqueueBroadcast(listOf(
                        TextPayload("播报音量${AppSettings.toRateLabel(next)}。$suffix"),
                        TextPayload("这里调的是软件自己的音量，不会改动手机的系统音量。"),
                        TextPayload("游戏音效和房间里的语音各有各的音量，在主菜单的设置里单独调。"),
                    ), true)
                }
            }
            26 -> {
                SpeechSettingsMenu.showSpeechRateSection(panel)
            }
            27 -> {
                val refresh = { SpeechSettingsMenu.showSpeechRateSection(panel) }
                Haptics.feedback?.let { f ->
                    val all = AudioStreamType.entries
                    // The next stream is based on the stream the feedback object reports now, not
                    // on a stored preference.
                    val next = all[(f.ttsStreamType.ordinal + 1) % all.size]
                    // A failure in isSystemTtsReady counts as not ready, so the value goes to
                    // "ttsStream" instead of "ttsStreamHead".
                    if (runCatching { f.isSystemTtsReady() }.getOrDefault(false))
                        AppSettings.sp.edit().putInt("ttsStreamHead", next.streamId).apply()
                    else
                        AppSettings.sp.edit().putInt("ttsStream", next.streamId).apply()
                    refresh()
                    // The engine package is switched again with a FeedbackAction, after the
                    // section has redrawn.
                    f.switchPackage(AppSettings.ttsEngine, FeedbackAction(1, f))
                }
            }
            28 -> {
                SpeechSettingsMenu.showVoiceLibSection(panel)
            }
            else -> {
                // The flag is flipped first, so the branch below speaks and logs the new state.
                // Each state has its own confirmation sound.
                AppSettings.isReaderOff = !AppSettings.isReaderOff
                Haptics.feedback?.let { f ->
                    f.playSound("enter")
                }
                if (AppSettings.isReaderOff) {
                    Haptics.playConfirm()
                    Haptics.feedback?.let { f ->
                        f.enqueueBroadcast(mu3bd_2.lineToSpeak(
                            "读屏已经关闭。所有按钮点一下就生效，不用双击。要重新打开，还到这一格点一下。"
                        ), true)
                    }
                    GameLog.flow("设置 | 关闭读屏：开（单击直接按键）")
                } else {
                    Haptics.playFocus()
                    Haptics.feedback?.let { f ->
                        f.enqueueBroadcast(mu3bd_2.lineToSpeak(
                            "读屏已经打开。摸到哪一项念哪一项，双击确认。"
                        ), true)
                    }
                    GameLog.flow("设置 | 关闭读屏：关（回到触摸浏览）")
                }
                // Both states end by redrawing the speech rate section.
                SpeechSettingsMenu.showSpeechRateSection(panel)
            }
        }
    }
}
