package com.torrato.ddz

/**
 * 语音设置 and the voice-library pages. Callers reach it under three names (SpeechSettingsMenu,
 * FilePickerController, VoiceLibManager): one role, speech settings and voice libraries.
 * Every show* call rebuilds its rows from the current settings; on the same title it refreshes the
 * page in place.
 */
object SpeechSettingsMenu {

    const val TITLE = "语音设置"
    const val LIB_TITLE = "语音库"

    /** The 语音设置 page: library, voice, rate, speed-up, pitch, volume, stream, checks. */
    fun showSpeechSettingsMenu(menu: MenuStackView) {
        menu.pushPage(TITLE, buildSpeechItems(menu))
    }

    /** Refreshes the 语音设置 page after a volume, stream or reader change, without re-reading its title. */
    fun showSpeechRateSection(menu: MenuStackView) {
        menu.pushPage(TITLE, buildSpeechItems(menu), false)
    }

    fun showVoiceLibSection(menu: MenuStackView) = showVoiceLibMenuPage(menu)

    fun buildSpeechItems(menu: MenuStackView): List<MenuItem> {
        val ctx = Haptics.appContext
        val tts = Haptics.feedback
        val wsola = when (AppSettings.getWsolaMode()) {
            "auto" -> "自动"
            "off" -> "关"
            else -> AppSettings.spellRate(AppSettings.getWsolaSpeed())
        }
        val stream = tts?.let { runCatching { it.ttsStreamType.label }.getOrNull() } ?: AudioStreamType.MUSIC.label
        return listOf(
            MenuItem(title = "语音库", desc = "给你念话的那个声音，换一个试试", keyHint = 'K',
                statusText = resolveVoiceLabel(ctx), action = VoiceSettingsAction(menu, 20)),
            MenuItem(title = "选择音色", desc = "当前语音库里的发音人", keyHint = 'Y',
                statusText = AppSettings.getTtsVoice().substringAfter('#'), action = VoiceSettingsAction(menu, 0)),
            MenuItem(title = "语速", desc = "双击快一档，到头回到最慢", keyHint = 'S',
                statusText = AppSettings.rateLabel(AppSettings.getRate()), action = VoiceSettingsAction(menu, 2)),
            MenuItem(title = "测一下语速", desc = "十几秒，期间不出声", keyHint = 'C',
                action = VoiceSettingsAction(menu, 4)),
            MenuItem(title = "读屏播放加速", desc = "自动 / 关 / 在最快基础上再乘几倍", keyHint = 'J',
                statusText = wsola, action = VoiceSettingsAction(menu, 6)),
            MenuItem(title = "音高", desc = "高一点更清亮，低一点更沉稳", keyHint = 'G',
                statusText = AppSettings.formatRateText(AppSettings.getPitch()), action = VoiceSettingsAction(menu, 8)),
            MenuItem(title = "播报音量", desc = "软件自己的音量，不动系统音量", keyHint = 'V',
                statusText = AppSettings.toRateLabel(AppSettings.volume), action = SettingsAction(menu, 25)),
            MenuItem(title = "播报走哪条音量通道", desc = "按音量键调的是哪一路", keyHint = 'T',
                statusText = stream, action = SettingsAction(menu, 27)),
            MenuItem(title = "我的声音", desc = "录一段自己的声音当音色", keyHint = 'W',
                action = VoiceSettingsAction(menu, 17)),
            MenuItem(title = "打开系统语音设置", desc = "改完按返回键回到这一页", keyHint = 'X',
                action = VoiceSettingsAction(menu, 24)),
            MenuItem(title = "关闭读屏", desc = "关掉后所有按钮点一下就生效", keyHint = 'D',
                statusText = if (AppSettings.isReaderOff) "已关闭" else "开着", action = SettingsAction(menu, 29)),
        )
    }

    /** The 语音库 page: system default, the installed engines, then the built-in ones not installed yet. */
    fun showVoiceLibMenuPage(menu: MenuStackView) {
        val ctx = Haptics.appContext
        val cur = AppSettings.getTtsEngine()
        val items = ArrayList<MenuItem>()
        items.add(MenuItem(title = "跟随系统默认", desc = "交给系统决定", keyHint = 'G',
            statusText = if (cur.isBlank()) "当前在用" else "",
            action = { switchVoiceLib("", { showVoiceLibMenuPage(menu) }) }))
        if (ctx != null) {
            for (engine in listVoiceEngines(ctx)) {
                items.add(MenuItem(title = engine.label,
                    statusText = if (engine.pkg == cur) "当前在用" else if (engine.isDefault) "系统默认" else "",
                    action = { switchVoiceLib(engine.pkg, { showVoiceLibMenuPage(menu) }) }))
            }
            for (builtin in listBuiltinVoices(ctx)) {
                items.add(MenuItem(title = "${builtin.label}（未安装）", desc = builtin.note, keyHint = 'A',
                    action = { startInstall(builtin, { showVoiceLibMenuPage(menu) }, null) }))
            }
        }
        menu.pushPage(LIB_TITLE, items)
    }

    /** Switches to the engine [pkg] ("" = system default) and runs [after] once it settled. */
    fun switchVoicePack(pkg: String, after: () -> Any?) = switchVoiceLib(pkg, after)

    /**
     * Switches the engine to [name] ("@neural" = the built-in engine, then [voiceId] picks its voice).
     * On failure VoiceSwitchCallback puts the previous engine and voice back.
     */
    fun switchVoiceLib(name: String, callback: () -> Any?, forTalkBack: Boolean = false, voiceId: String = "") {
        val tts = Haptics.feedback ?: return
        val prevEngine = AppSettings.ttsEngine
        val prevVoice = AppSettings.ttsVoice
        GameLog.voice("语音库 | 切换 ${prevEngine.ifBlank { "系统默认" }} -> ${name.ifBlank { "系统默认" }}")
        AppSettings.ttsEngine = name
        if (voiceId.isNotBlank()) AppSettings.ttsVoice = voiceId
        tts.switchPackage(name, VoiceSwitchCallback({ callback(); Unit }, forTalkBack, tts, prevEngine, prevVoice))
    }

    /** Installs a built-in engine from its bundled apk; [onFailure] gets the reason. */
    fun startInstall(engine: TtsEngine, onSuccess: () -> Any?, onFailure: ((String) -> Any?)?) {
        val ctx = Haptics.appContext ?: return
        val asset = engine.builtinAsset
        val apk = if (asset != null) copyAssetToCache(ctx, asset) else null
        val err = if (apk == null) "安装包没找到。" else installApk(ctx, apk)
        if (err == null) {
            Haptics.feedback?.speak("正在安装${engine.label}，装好后回到这一页选它。")
            onSuccess()
        } else {
            Haptics.feedback?.playSound("error")
            Haptics.feedback?.speak("${engine.label}装不上：$err")
            onFailure?.invoke(err)
        }
    }

    /** Speaks which library and voice are in use, and the rate. */
    fun announceCurrentVoice() {
        val tts = Haptics.feedback ?: return
        val voice = AppSettings.getTtsVoice().substringAfter('#')
        tts.enqueueBroadcast(listOf(
            TextPayload("现在用的是${resolveVoiceLabel(Haptics.appContext)}。"),
            TextPayload((if (voice.isBlank()) "音色默认" else "音色$voice") + "，语速${AppSettings.rateLabel(AppSettings.getRate())}。"),
        ), true)
    }

    /** The voice rows of the 选择音色 page: double tap makes a voice current and plays it. */
    fun buildVoiceItems(menu: MenuStackView, voices: List<*>): List<MenuItem> {
        val cur = AppSettings.getTtsVoice()
        return voices.map { (it as? android.speech.tts.Voice)?.name ?: it.toString() }.map { name ->
            MenuItem(title = name, statusText = if (name == cur) "当前" else "", action = {
                AppSettings.setTtsVoice(name)
                Haptics.feedback?.reloadSettings()
                menu.updatePage("选择音色", buildVoiceItems(menu, voices), false)
                announceCurrentVoice()
            })
        }
    }

    /** Shows the voice picker with [voices] (VoiceSwitchCallback2 after a voice switch). */
    fun showEnginePicker(menu: MenuStackView, voices: List<*>) {
        menu.pushPage("选择音色", buildVoiceItems(menu, voices), false)
    }

    fun showVoicePicker(menu: MenuStackView) = VoiceSettingsAction(menu, 0)()

    fun showMyVoicePage(menu: MenuStackView) {
        menu.pushPage("我的声音", listOf(
            MenuItem(title = "录一段我的声音", desc = "对着手机念一段话，最长一分钟", keyHint = 'L', action = MenuActionStep(menu, {}, 3)),
            MenuItem(title = "返回语音设置", keyHint = 'F', action = { showSpeechSettingsMenu(menu) }),
        ))
    }

    fun showMyVoice(menu: MenuStackView) = showMyVoicePage(menu)

    /** Opens the system TTS settings (SettingsLauncher mode 0 falls back to the system settings). */
    fun openTtsSettings(menu: MenuStackView) {
        SettingsLauncher(menu.context, 0).run()
    }

    /** True for a voice id of the built-in neural engine's pocket model family. */
    fun isPocketEngine(voiceName: String): Boolean = voiceName.startsWith("pocket")
}

typealias FilePickerController = SpeechSettingsMenu
typealias VoiceLibManager = SpeechSettingsMenu
