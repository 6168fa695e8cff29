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
            MenuItem(title = "声音自检", desc = "听不到声音时点一下，它会说是哪一路关掉了", keyHint = 'Z',
                action = VoiceMenuAction.runSelfCheck),
            MenuItem(title = "声道和音量试听", desc = "左边、右边、两边各响一声，系统音量调大调小", keyHint = 'L',
                action = { showSoundTestPage(menu) }),
            MenuItem(title = "关闭读屏", desc = "关掉后所有按钮点一下就生效", keyHint = 'D',
                statusText = if (AppSettings.isReaderOff) "已关闭" else "开着", action = SettingsAction(menu, 29)),
        )
    }

    /** 声道和音量试听: the channel tones, the system volume, the recorded card calls (VoiceMenuAction). */
    fun showSoundTestPage(menu: MenuStackView) {
        menu.pushPage("声道和音量试听", listOf(
            MenuItem(title = "左声道", keyHint = 'Z', action = VoiceMenuAction.speakLeftChannel),
            MenuItem(title = "右声道", keyHint = 'Y', action = VoiceMenuAction.speakRightChannel),
            MenuItem(title = "双声道", keyHint = 'S', action = VoiceMenuAction.speakDoubleChannel),
            MenuItem(title = "系统音量调到最大", keyHint = 'M', action = VoiceMenuAction.setVolumeToMax),
            MenuItem(title = "系统音量大一格", keyHint = 'D', action = VoiceMenuAction.speakStatusOne),
            MenuItem(title = "系统音量小一格", keyHint = 'X', action = VoiceMenuAction.speakStatusMinusOne),
            MenuItem(title = "听听真人配音", desc = "当前配音包里录好的牌型", keyHint = 'P', action = VoiceMenuAction.speakRealVoiceList),
        ))
    }

    /**
     * The 语音库 page: system default, the installed engines, the downloaded neural voices, the built-in
     * engines not installed yet, then the server's libraries, the neural engine's download and the system settings.
     */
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
            for (v in BuiltinTtsEngine.listVoices(ctx)) {
                items.add(MenuItem(title = BuiltinTtsEngine.displayLabel(v.voiceId),
                    statusText = if (cur == "@neural" && AppSettings.getTtsVoice() == v.voiceId) "当前在用" else "",
                    action = { switchVoiceLib("@neural", { showVoiceLibMenuPage(menu) }, voiceId = v.voiceId) }))
            }
            for (builtin in listBuiltinVoices(ctx)) {
                items.add(MenuItem(title = "${builtin.label}（未安装）", desc = builtin.note, keyHint = 'A',
                    action = LambdaTask(12, builtin)))
            }
            items.add(MenuItem(title = "更多语音库", desc = "服务器上的神经语音和语音包", keyHint = 'M',
                action = { fetchServerVoiceLibs(menu) }))
            if (!BuiltinTtsEngine.isRuntimeAvailable()) {
                items.add(MenuItem(title = "下载神经语音引擎", desc = "神经语音要先装它，大约二十九兆", keyHint = 'N',
                    action = VoiceSettingsAction(menu, 18)))
            }
            items.add(MenuItem(title = "打开系统语音设置", desc = "在系统里装了新的语音库，回来就能选", keyHint = 'X',
                action = VoiceMenuAction.playOpenSystemTts))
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
        tts.switchPackage(name, VoiceSwitchCallback({ callback(); (tts.context as? MainActivity)?.menu?.let { refreshPage(it, TITLE, buildSpeechItems(it)) }; Unit },
            forTalkBack, tts, prevEngine, prevVoice))
    }

    /** Redraws the page [title] with [items]: in place when it is on top, else where it lies under the top page. */
    private fun refreshPage(menu: MenuStackView, title: String, items: List<MenuItem>) {
        if (menu.isShowingTitle(title)) menu.updatePage(title, items, false)
        else menu.pageStack.lastOrNull { it.title == title }?.let { it.items = items; it.index = it.index.coerceIn(0, maxOf(0, items.size - 1)) }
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

    /** The voice rows of the 选择音色 page: double tap sets the voice on the engine (VoiceActionTask) and plays it. */
    fun buildVoiceItems(menu: MenuStackView, voices: List<*>): List<MenuItem> {
        val cur = AppSettings.getTtsVoice().substringAfter('#')
        val tts = Haptics.feedback
        return voices.map { (it as? android.speech.tts.Voice)?.name ?: it.toString() }.map { name ->
            MenuItem(title = name, statusText = if (name == cur) "当前" else "",
                action = tts?.let { VoiceActionTask(it, it.voiceDisplayName(name), name, menu, voices) })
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

    // ---- 我的声音: recorded voices (音色) for the neural models, kept in files/my-voices/<id>/ ----

    /** Folder and callback of a recorded voice waiting for the audio-file picker (request 3090). */
    @Volatile var pendingPath: String? = null
    @Volatile var pendingCallback: (() -> Unit)? = null

    fun myVoiceRoot(ctx: android.content.Context): java.io.File = java.io.File(ctx.filesDir, "my-voices").apply { mkdirs() }

    fun loadVoiceEntry(dir: java.io.File): PackEntry = PackEntry(dir, VoiceModelMeta.load(dir))

    /** The recorded voices made for the model [modelId], newest first. */
    fun listMyVoices(ctx: android.content.Context, modelId: String): List<PackEntry> =
        (myVoiceRoot(ctx).listFiles()?.filter { it.isDirectory } ?: emptyList()).map { loadVoiceEntry(it) }
            .filter { it.meta.model == modelId }.sortedByDescending { it.meta.lastModified }

    /** Plays the cue, then records a new sample for [item] (RecordMenuAction kind 4 → 3). */
    fun startRecording(panel: MenuStackView, item: PackEntry, onDone: () -> Unit) = RecordMenuAction(panel, item, onDone, 4)()

    /** Records the first sample of the voice just made in [dir] (AudioEncoder.createVoice). */
    fun startRecording(panel: MenuStackView, dir: java.io.File, onDone: () -> Unit) = startRecording(panel, loadVoiceEntry(dir), onDone)

    /** True when the model's clone sample is this voice's merged recording. */
    fun isCloneUsable(ctx: android.content.Context, item: PackEntry): Boolean {
        val ref = java.io.File(item.dir, "ref.wav")
        val clone = java.io.File(BuiltinTtsEngine.voiceDir(ctx, item.meta.model), "voices/clone.wav")
        return ref.isFile && clone.isFile && ref.length() == clone.length() &&
            SherpaTtsEngine.fileSha256(ref) == SherpaTtsEngine.fileSha256(clone)
    }

    /** The neural engine speaks with [model] now, so a changed clone needs the engine reloaded. */
    fun isNeuralClone(model: String): Boolean =
        AppSettings.getTtsEngine() == "@neural" && BuiltinTtsEngine.currentVoiceId.substringBefore('#') == model

    /**
     * Adds a recorded or imported sample to [entry]: saved as `sN.wav` at the clone rate, all samples
     * merged into `ref.wav`. [err] is the recorder's message when nothing usable came.
     */
    fun startVoiceTraining(entry: PackEntry, err: String?, pcm: PcmChunk?, fromFile: Boolean) {
        val tts = Haptics.feedback
        if (err != null || pcm == null) {
            tts?.playSound("error")
            tts?.enqueueBroadcast(listOf(TextPayload(err ?: "这一段没录上，再来一次吧。")), true)
            return
        }
        val mono = AudioEncoder.resample(AudioEncoder.trimSilence(pcm.pcm), pcm.rate)
        AudioEncoder.validate(mono, AudioEncoder.CLONE_RATE)?.let {
            tts?.playSound("error"); tts?.enqueueBroadcast(listOf(TextPayload(it)), true); return
        }
        val name = "s${entry.meta.samples.size + 1}.wav"
        WavWriter.write(java.io.File(entry.dir, name), AudioEncoder.fadeEdges(mono), AudioEncoder.CLONE_RATE)
        val samples = entry.meta.samples + name
        val merged = samples.mapNotNull { n ->
            runCatching { AudioEncoder.parseWav(java.io.File(entry.dir, n).readBytes())?.pcm }.getOrNull()
        }
        val all = ShortArray(merged.sumOf { it.size })
        var pos = 0
        for (m in merged) { m.copyInto(all, pos); pos += m.size }
        WavWriter.write(java.io.File(entry.dir, "ref.wav"), all, AudioEncoder.CLONE_RATE)
        VoiceModelMeta(entry.meta.name, entry.meta.model, samples, System.currentTimeMillis()).save(entry.dir)
        GameLog.voice("我的声音 | ${entry.meta.name} 学了第 ${samples.size} 段（${if (fromFile) "文件" else "录音"}）")
        tts?.enqueueBroadcast(listOf(TextPayload("学好了。这个声音现在有${samples.size}段录音，一共${all.size / AudioEncoder.CLONE_RATE}秒。")), true)
    }

    /** The recorder's result for the model [model]'s clone: [err] or [pcm] becomes voices/clone.wav. */
    fun finishCloneRecording(model: String, callback: () -> Unit, err: String?, pcm: PcmChunk?, isLong: Boolean) {
        val tts = Haptics.feedback ?: return
        val ctx = Haptics.appContext ?: return
        val msg = err ?: if (pcm == null) "这一段没录上，再来一次吧。" else processClonePcm(BuiltinTtsEngine.voiceDir(ctx, model), pcm.pcm, pcm.rate)
        if (msg.isNotEmpty()) {
            tts.playSound("error")
            tts.enqueueBroadcast(listOf(TextPayload(msg)), true)
            return
        }
        if (isLong) GameLog.voice("克隆 | $model 录满一分钟，自动停了")
        if (isNeuralClone(model)) {
            Thread(MultiTaskRunnable(28, tts, CallbackLambda(1, tts, callback))).start()
        } else {
            callback()
            tts.enqueueBroadcast(listOf(TextPayload("录好了。去语音库里选这个模型，就能听到你的声音。")), true)
        }
    }

    /** 我的声音 for the model [modelId]: its recorded voices, then 新录一个. */
    fun showRecordMenu(menu: MenuStackView, modelId: String, onDone: () -> Unit) {
        val ctx = Haptics.appContext ?: return
        val items = ArrayList<MenuItem>()
        for (e in listMyVoices(ctx, modelId)) {
            items.add(MenuItem(title = e.meta.name, desc = if (e.meta.samples.isEmpty()) "还没学" else "${e.meta.samples.size}段录音",
                statusText = if (isCloneUsable(ctx, e)) "在用" else "", action = RecordMenuAction(menu, e, onDone, 2)))
        }
        items.add(MenuItem(title = "新录一个", desc = "录一段三秒以上的话，就能变成你的嗓子", keyHint = 'L', action = {
            val dir = AudioEncoder.createVoice(ctx, modelId)
            if (dir == null) {
                Haptics.feedback?.playSound("error")
                Haptics.feedback?.enqueueBroadcast(listOf(TextPayload("建不了音色文件，可能是手机空间不够。")), true)
            } else startRecording(menu, dir, { showRecordMenu(menu, modelId, onDone) })
        }))
        menu.pushPage("我的声音", items)
    }

    // ---- 更多语音库: the server's neural models and MultiTTS voice packs ----

    /** Fetches the server's lists on a worker (EngineTask kind 0), then shows them. */
    fun fetchServerVoiceLibs(menu: MenuStackView) {
        val ctx = Haptics.appContext ?: return
        val tts = Haptics.feedback ?: return
        tts.enqueueBroadcast(listOf(TextPayload("正在取语音库列表，请稍等。")), true)
        Thread(EngineTask(ctx, tts, menu, 0)).start()
    }

    /** Shows what EngineTask fetched; nothing fetched is said. */
    fun showServerVoiceLibs(menu: MenuStackView, fetched: Boolean) {
        val models = SpeechSettingView.models
        val libs = SpeechSettingView.voices
        if (models.isEmpty() && libs.isEmpty()) {
            Haptics.feedback?.playSound("error")
            Haptics.feedback?.enqueueBroadcast(listOf(TextPayload("没有取到列表。看一下手机的网络，过一会儿再试。")), true)
            return
        }
        lateinit var rebuild: () -> Unit
        rebuild = { refreshPage(menu, "更多语音库", buildVoiceLibList(menu, models, libs, rebuild)) }
        menu.pushPage("更多语音库", buildVoiceLibList(menu, models, libs, rebuild), fetched)
    }

    /** Rows of 更多语音库: each neural model ([TtsModel]) and each MultiTTS pack ([VoicePack]). */
    fun buildVoiceLibList(menu: MenuStackView, models: List<*>, libs: List<*>, rebuild: () -> Unit): List<MenuItem> {
        val ctx = Haptics.appContext
        val items = ArrayList<MenuItem>()
        for (m in models.filterIsInstance<TtsModel>()) {
            val have = ctx != null && BuiltinTtsEngine.isVoiceReady(BuiltinTtsEngine.voiceDir(ctx, m.id))
            items.add(MenuItem(title = m.label, statusText = if (have) "已下载" else "", action = {
                menu.showPage(m.label, buildVoiceItemActions(menu, m, { rebuild(menu, m, rebuild) }, rebuild))
            }))
        }
        for (p in libs.filterIsInstance<VoicePack>()) {
            items.add(MenuItem(title = p.label, desc = p.note, statusText = if (EngineHelper.isPackInstalled(p)) "已安装" else "",
                action = { rebuild(menu, p, rebuild) }))
        }
        return items
    }

    /** Detail page of the neural model [model]. */
    internal fun rebuild(menu: MenuStackView, model: TtsModel, onDone: () -> Unit) =
        menu.showPage(model.label, buildVoiceItemActions(menu, model, ChatLambda(menu, model, onDone), onDone))

    /** Detail page of the MultiTTS pack [pack]. */
    fun rebuild(menu: MenuStackView, pack: ExtVoicePack, onDone: () -> Unit) =
        menu.showPage(pack.label, buildVoiceLibActions(menu, pack, ExtPackRebuildAction(menu, pack, onDone), onDone))

    /** Actions of a neural model: use (download first when missing), previews, my voices, delete. */
    internal fun buildVoiceItemActions(menu: MenuStackView, model: TtsModel, rebuild: () -> Unit, onDone: () -> Unit): List<MenuItem> {
        val ctx = Haptics.appContext ?: return emptyList()
        val have = BuiltinTtsEngine.isVoiceReady(BuiltinTtsEngine.voiceDir(ctx, model.id))
        val items = ArrayList<MenuItem>()
        items.add(MenuItem(title = if (have) "用这个" else "下载并使用", keyHint = 'Z',
            action = VoiceSwitchAction2(model, onDone, rebuild, if (have) 0 else 1)))
        if (model.previews.isNotEmpty()) items.add(MenuItem(title = "试听", keyHint = 'T', action = { showVoiceSampleMenu(menu, model, rebuild) }))
        items.add(MenuItem(title = "我的声音", desc = "用自己的录音当这个模型的音色", keyHint = 'W', action = { showRecordMenu(menu, model.id, rebuild) }))
        if (have) items.add(MenuItem(title = "克隆我的声音", desc = "现录一段话，这个模型就用你的嗓子念", keyHint = 'K',
            action = VoiceCloneActions(menu, model.id, rebuild, 0)))
        if (java.io.File(BuiltinTtsEngine.voiceDir(ctx, model.id), "voices/clone.wav").isFile) items.add(MenuItem(
            title = "删掉克隆的声音", desc = "换回模型自带的音色", keyHint = 'H', action = VoiceCloneActions(menu, model.id, rebuild, 1)))
        if (have) items.add(MenuItem(title = "删掉", desc = "删掉下载的文件，要用时再下", keyHint = 'D',
            action = DeleteVoiceLambda(menu, model, rebuild, onDone, 1)))
        return items
    }

    /** The preview voices of [model]: each plays the server's sample line (EmoteAction 9). */
    internal fun showVoiceSampleMenu(menu: MenuStackView, model: TtsModel, onDone: () -> Unit) {
        val tts = Haptics.feedback ?: return
        menu.pushPage("${model.label}试听", model.previews.map { v -> MenuItem(title = v, action = EmoteAction(model, v, tts, 9)) })
    }

    /** Actions of a MultiTTS voice pack: use it once installed, otherwise install it. */
    fun buildVoiceLibActions(menu: MenuStackView, pack: ExtVoicePack, rebuild: () -> Unit, onDone: () -> Any): List<MenuItem> {
        val installed = EngineHelper.isPackInstalled(pack)
        return listOf(
            MenuItem(title = if (installed) "用这个" else "安装", desc = pack.note, keyHint = 'Z', action = {
                installVoicePack(pack, installed) { onDone(); refreshPage(menu, pack.label, buildVoiceLibActions(menu, pack, rebuild, onDone)) }
            }),
            MenuItem(title = "返回", keyHint = 'F', action = { menu.pickerShow(false) }),
        )
    }

    /**
     * The row 安装 / 用这个 of a MultiTTS pack: the engine missing, its notice (DownloadNoticeLambda 0); else on a
     * worker, 用这个 asks the engine for its voices (AccountFlowLambda 1), 安装 downloads the pack, puts it into the
     * engine's folder (or hands it to the engine's importer), restarts the engine and asks it (VoiceCheckAction 1).
     * [refresh] redraws the list and the pack's page.
     */
    fun installVoicePack(pack: ExtVoicePack, installed: Boolean, refresh: () -> Unit) {
        val ctx = Haptics.appContext ?: return
        val sp = Haptics.feedback ?: return
        if (!EngineHelper.isEngineAvailable(ctx)) { DownloadNoticeLambda(sp, pack, 0)(); return }
        val logged = { voices: List<String> -> { GameLog.voice("语音库 | ${pack.id}：引擎报出 ${voices.size} 个声音") } }
        if (!installed) DownloadNoticeLambda(sp, pack, 1)()
        Thread {
            if (installed) {
                val voices = EngineHelper.queryEngines(ctx, 5000)
                Haptics.postOnMain(AccountFlowLambda(refresh, logged(voices), voices, sp, pack, EngineHelper.findVoiceForPack(pack, voices)))
                return@Thread
            }
            val zip = ApiClient.download("/api/tts/pack/get?name=" + java.net.URLEncoder.encode(pack.id, "UTF-8"),
                java.io.File(ctx.cacheDir, "vpack-${pack.id}.zip"), pack.label, null)
            if (zip == null) {
                Haptics.postOnMain { sp.playSound("error"); sp.enqueueBroadcast(listOf(TextPayload("${pack.label}没下下来。看一下手机的网络，过一会儿再试。")), true) }
                return@Thread
            }
            if (!EngineHelper.installPack(ctx, pack, zip)) EngineHelper.launchVoiceInstaller(ctx, zip)
            EngineHelper.killEngineProcess(ctx)
            val voices = EngineHelper.queryEngines(ctx, 5000)
            Haptics.postOnMain(VoiceCheckAction(refresh, logged(voices), voices, sp, pack, 1))
        }.start()
    }

    /** True for a voice id of the built-in neural engine's pocket model family. */
    fun isPocketEngine(voiceName: String): Boolean = voiceName.startsWith("pocket")
}

typealias FilePickerController = SpeechSettingsMenu
typealias VoiceLibManager = SpeechSettingsMenu
