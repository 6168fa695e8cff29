package com.torrato.ddz

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout

/**
 * The app's one Activity: it builds the screen's views, and the parts of the app are joined to it here.
 * It is the menu's host ([MenuScreen]): the menu view never speaks itself, it hands its lines and sounds here.
 */
class MainActivity : Activity(), MenuScreen, AccountView, MenuListener, HostScreen {
    val handler = Handler(Looper.getMainLooper())

    /** The screen's root layout; code posts to it. */
    lateinit var root: FrameLayout

    /** The speaker: every spoken line and sound effect goes through it. */
    lateinit var speaker: AudioTrackManager

    /** The one menu view (also called MenuPanel). */
    lateinit var menu: MenuStackView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSettings.init(this)
        Haptics.appContext = applicationContext
        GameLoader.appContext = applicationContext
        speaker = AudioTrackManager(this)
        Haptics.feedback = speaker
        speaker.start()
        root = FrameLayout(this)
        menu = MenuStackView(this, this)
        root.addView(menu)
        setContentView(root)
        showHome()
        handler.post(LayoutRunnable(2, this))
        handler.post(LayoutRunnable(5, this))
    }

    override fun onDestroy() {
        speaker.shutdown()
        super.onDestroy()
    }

    // ---- speech and sound ----

    /** Speaks one line, cutting in over what is being said. */
    fun speak(text: String) {
        speaker.enqueueBroadcast(listOf(TextPayload(text)), true)
    }

    override fun menuSfx(name: String) {
        speaker.playSound(name)
    }

    // ---- the home page ----

    /** The home page "游戏大厅". */
    fun showHome() {
        menu.visibility = View.VISIBLE
        menu.replacePage("游戏大厅", homeItems())
    }

    fun homeItems(): List<MenuItem> = listOf(
        ActionItem(startGameLabel(), "和电脑打一局", 'K', action = { startLocalGame() }),
        ActionItem("创建房间", "建一个自己的房间", 'C', action = MenuActionHandler2(20, this)),
        ActionItem("房间大厅", "看看有哪些房间", 'F', action = MenuActionHandler2(21, this)),
        ActionItem("社交", "好友和消息", 'S', action = MenuActionHandler2(12, this)),
        ActionItem("我的账号", "登录、注册、资料", 'Z', action = MenuActionHandler2(14, this)),
        ActionItem("积分与战绩", "", 'J', action = MenuActionHandler2(23, this)),
        ActionItem(rankEntryLabel(), "", 'P', action = MenuActionHandler2(10, this)),
        ActionItem("软件设置", "", 'R', action = MenuActionHandler2(13, this)),
        ActionItem("个性化设置", "", 'G', action = MenuActionHandler2(25, this)),
        ActionItem("操作帮助", "", 'H', action = MenuActionHandler2(24, this)),
        ActionItem("退出", "", 'T', action = MenuAction(22, this))
    )

    // ---- MenuScreen: what the menu view needs from its host ----

    override fun menuBackdropView(): View = root

    override fun typingOpen(): Boolean = false

    override fun typingDismiss(): Boolean = false

    override fun menuPopupOverDark(): Boolean = ThemeConfig.isDark()

    override fun menuPopupClosed() {}

    override fun menuPageChanged() {}

    override fun menuAnnounce(line: List<*>, interrupt: Boolean) {
        @Suppress("UNCHECKED_CAST")
        speaker.enqueueBroadcast(line as List<ChatItem>, interrupt)
    }

    /** Back on the menu's root page; the posted body is menuBack2. */
    override fun menuBack() {
        handler.post(LayoutRunnable(9, this))
    }

    override fun menuCanBack(): Boolean = true

    override fun menuStopSpeak() = speaker.stop()

    override fun menuPrewarm(textIds: List<*>) {}

    override fun menuMore() {}

    override fun menuSettled(id: String) {}

    override fun onReaderToggled() {}

    /** Second main-thread handler for start-up loops (the quiet social poll, PeriodicTask 1). */
    val bootHandler = Handler(Looper.getMainLooper())


    // end core

    // ---- screen switching (menus) ----

    /** The swipe animation between two screens while it runs (PageSwipeListener clears it). */
    var pageAnim: android.animation.Animator? = null

    /** Where SwapSeamLayout draws the seam between two swapping screens; -1 = no swap running. */
    var swapSeamX = -1f

    /** Drops the hardware layers a screen swap put on the root's views. */
    fun dropPageLayer() {
        for (i in 0 until root.childCount) root.getChildAt(i).setLayerType(View.LAYER_TYPE_NONE, null)
        root.invalidate()
    }

    /** Asks before closing the app: 退出 / 取消. */
    fun openExitConfirm() {
        menuSfx("enter")
        menu.pushPopup("退出游戏", listOf(
            ActionItem("退出", "关掉软件，回到手机桌面", 'T', action = MenuAction(22, this)),
            ActionItem("取消", "留在这里", 'Q', action = MenuAction(23, this))
        ))
    }

    /** Closes the app without asking. */
    fun reallyExit() {
        GameLog.flow("退出 | 用户退出软件")
        speaker.stop()
        finish()
    }

    /** One level back: the menu's previous page, or at its root what back on the root does. */
    fun backOneLevel() {
        if (menu.visibility == View.VISIBLE && menu.depth > 1) menu.goBack(true) else menuBack()
    }

    /** Closes the menu over a game screen and hands the screen back to [view] (the table, a game board). */
    fun popMenuTo(view: View) {
        menu.visibility = View.GONE
        view.visibility = View.VISIBLE
        view.requestFocus()
        view.invalidate()
    }

    /** Colours the status and navigation bars after the skin; light bars on the white skin. */
    @Suppress("DEPRECATION")
    fun paintSystemBars() {
        val bg = ThemeConfig.getBackgroundColor()
        window.statusBarColor = bg
        window.navigationBarColor = bg
        var flags = window.decorView.systemUiVisibility and
            (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR).inv()
        if (ThemeConfig.isWhiteSkin()) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        window.decorView.systemUiVisibility = flags
    }

    // ---- home page openers ----

    /** The per-game boards the server gave (filtered by permission), for the rank page and the home label. */
    var rankGamesCache: List<RankEntry> = emptyList()

    /** Label of the home entry 排行榜; tells how many boards there are once the list has come. */
    fun rankEntryLabel(): String =
        if (rankGamesCache.isEmpty()) "排行榜" else "排行榜，" + rankGamesCache.size + " 个榜"

    /** 排行榜 page rows: the overall board, then one row per game board. */
    fun rankPageItems(): List<MenuItem> {
        val rows = ArrayList<MenuItem>()
        rows.add(ActionItem("总排行榜", "所有玩法加在一起", 'Z', action = MenuActionHandler(23, this)))
        rankGamesCache.forEachIndexed { i, e ->
            rows.add(ActionItem(e.name, "查看", ' ', action = SwitchLambda(10, this, IdNameItem(i, e.id, e.name))))
        }
        return rows
    }

    fun openRankPage() {
        menuSfx("enter")
        menu.pushPage("排行榜", rankPageItems())
    }

    /** 积分与战绩 page rows. */
    fun scorePageItems(): List<MenuItem> = listOf(
        ActionItem("我的积分", "现在一共多少分、最近的变动", 'J', action = MenuActionHandler(2, this)),
        ActionItem("积分明细", "一局一条", 'M', action = MenuAction3(25, this)),
        ActionItem("我的战绩", "按玩法列出", 'Z') { menu.pushPage("我的战绩", statsPageItems()) }
    )

    fun openStatsPage() {
        menuSfx("enter")
        menu.pushPage("积分与战绩", scorePageItems())
    }

    /** Straight to the 我的积分 text page. */
    fun openScorePage() {
        MenuActionHandler(2, this)()
    }

    /** 软件设置 page rows. */
    fun settingsItems(): List<MenuItem> = listOf(
        ActionItem("语音设置", "语音库、音色、语速、音量", 'Y') { FilePickerController.showSpeechSettingsMenu(menu) },
        ActionItem("语音引擎", "切换朗读用的引擎", 'E') { menu.openPage("语音引擎", engineSwitchItems()) },
        ActionItem("音效控制", "五类提示音分别开关", 'X') { menu.openPage("音效控制", sfxItems()) },
        ActionItem("界面皮肤", "黑色、白色、图片背景", 'P') { menu.openPage("界面皮肤", skinItems()) },
        ActionItem("左右声道调整", "", 'S', action = MenuActionLambda2(5, this)),
        ActionItem("后台保持在线", "", 'B', action = MenuActionLambda2(2, this)),
        ActionItem("双指长按检查", "看开麦的手势有没有被系统功能占着", 'L',
            valueSource = { MenuActionLambda2(3, this)() as String }, action = MenuActionLambda2(4, this)),
        ActionItem("检查更新", "", 'G', action = MenuActionLambda(13, this)),
        ActionItem("安装包存在哪", "", 'A', action = MenuActionLambda(14, this)),
        ActionItem("操作日志", "排障用", 'R', action = MenuActionLambda2(1, this)),
        ActionItem("关闭读屏", "软件自己不再朗读，交给系统读屏", 'D') { toggleReaderGlobal() }
    )

    fun openSettingsPage() {
        menuSfx("enter")
        menu.openPage("软件设置", settingsItems())
    }

    fun openPersonalization() {
        menuSfx("enter")
        ActionCallback(menu, 25)()
    }

    // ---- settings pages owned by the menus: log and keep-alive ----

    /** 操作日志 page rows. */
    fun logItems(): List<MenuItem> = listOf(
        ActionItem("查看最近 80 条", "排障用，现在记着 " + GameLog.recentLines().size + " 条", 'C', action = MenuAction2(25, this)),
        ActionItem("清空日志", "", 'Q', action = MenuAction2(26, this))
    )

    /** 后台保持在线 page rows. */
    fun keepAliveItems(): List<MenuItem> {
        val on = AppSettings.isKeepAlive()
        val pm = getSystemService(android.os.PowerManager::class.java)
        val ignoring = pm != null && pm.isIgnoringBatteryOptimizations(packageName)
        return listOf(
            ActionItem("后台保持在线", if (on) "开" else "关", 'K', action = MenuAction2(17, this)),
            ActionItem("去把省电限制去掉", if (ignoring) "已经允许后台运行" else "还没允许", 'D', action = MainActionCallback(this, ignoring, 2)),
            ActionItem("应用信息和自启动", "按手机品牌说怎么走", 'Q', action = MenuAction2(18, this)),
            ActionItem("现在连上了吗", if (ApiClient.isOnline) "已连上" else "没连上", 'L', action = MenuAction2(19, this))
        )
    }

    /** The recording banner over the screen (PeriodicTask 2 refreshes it while a clip records); added to root on first use. */
    val recBanner: RecBanner by lazy {
        RecBanner(this).also {
            root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    /** Draws everything again after the skin or the avatar changed: the system bars, then every screen view. */
    fun repaintAll() {
        runCatching { paintSystemBars() }
        for (i in 0 until root.childCount) root.getChildAt(i).invalidate()
        root.invalidate()
    }

    /** The first-run guide is over (finished or skipped): on to the home page. */
    fun onWizardFinished() {
        GameLog.flow("引导 | 结束，进主菜单")
        menuSfx("enter")
        showHome()
    }

    // end menus

    // ---- settings: 语音引擎, 左右声道, 读屏 ----

    /** 语音引擎 page rows: system default, then every installed engine; a double tap switches to it. */
    fun engineSwitchItems(): List<MenuItem> {
        val cur = AppSettings.getTtsEngine()
        val engines = listVoiceEngines(this)
        val rows = ArrayList<MenuItem>()
        rows.add(ActionItem("跟随系统默认", if (cur.isBlank()) "当前在用" else "", 'G', action = MenuAction(18, this)))
        for (e in engines) {
            rows.add(ActionItem(e.label, if (e.pkg == cur) "当前在用" else if (e.isDefault) "系统默认" else "", ' ',
                action = { FilePickerController.switchVoicePack(e.pkg, MenuAction(19, this)) }))
        }
        if (engines.isEmpty()) rows.add(ActionItem("没查到语音引擎", "", ' ', action = MenuAction(20, this)))
        return rows
    }

    /** The engine list as a popup (top-right corner held two seconds). */
    fun openEngineSwitchPopup() {
        menuSfx("enter")
        val cur = AppSettings.getTtsEngine()
        val items = listVoiceEngines(this).map { e ->
            ActionItem(e.label, if (e.pkg == cur) "当前在用" else "", ' ', action = SwitchLambda(7, e, this))
        }
        if (items.isEmpty()) MenuAction(20, this)() else menu.pushPopup("语音引擎", items)
    }

    /** Output device of the channel test tones; 0 = system default. */
    var lastToneDevice = 0

    /** 左右声道调整 page rows. */
    fun openStereoItems(): List<MenuItem> = listOf(
        ActionItem("只响左边", "", 'Z', action = MenuActionHandler(9, this)),
        ActionItem("只响右边", "", 'Y', action = MenuActionHandler(10, this)),
        ActionItem("两边一起", "", 'L', action = MenuActionHandler(11, this)),
        ActionItem("左右翻转", if (AppSettings.isStereoFlip()) "已翻转" else "没翻转", 'F', action = MenuActionHandler(12, this)),
        ActionItem("测试音用系统默认设备", "", 'M', action = MenuActionHandler2(1, this))
    )

    fun openStereo() {
        menuSfx("enter")
        menu.pushPage("左右声道调整", openStereoItems())
    }

    /** Results of 读屏自检 by check key: "能读" or what went wrong. */
    val auditResult = HashMap<String, String>()

    /** Turns the app's own reader off or on (single tap acts at once while it is off). */
    fun toggleReaderGlobal() {
        SettingsAction(menu, 29)()
    }

    /** 音效控制 page rows: one switch per sound category; a double tap toggles it and plays a sample (SwitchLambda 14). */
    fun sfxItems(): List<MenuItem> = SoundCategory.values().map { c ->
        ActionItem(c.label, if (AppSettings.isChannelEnabled(c)) "开" else "关", ' ', action = SwitchLambda(14, c, this))
    }

    /** 界面皮肤 page rows: black, white, or a picture from the gallery (MenuActionLambda 0 → pickBgImage(0)). */
    fun skinItems(): List<MenuItem> {
        val cur = SkinStore.skin
        fun pick(id: String, name: String) {
            SkinStore.setSkin(id)
            repaintAll()
            menu.updatePage("界面皮肤", skinItems(), false)
            menuSfx("ok")
            speak("换成${name}了。")
        }
        return listOf(
            ActionItem("黑色", if (cur == "black") "当前" else "", 'H') { pick("black", "黑色") },
            ActionItem("白色", if (cur == "white") "当前" else "", 'B') { pick("white", "白色") },
            ActionItem("图片背景", if (cur == "image") "当前，双击换一张" else "从相册选一张", 'T', action = MenuActionLambda(0, this))
        )
    }

    /**
     * Picks a background picture from the gallery: [slot] 0 is the app skin, 1 the room background.
     * The answer comes back in onActivityResult with request code REQ_PICK_BG + slot.
     */
    fun pickBgImage(slot: Int) {
        val pick = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("image/*")
        try {
            startActivityForResult(android.content.Intent.createChooser(pick, "选一张背景图"), REQ_PICK_BG + slot)
        } catch (e: Throwable) {
            menuSfx("error")
            speak("这台手机打不开相册。")
        }
    }

    /** The lines 读屏自检 synthesises with the current voice library, one after another, to hear whether each has sound. */
    val auditKeys = listOf("游戏大厅", "软件设置", "轮到你出牌", "不要", "王炸", "对三", "春天")

    /** 读屏自检 page rows: run again, then one row per line with its result. */
    fun auditItems(): List<MenuItem> {
        val rows = ArrayList<MenuItem>()
        rows.add(ActionItem("重新自检", "把下面几句各合成一遍，听有没有声音", 'Z') { auditResult.clear(); runAuditAt(0) })
        for (k in auditKeys) rows.add(ActionItem("「$k」", auditResult[k] ?: "还没测", ' '))
        return rows
    }

    /** Tests line [index] of the audit off the main thread; AuditResultCallback stores it and posts the next one. */
    fun runAuditAt(index: Int) {
        if (index >= auditKeys.size) {
            val bad = auditKeys.count { auditResult[it] != "能读" }
            speak(if (bad == 0) "读屏自检做完了，每一句都能读。" else "读屏自检做完了，有 $bad 句读不出来。")
            return
        }
        val engine = speaker.tts ?: run { speak("语音库还没准备好，做不了自检。"); return }
        val key = auditKeys[index]
        speaker.cacheExecutor.execute(BackgroundTask2(6, key, speaker, engine, AuditResultCallback(this, key, index)))
    }

    // end settings

    // ---- AccountView: what the account and social pages need from the screen ----

    override fun acctMenu(): MenuStackView = menu

    override fun acctSpeak(text: String) = speak(text)

    override fun acctSfx(name: String) = menuSfx(name)

    override fun acctSay(lines: List<*>, interrupt: Boolean) {
        @Suppress("UNCHECKED_CAST")
        speaker.enqueueBroadcast(lines as List<ChatItem>, interrupt)
    }

    /** Goes to a friend's room: [layerName] is the room id, [targetLabel] its name. */
    override fun acctTeleport(layerName: String, targetLabel: String) {
        if (layerName.isBlank()) return
        speak("正在进入房间 $targetLabel。")
        joinSrvRoom(layerName, AppSettings.getRoomPassword(layerName))
    }

    /** Picks an avatar image from the gallery; the result comes back in onActivityResult. */
    override fun acctPickAvatar() {
        val pick = android.content.Intent(android.content.Intent.ACTION_GET_CONTENT).setType("image/*")
        try {
            startActivityForResult(android.content.Intent.createChooser(pick, "选一张头像"), REQ_PICK_AVATAR)
        } catch (e: Throwable) {
            menuSfx("error")
            speak("这台手机打不开相册。")
        }
    }

    override fun acctClearAvatar() {
        speak("正在换回默认头像。")
        ApiClient.runAsync(ServerCallLambda.clearAvatarCall) { r: Result<Any?> ->
            if (r.isSuccess) {
                AppSettings.setAvatarState("")
                AvatarCache.clearOwnAvatar()
                menuSfx("enter")
                speak("已经用回默认头像了。")
                AuthFlow.redrawAccountMenu(this, false)
            } else {
                menuSfx("GiveError")
                speak("没换成：" + AccessibilityHelper.describe(r.exceptionOrNull()))
            }
        }
    }

    /** One line on the account: who is logged in and whether the server link is up. */
    override fun acctHomeSummary(): String {
        if (!AppSettings.hasApiToken()) return "现在没有登录。"
        val nick = AppSettings.getAccountNickname().ifBlank { AppSettings.getAccountUsername() }
        val link = if (ApiClient.isOnline) "已连上服务器" else "还没连上服务器"
        return "现在登录的是 $nick，$link。"
    }

    /** Shows the account root: the account page when logged in, the login page otherwise. */
    override fun acctHome(back: Boolean) {
        val stage = if (AppSettings.hasApiToken()) ActivityRouterState.ME else ActivityRouterState.LOGIN
        AuthFlow.currentStage = stage
        val onAccount = AuthFlow.stageForTitle(menu.topTitle()) != null
        if (onAccount) {
            var i = 0
            while (menu.depth > AuthFlow.baseDepth && i++ < 8) menu.goBack(true)
            menu.updatePage(stage.title, AuthFlow.buildItems(this, stage), !back)
        } else {
            menu.pushPage(stage.title, AuthFlow.buildItems(this, stage), !back)
            AuthFlow.baseDepth = menu.depth
        }
    }

    /** Starts a DM voice message to the open chat; false when it cannot start. */
    override fun acctTalkBegin(): Boolean {
        val peer = DebugPages.chatUid
        if (peer.isBlank() || dmTalkOn) return false
        dmTalkOn = true
        dmTalkPeer = peer
        dmTalkCancel = false
        dmTalkStartAt = android.os.SystemClock.elapsedRealtime()
        menuSfx("talk")
        voiceRec.startRecording(MainActivityCallback2(0, this))
        return true
    }

    /** Sliding up far enough while holding marks the message to be dropped on release. */
    override fun acctTalkMove(dx: Float) {
        if (!dmTalkOn) return
        val cancel = dx < -TALK_CANCEL_PX * resources.displayMetrics.density
        if (cancel != dmTalkCancel) {
            dmTalkCancel = cancel
            speak(if (cancel) "松手取消。" else "松手发送。")
        }
    }

    override fun acctTalkEnd(cancel: Boolean) {
        if (!dmTalkOn) return
        dmTalkOn = false
        val accepted = !cancel && !dmTalkCancel
        val sec = (android.os.SystemClock.elapsedRealtime() - dmTalkStartAt) / 1000f
        val done = DmVoiceCallback(this, dmTalkPeer, accepted)
        voiceRec.stopRecording(accepted) { file, _ ->
            val bytes = file?.let { f -> runCatching { f.readBytes() }.getOrNull() }
            when {
                !accepted -> done(null, sec)
                file == null -> done(null, -2f)
                sec < 1f -> done(null, sec)
                else -> done(bytes, sec)
            }
        }
    }

    /** The shared text entry: the keyboard overlay; a cancelled draft is kept under the page's key. */
    override fun acctText(title: String, label: String, value: String, kind: InputKind, fmtKey: String?,
                          preview: String?, onSubmit: kotlin.jvm.functions.Function1<*, *>) {
        @Suppress("UNCHECKED_CAST")
        val submit = onSubmit as (String) -> Any?
        val key = TextPrefs.scopedTitle(preview ?: title)
        val kb = inputKeyboard
        kb.title = title
        kb.subtitle = listOf(label, fmtKey ?: "").filter { it.isNotBlank() }.joinToString("，")
        kb.isPassword = kind == InputKind.PASS
        kb.maxLength = 0
        kb.targetId = key
        if (value.isNotEmpty() && !TextPrefs.hasValue(key)) TextPrefs.put(key, value)
        kb.onCommit = { text -> closePadOverlay(); if (text != null) submit(text) }
        openPadOverlay(kb, title)
    }

    /** The shared digit entry: the number keypad, up to [max] digits. */
    override fun acctDigits(title: String, prompt: String, preview: String, max: Int, fmtKey: String?,
                            onSubmit: kotlin.jvm.functions.Function1<*, *>) {
        @Suppress("UNCHECKED_CAST")
        val submit = onSubmit as (String) -> Any?
        val pad = keypad
        pad.prompt = title
        pad.subtitle = prompt
        pad.maxLength = max
        pad.historyKey = TextPrefs.scopedTitle(fmtKey ?: title)
        pad.inputBuffer = StringBuilder(preview.filter { it.isDigit() }.let { if (max > 0) it.take(max) else it })
        pad.onConfirm = { text -> closePadOverlay(); if (text != null) submit(text) }
        openPadOverlay(pad, title)
    }

    override fun acctOpenVoiceSettings() {
        menuSfx("enter")
        SpeechSettingsMenu.showSpeechSettingsMenu(menu)
    }

    /** After login ([ok]) the link and the social badges start; after logout they stop. */
    override fun acctAfterAuth(ok: Boolean, backDest: String) {
        if (ok) {
            GameLog.flow("账号 | 已登录 $backDest")
            DebugPages.stopRequested = false
            ApiClient.startRealtime(ApiClient.currentRoomId)
            refreshSocial(false)
            syncAvatar(false)
        } else {
            GameLog.flow("账号 | 已退出登录")
            ApiClient.disconnect("logout")
            DebugPages.reset()
            dmUnread = emptyMap()
            dmThreads = emptyList()
            setSysUnread(0)
            applyDmTotal(0)
        }
    }

    // ---- MenuListener: the keypad and keyboard overlay speak through the screen ----

    override fun padSay(blockList: List<*>, useBeauty: Boolean) {
        @Suppress("UNCHECKED_CAST")
        speaker.enqueueBroadcast(blockList as List<ChatItem>, true)
    }

    override fun padSfx(text: String) = menuSfx(text)

    /** The digit pad and the keyboard, shown over the screen one at a time. */
    val keypad: Keypad by lazy { Keypad(this, this) }
    val inputKeyboard: InputKeyboardView by lazy { InputKeyboardView(this, this) }
    private var padOverlay: View? = null

    /** Shows [pad] over the screen and hands it the focus. */
    fun openPadOverlay(pad: View, title: String) {
        closePadOverlay()
        if (pad is Keypad) pad.isActive = true
        if (pad is InputKeyboardView) pad.isActive = true
        root.addView(pad, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        padOverlay = pad
        pad.requestFocus()
        pad.invalidate()
        menuSfx("enter")
        speak(title)
    }

    fun closePadOverlay() {
        val pad = padOverlay ?: return
        padOverlay = null
        root.removeView(pad)
    }

    // ---- Social: badges, DMs, friends ----

    /** DM unread counts by peer uid, and the thread list, from /api/dm. */
    var dmUnread: Map<String, Int> = emptyMap()
    var dmThreads: List<DmThread> = emptyList()
    var dmUnreadTotal = 0
    var sysUnread = 0
    var friendReqCount = 0

    /** A DM voice message is being recorded (held talk button), to [dmTalkPeer]. */
    var dmTalkOn = false
    private var dmTalkPeer = ""
    private var dmTalkCancel = false
    private var dmTalkStartAt = 0L

    /** Reloads the social badges (and the DM overview) from the server. */
    fun refreshSocial(verbose: Boolean) {
        if (!AppSettings.hasApiToken()) return
        ApiClient.runAsync(ServerCallLambda.socialCounts, SrvRoomCallback(this, verbose, 3))
        ApiClient.runAsync(ServerCallLambda.dmThreads, Callback2(2, this))
    }

    /** The badge counts arrived: keep them, redraw the social home, and tell of new requests. */
    fun applySocial(state: SocialState, verbose: Boolean) {
        val newReqs = state.requests > friendReqCount
        friendReqCount = maxOf(0, state.requests)
        if (state.sys >= 0) setSysUnread(state.sys)
        if (state.dm >= 0) applyDmTotal(state.dm)
        if (newReqs) DebugPages.notifyFriendRequests(this, friendReqCount)
        if (verbose) speak("好友 ${maxOf(0, state.friends)} 人，在线 ${maxOf(0, state.online)} 人。")
        if (DebugPages.isPageMenu(menu)) DebugPages.refreshMenu(this, false)
    }

    fun setSysUnread(n: Int) {
        sysUnread = maxOf(0, n)
        DebugPages.unreadSysCount = sysUnread
        if (menu.isCurrentTitle("社交")) DebugPages.refreshMenu(this, false)
    }

    fun applyDmTotal(total: Int) {
        val more = total > dmUnreadTotal
        dmUnreadTotal = maxOf(0, total)
        if (more && !DebugPages.isChatPage(menu)) menuSfx("message")
    }

    /** Opens the chat with the first peer that has unread DMs, else the social page. */
    fun openUnreadDm() {
        val t = dmThreads.firstOrNull { it.count > 0 } ?: dmThreads.firstOrNull { (dmUnread[it.uid] ?: 0) > 0 }
        if (t == null) {
            speak("没有没看的私信。")
            DebugPages.openSocialPage(this)
            return
        }
        DebugPages.ensureSocialMenu(this)
        DebugPages.openChat(this, t.uid, t.nick, t.flag)
    }

    /** Reads the avatar's review state from the server; [verbose] is unused by the check itself. */
    fun syncAvatar(verbose: Boolean) {
        if (!AppSettings.hasApiToken()) return
        ApiClient.runAsync(ServerCallLambda.avatarState, Callback2(16, this))
    }

    /** Accepts ([accept]) or rejects the friend request of [uid]. */
    fun beFriend(uid: String, accept: Boolean) {
        ApiClient.runAsync(ApiCallLambda(uid, if (accept) 1 else 2)) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) SrvRoomCallback(accept, this).invoke(r.getOrNull().toString())
            else { menuSfx("GiveError"); Haptics.playError(); speak("没成功：" + AccessibilityHelper.describe(e)) }
        }
    }

    /** Sends a recorded DM voice message to [peer]. */
    fun sendDmVoice(peer: String, bytes: ByteArray, sec: Float) {
        speak("正在发送语音。")
        ApiClient.runAsync(VoiceUploadTask(peer, bytes, sec)) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) {
                menuSfx("send")
                if (DebugPages.chatUid == peer) DebugPages.loadChatHistory(this)
            } else {
                menuSfx("GiveError")
                speak("语音没发出去：" + AccessibilityHelper.describe(e))
            }
        }
    }

    /** The recorder of DM voice messages (hold-to-talk in a chat). */
    val voiceRec: VoiceRecorder by lazy { VoiceRecorder(this) }

    // end social

    /** Room-list fetches that failed in a row; the hall refresh backs off by it. */
    var roomsFails = 0

    // ---- online rooms: hall, room state, seats ----

    /** The server room the player is in; null in the hall. */
    var srvRoom: ServerRoom? = null
    /** Id of the server room the player is in; blank in the hall. */
    var srvRoomId = ""
    /** The hall's room list as last fetched, and its signature (unchanged lists are not redrawn). */
    var srvRooms: List<RoomInfo> = emptyList()
    var srvRoomsSig = ""
    /** Ticks of the hall refresh timer. */
    var srvTickCount = 0
    /** A room-list fetch is under way. */
    var roomsBusy = false
    /** The join under way is the automatic return to the last room. */
    var autoRejoin = false
    /** Name of the room folded away to the home page (the hall shows it as a row to unfold). */
    var foldedRoomName = ""
    /** A note spoken once on entering the room screen. */
    var roomEntryNote = ""
    /** GameState.IDLE, or GameState.ROOM_WAIT while seated and waiting for the deal. */
    var gameState = GameState.IDLE
    /** The room's public chat, oldest first. */
    val srvChat = ArrayList<RoomChatLine>()
    /** The room screen (made on the first entry). */
    lateinit var roomPanel: RoomPanel

    val inSrvRoom: Boolean get() = srvRoomId.isNotBlank()

    /** True when the local account owns the room. */
    val srvHost: Boolean
        get() = srvRoom?.let { it.hostUid.isNotBlank() && it.hostUid == AppSettings.getAccountUid() } ?: false

    fun amRoomBoss(): Boolean = srvHost

    /** Whether the local player may use room [feature] (start/switch/bgm/pwd/kick): the owner always, admins as granted. */
    fun can(feature: String): Boolean =
        amRoomBoss() || (srvRoom?.grants?.get(AppSettings.getAccountUid())?.contains(feature) == true)

    fun seatIndexOfMe(): Int = srvRoom?.indexOfLocalSeat() ?: -1

    /** Fetches the room list; [verbose] speaks the result. */
    fun refreshSrvRooms(verbose: Boolean) {
        if (roomsBusy) return
        roomsBusy = true
        ApiClient.runAsync(ServerCallLambda(23), SrvRoomCallback(this, verbose, 4))
    }

    /** The hall page "房间大厅": one row per server room, newest list first. */
    fun lobbyItems(): List<MenuItem> {
        val out = ArrayList<MenuItem>()
        if (foldedRoomName.isNotBlank() && srvRoomId.isNotBlank())
            out.add(MenuItem("回到「$foldedRoomName」", "刚才收起的房间", action = { unfoldRoomFromHome() }))
        out.add(MenuItem("创建房间", "建一个自己的房间", action = { createRoom() }))
        for (r in srvRooms) {
            out.add(MenuItem(r.roomName, r.recordFormatter, action = { joinSrvRoom(r.roomId, AppSettings.sp.getString("roomPwd_" + r.roomId, "") ?: "") }))
        }
        if (srvRooms.isEmpty()) out.add(MenuItem("现在没有别人开的房间", "", action = { refreshSrvRooms(true) }))
        return out
    }

    fun openLobbyPage() {
        menu.visibility = View.VISIBLE
        menu.showItemList("房间大厅", lobbyItems(), true)
        refreshSrvRooms(true)
    }

    fun refreshLobbyPage() {
        if (MenuStackView.isShowingTitle(menu, "游戏大厅")) MenuStackView.updatePage(menu, "游戏大厅", homeItems(), false)
        if (MenuStackView.isShowingTitle(menu, "房间大厅")) MenuStackView.updatePage(menu, "房间大厅", lobbyItems(), false)
    }

    /** "创建房间" on the home page. */
    fun createRoom() = createSrvRoom(true)

    /** Creates a room (or returns to the one still open); [verbose] allows the one network retry. */
    fun createSrvRoom(verbose: Boolean) {
        if (inSrvRoom) { showRoom(); return }
        speak("正在开房间。")
        val name = AppSettings.getAccountNick().ifBlank { "我" } + "的房间"
        ApiClient.runAsync(ApiCall(5, name, GameModeParser.presets[0].key), SrvRoomCallback(this, verbose, 1))
    }

    /** The automatic retry of a create that failed on the network (no second retry). */
    fun doCreateSrvRoom() {
        val name = AppSettings.getAccountNick().ifBlank { "我" } + "的房间"
        ApiClient.runAsync(ApiCall(5, name, GameModeParser.presets[0].key), SrvRoomCallback(this, false, 1))
    }

    /** Joins room [roomId] with [password] (blank for none). */
    fun joinSrvRoom(roomId: String, password: String) {
        if (roomId.isBlank()) return
        speak("正在进房间。")
        ApiClient.runAsync(ApiCall(6, roomId, password), RoomJoinCallback(this, roomId, srvRooms.firstOrNull { it.roomId == roomId }?.roomName ?: "", true))
    }

    /** Enters the joined room: a fresh seat model, the realtime link, then the room screen. */
    fun enterSrvRoom(roomId: String, created: Boolean) {
        val name = srvRooms.firstOrNull { it.roomId == roomId }?.roomName ?: ""
        if (srvRoomId != roomId || srvRoom == null) {
            srvChat.clear()
            srvRoom = ServerRoom(roomId, name)
        }
        srvRoomId = roomId
        foldedRoomName = ""
        gameState = GameState.ROOM_WAIT
        AppSettings.sp.edit().putString("lastRoomId", roomId).putString("lastRoomName", name).apply()
        ApiClient.startRealtime(roomId)
        Logger.flow("服务器房间 | 进入 $roomId" + if (created) "（自己开的）" else "")
        showRoom()
    }

    /** Shows the room screen over the menus. */
    fun showRoom() {
        if (!::roomPanel.isInitialized) {
            roomPanel = RoomPanel(this, GameState(this))
            root.addView(roomPanel)
        }
        roomPanel.visibility = View.VISIBLE
        menu.visibility = View.GONE
        roomPanel.requestFocus()
        roomPanel.invalidate()
        if (roomEntryNote.isNotBlank()) { speak(roomEntryNote); roomEntryNote = "" }
    }

    fun showRoomPanel() = showRoom()

    /** Folds the room away to the home page; the hall keeps a row to come back. */
    fun foldRoomToHome() {
        foldedRoomName = srvRoom?.roomName ?: ""
        if (::roomPanel.isInitialized) roomPanel.visibility = View.GONE
        showHome()
    }

    fun unfoldRoomFromHome() {
        if (!inSrvRoom) return
        foldedRoomName = ""
        showRoom()
    }

    fun resumeRoomFromHome() = unfoldRoomFromHome()

    /** Leaves the room screen for the hall (the room itself is left by the server call). */
    fun backToHallFromRoom() {
        srvRoom = null
        srvRoomId = ""
        srvChat.clear()
        gameState = GameState.IDLE
        ApiClient.currentRoomId = ""
        ApiClient.disconnect("leave room")
        if (::roomPanel.isInitialized) roomPanel.visibility = View.GONE
        openLobbyPage()
    }

    // ---- room seats: the seat popups over the room screen ----

    /** The seat-arrangement popup's invite list (online users) is open, its people, and the seat it is for. */
    var seatInviteOpen = false
    var seatInviteList: List<*> = emptyList<Any>()
    var seatInviteFor = -1
    /** The seat-arrangement popup's list of people standing in the room, and the seat it is for. */
    var seatRoomOpen = false
    var seatRoomList: List<*> = emptyList<Any>()
    var seatRoomFor = -1
    /** The guest popup: the seated player's seat, name, uid, and whether they are a friend. */
    var seatGuestSeat = -1
    var seatGuestName = ""
    var seatGuestUid = ""
    var seatGuestFriend = false

    /** The local player is in this room's running round and this device still holds its table. */
    fun roundResumable(): Boolean = roundLive && netGame && srvRoom?.playing == true

    /** This room's round runs with the local player on its roster, but this device holds no table for it. */
    fun remoteResumeHere(): Boolean =
        srvRoom?.let { it.playing && !roundLive && AppSettings.getAccountUid().isNotBlank() && AppSettings.getAccountUid() in it.reservedUids } ?: false

    /** Sits the local player down on [seat]; RoomEntryAction 0 takes (message, seat). */
    fun sitDown(seat: Int) {
        val room = srvRoom ?: return
        Logger.flow("服务器房间 | 请求坐到 ${seat + 1} 号位")
        ApiClient.runAsync({
            val body = LinkedHashMap<String, Any?>()
            body["seat"] = seat
            body["uid"] = AppSettings.getAccountUid()
            val r = ApiClient.request("POST", "/api/rooms/seat", body)
            Pair(r.getString("why", "坐到 ${seat + 1} 号位了"), seat)
        }, RoomEntryAction(0, this, room))
    }

    /** The local player leaves their seat and stands in the room. */
    fun standUp() {
        val room = srvRoom ?: return
        val mine = room.indexOfLocalSeat()
        if (mine < 0) { speak("你还没坐下。"); return }
        ApiClient.runAsync({
            val body = LinkedHashMap<String, Any?>()
            body["seat"] = -1
            body["uid"] = AppSettings.getAccountUid()
            ApiClient.request("POST", "/api/rooms/seat", body).getString("why", "已经站起来了")
        }) { r: Result<String> ->
            val e = r.exceptionOrNull()
            if (e == null) {
                room.getSeat(mine).reset()
                menuSfx("cd"); Feedback.playBack()
                speak(r.getOrNull().orEmpty() + "。")
                if (::roomPanel.isInitialized) roomPanel.clampIndices()
            } else {
                menuSfx("GiveError"); Feedback.playError()
                speak("站不起来：${ErrorText.describe(e)}")
            }
        }
    }

    /** Puts a bot on [seat] ([on]) or takes it away. */
    fun setBot(seat: Int, on: Boolean) {
        ApiClient.runAsync(BotRequest(seat, 0, on), SeatChangeCallback(this, on, seat))
    }

    /** Locks or unlocks the empty [seat] (only the host and admins arrange people onto a locked seat). */
    fun setSeatLock(seat: Int, on: Boolean) {
        val room = srvRoom ?: return
        ApiClient.runAsync(BotRequest(seat, 1, on), SeatInputCallback(seat, this, room.getSeat(seat)))
    }

    /** Closes the popup of [seat] and goes back to the room screen with the seat focused. */
    fun closeSeatPopup(seat: Int) {
        seatInviteOpen = false; seatRoomOpen = false
        if (seat == seatGuestSeat) seatGuestSeat = -1
        if (!inSrvRoom) return
        showRoom()
        if (seat in 0..8) { roomPanel.mode = 1; roomPanel.seatIndex = seat; roomPanel.invalidate() }
    }

    /** The popup of an empty or bot seat: sit down, bots, the seat lock, and the invite lists. */
    fun openSeatArrange(seat: Int, keepLists: Boolean = false) {
        val room = srvRoom ?: return
        if (!keepLists) { seatInviteOpen = false; seatRoomOpen = false }
        val s = room.getSeat(seat)
        val items = ArrayList<MenuItem>()
        if (s.status == PlayerKind.BOT) {
            if (seatIndexOfMe() < 0) items.add(MenuItem("坐到这里", "把电脑换下来，自己坐", action = ItemAction(seat, this, 2)))
            if (amRoomBoss()) items.add(MenuItem("撤掉电脑", "这个位子空出来", action = ItemAction(seat, this, 5)))
        } else {
            if (seatIndexOfMe() < 0 && !s.locked) items.add(MenuItem("坐到这里", "", action = ItemAction(seat, this, 2)))
            if (amRoomBoss() && room.gameDef.canFillSeats()) items.add(MenuItem("邀请机器人", "让电脑坐这个位子", action = ItemAction(seat, this, 6)))
            if (amRoomBoss()) items.add(MenuItem(if (s.locked) "解锁这个位子" else "锁上这个位子", "", action = { setSeatLock(seat, !s.locked) }))
            items.add(MenuItem(if (seatRoomOpen) "收起房间里的人" else "邀请上座", "把房间里站着的人请过来", action = ItemAction(seat, this, 3)))
            items.add(MenuItem(if (seatInviteOpen) "收起邀请名单" else "邀请用户", "请房间外面在线的人", action = ItemAction(seat, this, 4)))
        }
        menu.visibility = View.VISIBLE
        menu.showItemList("${seat + 1} 号位", items, !keepLists)
    }

    /** The local player's own seat: ready or not, and standing up. */
    fun openSeatMine(seat: Int) {
        val s = srvRoom?.getSeat(seat) ?: return
        val items = listOf(
            MenuItem(if (s.ready) "取消准备" else "准备", "", action = ItemAction(seat, this, 7)),
            MenuItem("站起来", "离开这个位子，还在房间里", action = ItemAction(seat, this, 8)),
        )
        menu.visibility = View.VISIBLE
        menu.showItemList("我的位子", items, true)
    }

    /** Another player's seat: who sits there, and for the host or an admin with "kick", asking them out. */
    fun openSeatGuest(seat: Int) {
        val s = srvRoom?.getSeat(seat) ?: return
        seatGuestSeat = seat
        seatGuestName = s.nickname ?: ""
        seatGuestUid = s.userId ?: ""
        val items = ArrayList<MenuItem>()
        if (can("kick")) items.add(MenuItem("请他离开房间", "", action = ItemAction(seat, this, 12)))
        items.add(MenuItem(if (s.ready) "已准备" else "还没准备", "", action = { closeSeatPopup(seat) }))
        menu.visibility = View.VISIBLE
        menu.showItemList("${seat + 1} 号位 ${seatGuestName}", items, true)
    }

    /** Leaves a room popup page (settings, game picker) back to the room screen. */
    fun closeRoomSettings() {
        if (inSrvRoom) showRoom() else showHome()
    }

    fun closeGamePicker() = closeRoomSettings()

    /** "选择游戏": the game presets; picking one switches the room's game (RoomSwitchAction2). */
    fun openGamePicker() {
        val room = srvRoom ?: return
        val items = GameModeParser.presets.map { g ->
            MenuItem(g.label + if (g.key == room.gameId) "（现在）" else "", g.brief,
                action = RoomSwitchAction2(g.key == room.gameId, this, g, can("switch"), room))
        }
        menu.visibility = View.VISIBLE
        menu.showItemList("选择游戏", items, true)
    }

    /** "更多" on the room screen: the members, and folding the room away or leaving it. */
    fun openRoomMore() {
        val items = listOf(
            MenuItem("收起房间", "回到首页，房间还留着", action = { foldRoomToHome() }),
            MenuItem("离开房间", "回到房间大厅", action = { backToHallFromRoom() }),
        )
        menu.visibility = View.VISIBLE
        menu.showItemList("更多", items, true)
    }

    /** Sets the room password ([pwd] four digits; blank takes it off); PasswordInputHandler 1 speaks the result. */
    fun setRoomLock(pwd: String) {
        if (!inSrvRoom) return
        ApiClient.runAsync({
            val body = LinkedHashMap<String, Any?>()
            body["lock"] = pwd
            ApiClient.request("POST", "/api/rooms/settings", body).getString("why", "")
        }, PasswordInputHandler(this, pwd, srvRoomId, 1))
    }

    // end rooms

    // end audio

    /** Generation of the game flow; bumped when a flow is abandoned, so its late callbacks are dropped. */
    @JvmField var gen = 0
    /** Token of the flow step now waiting for speech to finish (SpeakerResetLambda / SpeakerWatchdog). */
    @JvmField var stepToken = 0
    /** How often the speech watchdog looks again while the speaker is busy. */
    @JvmField val WATCH_MS = 500L
    /** After this long the flow goes on even if the speaker has not finished. */
    @JvmField val WATCH_MAX_MS = 30000L

    // ---- the Dou Di Zhu table: a hand against the computer ----

    /** The hand in play; a new session is made for every deal. */
    lateinit var engine: GameSession

    /** The table view (TableView, also called CardTableView); made on the first hand. */
    lateinit var table: TableView

    /** The turn timer of the human seat. */
    internal val clock: CountdownTimer by lazy {
        CountdownTimer(handler, { hostAnnounce(it, false) }, { table.invalidate() }, { timeUp(engine.api.humanIndex) })
    }

    /** The recorded-voice phrases of the table (text when a clip is missing). */
    val announcer: HintPhrases by lazy { HintPhrases(speaker) }

    /** True while a hand runs: turns, computer moves and the timer go on only then. */
    var running = false

    /** True from the deal until the hand is settled or ended. */
    var roundLive = false

    /** 托管: the computer plays the human seat too. */
    var autoPlay = false

    /** The 报单 alarm of the current hand has been given. */
    var alarmSaid = false

    // Online hands (the room host sends the hand to the other seats); local hands leave these off.
    var netGame = false
    var netHostSide = false
    var netMyIndex = 0
    var netPids: List<String> = emptyList()
    var netWaitN = 0

    /** A seat played by a person on another phone. */
    fun isRemoteSeat(seat: Int): Boolean =
        netGame && seat != netMyIndex && netPids.getOrNull(seat)?.isNotBlank() == true

    /** The voice a seat's lines are spoken in: the card pack, and the chosen gender for the human, alternating for the others. */
    fun voiceOf(seat: Int): VoiceId {
        val mine = AppSettings.getVoiceGender()
        val g = if (!::engine.isInitialized || seat == engine.api.humanIndex || seat % 2 == 0) mine
            else VoiceGender.entries.first { it != mine }
        return VoiceId(AppSettings.getCardPack(), g)
    }

    /** The home entry "开始三人斗地主" (or 四人 in the four-player mode). */
    fun startGameLabel(): String =
        if (AppSettings.getDeckMode() == DeckMode.FOUR_PLAYER) "开始四人斗地主" else "开始三人斗地主"

    /** Starts a hand against the computer in the chosen deck mode and shows the table. */
    fun startLocalGame() {
        netGame = false
        netHostSide = false
        val mode = AppSettings.getDeckMode()
        val session = GameSession(mode, System.nanoTime(), null, 0)
        try {
            session.api.newGame()
        } catch (t: Throwable) {
            GameLog.error("牌局 | 开局失败（${GameLoader.describeThrowable(t)}）")
            speaker.playSound("error")
            speak("开局失败，游戏模块没有载入。")
            return
        }
        engine = session
        beginHand("开始${if (mode.playerCount == 4) "四" else "三"}人斗地主，电脑难度${AppSettings.aiLevel.cn}。")
    }

    /** Shows the freshly dealt hand of [engine] and hands the turn to the first bidder. */
    private fun beginHand(opening: String) {
        if (!::table.isInitialized) {
            table = TableView(this, this)
            root.addView(table)
        }
        gen++
        running = true
        roundLive = true
        alarmSaid = false
        Haptics.running = true
        clock.stop()
        table.resetToIdle()
        table.bidChoice = -1
        table.setStatus("")
        TableView.refreshHand(table)
        popMenuTo(table)
        val g = engine.api
        GameLog.flow("牌局 | 发牌：${g.mode.name}，电脑 ${AppSettings.aiLevel.name}，" + g.log.lastOrNull().orEmpty())
        speaker.playSound("deal")
        hostAnnounce(listOf(TextPayload(opening + "你拿到${g.human().hand.size}张牌。" + g.log.lastOrNull().orEmpty())), true)
        val serial = gen
        handler.postDelayed({ nextTurn(serial) }, 1500)
    }

    /** Pause before a computer seat acts, longer on 新手 so the lines can be heard. */
    private fun aiDelay(): Long = when (AppSettings.aiLevel) {
        AiLevel.EASY -> 1600L
        AiLevel.NORMAL -> 1200L
        AiLevel.HARD -> 900L
    }

    /** Runs the seat whose turn it is: the human gets the cue and the timer, a computer seat acts after a pause. */
    fun nextTurn(serial: Int) {
        if (serial != gen || !running) return
        val g = engine.api
        table.invalidate()
        when (g.phase) {
            Phase.BIDDING, Phase.PLAYING -> {
                if (g.current == g.humanIndex && !autoPlay) {
                    humanTurn()
                } else {
                    clock.stop()
                    handler.postDelayed({ computerStep(serial) }, aiDelay())
                }
            }
            Phase.SETTLED -> finishHand()
            else -> {}
        }
    }

    /** The human's turn: a cue, a vibration, the table status and the turn timer. */
    private fun humanTurn() {
        val g = engine.api
        Haptics.playTurn()
        if (g.phase == Phase.BIDDING) {
            table.bidChoice = -1
            speaker.playSound("turnBid")
            table.setStatus(if (g.highestBid > 0) "到你叫分，现在最高${g.highestBid}分。" else "到你叫分。")
        } else {
            table.hintStep = 0
            speaker.playSound("chime_up")
            val free = g.lastPattern == null || g.lastPlayer == g.humanIndex
            table.setStatus(if (free) "到你出牌，随便出。" else "到你出牌，要压过" + g.playName(g.lastPlayer) + "的" + Oral.describe(g.lastPattern!!) + "。")
        }
        hostAnnounce(listOf(TextPayload(table.statusText)), false)
        clock.start()
    }

    /** One move of a computer seat (or of the human seat under 托管). */
    private fun computerStep(serial: Int) {
        if (serial != gen || !running) return
        val g = engine.api
        val seat = g.current
        val ai = GameLoader.aiApi!!
        if (g.phase == Phase.BIDDING) {
            val score = ai.bidScore(g.handOf(seat), g.mode, g.highestBid, AppSettings.aiLevel)
            applyBid(seat, if (score > g.highestBid) score else 0)
        } else if (g.phase == Phase.PLAYING) {
            val (pattern, reason) = ai.decide(g, seat, AppSettings.aiLevel)
            GameLog.flow("牌局 | ${g.callName(seat)}：$reason")
            if (pattern == null || !applyPlay(seat, pattern.cards)) applyPassOrLead(seat)
        }
    }

    /** A computer that would pass while leading plays its smallest single instead. */
    private fun applyPassOrLead(seat: Int) {
        val g = engine.api
        val r = g.pass(seat)
        if (r.ok) {
            announcePass(seat)
            val serial = gen
            handler.postDelayed({ nextTurn(serial) }, 300)
            return
        }
        playSmallest(seat)
    }

    private fun playSmallest(seat: Int) {
        val g = engine.api
        val moves = GameLoader.movesApi!!.all(g.handOf(seat), g.mode).filter { PatternRules.beats(it, null) }
        val pick = moves.minWithOrNull(compareBy<Pattern>({ it.main }, { -it.cards.size })) ?: return
        applyPlay(seat, pick.cards)
    }

    /** Records a bid and acts on what the engine says comes next. */
    private fun applyBid(seat: Int, score: Int): Boolean {
        val g = engine.api
        val r = g.bid(seat, score)
        if (!r.ok) {
            if (seat == g.humanIndex) { speaker.playSound("error"); Haptics.playError(); speak(r.msg + "。") }
            return false
        }
        if (seat == g.humanIndex) clock.stop()
        val lines = ArrayList<ChatItem>()
        lines.add(TextPayload(g.callName(seat) + "："))
        lines.addAll(announcer.bidPhrases(score, voiceOf(seat)))
        when (g.afterBid(seat)) {
            BidOutcome.CONTINUE -> {
                hostAnnounce(lines, false)
                val serial = gen
                handler.postDelayed({ nextTurn(serial) }, 300)
            }
            BidOutcome.LANDLORD_SET -> {
                lines.add(TextPayload(Oral.landlordSet(g.callName(g.landlord), g.baseScore, g.bottom)))
                hostAnnounce(lines, false)
                TableView.refreshHand(table)
                table.setStatus("")
                val serial = gen
                handler.postDelayed({ nextTurn(serial) }, 600)
            }
            BidOutcome.REDEAL -> {
                lines.add(TextPayload("都不叫，重新发牌。"))
                hostAnnounce(lines, false)
                handler.postDelayed(ActivityTask(gen, this, 0), 1200)
            }
        }
        return true
    }

    private fun announcePass(seat: Int) {
        val g = engine.api
        val lines = ArrayList<ChatItem>()
        lines.add(TextPayload(g.callName(seat) + "："))
        lines.addAll(announcer.passPhrases(voiceOf(seat)))
        hostAnnounce(lines, false)
        if (seat == g.humanIndex) clock.stop()
        table.invalidate()
    }

    /** Plays [cards] for [seat]; says why when the engine refuses a human play. */
    private fun applyPlay(seat: Int, cards: List<Card>): Boolean {
        val g = engine.api
        val r = g.play(seat, cards)
        if (!r.ok) {
            if (seat == g.humanIndex) { speaker.playSound("error"); Haptics.playError(); speak(r.msg + "。") }
            else GameLog.error("牌局 | ${g.callName(seat)} 出牌被拒：${r.msg}")
            return false
        }
        val p = r.pattern!!
        if (seat == g.humanIndex) { clock.stop(); table.clearSelections(); Haptics.playOutCard() }
        speaker.playSound(if (p.isBomb) "bombSfx" else if (seat == g.humanIndex) "play" else "chime_down")
        if (p.type == PType.PLANE || p.type == PType.PLANE_ONE || p.type == PType.PLANE_TWO) speaker.playSound("bgmPlane")
        else if (p.type == PType.BOMB) speaker.playSound("bgmBomb" + p.cards.size.coerceIn(4, 7))
        val lines = ArrayList<ChatItem>()
        lines.add(TextPayload(g.callName(seat) + "出："))
        lines.addAll(announcer.patternPhrases(p, voiceOf(seat)))
        val left = g.handOf(seat).size
        if (left in 1..2 && seat != g.humanIndex) {
            if (AppSettings.isAlarmOn()) speaker.playSound("knock")
            Haptics.playRemind()
            alarmSaid = true
            lines.add(TextPayload("${g.callName(seat)}只剩${left}张牌了！"))
        }
        hostAnnounce(lines, false)
        TableView.refreshHand(table)
        val serial = gen
        handler.postDelayed({ nextTurn(serial) }, 300)
        return true
    }

    /** The hand is over: the table stops and the settlement follows the last line (settle2). */
    private fun finishHand() {
        clock.stop()
        running = false
        roundLive = false
        Haptics.running = false
        table.setStatus("本局结束。")
        handler.postDelayed(LeftSayTask(gen, this, engine), 700)
    }

    // HostScreen: what the table view asks of its host.

    override fun hostPhase(): Phase = if (::engine.isInitialized) engine.api.phase else Phase.IDLE

    override fun hostChatOpen(): Boolean = false

    override fun hostChatLines(): List<String> = emptyList()

    override fun hostChatText(): String = ""

    override fun hostAnnounce(line: List<*>, interrupt: Boolean) {
        @Suppress("UNCHECKED_CAST")
        speaker.enqueueBroadcast(line as List<ChatItem>, interrupt)
    }

    override fun hostSfx(name: String, gain: Float) {
        // gain is 1 for a plain cue, or a pitch step in -0.5..0.5 (TableView.pitchFor) that shifts the rate.
        if (AppSettings.isBoardSfxOn()) speaker.playSound(name, 1f, 1f + (if (gain in -0.5f..0.5f) gain else 0f) * 0.5f)
    }

    override fun hostPass() {
        if (!running) return
        val g = engine.api
        if (g.current != g.humanIndex) { speaker.playSound("error"); speak("还没轮到你。"); return }
        if (g.phase == Phase.BIDDING) { hostBid(0); return }
        val r = g.pass(g.humanIndex)
        if (!r.ok) { speaker.playSound("GiveError"); Haptics.playError(); speak(r.msg + "。"); return }
        table.clearSelections()
        announcePass(g.humanIndex)
        val serial = gen
        handler.postDelayed({ nextTurn(serial) }, 300)
    }

    override fun hostBid(code: Int) {
        if (!running) return
        val g = engine.api
        if (g.phase != Phase.BIDDING || g.current != g.humanIndex) { speaker.playSound("error"); speak("现在不是你叫分。"); return }
        applyBid(g.humanIndex, code.coerceAtLeast(0))
    }

    override fun hostHint() = doHint()

    override fun hostToggleAuto() = toggleAuto()

    override fun hostIsAuto(): Boolean = autoPlay

    override fun hostLeftSeconds(): Int = if (clock.running) clock.remainingSeconds else 0

    override fun hostSeatUid(seat: Int): String = if (netGame) netPids.getOrNull(seat).orEmpty() else ""

    override fun hostVoiceOf(seat: Int): VoiceId = voiceOf(seat)

    override fun hostBackToTable() {
        popMenuTo(table)
        clock.restart()
        table.refreshAnnouncement()
    }

    override fun hostToggleRealtimeVoice() {
        speaker.playSound("error")
        speak("单机牌局没有实时语音。")
    }

    override fun hostRealtimeVoiceOn(): Boolean = false

    override fun hostEngine(): GameSession = engine

    override fun hostPrewarm(ids: List<*>) {}

    override fun hostAnnouncer(): HintPhrases = announcer

    override fun hostPlay(codes: List<*>) {
        if (!running) return
        val g = engine.api
        if (g.phase != Phase.PLAYING || g.current != g.humanIndex) { speaker.playSound("error"); speak(if (g.phase == Phase.BIDDING) "现在是叫分。" else "还没轮到你。"); return }
        val cards = codes.filterIsInstance<Card>()
        if (cards.isEmpty()) { speaker.playSound("empty"); speak("你没有拿起牌。"); return }
        applyPlay(g.humanIndex, cards)
    }

    override fun hostChatFocusInput() {}

    override fun hostChatSend() {}

    override fun hostChatDismiss() {}

    override fun hostRoomChat() {
        speaker.playSound("error")
        speak("单机牌局没有房间聊天。")
    }

    override fun hostVoiceEmote() {
        speaker.playSound("error")
        speak("单机牌局不能发语音表情。")
    }

    /** 提示: lifts the next playable hand that beats the table, cheapest first. */
    fun doHint() {
        if (!running) return
        val g = engine.api
        if (g.phase != Phase.PLAYING || g.current != g.humanIndex) { speaker.playSound("error"); speak("还没轮到你出牌。"); return }
        val free = g.lastPattern == null || g.lastPlayer == g.humanIndex
        val target = if (free) null else g.lastPattern
        val moves = GameLoader.movesApi!!.all(g.human().hand, g.mode)
            .filter { PatternRules.beats(it, target) }
            .sortedWith(compareBy<Pattern>({ it.isBomb || it.type == PType.ROCKET }, { it.main }, { it.cards.size }))
        if (moves.isEmpty()) {
            table.clearSelections()
            speaker.playSound("empty")
            speak("没有压得过的牌，只能不要。")
            return
        }
        val pick = moves[table.hintStep % moves.size]
        table.hintStep++
        table.clearSelections()
        for (c in pick.cards) { table.selectedCards[c.id()] = c; table.playedCards.addLast(c) }
        table.invalidate()
        val lines = ArrayList<ChatItem>()
        lines.add(TextPayload("提示："))
        lines.addAll(announcer.patternPhrases(pick, voiceOf(g.humanIndex)))
        lines.add(TextPayload("，已拿起，双击出牌。"))
        hostAnnounce(lines, true)
    }

    /** 托管 on or off; when on and it is the human's turn, the computer moves at once. */
    fun toggleAuto() {
        autoPlay = !autoPlay
        speaker.playSound(if (autoPlay) "enable_dim" else "disable_dim")
        speak(if (autoPlay) "托管开了，电脑替你打。" else "托管关了，接下来你自己来。")
        table.autoPlay = autoPlay
        if (running && ::engine.isInitialized && engine.api.current == engine.api.humanIndex) {
            clock.stop()
            nextTurn(gen)
        }
    }

    /** The turn timer ran out for [seat]: the timeout policy decides (不叫 / 过 / 最小的一手), and says so first. */
    fun timeUp(seat: Int) {
        if (!running) return
        val g = engine.api
        if (g.current != seat) return
        Haptics.playRemind()
        if (g.phase == Phase.BIDDING) {
            val act = TimeoutPolicy.INSTANCE.bid(false, autoPlay)
            if (act == TimeoutAct.BID) { speak("时间到了，电脑替你叫分。"); computerStep(gen) }
            else { speak("时间到了，替你不叫。"); applyBid(seat, 0) }
            return
        }
        val lead = g.lastPattern == null || g.lastPlayer == seat
        when (TimeoutPolicy.INSTANCE.play(g.lastPattern == null, lead, true, g.handOf(seat).isNotEmpty())) {
            TimeoutAct.PASS -> { speak("时间到了，替你不要。"); table.clearSelections(); hostPass() }
            TimeoutAct.PLAY_MIN -> { speak("时间到了，你是这一轮首家，不能不要，替你出最小的一手。"); table.clearSelections(); playSmallest(seat) }
            else -> {}
        }
    }

    /** The 超时设置 page of the game menu. */
    fun timeoutItems(): List<MenuItem> {
        val on = AppSettings.isTurnTimeoutOn()
        val sec = AppSettings.getTurnTimeout()
        fun setTo(v: Int, msg: String) {
            AppSettings.sp.edit().putInt("turnTimeout", v.coerceIn(10, 120)).apply()
            menu.updatePage("超时设置", timeoutItems(), false)
            speak(msg + "现在${AppSettings.getTurnTimeout()}秒。")
        }
        return listOf(
            ActionItem("超时开关", if (on) "开" else "关", 'K', action = {
                AppSettings.sp.edit().putBoolean("turnTimeoutOn", !on).apply()
                speaker.playSound(if (!on) "enable_dim" else "disable_dim")
                if (on) clock.stop()
                menu.updatePage("超时设置", timeoutItems(), false)
                speak(if (!on) "超时打开，${sec}秒。" else "超时关了，会一直等你。")
            }),
            ActionItem("减 5 秒", "现在${sec}秒", 'J', action = { setTo(sec - 5, "减了5秒，") }),
            ActionItem("加 5 秒", "现在${sec}秒", 'A', action = { setTo(sec + 5, "加了5秒，") }),
            ActionItem("换成下一个档位", "", 'H', action = {
                val steps = listOf(10, 15, 20, 30, 45, 60, 90, 120)
                setTo(steps.firstOrNull { it > sec } ?: steps[0], "")
            }),
            ActionItem("恢复默认", "30 秒", 'M', action = { setTo(30, "恢复默认，") })
        )
    }

    /** After the hand: 再来一局 or back to the table (a live hand). */
    fun continueGame(live: Boolean) {
        if (live && running) { hostBackToTable(); speak("继续游戏。") } else startLocalGame()
    }

    /** Ends the hand now and goes home. */
    fun endGameNow() {
        gen++
        running = false
        roundLive = false
        Haptics.running = false
        clock.stop()
        if (::table.isInitialized) table.visibility = android.view.View.GONE
        speak("本局结束，返回主菜单。")
        showHome()
    }

    /** Asks before leaving a running hand. */
    fun openQuitGameConfirm() {
        menuSfx("enter")
        clock.pause()
        menu.visibility = android.view.View.VISIBLE
        menu.pushPopup("结束这一局？", listOf(
            ActionItem("结束本局", "回到主菜单", 'J', action = { endGameNow() }),
            ActionItem("继续游戏", "回到牌桌", 'X', action = { continueGame(true) })
        ))
    }

    /** Redraws the 超时设置 page after its switch changed (MenuActionLambda 9). */
    fun timeoutItemsRedraw() {
        menu.updatePage("超时设置", timeoutItems(), false)
    }

    /** The extra sound of a striking play: the plane, or a bomb by its size (PlaySfxAction). */
    fun playSfx(p: Pattern) {
        if (p.type == PType.PLANE || p.type == PType.PLANE_ONE || p.type == PType.PLANE_TWO) speaker.playSound("bgmPlane")
        else if (p.type == PType.BOMB) speaker.playSound("bgmBomb" + p.cards.size.coerceIn(4, 7))
    }

    /** Where an online hand's messages go (the room host's NetSender); null in a local hand. */
    var netOut: NetOutput? = null

    /** The turn time in force: the room's setting in a room (always on there), else 超时设置 (0 when it is off). */
    fun effectiveTimeoutSec(): Int {
        val room = srvRoom
        if (inSrvRoom && room != null) return room.timeoutSeconds
        return if (AppSettings.isTurnTimeoutOn()) AppSettings.getTurnTimeout() else 0
    }

    /** The host calls the running round off: the flow and the timer stop, the engine goes idle and the room is told. */
    fun voidCurrentRound() {
        gen++
        running = false
        roundLive = false
        Haptics.running = false
        clock.stop()
        if (::engine.isInitialized) engine.api.voidRound()
        if (netGame && netHostSide) netOut?.endGame("")
        netGame = false
        if (::table.isInitialized) table.visibility = View.GONE
        GameLog.flow("牌局 | 本局作废")
    }

    // end game

    // ---- 21 点 (Blackjack): the person against the dealer, the other seats played by the computer ----

    /** The round in play; null while no 21 点 table is open. */
    var bj: BjEngine? = null

    /** The 21 点 table view; made on the first table. */
    var bjView: BjView? = null

    /** 托管: the computer plays the person's seat too. */
    var bjAuto = false

    /** The seat the person plays. */
    var bjHumanSeat = 0

    /** The table was opened from a room; leaving goes back to the room. */
    var bjOnline = false

    /** The one posted step of the table (LayoutRunnable 8 -> runScheduledBjStep). */
    private val bjStepTask by lazy { LayoutRunnable(8, this) }

    /** The person's turn timer; when it runs out the move goes through bjTimeUp (MainActivityCallback 9). */
    private val bjTurnTimeout = Runnable { if (bj != null) MainActivityCallback(9, this).invoke(bjHumanSeat) }

    /** Shows the 21 点 table over the menu; deals the first round when none is open. */
    fun showBjTable() {
        val v = bjView ?: BjView(this, BjHostImpl(this)).also { bjView = it; root.addView(it) }
        if (bj == null) { bjNewRound(); return }
        popMenuTo(v)
    }

    /** Deals a new round (the engine is kept between rounds so the running score adds up). */
    fun bjNewRound() {
        val e = bj ?: BjEngine(4, 0, listOf("你", "电脑一", "电脑二", "电脑三"), System.nanoTime()).also {
            bj = it
            bjHumanSeat = it.humanIndex
        }
        val v = bjView ?: BjView(this, BjHostImpl(this)).also { bjView = it; root.addView(it) }
        handler.removeCallbacks(bjStepTask)
        handler.removeCallbacks(bjTurnTimeout)
        e.deal()
        v.reset()
        popMenuTo(v)
        GameLog.flow("21点 | 第 ${e.round} 局发牌")
        bjSfx("enter")
        val up = e.dealer.firstOrNull()?.let { Bj.cardName(it) } ?: "未知"
        hostAnnounce(listOf(TextPayload("第 ${e.round} 局。你的牌：${Bj.say(e.seats[bjHumanSeat].cards)}。庄家明牌是$up。" + e.turnLine())), true)
        scheduleBjStep(1200)
    }

    /** The person's hit; only on the person's turn. */
    fun bjDoHit(seat: Int) {
        val e = bj ?: return
        if (e.phase != BjPhase.PLAYING || e.current != seat) { bjSfx("border"); speak("还没轮到你。"); return }
        handler.removeCallbacks(bjTurnTimeout)
        val (ok, line) = e.hit(seat)
        if (ok) bjSfx("position")
        hostAnnounce(listOf(TextPayload(line)), true)
        bjView?.invalidate()
        scheduleBjStep(700)
    }

    /** The person's stand; only on the person's turn. */
    fun bjDoStand(seat: Int) {
        val e = bj ?: return
        if (e.phase != BjPhase.PLAYING || e.current != seat) { bjSfx("border"); speak("还没轮到你。"); return }
        handler.removeCallbacks(bjTurnTimeout)
        val (ok, line) = e.stand(seat)
        if (ok) bjSfx("focus")
        hostAnnounce(listOf(TextPayload(line)), true)
        bjView?.invalidate()
        scheduleBjStep(700)
    }

    /** Time ran out on [seat]: below 17 it hits, otherwise it stands (the help page's rule). */
    fun bjTimeUp(seat: Int) {
        val e = bj ?: return
        if (e.phase != BjPhase.PLAYING || e.current != seat) return
        GameLog.flow("21点 | ${seat + 1} 号位超时，代为${if (e.botWantsHit(seat)) "要牌" else "停牌"}")
        speak("时间到。")
        if (e.botWantsHit(seat)) bjDoHit(seat) else bjDoStand(seat)
    }

    /** One line on the round: whose turn, 托管, the running score. */
    fun bjStatusLine(): String {
        val e = bj ?: return "21 点还没开局。"
        return "第 ${e.round} 局，${e.turnLine()}" + (if (bjAuto) "托管中，" else "") + "累计 ${e.score} 分。"
    }

    fun bjSayStatus(interrupt: Boolean) {
        hostAnnounce(listOf(TextPayload(bjStatusLine())), interrupt)
    }

    fun bjSfx(name: String) {
        speaker.playSound(name)
    }

    /** Runs the next table step after [delayMs]; a newer request replaces a pending one. */
    fun scheduleBjStep(delayMs: Long) {
        handler.removeCallbacks(bjStepTask)
        handler.postDelayed(bjStepTask, delayMs)
    }

    /** One step: a computer seat moves, the dealer reveals or draws, or the round is settled. */
    fun runBjStep() {
        val e = bj ?: return
        if (bjView?.visibility != View.VISIBLE) return
        when (e.phase) {
            BjPhase.PLAYING -> {
                val c = e.current
                if (c == bjHumanSeat && !bjAuto) {
                    if (AppSettings.isTurnTimeoutOn) {
                        handler.removeCallbacks(bjTurnTimeout)
                        handler.postDelayed(bjTurnTimeout, AppSettings.turnTimeout * 1000L)
                    }
                    return
                }
                val (_, line) = if (e.botWantsHit(c)) e.hit(c) else e.stand(c)
                hostAnnounce(listOf(TextPayload(line)), false)
                bjView?.invalidate()
                scheduleBjStep(900)
            }
            BjPhase.DEALER -> {
                val line = when {
                    e.hidden -> e.reveal().second
                    e.dealerWantsHit() -> e.dealerHit().second
                    else -> null
                }
                if (line != null) {
                    hostAnnounce(listOf(TextPayload(line)), false)
                    bjView?.invalidate()
                    scheduleBjStep(900)
                    return
                }
                val lines = e.settle()
                bjView?.invalidate()
                val me = e.seats[bjHumanSeat]
                bjSfx(if (me.delta > 0) "win" else if (me.delta < 0) "lose" else "position")
                GameLog.flow("21点 | 第 ${e.round} 局结算：${me.result}，本局 ${me.delta}，累计 ${e.score}")
                hostAnnounce(lines.map { TextPayload(it) }, false)
                if (bjAuto) scheduleBjStep(3000)
            }
            BjPhase.SETTLE -> if (bjAuto) bjNewRound()
        }
    }

    /** Closes the table: the round is dropped, the steps and the timer stop. */
    fun leaveBjTable() {
        handler.removeCallbacks(bjStepTask)
        handler.removeCallbacks(bjTurnTimeout)
        GameLog.flow("21点 | 离开牌桌")
        bj = null
        bjAuto = false
        bjOnline = false
        bjView?.visibility = View.GONE
    }

    // ---- 桃园清城 (the farm): the view draws and reads what the game module gives it ----

    /** The farm view; made on the first visit. */
    var taoyuanView: TaoyuanView? = null

    /** True while the farm is open: its speech, sounds and server replies are taken only then. */
    var taoyuanOn = false

    /** Opens the farm of [uid] (0: the player's own) and fetches the cloud save, friends and gifts. */
    fun beginTaoyuan(uid: Int) {
        val v = taoyuanView ?: TaoyuanView(this).also { tv ->
            taoyuanView = tv
            root.addView(tv)
            tv.onExit = { leaveTaoyuanTable(); speak("退出桃园清城。"); showHome() }
            tv.onSay = { if (taoyuanOn) speak(it) }
            tv.onSfx = { if (taoyuanOn) speaker.playSound(it) }
            tv.onSocial = { pushTaoyuanSocial(it) }
            tv.onSave = { save, snap -> pushTaoyuanSave(save, snap) }
        }
        taoyuanOn = true
        popMenuTo(v)
        GameLog.flow("桃园 | 进园 uid=$uid")
        val reply = v.begin(uid, AppSettings.getNickname())
        speak(reply.ifEmpty { "桃园清城。" })
        // The cloud save, the friends list and the inbox come from the server; each reply goes to the view on the main thread.
        Thread {
            val replies = listOf(ServiceTaskLambda.TAOYUAN_SAVE, ServiceTaskLambda.TAOYUAN_FRIENDS, ServiceTaskLambda.TAOYUAN_INBOX)
                .map { task -> runCatching { task.invoke() as String } }
            handler.post {
                if (taoyuanView !== v) return@post
                replies.forEachIndexed { kind, r -> TaoyuanMessageHandler(this, v, kind).invoke(r) }
            }
        }.start()
    }

    /** Back to the open farm (MenuActionHandler 16); opens it when none is. */
    fun showTaoyuanTable() {
        val v = taoyuanView
        if (v == null || !taoyuanOn) { beginTaoyuan(0); return }
        popMenuTo(v)
    }

    /** Leaves the farm: the view saves and stops its frames. */
    fun leaveTaoyuanTable() {
        taoyuanOn = false
        taoyuanView?.let { it.release(); it.visibility = View.GONE }
        GameLog.flow("桃园 | 离园")
    }

    /** Uploads the save text and its snapshot to /api/taoyuan/save (the local copy is already written). */
    fun pushTaoyuanSave(save: String, snap: String) {
        if (save.isEmpty()) return
        Thread {
            try {
                val why = ApiClient.request("POST", "/api/taoyuan/save", linkedMapOf("save" to save, "snap" to snap)).getString("why", "")
                if (why.isNotEmpty() && why != "ok") GameLog.warn("桃园 | 云存档：$why")
            } catch (e: Throwable) {
                GameLog.warn("桃园 | 云存档没传上去（${GameLoader.describeThrowable(e)}）")
            }
        }.start()
    }

    /** Sends one social request of the farm module to /api/taoyuan/social and hands the reply back to the view. */
    fun pushTaoyuanSocial(line: String) {
        if (line.isBlank()) return
        val v = taoyuanView ?: return
        Thread {
            val reply = try {
                SocialRequestAction(0, line, "", "").invoke()?.toString() ?: ""
            } catch (e: Throwable) {
                GameLog.warn("桃园 | 社交请求失败（${GameLoader.describeThrowable(e)}）")
                ""
            }
            handler.post { if (taoyuanOn && reply.isNotEmpty()) v.socialResult(reply) }
        }.start()
    }

    // end minigames

    // ---- app update: check, prompt, download, install ----

    /** The package kind this build asks the server for (slim = 省流包, anything else = 完整包). */
    val updateChannel: String get() = "full"

    /** An update found during a game, shown once the player is back in the hall. */
    var pendingUpdate: UpdateInfo? = null

    /** Download progress of the update package in percent (set from the download thread). */
    @Volatile var dlPct = 0

    /** The update package is downloading. */
    @Volatile var dlRunning = false

    /** The percent the update popup shows and speaks. */
    @Volatile var updatePct = 0

    /** The next progress line is the first of this download. */
    var dlFirstLine = true

    /** How often the download progress is spoken. */
    val PROGRESS_EVERY_MS = 5000L

    /** Manual check (检查更新): asks the server in the background; MainActivityCallback3 speaks the answer and hands it to [after]. */
    fun doCheckUpdate(after: (Any?) -> Any?) {
        menuSfx("enter")
        speak("正在问服务器有没有新版本。")
        Thread(UpdateCheckTask(updateChannel, MainActivityCallback3(0, this, after)), "update-check").apply { isDaemon = true }.start()
    }

    /** The spoken answer of a manual check. */
    fun checkUpdateLine(info: UpdateInfo): String = when {
        !info.enabled -> "服务器关掉了更新检查。"
        !info.hasUpdate -> "服务器上还没有发布版本。本机版本 2.405。"
        info.isAboveBaseCode -> "有新版本 ${info.latest}，${info.packageLabel}，${UpdateSignatureVerifier.formatBytes(info.size)}。" +
            (if (info.passesMinCode) "这一版必须装。" else "")
        else -> "已经是最新版 2.405。"
    }

    /** Release notes as plain text for speech: markdown marks and blank lines dropped. */
    fun notesPlain(notes: String): String {
        val lines = notes.lines()
            .map { it.trim().trimStart('#', '*', '-', '>', ' ').replace("**", "").replace("`", "").trim() }
            .filter { it.isNotEmpty() }
        return if (lines.isEmpty()) "这一版没有写更新说明。" else lines.joinToString("\n")
    }

    /** The update popup: download, notes, web page, local version; a forced update can't be closed. */
    fun showUpdateFound(info: UpdateInfo) {
        pendingUpdate = null
        val forced = info.passesMinCode
        val title = "发现新版本 ${info.latest}"
        val rows = ArrayList<MenuItem>()
        rows += ActionItem("下载并安装", info.packageLabel + "，" + UpdateSignatureVerifier.formatBytes(info.size), 'X', action = UpdateDialogAction(this, info, 5))
        if (info.notes.isNotBlank()) rows += ActionItem("这一版改了什么", "", 'G', action = UpdateDialogAction(this, info, 3))
        rows += ActionItem("去网页下载", "用浏览器打开下载地址", 'W', action = UpdateDialogAction(this, info, 2))
        rows += ActionItem("本机版本", "2.405", 'B', action = UpdateDialogAction(this, info, 0))
        if (forced) rows += ActionItem("为什么必须装", "", 'Y', action = UpdateDialogAction(this, info, 1))
        else rows += ActionItem("以后再说", "", 'Q', action = MenuActionLambda(15, this))
        GameLog.update("检查更新 | 提示新版本 ${info.latest}（${info.code}）" + (if (forced) "，强制" else ""))
        menuSfx("enter")
        menu.pushPopup(title, rows)
        if (forced) menu.lockedTitle = title
    }

    /** Opens the package's download address in the browser. */
    fun startUpdateFromPage(info: UpdateInfo) {
        val url = if (info.url.startsWith("http://") || info.url.startsWith("https://")) info.url
            else (AppSettings.parseHostPort()?.baseUrl() ?: "") + info.url
        val open = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { startActivity(open) }.fold({
            GameLog.update("检查更新 | 用浏览器打开下载页 $url")
            speak("已经用浏览器打开下载页。下好以后点一下安装包就能装。")
        }, {
            menuSfx("error")
            speak("这台手机没有能打开网页的应用。")
        })
    }

    /** Downloads the package into cacheDir, checks size, sha256 and signature, keeps a copy and hands it to the system installer. */
    fun startUpdateDownload(info: UpdateInfo) {
        if (dlRunning) {
            speak("更新包已经在下载了，已经下载 $updatePct%。")
            return
        }
        if (info.url.isBlank()) {
            menuSfx("error")
            speak("服务器没有给下载地址，这次装不了。")
            return
        }
        dlRunning = true
        dlPct = 0
        updatePct = 0
        dlFirstLine = true
        val forced = info.passesMinCode
        val title = "正在下载新版 ${info.latest}"
        val rows = ArrayList<MenuItem>()
        rows += ActionItem("下载进度", "", 'J', valueSource = { "$updatePct%" }, action = MenuActionLambda(16, this))
        if (forced) rows += ActionItem("为什么关不掉", "", 'Y', action = MenuActionLambda(17, this))
        else rows += ActionItem("放到后台下载", "下好了会自动安装", 'Q', action = MenuActionLambda(15, this))
        menuSfx("enter")
        menu.pushPopup(title, rows)
        if (forced) menu.lockedTitle = title
        GameLog.update("更新 | 开始下载 ${info.latest}（${info.code}，${UpdateSignatureVerifier.formatBytes(info.size)}）")
        handler.postDelayed(DispatchRunnable2(0, this, info), PROGRESS_EVERY_MS)
        val app = applicationContext
        val progress = DispatchLambda2(2, this, info)
        Thread({
            val file = java.io.File(cacheDir, "update-${info.code}.apk")
            file.delete()
            var last = -1
            val got = ApiClient.downloadFromPath(info.url, file, "更新包 ${info.latest}") { done ->
                if (info.size > 0) {
                    val p = (done * 100 / info.size).toInt().coerceIn(0, 100)
                    if (p != last) { last = p; progress.invoke(p) }
                }
            }
            val err = when {
                got == null -> "更新包没下下来。看一下网络，过一会儿再试。"
                info.size > 0 && got.length() != info.size -> "更新包大小不对，已经丢掉了。过一会儿再试一次。"
                info.sha256.isNotBlank() && !UpdateSignatureVerifier.computeSha256(got).equals(info.sha256, ignoreCase = true) ->
                    "更新包校验没过，已经丢掉了。过一会儿再试一次。"
                else -> UpdateSignatureVerifier.verifyUpdateSignature(app, info, got)
            }
            if (got == null || err != null) {
                got?.delete()
                GameLog.update("更新 | 下载没成：${err ?: ""}")
                runOnUiThread {
                    dlRunning = false
                    menuSfx("error")
                    speak(err ?: "更新包没下下来。")
                }
                return@Thread
            }
            ApkInstallHelper.saveApkToDownloads(app, got, info.latest)
            runOnUiThread {
                dlRunning = false
                dlPct = 100
                updatePct = 100
                speak("更新包下好了，正在交给系统安装。系统问的时候点安装。")
            }
            UpdateInstaller.install(app, got)
        }, "update-download").apply { isDaemon = true }.start()
    }

    /** A new download percent (LeftSayTask 4, on the main thread): the popup's progress row reads it. */
    fun pushUpdateProgress(info: UpdateInfo, pct: Int) {
        updatePct = pct
        menu.invalidate()
    }

    /** The spoken progress line, every PROGRESS_EVERY_MS while downloading. */
    fun downloadProgressLine(info: UpdateInfo, pct: Int, first: Boolean): String =
        if (first) "正在下载新版 ${info.latest}，${UpdateSignatureVerifier.formatBytes(info.size)}，已经下载 $pct%。"
        else "已经下载 $pct%。"

    // ---- hot updates ----

    /** Runs the hot-update ticks (HotUpdateTick). */
    val hotHandler = Handler(Looper.getMainLooper())

    /** Time between two hot-update checks. */
    val HOT_TICK_MS = 30 * 60 * 1000L

    /** One hot-module pass in the background (FileResolver), unless one is already running. */
    fun hotUpdateSync() {
        if (FileResolver.updating) return
        val app = applicationContext
        Thread({
            val r = FileResolver.checkAndUpdate(app)
            if (r.ok && r.updated.isNotEmpty()) GameLog.update("热更 | 模块有更新：" + r.updated.joinToString("、") + "（版本 ${r.gen}）")
            else if (!r.ok) GameLog.update("热更 | 模块没更新：" + r.why)
        }, "hot-modules").apply { isDaemon = true }.start()
    }

    // ---- keep-alive and permissions ----

    /** The battery-optimisation request was shown (its answer is told on return). */
    var batteryAsked = false

    /** Asks for the notification permission (Android 13+) when it is not granted yet. */
    fun askNotifyPermission() {
        if (android.os.Build.VERSION.SDK_INT < 33) return
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) return
        requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 3041)
    }

    /** Starts or stops the KeepAlive service to match the 后台保持在线 switch. */
    fun syncKeepAlive() {
        val want = AppSettings.isKeepAlive()
        val svc = android.content.Intent(this, KeepAlive::class.java)
        if (want && !KeepAlive.serviceRunning) {
            runCatching {
                if (android.os.Build.VERSION.SDK_INT >= 26) startForegroundService(svc) else startService(svc)
            }.exceptionOrNull()?.let { GameLog.log("后台在线 | 服务起不来：${it.javaClass.simpleName}") }
        } else if (!want && KeepAlive.serviceRunning) {
            stopService(svc)
        }
    }

    // end update

    /** The room's realtime voice client; created on first use, and the app's voice hooks point at it. */
    val rtc: RtcClient by lazy {
        RtcClient(this).also { client ->
            client.logSink = { Logger.voice(it) }
            client.onError = { msg -> if (msg.isNotEmpty()) speak(msg) }
            Haptics.pattern = client
        }
    }

    /** Hold-to-talk (voice message) state read by the recording banner ticker. */
    @Volatile var talkActive: Boolean = false
    @Volatile var talkCancelled: Boolean = false
    @Volatile var talkStartAt: Long = 0L

    /** Starts the recording banner: PeriodicTask's ticker refreshes it every 250 ms while [talkActive]. */
    fun startTalkTicker() {
        talkActive = true
        talkCancelled = false
        talkStartAt = android.os.SystemClock.uptimeMillis()
        handler.post(PeriodicTask(2, this))
    }

    /** Turns the realtime-voice mic on or off in the current room and says which. */
    fun toggleRealtimeVoice() {
        val client = rtc
        if (client.roomId.isEmpty()) {
            menuSfx("error")
            speak("还没进语音房间。")
            return
        }
        val on = !(client.micOn || client.micEnabled)
        client.micOn = on
        // Tells the room the mic state ("speak" on/off).
        client.setMicMuted(on)
        if (client.mode == client.modeRelay) {
            client.setRelayMic(on)
        } else if (on) {
            client.startDirectVoice("开麦")
        } else {
            client.updateTrackEnabled()
        }
        client.refreshStats()
        menuSfx(if (on) "enter" else "back")
        speak(if (on) "开麦" else "关麦")
    }

    /** The mic gesture: the same toggle as the room's voice button. */
    fun onMicGesture() {
        Logger.flow("手势 | 开关麦克风")
        toggleRealtimeVoice()
    }

    /** Sends this player's voice state to the room again, so the others see who is on the mic. */
    fun publishVoiceIdentity() {
        val client = rtc
        if (client.roomId.isEmpty()) return
        client.emitEvent("sync")
        if (client.micOn) client.emitEvent("state", linkedMapOf("on" to "1"))
    }

    // end voice

    /** Serial of the latest row refresh asked for while typing; a posted refresh with an older serial is dropped. */
    var rowRefreshSerial = 0

    /** Redraws the row being typed into shortly after the last keystroke (ActivityTask state 1 runs scheduleRowRefresh2). */
    fun scheduleRowRefresh() {
        val serial = ++rowRefreshSerial
        handler.postDelayed(ActivityTask(serial, this, 1), 150)
    }

    /** After a text entry closed with the typed text kept: the views that show drafts are drawn again. */
    fun refreshAfterTyping() {
        menu.invalidate()
        if (::table.isInitialized) table.invalidate()
    }

    // end input

    companion object {
        // end static core

        /** Redraws the 后台保持在线 page after its switch changed. */
        @JvmStatic
        fun `keepAliveItems$rebuild`(activity: MainActivity) {
            activity.menu.updatePage("后台保持在线", activity.keepAliveItems(), false)
        }

        /** Posted body of back at the menu's root: on the outermost hall it exits at once, elsewhere it goes home. */
        @JvmStatic
        fun menuBack2(activity: MainActivity) {
            if (activity.menu.visibility == View.VISIBLE && activity.menu.isShowingTitle("游戏大厅")) activity.reallyExit()
            else activity.showHome()
        }

        /** Deferred start-up, part 1: system bars after the skin, and the quiet social poll on bootHandler. */
        @JvmStatic
        fun initOnCreate(activity: MainActivity) {
            runCatching { activity.paintSystemBars() }
            activity.bootHandler.postDelayed(PeriodicTask(1, activity), 6 * 1000L)
        }

        /** Deferred start-up, part 2: the hall's room-list refresh loop (it runs while 游戏大厅 is on top). */
        @JvmStatic
        fun onCreateInit(activity: MainActivity) {
            activity.srvTickCount = 0
            activity.handler.postDelayed(PeriodicTask(0, activity), 4 * 1000L)
        }

        /** A network hand is over: back to the room. */
        @JvmStatic
        fun postedTask16(activity: MainActivity) {
            activity.table.visibility = View.GONE
            activity.showRoom()
        }

        /** A local hand is over: back to the home page. */
        @JvmStatic
        fun postedTask17(activity: MainActivity) {
            activity.table.visibility = View.GONE
            activity.showHome()
        }

        // end static menus

        /** Request code of the background picture picker; + 0 app skin, + 1 room background. */
        const val REQ_PICK_BG = 7310

        // end static settings

        /** Request code of the avatar picker. */
        const val REQ_PICK_AVATAR = 7301

        /** How far (dp) the finger slides up on the talk button to cancel. */
        const val TALK_CANCEL_PX = 60f

        // end static social

        // end static rooms

        /** Thread factory for music file reads and writes (NamedThreadFactory kind 3): a named daemon thread. */
        @JvmStatic
        fun createMusicIoThread(runnable: Runnable?): Thread = Thread(runnable, "ddz-music-io").apply { isDaemon = true }

        // end static audio

        /** All seats passed: deal again (posted by ActivityTask state 0 with the hand's serial). */
        @JvmStatic
        fun redeal2(serial: Int, activity: MainActivity) {
            if (serial != activity.gen || !activity.running) return
            val old = activity.engine
            val session = GameSession(old.mode, System.nanoTime(), null, old.api.humanIndex)
            session.api.newGame()
            activity.engine = session
            activity.beginHand("重新发牌。")
        }

        /** The hand ended: settlement music first, then settleRound speaks the result once speech is free. */
        @JvmStatic
        fun settle2(serial: Int, activity: MainActivity, g: GameSession) {
            if (g !== activity.engine || serial != activity.gen) return
            val api = g.api
            val won = api.finalScore >= 0
            if (api.spring) activity.speaker.playSound("spring")
            activity.speaker.playSound(if (won) "win" else "fail")
            activity.handler.postDelayed(SettleCallback(kotlin.jvm.internal.Ref.BooleanRef(), 0, activity, false, g), 1800)
        }

        /**
         * Speaks and records the result of [engine]'s hand once; waits (up to 10 tries, 300 ms
         * apart) for the table's last lines to finish.
         */
        @JvmStatic
        fun settleRound(lane: kotlin.jvm.internal.Ref.BooleanRef, attempt: Int, activity: MainActivity, ready: Boolean, engine: GameSession) {
            if (lane.element || engine !== activity.engine) return
            if (!ready && attempt < 10 && activity.speaker.isUnavailable) {
                activity.handler.postDelayed(SettleCallback(lane, attempt + 1, activity, false, engine), 300)
                return
            }
            lane.element = true
            val g = engine.api
            val me = g.human()
            val landlordWin = g.winnerSide > 0
            val won = g.finalScore >= 0
            val line = Oral.settle(landlordWin, g.spring, g.baseScore, g.multiplier, won, g.finalScore)
            GameLog.flow("牌局 | 结算：$line")
            activity.table.setStatus(line)
            // Local records: wins and losses per mode, best single score (3 players).
            val four = g.mode == DeckMode.FOUR_PLAYER
            if (won) { if (four) AppSettings.setOtherCount(AppSettings.getTotalCount() + 1) else AppSettings.setStoredCount(AppSettings.getPendingCount() + 1) }
            else { if (four) AppSettings.setCount(AppSettings.getStoredInt() + 1) else AppSettings.setCounterValue(AppSettings.getCount() + 1) }
            if (!four && g.finalScore > AppSettings.getBestSpring()) AppSettings.setBestSpring(g.finalScore)
            val game = if (four) "ddz4" else "ddz3"
            val role = if (me.isLandlord) "地主" else "农民"
            PendingPoints.submitRecord(game, g.finalScore, "单机$role，底分${g.baseScore}，${g.multiplier}倍" + if (g.spring) "，春天" else "",
                ddzWin = won, ddzLose = !won, facts = "base=${g.baseScore};mult=${g.multiplier};bombs=${g.bombCount};spring=${g.spring};landlord=${me.isLandlord}")
            activity.hostAnnounce(listOf(TextPayload(line)), false)
            activity.menu.visibility = android.view.View.VISIBLE
            activity.menu.pushPopup("本局结束", listOf(
                ActionItem("再来一局", "重新发牌", 'Z', action = MenuActionHandler(6, activity)),
                ActionItem("回主菜单", "", 'H', action = MenuActionHandler(14, activity))
            ), false)
        }

        /**
         * Sets the turn timeout to [v] seconds (10..120): the room's value when [room] is given, else
         * 超时设置; redraws the page and says [msg] with the new value.
         */
        @JvmStatic
        fun `timeoutItems$setTo`(room: ServerRoom?, activity: MainActivity, v: Int, msg: String) {
            val sec = v.coerceIn(10, 120)
            if (room != null) room.timeoutSeconds = sec
            else AppSettings.sp.edit().putInt("turnTimeout", sec).apply()
            activity.timeoutItemsRedraw()
            activity.speak(msg + "现在${sec}秒。")
        }

        // end static game

        /** LayoutRunnable 8: the posted 21 点 step. */
        @JvmStatic fun runScheduledBjStep(activity: MainActivity) = activity.runBjStep()

        // end static minigames

        /** Start of the hot updates: the saved text table, the tick chain, and the automatic update check. */
        @JvmStatic
        fun runHotUpdateSync(activity: MainActivity) {
            HotTextStore.loadFromDisk(activity)
            activity.hotHandler.removeCallbacksAndMessages(null)
            activity.hotHandler.post(HotUpdateTick(activity))
            @Suppress("UNCHECKED_CAST")
            val prompt = ResultHandlerAction(
                MainActivityCallback(2, activity) as (Any?) -> Unit,
                MainActivityCallback(3, activity) as (Any?) -> Unit,
                2,
            )
            Thread(UpdateCheckTask(activity.updateChannel, prompt), "update-check").apply { isDaemon = true }.start()
        }

        // end static update

        /** Thread factory for voice work (NamedThreadFactory kind 2): a named daemon thread like its siblings. */
        @JvmStatic
        fun newVoiceThread(runnable: Runnable?): Thread = Thread(runnable, "ddz-voice").apply { isDaemon = true }

        // end static voice

        /** Posted row refresh (ActivityTask state 1): only the latest one asked for redraws. */
        @JvmStatic
        fun scheduleRowRefresh2(serial: Int, activity: MainActivity) {
            if (serial != activity.rowRefreshSerial) return
            activity.refreshAfterTyping()
        }

        // end static input
    }
}
