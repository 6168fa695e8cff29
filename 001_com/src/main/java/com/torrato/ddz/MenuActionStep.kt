/*
 * Runs one step of a menu flow chosen by the index: confirming an entry, opening a voice-source
 * popup, creating a voice file for recording, building the pages of a four-step guide, toggling
 * the stereo flip, or toggling the screen reader. Several cases build new MenuActionStep instances
 * with other indices, so invoking step 9 leads to step 4 and then to 5 or 6. The callback is cast
 * to ResultListener or PackCallback depending on the case, so the caller must pass the type that
 * index expects or the cast throws. Speech goes through Haptics.feedback after a page is shown,
 * and a null there or in Haptics.appContext ends a case early.
 */
package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import text.TextFormatter

// One class for several menu actions; the index picks which one runs.
class MenuActionStep(val screen: MenuPanel, val callback: () -> Unit, val index: Int) : () -> Unit {
    override fun invoke() {
        when (index) {
            // Indices 0 and 1 do the same thing: play the "enter" menu sound, give confirm
            // feedback, then run the callback.
            0 -> {
                screen.announcer.menuSfx("enter")
                Haptics.playConfirm()
                callback.invoke()
            }
            1 -> {
                screen.announcer.menuSfx("enter")
                Haptics.playConfirm()
                callback.invoke()
            }
            2 -> {
                Haptics.vibrateFor(20L)
                val src = AppSettings.getVoiceSource()
                // The source saved in settings ("mic", "sys" or "mix") marks one of the three
                // entries as current. All three casts to ResultListener run while the list is
                // built, before anything is chosen.
                val result = listOf(
                        MenuItem("麦克风", "只发麦克风，和以前一样", 'M', statusText = if (src == "mic") "当前" else "", action = ActionDispatchFunction(2, callback as ResultListener)),
                        MenuItem("系统内录", "只发手机里正在播的声音（音乐、游戏声），你的麦克风被静掉；要系统授权", 'Y', statusText = if (src == "sys") "当前" else "", action = ActionDispatchFunction(3, callback as ResultListener)),
                        MenuItem("混合", "麦克风和手机里的声音一起发，比例用「内录音量」调；要系统授权", 'H', statusText = if (src == "mix") "当前" else "", action = ActionDispatchFunction(4, callback as ResultListener))
                )
                screen.pushPopup("声音来源", result)
            }
            3 -> {
                // A missing context or feedback object ends this case silently, with no error
                // sound.
                val context = Haptics.appContext ?: return
                val tts = Haptics.feedback ?: return
                // Keeps only the text after the first '#', so "a#b" gives "b". Without a '#',
                // substringAfter returns the whole string.
                val voiceName = AppSettings.getTtsVoice().substringAfter('#')
                // The saved voice is used only when the engine is "@neural" and the name is a
                // pocket voice. Every other case falls back to "pocketzh".
                val engine = if (AppSettings.getTtsEngine() == "@neural" && FilePickerController.isPocketEngine(voiceName)) {
                    voiceName
                } else {
                    "pocketzh"
                }
                val wav = AudioEncoder.createVoice(context, engine)
                // A null result means the file could not be created. Recording is not started, and
                // the user hears an error sound and a spoken message suggesting low storage.
                if (wav == null) {
                    tts.playSound("error")
                    tts.enqueueBroadcast(mu3bd_2.lineToSpeak("建不了音色文件，可能是手机空间不够。"), true)
                } else {
                    FilePickerController.startRecording(screen, wav, callback)
                }
            }
            4 -> {
                val context = Haptics.appContext
                val pageItems: List<MenuItem>
                // With no context, the page holds only the next-step entry, which points to index
                // 6 instead of 5. Both indices open the same help menu.
                if (context == null) {
                    pageItems = listOf(
                            MenuItem("下一步：真人录音", "", 'X', action = MenuActionStep(screen, callback as PackCallback, 6))
                    )
                } else {
                    val ttsEngine = AppSettings.getTtsEngine()
                    val items = mutableListOf<MenuItem>()
                    // A blank engine setting means the system default is followed, so this entry
                    // is marked as in use.
                    MenuItem("跟随系统默认", "交给系统决定", 'G', statusText = if (ttsEngine.isBlank()) "当前在用" else "", action = VoiceSettingsAction(screen, 20)).let { items.add(it) }

                    for (engine in listVoiceEngines(context)) {
                        // When an engine is both the saved one and the system default, the in-use
                        // label wins.
                        val sub = when {
                            engine.pkg == ttsEngine -> "当前在用"
                            engine.isDefault -> "系统默认"
                            else -> ""
                        }
                        MenuItem(engine.label, "", ' ', statusText = sub, action = VoiceSettingsAction(screen, 21)).let { items.add(it) }
                    }

                    // Built-in voices are listed with a "not installed" suffix and their note as
                    // the subtitle.
                    for (builtin in listBuiltinVoices(context)) {
                        MenuItem("${builtin.label}（未安装）", builtin.note, 'A', action = VoiceSettingsAction(screen, 22)).let { items.add(it) }
                    }

                    items.add(
                            MenuItem("去语音设置里调整", "音色·语速·音高·音量", 'Y', action = VoiceSettingsAction(screen, 23))
                    )

                    val screen2 = callback as PackCallback
                    items.add(
                            MenuItem("下一步：真人录音", "", 'X', action = MenuActionStep(screen, screen2, 5))
                    )
                    pageItems = items
                }

                screen.showSection(
                        "第2步 共4步 · 语音库",
                        pageItems
                )

                // The engines are listed a second time to count them. With no context the spoken
                // count is 0. If feedback is null, the page is still shown but nothing is spoken.
                val ttsContext: Context? = Haptics.appContext
                val engineCount = ttsContext?.let { listVoiceEngines(it).size } ?: 0
                val tts = Haptics.feedback ?: return
                tts.enqueueBroadcast(
                        listOf(
                                TextMessage("第2步，共4步：选择语音库。"),
                                TextMessage(
                                        TextFormatter.formatCountText(
                                                engineCount,
                                                "语音库就是给你念话的那个声音。现在系统里能用的有",
                                                "个。"
                                        )
                                ),
                                TextMessage(
                                        "推荐选「内置神经语音」，发音清晰。" +
                                                "更多发音人可以在语音库页里下载。"
                                ),
                                TextMessage("选中一个，软件会立刻用它念给你听。")
                        ),
                        true
                )
            }
            // Indices 5 and 6 both open the help menu with the same arguments.
            5 -> {
                ItemKeyFactory.showHelpMenu(screen, callback as PackCallback)
            }
            6 -> {
                ItemKeyFactory.showHelpMenu(screen, callback as PackCallback)
            }
            7 -> {
                val screen2 = callback as PackCallback
                screen.showSection(
                        "第4步 共4步 · 左右声道",
                        ItemKeyFactory.buildMenuItems(screen, screen2)
                )
                // The step-4 page is announced first. startWatchdog(1) then runs on the same
                // feedback object, and it is skipped along with the speech when feedback is null.
                Haptics.feedback?.enqueueBroadcast(
                        listOf(
                                TextMessage("第4步，共4步：左右声道。"),
                                TextMessage("现在播放一段测试音，先只响左边，再只响右边。"),
                                TextMessage("如果你听到的顺序和刚才说的相反，说明耳机戴反了，请选择“要翻转”。")
                        ),
                        true
                )
                val tts = Haptics.feedback ?: return
                tts.startWatchdog(1)
            }
            8 -> {
                // Inverts the stored flip flag and writes it under "revStereo". The page is
                // refreshed with updatePage instead of being shown again.
                val flip = !AppSettings.isStereoFlip()
                mu3bd_2.putBooleanPref(AppSettings.sp, "revStereo", flip)
                screen.updatePage(
                        "第4步 共4步 · 左右声道",
                        ItemKeyFactory.buildMenuItems(screen, callback as PackCallback),
                        false
                )
                val tts = Haptics.feedback
                if (tts != null) {
                    // The message reads the setting again after the write, so it states the flag
                    // as stored.
                    val msg = if (AppSettings.isStereoFlip()) "已设为翻转，再听一遍。" else "已设为不翻转，再听一遍。"
                    tts.enqueueBroadcast(listOf(TextMessage(msg)), true)
                }
                Haptics.feedback?.startWatchdog(1)
            }
            9 -> {
                // Takes the read-aloud toggles without the help entry. It adds a next-step entry
                // leading to index 4 and a skip entry that dispatches action 7.
                val settingsItems = ItemKeyFactory.createReadAloudItems(screen).filter { it.label != "语音与读屏说明" }

                val nextStep = MenuItem("下一步：选择语音库", "", 'X', action = MenuActionStep(screen, callback as PackCallback, 4))

                val skipGuide = MenuItem("跳过引导", "直接进入主菜单", 'T', action = ActionDispatchFunction(7, callback as PackCallback))

                val combined = settingsItems + nextStep + skipGuide
                screen.showSection(
                        "第1步 共4步 · 朗读与读屏",
                        combined
                )
                val tts = Haptics.feedback ?: return
                tts.enqueueBroadcast(
                        listOf(
                                TextMessage("第1步，共4步：朗读与读屏。"),
                                TextMessage("这里每一项都是一个开关，双击切换，改完会念出新状态。")
                        ),
                        true
                )
            }
            else -> {
                // Every other index, including negative ones, toggles the screen reader. A true
                // update means the reader is now off.
                val update = !AppSettings.isReaderOff()
                val tts = Haptics.feedback
                if (tts != null) {
                    // The message is chosen from the new value and queued before the setting is
                    // saved.
                    val msg = if (update) {
                        "读屏已关闭。所有按钮单击就能用，和普通软件一样。"
                    } else {
                        "读屏已打开。"
                    }
                    tts.enqueueBroadcast(listOf(TextMessage(msg)), true)
                }
                AppSettings.setReaderOff(update)
                Haptics.feedback?.playSound(if (update) "disable_dim" else "enable_dim")
                // Turning the reader off gives a 16 ms vibration and "disable_dim"; turning it on
                // gives 30 ms and "enable_dim". Afterwards the settings menu is shown again.
                val pattern = if (update) 16L else 30L
                Haptics.vibrateFor(pattern)
                ItemKeyFactory.showSettingsMenu(screen, callback as PackCallback)
            }
        }
    }

}
