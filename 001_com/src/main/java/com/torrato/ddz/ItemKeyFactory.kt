/*
 * Builds the settings menu's rows and shows them on a MenuStackView: one builder per section
 * (volume, read-aloud, round broadcast, game flow, voice input, gestures, display and feedback),
 * the top page, and rows for first-run guide steps. Each show function builds fresh rows from
 * AppSettings and passes them to refreshSection, which either replaces the page or, on a guide
 * page, keeps the guide's own rows after them. Status texts are read from AppSettings when a row
 * is built, so a section shows a changed value only after it is rebuilt. The top page's volume row
 * is the exception: it reads its value through a lambda. Switch rows come from createToggleItem,
 * and switchAudioSource either applies a new real-time voice source or asks for capture
 * permission, then speaks which of the two happened.
 */
package com.torrato.ddz

import android.os.Handler
import android.os.Looper

object ItemKeyFactory {

    /**
     * Rebuilds the four display and feedback rows from current settings, so each 开/关 status
     * matches AppSettings after a change.
     */
    fun showFeedbackSection(menu: MenuStackView) {
        refreshSection(menu, "显示与反馈", createFeedbackItems(menu))
    }

    /**
     * Returns two rows for one volume channel. Both rows get the same getRate, add and reset, and
     * only the last VolumeStepAction argument tells them apart: 0 for the row whose desc asks to
     * step up, 1 for the 小一点 row.
     */
    fun createVolumeItems(
        menu: MenuStackView,
        name: String,
        desc: String,
        hint: Char,
        getRate: () -> Float,
        add: (Float) -> Unit,
        reset: () -> Unit
    ): List<MenuItem> {
        val adjectiveDesc = "$desc，双击调大一档"
        val item1 = MenuItem(
            title = name,
            desc = adjectiveDesc,
            keyHint = hint,
            statusText = AppSettings.toRateLabel(getRate()),
            action = VolumeStepAction(getRate, name, add, reset, menu, 0)
        )
        // This row always uses key hint 'D', whatever hint the caller passed, so every channel's
        // lower-step row shows the same hint.
        val item2 = MenuItem(
            title = "$name 小一点",
            desc = "往下一档",
            keyHint = 'D',
            action = VolumeStepAction(getRate, name, add, reset, menu, 1)
        )
        return listOf(item1, item2)
    }

    /**
     * Maps a source mode to its spoken label: "sys" gives 系统内录 and "mix" gives 混合. Anything else,
     * including null and "mic", keeps the default 麦克风.
     */
    fun getAudioSourceLabel(mode: String?): String {
        var label = "麦克风"
        if (mode == "sys") {
            label = "系统内录"
        } else if (mode == "mix") {
            label = "混合"
        }
        return label
    }

    /**
     * Fills a mutable list and returns a read-only copy through toList. Each switch passes its own
     * ActionCallback code.
     */
    fun createFeedbackItems(menu: MenuStackView) = mutableListOf<MenuItem>().apply {
        add(createToggleItem(
            title = "大字高对比",
            desc = "字号更大、对比更强",
            keyHint = 'D',
            getter = { AppSettings.bigFontHc },
            setter = { AppSettings.bigFontHc = it },
            action = ActionCallback(menu, 9)
        ))
        add(createToggleItem(
            title = "过渡动画",
            desc = "换页、弹窗进出有一小段动效。觉得晃就关掉",
            keyHint = 'X',
            getter = { AppSettings.transitionAnim },
            setter = { AppSettings.transitionAnim = it },
            action = ActionCallback(menu, 10)
        ))
        // Unlike the other switches here, the setter is a MenuSetterLambda object rather than a
        // direct property write. The getter still reads AppSettings.vibrate, so the status and the
        // flip both go by that field.
        add(createToggleItem(
            title = "震动反馈",
            desc = "每滑一下、每按一下都震一震",
            keyHint = 'Z',
            getter = { AppSettings.vibrate },
            setter = MenuSetterLambda(menu, 2),
            action = ActionCallback(menu, 11)
        ))
        // A plain row with no status; its action is the shared DisplayLambda.vibrationDemo value.
        add(MenuItem(
            title = "试一试震动",
            desc = "依次感受四种手感",
            keyHint = 'S',
            action = DisplayLambda.vibrationDemo
        ))
    }.toList()

    fun showReadAloudSection(menu: MenuStackView) {
        refreshSection(menu, "朗读与读屏", createReadAloudItems(menu))
    }

    /**
     * Redraws a section in place. Guide steps 1 and 3 show a section's rows: there the step keeps
     * its title and its own rows (下一步, 跳过引导) after them. Quiet: the row that changed says its new state.
     */
    private fun refreshSection(menu: MenuStackView, title: String, items: List<MenuItem>) {
        val page = menu.currentPage
        // Guide pages are recognised only by this substring of the title, e.g. "第3步 共4步 · 真人录音"
        // set by showHelpMenu.
        if (page.title.contains("共4步")) {
            // Keeps the guide's navigation rows in their current order, so they stay at the bottom
            // after the rebuilt section rows.
            val own = page.items.filter { it.label.startsWith("下一步") || it.label == "跳过引导" }
            // The guide title is kept and any 语音与读屏说明 row is left out. For example, after a switch
            // on step 3, the 10 broadcast rows plus 下一步：左右声道 and 跳过引导 give 12 rows again.
            menu.updatePage(page.title, items.filter { it.label != "语音与读屏说明" } + own, false)
        } else {
            // Outside the guide, the section title replaces the page title, again without
            // announcing the page.
            menu.updatePage(title = title, items = items, announce = false)
        }
    }

    fun showGestureSection(menu: MenuStackView) {
        refreshSection(menu, "操作手感", createGestureItems(menu))
    }

    fun createGestureItems(menu: MenuStackView): List<MenuItem> {
        // For example, a longPressMs of 430 shows as "430 毫秒"; it is read once here.
        val longPressMs = "${AppSettings.longPressMs} 毫秒"
        val longPressItem = MenuItem(
            title = "长按判定",
            desc = "按住多久算长按",
            keyHint = 'C',
            statusText = longPressMs,
            action = SettingsAction(menu, 14)
        )
        // The switch flips clickSnap, then runs SettingsAction code 15 as its follow-up.
        val snapItem = createToggleItem(
            title = "轻点跳到点到的位置",
            desc = "关掉则轻点只重读，不改选择",
            keyHint = 'Q',
            getter = { AppSettings.clickSnap },
            setter = { AppSettings.clickSnap = it },
            action = SettingsAction(menu, 15)
        )
        val resetItem = MenuItem(
            title = "恢复默认手感",
            desc = "长按 430 毫秒。滑动距离是固定的，不在这里调",
            keyHint = 'H',
            action = SettingsAction(menu, 16)
        )
        return listOf(longPressItem, snapItem, resetItem)
    }

    /**
     * Four channels at two rows each give 8 rows, plus the route and reset-all rows: 10 in all.
     * Each channel gets AppSettings function references, so its actions read and change the live
     * value rather than a copy taken at build time.
     */
    fun createVolumeMenuItems(menu: MenuStackView) = ArrayList<MenuItem>().apply {
        addAll(createVolumeItems(
            menu = menu,
            name = "读屏音量",
            desc = "软件念牌、念菜单的声音",
            hint = 'R',
            getRate = AppSettings::ttsVol,
            add = AppSettings::addTtsVol,
            reset = AppSettings::resetTtsVol
        ))
        addAll(createVolumeItems(
            menu = menu,
            name = "游戏音效音量",
            desc = "拿起、放下、轮到你、错误音",
            hint = 'S',
            getRate = AppSettings::sfxVol,
            add = AppSettings::addSfxVol,
            reset = AppSettings::resetSfxVol
        ))
        addAll(createVolumeItems(
            menu = menu,
            name = "实时语音音量",
            desc = "房间里别人正在说话",
            hint = 'T',
            getRate = AppSettings::rtcPlayVol,
            add = AppSettings::addRtcPlayVol,
            reset = AppSettings::resetRtcPlayVol
        ))
        addAll(createVolumeItems(
            menu = menu,
            name = "语音消息音量",
            desc = "房间里别人发来的语音",
            hint = 'Y',
            getRate = AppSettings::msgPlayVol,
            add = AppSettings::addMsgPlayVol,
            reset = AppSettings::resetMsgPlayVol
        ))
        // The route label comes from AppSettings.voiceStream at build time, like the other
        // statuses.
        val route = AppSettings.voiceStream.label
        add(MenuItem(
            title = "语音消息走哪条音量通道",
            desc = "按音量键时调的是哪一路",
            keyHint = 'T',
            statusText = route,
            action = SettingsAction(menu, 17)
        ))
        add(MenuItem(
            title = "全部恢复默认",
            desc = "四路都回到默认",
            keyHint = 'Z',
            action = SettingsAction(menu, 18)
        ))
    }

    fun showRoundBroadcastSection(menu: MenuStackView) {
        refreshSection(menu, "牌局播报", createBroadcastItems(menu))
    }

    /**
     * Unlike the other show functions, this one calls updatePage directly and leaves announce at
     * MenuStackView's default, so no guide rows are kept here.
     */
    fun showVolumeSection(menu: MenuStackView) {
        menu.updatePage(
            title = "音量",
            items = createVolumeMenuItems(menu)
        )
    }

    fun createAudioInputItems(menu: MenuStackView): List<MenuItem> {
        // With no rtc client, this counts as no headset, so every headset-dependent row below
        // shows its unplugged text.
        val headset = Feedback.rtc?.isHeadsetConnected() ?: false
        // The status appends 百分比 to the raw recVol, e.g. 50 shows as "50 百分比".
        val audioSrcItem = MenuItem(
            title = "内录音量",
            desc = "混合时手机里的声音占的比例；只在混合这一档起作用",
            keyHint = 'I',
            statusText = AppSettings.recVol.toString() + " 百分比",
            action = SettingsAction(menu, 13)
        )
        val headsetDesc = if (headset) "戴着耳机时，说话从哪一个麦克风进去" else "现在没戴耳机，这一项要戴上耳机才起作用"
        val micHeadset = AppSettings.isMicHeadset()
        // Both conditions are needed: if the headset-mic setting is on but no headset is
        // connected, the row still says 手机麦克风.
        val currentInput = if (headset && micHeadset) "耳机麦克风" else "手机麦克风"
        // HeadsetSetupAction receives the headset state captured when the list was built, not a
        // fresh reading at tap time.
        val headsetMicItem = MenuItem(
            title = "耳机麦克风",
            desc = headsetDesc,
            keyHint = 'M',
            statusText = currentInput,
            action = HeadsetSetupAction(headset, menu)
        )
        // The status is fixed text, and the tip action gets code 0 plus the captured headset flag;
        // the connection row below uses code 1.
        val headsetChannelItem = MenuItem(
            title = "现在走哪条通道",
            desc = "一律走媒体通道：音量和音乐同一个格子，输出跟着耳机走",
            keyHint = 'R',
            action = HeadsetTipLambda(0, headset),
            statusText = "媒体通道"
        )
        val headsetConnItem = MenuItem(
            title = "耳机连接状态",
            desc = "插拔耳机不用重连，声音自己跟着走",
            keyHint = 'H',
            action = HeadsetTipLambda(1, headset),
            statusText = if (headset) "已连接" else "没连接"
        )
        val audioSelfTestItem = MenuItem(
            title = "音频通道自检",
            desc = "念一遍现在实际走的通道和模式",
            keyHint = 'C',
            action = SettingsLambda.audioSelfTest,
            statusText = "查看"
        )
        return listOf(
            audioSrcItem, headsetMicItem, headsetChannelItem,
            headsetConnItem, audioSelfTestItem
        )
    }

    /**
     * Six rows. Only the difficulty row shows a value other than 开/关, taken from
     * AppSettings.aiDifficulty.cn.
     */
    fun createGameFlowItems(menu: MenuStackView): List<MenuItem> {
        val difficultyItem = MenuItem(
            title = "电脑难度",
            desc = "影响电脑打得好不好",
            keyHint = 'D',
            statusText = AppSettings.aiDifficulty.cn,
            action = ActionCallback(menu, 15)
        )
        val confirmItem = createToggleItem(
            title = "出牌前二次确认",
            desc = "防手滑，多问一句",
            keyHint = 'C',
            getter = { AppSettings.safeConfirm },
            setter = { AppSettings.safeConfirm = it },
            action = ActionCallback(menu, 16)
        )
        val nextRoundItem = createToggleItem(
            title = "一局结束自动下一局",
            desc = "不用手动点",
            keyHint = 'Z',
            getter = { AppSettings.autoNext },
            setter = { AppSettings.autoNext = it },
            action = ActionCallback(menu, 17)
        )
        val roomItem = createToggleItem(
            title = "启动直接回房间",
            desc = "上次那间还在才生效",
            keyHint = 'Q',
            getter = { AppSettings.autoRoom },
            setter = { AppSettings.autoRoom = it },
            action = ActionCallback(menu, 12)
        )
        val recordItem = MenuItem(
            title = "我的战绩",
            desc = "按玩法一行，胜率·局数",
            keyHint = 'W',
            action = ActionCallback(menu, 13)
        )
        val resetItem = MenuItem(
            title = "重置战绩",
            desc = "清零统计",
            keyHint = 'C',
            action = ActionCallback(menu, 14)
        )
        return listOf(
            difficultyItem, confirmItem, nextRoundItem,
            roomItem, recordItem, resetItem
        )
    }

    fun showGameFlowSection(menu: MenuStackView) {
        refreshSection(menu, "对局与流程", createGameFlowItems(menu))
    }

    /**
     * Ten rows, and showHelpMenu reuses them as guide step 3. The switches mix SettingsAction and
     * ActionCallback codes as their follow-ups, while the two preview rows use shared
     * SettingsLambda values.
     */
    fun createBroadcastItems(menu: MenuStackView): List<MenuItem> {
        val voiceCastItem = createToggleItem(
            title = "真人配音",
            desc = "叫分、牌型、炸弹、输赢都用真人声",
            keyHint = 'Z',
            getter = { AppSettings.voiceCast },
            setter = { AppSettings.voiceCast = it },
            action = SettingsAction(menu, 1)
        )
        val packItem = MenuItem(
            title = "配音包",
            desc = "斗地主报牌用哪一套真人录音",
            keyHint = 'Y',
            statusText = AppSettings.cardPack.label,
            action = SettingsAction(menu, 2)
        )
        val turnHintItem = createToggleItem(
            title = "轮到你出牌提示音",
            desc = "该你动手了响一声",
            keyHint = 'S',
            getter = { AppSettings.turnSound },
            setter = { AppSettings.turnSound = it },
            action = SettingsAction(menu, 3)
        )
        val soundItem = createToggleItem(
            title = "牌桌音效",
            desc = "拿牌放牌、滑到边界的声音",
            keyHint = 'P',
            getter = { AppSettings.tableSound },
            setter = { AppSettings.tableSound = it },
            action = ActionCallback(menu, 26)
        )
        val reportCardsItem = createToggleItem(
            title = "轮到自己时报手牌",
            desc = "每次轮到你念一遍手牌",
            keyHint = 'K',
            getter = { AppSettings.reportHand },
            setter = { AppSettings.reportHand = it },
            action = ActionCallback(menu, 27)
        )
        val reportWarningItem = createToggleItem(
            title = "报单提醒",
            desc = "有人只剩一两张时提醒",
            keyHint = 'B',
            getter = { AppSettings.reportCnt },
            setter = { AppSettings.reportCnt = it },
            action = ActionCallback(menu, 28)
        )
        val bombBroadcastItem = createToggleItem(
            title = "炸弹春天播报",
            desc = "大事件提示",
            keyHint = 'Z',
            getter = { AppSettings.bcast },
            setter = { AppSettings.bcast = it },
            action = ActionCallback(menu, 29)
        )
        // The style label comes from uiSoundStyle.cn at build time; SettingsAction code 0 handles
        // the tap.
        val nicknameStyleItem = MenuItem(
            title = "提示音风格",
            desc = "精调 / 参考软件原声 / 欢乐牌桌",
            keyHint = 'G',
            statusText = AppSettings.uiSoundStyle.cn,
            action = SettingsAction(menu, 0)
        )
        val platformStatusItem = MenuItem(
            title = "试听全部提示音",
            desc = "一条一条听下来",
            keyHint = 'T',
            action = SettingsLambda.previewAllCues
        )
        val previewCommentaryItem = MenuItem(
            title = "试听牌局播报",
            desc = "念一段手牌和台面",
            keyHint = 'S',
            action = SettingsLambda.previewCommentary
        )
        return listOf(
            voiceCastItem, packItem, turnHintItem, soundItem,
            reportCardsItem, reportWarningItem, bombBroadcastItem,
            nicknameStyleItem, platformStatusItem, previewCommentaryItem
        )
    }

    /**
     * Nine rows, all switches except the last, whose status is verboseLevel.statusText.
     */
    fun createReadAloudItems(menu: MenuStackView): List<MenuItem> {
        val pageTitleItem = createToggleItem(
            title = "进页面朗读标题",
            desc = "标题、共几项、第几页",
            keyHint = 'J',
            getter = { AppSettings.autoReadTitle },
            setter = { AppSettings.autoReadTitle = it },
            action = SettingsAction(menu, 10)
        )
        val itemDescItem = createToggleItem(
            title = "朗读条目说明",
            desc = "每一项后面那句注解",
            keyHint = 'L',
            getter = { AppSettings.readItemDesc },
            setter = { AppSettings.readItemDesc = it },
            action = SettingsAction(menu, 11)
        )
        val pageNumInfoItem = createToggleItem(
            title = "翻页朗读页码",
            desc = "第几页，共几页",
            keyHint = 'F',
            getter = { AppSettings.readPageInfo },
            setter = { AppSettings.readPageInfo = it },
            action = SettingsAction(menu, 12)
        )
        val moveItem = createToggleItem(
            title = "焦点移动音效",
            desc = "移一项响一声",
            keyHint = 'J',
            getter = { AppSettings.moveSound },
            setter = { AppSettings.moveSound = it },
            action = SettingsAction(menu, 4)
        )
        // readerOff is read once at build time, so the 触摸浏览 desc only changes to the "not in
        // effect" wording when this section is rebuilt.
        val gameMode = AppSettings.readerOff
        val hubLabel = if (gameMode) "按住不动，摸到哪念哪（读屏关着，现在不生效）" else "按住不动，摸到哪念哪"
        val touchExploreItem = createToggleItem(
            title = "触摸浏览",
            desc = hubLabel,
            keyHint = 'C',
            getter = { AppSettings.touchExplore },
            setter = { AppSettings.touchExplore = it },
            action = SettingsAction(menu, 5)
        )
        val waitForReadingItem = createToggleItem(
            title = "等待播报结束",
            desc = "排队念，不打断上一句",
            keyHint = 'D',
            getter = { AppSettings.waitSpeak },
            setter = { AppSettings.waitSpeak = it },
            action = SettingsAction(menu, 6)
        )
        val systemReaderItem = createToggleItem(
            title = "同步系统朗读器",
            desc = "给同时用 TalkBack 的人",
            keyHint = 'T',
            getter = { AppSettings.sysReader },
            setter = { AppSettings.sysReader = it },
            action = SettingsAction(menu, 7)
        )
        // The setter goes through RosterFormatter.keepLogSetter rather than writing
        // AppSettings.opLog directly, while the getter reads opLog for the status and the flip.
        val operationLogItem = createToggleItem(
            title = "记录操作日志",
            desc = "按了什么、响没响都记下来，排障用",
            keyHint = 'R',
            getter = { AppSettings.opLog },
            setter = { RosterFormatter.keepLogSetter(it) },
            action = SettingsAction(menu, 8)
        )
        val verboseItem = MenuItem(
            statusText = AppSettings.verboseLevel.statusText,
            title = "播报详略",
            desc = "控制透露多少信息",
            keyHint = 'B',
            action = SettingsAction(menu, 9)
        )
        return listOf(
            pageTitleItem, itemDescItem, pageNumInfoItem, moveItem,
            touchExploreItem, waitForReadingItem, systemReaderItem,
            operationLogItem, verboseItem
        )
    }

    /**
     * Applies a new outgoing audio source for real-time voice. "mic" is applied at once; any other
     * mode is applied at once only if system capture permission was already granted and its share is
     * held by this rtc client, otherwise a permission request is raised. onDone runs on every path, and the spoken feedback tells the
     * user which of the two paths was taken.
     */
    fun switchAudioSource(mode: String, onDesc: (String) -> String, onDone: ResultListener) {
        val src = Feedback
        // Set only when the source is applied directly; it decides which of the two spoken
        // messages follows.
        var openedMic = false
        val f = Feedback.rtc
        if (f != null) {
            // Anything but the microphone needs system capture permission, and its share, first
            if (mode == "mic" || CacheStore.captureGranted && f.projection != null) {
                f.setAudioSource(mode)
                openedMic = true
            } else {
                // The requested mode is recorded on the rtc client before the permission callback
                // is invoked. If that callback is null, nothing is raised, but the rest still
                // runs.
                f.pendingSource = mode
                GameLog.voice("实时语音 | 音源切到 $mode 需要系统授权，正在弹窗")
                f.onNeedCapturePermission?.invoke(mode)
            }
        }
        onDone.invoke()
        // Vibration follows onDone even when there is no rtc client. In that case neither spoken
        // branch below runs, so the user only feels it.
        src.vibrateFor(20L)
        if (openedMic) {
            // Any mode other than "sys" or "mix", including "mic", gets the back-to-microphone
            // sentence.
            val extra = when (mode) {
                "sys" -> "只发手机里正在播的声音，你的麦克风被静掉；要发出去，实时语音的麦克风得是开着的状态。"
                "mix" -> "麦克风和手机里播的声音一起发，比例用「内录音量」调。"
                else -> "回到只发麦克风，和以前一样。"
            }
            src.speaker?.let {
                // onDesc turns the mode into a spoken name. For example, if it is
                // getAudioSourceLabel, "mix" gives "发出去的声音：混合。" followed by the mix sentence.
                it.enqueueBroadcast(listOf(TextPayload("发出去的声音：${onDesc(mode)}。$extra")), true)
            }
        } else if (f != null) {
            src.speaker?.let {
                it.enqueueBroadcast(listOf(TextPayload("切换到${onDesc(mode)}需要共享系统声音。" +
                    "请在接下来的系统窗口里点「立即开始」；不想共享就点取消，音源会保持${onDesc(AppSettings.scopedVoice)}。")), true)
            }
        }
    }

    /**
     * The top-level page. The volume row shows all four channel levels, read each time the row is
     * read (so they are current when the 音量 section is left), e.g.
     * "读屏<label>，音效<label>，实时语音<label>，语音<label>". Each entry opens a section through a distinct
     * ActionCallback code.
     */
    fun createMainItems(menu: MenuStackView): List<MenuItem> {
        val volParts = {
            val readVol = AppSettings.toRateLabel(AppSettings.volume)
            val sfxVol = AppSettings.toRateLabel(AppSettings.defaultFloat)
            val rtcVol = AppSettings.toRateLabel(AppSettings.floatDefault11)
            val msgVol = AppSettings.toRateLabel(AppSettings.voiceVolume)
            "读屏$readVol，音效$sfxVol，实时语音$rtcVol，语音$msgVol"
        }
        // This is the only row on this page built with valueSource instead of a fixed statusText.
        val volumeItem = MenuItem(
            title = "音量",
            desc = "读屏·游戏音效·实时语音·语音消息",
            keyHint = 'V',
            action = ActionCallback(menu, 18),
            valueSource = volParts
        )
        val readAloudItem = MenuItem(
            title = "朗读与读屏",
            desc = "菜单怎么念、提示怎么报",
            keyHint = 'L',
            action = ActionCallback(menu, 19)
        )
        val broadcastItem = MenuItem(
            title = "牌局播报",
            desc = "牌桌上报什么、报多细",
            keyHint = 'P',
            action = ActionCallback(menu, 20)
        )
        val gamePlayItem = MenuItem(
            title = "对局与流程",
            desc = "难度、确认、下一局",
            keyHint = 'D',
            action = ActionCallback(menu, 21)
        )
        val voiceInputItem = MenuItem(
            title = "实时语音",
            desc = "耳机、麦克风、走哪条通道",
            keyHint = 'T',
            action = ActionCallback(menu, 22)
        )
        val gestureItem = MenuItem(
            title = "操作手感",
            desc = "长按多久、滑多远算一步",
            keyHint = 'S',
            action = ActionCallback(menu, 23)
        )
        val feedbackItem = MenuItem(
            title = "显示与反馈",
            desc = "大字、震动",
            keyHint = 'X',
            action = ActionCallback(menu, 24)
        )
        val hwEchoTip = "本机放的音乐、读屏声会漏进麦克风，AEC3 的参考里没有它们。打开这一项，外放或戴耳机用手机麦时再加一层硬件回声消除（参考是整个手机的声音）。下次进房生效，可随时关回"
        // Eight rows on the top page. This is the only switch here; the others open sections
        // through ActionCallback codes 18 to 24.
        val hwEchoItem = createToggleItem(
            title = "硬件回声消除",
            desc = hwEchoTip,
            keyHint = 'W',
            getter = { AppSettings.hwEcho },
            setter = { AppSettings.hwEcho = it },
            action = ActionCallback(menu, 25)
        )
        return listOf(
            volumeItem, readAloudItem, broadcastItem, gamePlayItem,
            voiceInputItem, gestureItem, feedbackItem, hwEchoItem
        )
    }

    /**
     * A list held on the singleton object, so every user of ItemKeyFactory sees the same value.
     */
    var items = listOf<MenuItem>()

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread. It is created
     * when the object is first initialised.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * A switch row: the status reads 开/关 from [getter]; a double tap flips it through [setter],
     * runs [action] (which rebuilds the section so the status shows the new value) and speaks the
     * new state.
     */
    fun createToggleItem(
        title: String,
        desc: String,
        keyHint: Char,
        getter: () -> Boolean,
        setter: (Boolean) -> Unit,
        action: () -> Any?
    ): MenuItem = MenuItem(
        title = title,
        desc = desc,
        keyHint = keyHint,
        statusText = if (getter()) "开" else "关",
        action = {
            val on = !getter()
            setter(on)
            action()
            Haptics.vibrateFor(16L)
            Haptics.feedback?.enqueueBroadcast(listOf(TextPayload(title + if (on) "，开。" else "，关。")), true)
        }
    )

    // ---- the first-run guide's pages (MenuActionStep)

    /** Guide step 3, 真人录音: the round-broadcast switches (真人配音, 配音包 ...), then on to step 4. */
    fun showHelpMenu(menu: MenuStackView, onLeave: PackCallback) {
        // Appends the two rows whose labels refreshSection looks for (下一步… and 跳过引导), so they
        // survive a rebuild caused by any switch on this page.
        val items = createBroadcastItems(menu) +
            MenuItem("下一步：左右声道", "", 'X', action = MenuActionStep(menu, onLeave, 7)) +
            MenuItem("跳过引导", "直接进入主菜单", 'T', action = ActionDispatchFunction(7, onLeave))
        // The title contains 共4步, which is the marker refreshSection checks to keep this step's
        // title and rows.
        menu.showSection("第3步 共4步 · 真人录音", items)
        // Two payloads are queued together: first the step heading, then how the switches behave.
        Haptics.feedback?.enqueueBroadcast(listOf(
            TextPayload("第3步，共4步：真人录音。"),
            TextPayload("牌局里叫分、牌型、炸弹可以用真人录的声音来报，也可以全用合成音。双击切换，改完会念出新状态。"),
        ), true)
    }

    /** Guide step 4 rows: hear the test again, flip left and right, finish. */
    fun buildMenuItems(menu: MenuStackView, onLeave: PackCallback): List<MenuItem> = listOf(
        MenuItem("再听一遍", "先左边，再右边", 'C', action = { Haptics.feedback?.startWatchdog(1); Unit }),
        MenuItem("要翻转", "听到的顺序反了就选这个", 'F',
            statusText = if (AppSettings.isStereoFlip()) "已翻转" else "没翻转", action = MenuActionStep(menu, onLeave, 8)),
        MenuItem("完成引导", "进入主菜单", 'W', action = ActionDispatchFunction(8, onLeave)),
    )

    /** Shows guide step 1 again, after the reader switch changed its rows. */
    fun showSettingsMenu(menu: MenuStackView, onLeave: PackCallback) = MenuActionStep(menu, onLeave, 9)()
}

/** The settings sections under the name most callers use. */
typealias GameSettingsMenu = ItemKeyFactory
