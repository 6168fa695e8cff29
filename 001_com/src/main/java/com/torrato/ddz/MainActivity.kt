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
class MainActivity : Activity(), MenuScreen, AccountView, MenuListener, HostScreen, NetListener {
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
        FileLogWriter.init(applicationContext)
        // Once per process: a recreated activity would wrap the handler again and write each crash twice.
        Thread.getDefaultUncaughtExceptionHandler().let { if (it !is CrashReportHandler) Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(it, applicationContext)) }
        Haptics.appContext = applicationContext
        GameLoader.appContext = applicationContext
        GamePackManager.init(this)
        AvatarCache.init(this)
        BackgroundImageCache.cacheDir = java.io.File(filesDir, "bg")
        ImageCache.init(this)
        BackgroundJob.onRoomImageReady = { roomBgLib?.let { showRoomBgPicture(srvRoomId, it.current) }; if (::roomPanel.isInitialized) roomPanel.invalidate() }
        ThemeConfig.prefs = AppSettings.sp
        speaker = AudioTrackManager(this)
        speaker.voiceMessageFile = intToDefault
        Haptics.feedback = speaker
        speaker.start()
        root = FrameLayout(this)
        menu = MenuStackView(this, this)
        root.addView(menu)
        setContentView(root)
        startNetListening()
        GameLog.enabled = AppSettings.opLog
        if (AppSettings.sp.getBoolean("wizard_done", false)) showHome() else startGuide()
        handler.post(LayoutRunnable(2, this))
        handler.post(LayoutRunnable(5, this))
        handler.post(LayoutRunnable(0, this))
    }

    override fun onDestroy() {
        stopNetListening()
        speaker.shutdown()
        super.onDestroy()
    }

    // ---- speech and sound ----

    /** Speaks one line, cutting in over what is being said. */
    fun speak(text: String) {
        speaker.enqueueBroadcast(listOf(TextPayload(text)), true)
    }

    override fun menuSfx(name: String) {
        // A category switched off in 音效控制 silences its cue.
        if (SoundCategory.values().any { cueName(it) == name && !AppSettings.isChannelEnabled(it) }) return
        speaker.playSound(name)
    }

    // ---- the home page ----

    /** The home page "游戏大厅". */
    fun showHome() {
        menu.visibility = View.VISIBLE
        menu.replacePage("游戏大厅", homeItems())
        pendingUpdate?.let { showUpdateFound(it) }
    }

    fun homeItems(): List<MenuItem> = listOf(
        ActionItem(startGameLabel(), "和电脑打一局", 'K', action = { startLocalGame() }),
        ActionItem("创建房间", "建一个自己的房间", 'C', action = MenuActionHandler2(20, this)),
        ActionItem("房间大厅", "看看有哪些房间", 'F', action = MenuActionHandler2(21, this)),
        ActionItem("社交", "好友和消息", 'S', action = MenuActionHandler2(12, this)),
        // Logged in: the account page (MenuActionHandler2 14); logged out: the account root is the login page.
        ActionItem("我的账号", "登录、注册、资料", 'Z', action = { if (AppSettings.hasApiToken()) MenuActionHandler2(14, this)() else { AuthFlow.ensureServerConnected(this); acctHome(false) } }),
        ActionItem("积分与战绩", "", 'J', action = MenuActionHandler2(23, this)),
        ActionItem(rankEntryLabel(), "", 'P', action = MenuActionHandler2(10, this)),
        ActionItem("软件设置", "", 'R', action = MenuActionHandler2(13, this)),
        ActionItem("个性化设置", "", 'G', action = MenuActionHandler2(25, this)),
        ActionItem("操作帮助", "", 'H', action = MenuActionHandler2(24, this)),
        ActionItem("退出", "", 'T', action = MenuAction(22, this))
    )

    // ---- MenuScreen: what the menu view needs from its host ----

    override fun menuBackdropView(): View = root

    override fun typingOpen(): Boolean = inputBar != null || inlineTyping() || roomTyping

    override fun typingDismiss(): Boolean = dismissTyping()

    override fun menuPopupOverDark(): Boolean = ThemeConfig.isDark()

    /** A window closed; during a hand it was the one over the table, so the table comes back (MenuAction2 6). */
    override fun menuPopupClosed() {
        if (running && ::table.isInitialized) handler.post { if (running) MenuAction2(6, this)() }
        // A window over a mini-game's board closed: back to that board (its own 回到… action).
        else handler.post {
            when {
                bj != null && bjView?.visibility == View.VISIBLE -> MenuAction(11, this)()
                jumpView?.visibility == View.VISIBLE -> MenuAction(27, this)()
                taoyuanOn && taoyuanView?.visibility == View.VISIBLE -> MenuActionHandler(16, this)()
                // The 本局结束 window of a room's hand: back to the room.
                inSrvRoom && onTableSurface() -> postedTask16(this)
                // The 本局结束 window of a hand against the computer: back to the menu, the table hidden as endGameNow() does.
                onTableSurface() -> table.visibility = View.GONE
                // A window over the room screen (an invitation declined) closed to the room's level: back to the room.
                inSrvRoom && ::roomPanel.isInitialized && roomPanel.visibility == View.VISIBLE && menu.pages.size == roomMenuDepth -> showRoom()
            }
        }
    }

    /** Back on the social home (from a request, a chat): its rows are drawn again from what was read since. */
    override fun menuPageChanged() {
        if (menu.isCurrentTitle("社交")) DebugPages.refreshMenu(this, false)
    }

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


    /** Results of the pickers and of the screen-capture permission. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_PICK_AVATAR -> {
                val uri = data?.data
                if (resultCode != RESULT_OK || uri == null) {
                    speak("没有选图片。")
                    return
                }
                speak("正在上传头像，请稍等。")
                // uploadAvatar waits for a reply that is delivered on the main thread, so it runs off it.
                Thread(ImageUploadTask(this, uri, { msg: String? ->
                    if (msg == null) {
                        menuSfx("enter")
                        speak("头像传上去了，等管理员审核通过就会换上。")
                        AuthFlow.refreshMenu(this, false)
                    } else {
                        menuSfx("error")
                        speak(msg)
                    }
                }, 0), "avatar-upload").start()
            }
            REQ_PICK_MUSIC -> if (resultCode == RESULT_OK) onMusicPicked(data?.data)
            // pickBgImage: slot 0 the app skin (saved by PostedRunnable 0, applied by MainActivityCallback 6),
            // slot 1 the room background (sent to the server for review by ImageUploadTask 1, answered by Callback2 15).
            REQ_PICK_BG, REQ_PICK_BG + 1 -> {
                val uri = data?.data
                if (resultCode != RESULT_OK || uri == null) {
                    speak("没有选图片。")
                    return
                }
                if (requestCode == REQ_PICK_BG) {
                    Thread(PostedRunnable(this, uri, 0, MainActivityCallback(6, this), 0), "bg-save").start()
                    return
                }
                speak("正在上传房间背景，请稍等。")
                Thread(ImageUploadTask(this, uri, { msg: String? -> Callback2(15, this)(msg) }, 1), "room-bg-upload").start()
            }
            // An audio file for a recorded voice (VoiceActionTask 0): BackgroundTask2 8 decodes it into a sample.
            3090 -> {
                val uri = data?.data
                val path = VoiceLibManager.pendingPath
                VoiceLibManager.pendingPath = null
                if (resultCode == RESULT_OK && uri != null && path != null)
                    Thread(BackgroundTask2(this, uri, speaker, VoiceLibManager.loadVoiceEntry(java.io.File(path)), 8)).start()
            }
            // A voice-pack file (ActionDispatchFunction 6): BackgroundTask2 7 imports it, then the page's callback runs.
            3091 -> {
                val uri = data?.data
                val after = VoiceLibManager.pendingCallback
                VoiceLibManager.pendingCallback = null
                if (resultCode == RESULT_OK && uri != null && after != null)
                    Thread(BackgroundTask2(this, uri, speaker, after, 7)).start()
            }
            // The screen-capture permission for the system-audio voice source: once allowed, the source asked for
            // (RtcClient.pendingSource) is switched to on the share it hands over; cancelled, the source stays.
            5263946 -> {
                CacheStore.captureGranted = resultCode == RESULT_OK
                // The share is handed out only while the media-projection foreground service runs.
                if (CacheStore.captureGranted) startForegroundService(android.content.Intent(this, SysCapSvc::class.java))
                rtc.projection = data?.let { (getSystemService("media_projection") as? android.media.projection.MediaProjectionManager)?.getMediaProjection(resultCode, it) }
                if (CacheStore.captureGranted && rtc.pendingSource.isNotEmpty()) ItemKeyFactory.switchAudioSource(rtc.pendingSource, VoiceSourceNameRef, MenuActionLambda5(9, this))
            }
        }
    }

    // ---- NetListener: the realtime link's listener (ApiClient.stateListeners) ----

    /** Joins the realtime link's listeners (once); the link calls back on the main thread. */
    fun startNetListening() {
        if (!ApiClient.stateListeners.contains(this)) ApiClient.stateListeners.add(this)
    }

    /** Leaves the realtime link's listeners. */
    fun stopNetListening() {
        ApiClient.stateListeners.remove(this)
    }

    /** A room line: posted as LeftSayTask 3, whose body is onNetMsg2 (jump battle, ASKSTART, ...). */
    override fun onNetMsg(msg: NetMessage) {
        handler.post(LeftSayTask(gen, 3, this, msg.toString()))
    }

    /** The link's state changed: logged, and the room screen redrawn while in a room. */
    override fun onNetState(state: NetState, detail: String) {
        GameLog.network("联机 | 实时通道 ${state.name}" + if (detail.isNotEmpty()) "：$detail" else "")
        if (isFinishing) return
        // The room's voice joins (again) whenever the room's link is up.
        if (state == NetState.ONLINE && inSrvRoom) rtc.join(srvRoomId, AppSettings.orCreatePlayerId())
        if (inSrvRoom && ::roomPanel.isInitialized) roomPanel.invalidate()
    }

    /** The login was refused (account already cleared): the logged-out state, then the reason is said. */
    override fun onAuthLost(reason: String) {
        if (isFinishing) return
        acctAfterAuth(false, "")
        speak(reason.ifBlank { "登录失效了，重新登录一下" })
    }

    /** Keys go to the menu while it is on screen: back pops a page, and on the home page asks menuBack to exit. */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean =
        (keyCode == android.view.KeyEvent.KEYCODE_BACK && opacityPanel?.shown == true && run { opacityPanel?.hide(false); true }) ||
        (keyCode == android.view.KeyEvent.KEYCODE_BACK && volumePanel?.shown == true && run { volumePanel?.hide(false); true }) ||
        (keyCode == android.view.KeyEvent.KEYCODE_BACK && inSrvRoom && ::roomPanel.isInitialized && roomPanel.visibility == View.VISIBLE && !onTableSurface() && when {
            // On the room screen itself back means leaving the room, asked first (the room's help): 收起房间 / 离开房间.
            menu.visibility != View.VISIBLE -> { openRoomMore(); true }
            // A page opened over the room screen: back returns to the room.
            menu.pages.size == roomMenuDepth + 1 -> { menu.popMenu(true); showRoom(); true }
            else -> false
        }) ||
        // On the card table (its own focus handler missed the key, e.g. a chat edit over it) back is the table's back.
        (keyCode == android.view.KeyEvent.KEYCODE_BACK && onTableSurface() && menu.visibility != View.VISIBLE && run { tableBack(); true }) ||
        (menu.visibility == View.VISIBLE && menu.onKeyEvent(keyCode, event)) || super.onKeyDown(keyCode, event)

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
        ApiClient.runAsync(ServerCallLambda.rankList, SrvRoomCallback(this, true, 2))
    }

    /** 积分与战绩 page rows. */
    fun scorePageItems(): List<MenuItem> = listOf(
        ActionItem("我的积分", "现在一共多少分、最近的变动", 'J', action = MenuActionHandler(2, this)),
        ActionItem("积分明细", "一局一条", 'M', action = MenuAction3(25, this)),
        ActionItem("我的战绩", "按玩法列出", 'Z') { menu.pushPage("我的战绩", statsPageItems()); BattleRecords.refreshEntries(Callback2(1, this)) }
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
        ActionItem("读屏自检", "把几句常用的话各合成一遍，听有没有声音", 'J') {
            menuSfx("enter"); auditResult.clear(); menu.openPage("读屏自检", auditItems()); runAuditAt(0)
        },
        ActionItem("关闭读屏", "软件自己不再朗读，交给系统读屏", 'D',
            statusText = if (AppSettings.isReaderOff()) "已关闭" else "开着") { toggleReaderGlobal() }
    )

    fun openSettingsPage() {
        menuSfx("enter")
        menu.openPage("软件设置", settingsItems())
    }

    fun openPersonalization() {
        menuSfx("enter")
        menu.openMenuPage("个性化设置", GameSettingsMenu.createMainItems(menu))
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
            ActionItem("后台保持在线", statusText = if (on) "开" else "关", keyHint = 'K', action = MenuAction2(17, this)),
            ActionItem("去把省电限制去掉", statusText = if (ignoring) "已经允许后台运行" else "还没允许", keyHint = 'D', action = MainActionCallback(this, ignoring, 2)),
            ActionItem("应用信息和自启动", "按手机品牌说怎么走", 'Q', action = MenuAction2(18, this)),
            ActionItem("现在连上了吗", statusText = if (ApiClient.isOnline) "已连上" else "没连上", keyHint = 'L', action = MenuAction2(19, this))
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

    /** The first-run guide, step 1 (MenuActionStep 9); finishing or skipping it ends in onWizardFinished. */
    fun startGuide() {
        GameLog.flow("引导 | 第一次启动，开始引导")
        MenuActionStep(menu, { MenuActionLambda(4, this)(); Unit }, 9)()
    }

    /** The first-run guide is over (finished or skipped): it is not shown again; on to the home page. */
    fun onWizardFinished() {
        AppSettings.sp.edit().putBoolean("wizard_done", true).apply()
        GameLog.flow("引导 | 结束，进主菜单")
        menuSfx("enter")
        showHome()
    }

    // ---- 积分与战绩: 积分明细 (the points ledger: local score log merged with the server's /api/points/log) ----

    /** Ledger rows fetched from the server so far, newest first (PendingPoints.rows shares this list). */
    val billRemote = ArrayList<BillRecord>()

    /** The server ledger's row count (-1 before the first answer). */
    var billTotal = -1

    /** A fetch of earlier rows is under way. */
    var billLoading = false

    /** Rows fetched per request. */
    val BILL_PAGE = 30

    /** Server rows not fetched yet. */
    fun moreBills(): Int = if (billTotal < 0) 0 else (billTotal - billRemote.size).coerceAtLeast(0)

    /** Server log rows as ledger rows (GameRecord carries delta in round and the balance in seatCount). */
    fun billRowsOf(rows: List<GameRecord>): List<BillRecord> = rows.map { r ->
        val name = when (r.game) {
            "ddz3" -> "三人斗地主"
            "ddz4" -> "四人斗地主"
            "jump" -> "跳一跳"
            "bj21" -> "21点"
            else -> r.game
        }
        BillRecord("srv-" + r.tableId, if (r.createdAt > 0) shortTimeFormat.format(java.util.Date(r.createdAt)) else "",
            name, r.round, r.seatCount, r.note, true, r.gameId.ifBlank { r.game }, r.createdAt)
    }

    /** The 积分明细 rows: one per bill (tap for its detail), then a row to fetch earlier ones when the server has more. */
    fun billItems(bills: List<BillRecord>, more: Int): List<MenuItem> {
        val out = ArrayList<MenuItem>()
        for (b in bills) {
            out += ActionItem(b.whenText + " " + b.game + " " + b.deltaText(), if (b.balance >= 0) "变动后 ${b.balance} 分" else "", ' ',
                action = BillDetailLambda(this, b, 0))
        }
        if (bills.isEmpty()) out += ActionItem("还没有记录", "打完一局就会记下来", ' ', action = MenuAction3(24, this))
        if (more > 0) out += ActionItem("更早的 $more 条", "点一下从服务器再取一些", 'G', action = MenuAction3(26, this))
        return out
    }

    /** What is spoken when the server's ledger has come in. */
    fun billReadyLine(total: Int, shown: Int): String =
        if (shown == 0) "还没有记录。" else "积分明细一共 ${maxOf(total, shown)} 条，现在列出 $shown 条。"

    /**
     * 积分明细: from 积分与战绩 opens the page with the local log (and rows already fetched) and asks
     * the server for its newest page (Callback2 0); on the page's 更早的 row fetches the next page
     * (MainActivityCallback 14).
     */
    fun loadMoreBills() {
        if (!menu.isCurrentTitle("积分明细")) {
            menuSfx("enter")
            val merged = mergeWithRemote(billRemote, AppSettings.getScoreLog())
            menu.pushPage("积分明细", billItems(merged, moreBills()))
            if (!AppSettings.hasApiToken()) return
            ApiClient.runAsync(PointsLogLoader(BILL_PAGE, 0, 0), Callback2(0, this))
            return
        }
        if (billLoading) { speak("正在取，稍等。"); return }
        if (moreBills() <= 0) { speak("翻到头了，没有更早的了。"); return }
        billLoading = true
        speak("正在取更早的。")
        ApiClient.runAsync(PointsLogLoader(BILL_PAGE, billRemote.size, 0)) { r -> MainActivityCallback(14, this).invoke(r) }
    }

    /** One bill's detail page: time, game, change, balance, note and where it is kept. */
    fun openBillDetail(bill: BillRecord) {
        val rows = ArrayList<MenuItem>()
        rows += MenuItem("时间：" + if (bill.timeMs > 0) fullTimeFormat.format(java.util.Date(bill.timeMs)) else bill.whenText)
        rows += MenuItem("玩法：" + bill.game.ifBlank { "未知" })
        rows += MenuItem("变动：" + bill.deltaText())
        if (bill.balance >= 0) rows += MenuItem("变动后：${bill.balance} 分")
        if (bill.note.isNotBlank()) rows += MenuItem("备注：" + bill.note)
        rows += MenuItem(if (bill.pending) "记在服务器的账本上" else "只记在这台手机上")
        menuSfx("enter")
        menu.pushPage("账单详情", rows)
    }

    /** Opens the rank board [game] under the page title [title]; the rows come from the server (LambdaResultHandler 2). */
    fun openRankList(game: String, title: String) {
        menuSfx("enter")
        menu.pushPage(title, listOf(ActionItem("正在取排行榜", "稍等", ' ') {}))
        ApiClient.runAsync(ApiCallLambda(game, 5), LambdaResultHandler(this, title, 2))
    }

    /** The rows of a rank board, best first; my own row says so. An empty board gets one row that says so. */
    fun rankItems(board: GameSummary): List<MenuItem> {
        if (board.rows.isEmpty()) return listOf(ActionItem("还没有人上榜", "", ' ', action = MenuActionHandler(22, this)))
        return board.rows.map { r ->
            val who = r.nick.ifBlank { r.username }.ifBlank { r.uid }
            ActionItem("第 ${r.rank} 名，$who" + if (r.isMe) "（我）" else "", "${r.score} 分", ' ') {
                speak("第 ${r.rank} 名，$who，${r.score} 分。")
            }
        }
    }

    /** The line spoken when a rank board has come: how many are on it and where I stand. */
    fun rankReadyLine(board: GameSummary): String =
        "${board.name}，共 ${board.count} 人。" +
            if (board.myRank > 0) "你排第 ${board.myRank} 名，${board.myScore} 分。" else "你还没上榜。"

    /** 我的战绩 page rows: one per game mode, the local counters merged with the server's list (Callback2 1 redraws it); a double tap opens the mode's record page (SwitchLambda 15). */
    fun statsPageItems(): List<MenuItem> {
        val entries = BattleRecords.mergeEntries()
        if (entries.isEmpty()) return listOf(MenuItem("还没有战绩", "打完一局就会记下来"))
        return entries.map { MenuItem(it.name, it.summarize(), action = SwitchLambda(15, this, it)) }
    }

    /** Whether the server's board of game [id] is kept: not the chat room, and the game not switched off by the server. */
    fun rankGameAllowed(id: String): Boolean =
        GameModeParser.findPreset(id)?.isChat() != true && FeatureFlags.isEnabled(id)

    /** Redraws the page [title] with fresh rows when it is the one on screen. */
    fun refreshIfOn(title: String) {
        if (!menu.isShowingTitle(title)) return
        val items = when (title) {
            "房间设置" -> roomSettingsItems()
            "我的战绩" -> statsPageItems()
            "积分与战绩" -> scorePageItems()
            "排行榜" -> rankPageItems()
            "软件设置" -> settingsItems()
            else -> musicPageItems(title) ?: return
        }
        menu.updatePage(title, items, false)
    }

    // end menus

    // ---- settings: 语音引擎, 左右声道, 读屏 ----

    /** 语音引擎 page rows: system default, then every installed engine; a double tap switches to it. */
    fun engineSwitchItems(): List<MenuItem> {
        val cur = AppSettings.getTtsEngine()
        val engines = listVoiceEngines(this)
        val rows = ArrayList<MenuItem>()
        rows.add(ActionItem("跟随系统默认", statusText = if (cur.isBlank()) "当前在用" else "", keyHint = 'G', action = MenuAction(18, this)))
        for (e in engines) {
            rows.add(ActionItem(e.label, statusText = if (e.pkg == cur) "当前在用" else if (e.isDefault) "系统默认" else "",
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
            ActionItem(e.label, statusText = if (e.pkg == cur) "当前在用" else "", action = SwitchLambda(7, e, this))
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
        ActionItem("左右翻转", statusText = if (AppSettings.isStereoFlip()) "已翻转" else "没翻转", keyHint = 'F', action = MenuActionHandler(12, this)),
        ActionItem("测试音用系统默认设备", "", 'M', action = MenuActionHandler2(1, this))
    )

    fun openStereo() {
        menuSfx("enter")
        menu.pushPage("左右声道调整", openStereoItems())
    }

    /** Results of 读屏自检 by check key: "能读" or what went wrong. */
    val auditResult = HashMap<String, String>()

    /** Turns the app's own reader off or on (single tap acts at once while it is off); 软件设置 shows the new state. */
    fun toggleReaderGlobal() {
        val off = !AppSettings.isReaderOff()
        AppSettings.setReaderOff(off)
        menuSfx(if (off) "disable_dim" else "enable_dim")
        Haptics.vibrateFor(if (off) 16L else 30L)
        GameLog.flow("设置 | 关闭读屏：" + if (off) "开（单击直接按键）" else "关（回到触摸浏览）")
        speak(if (off) "读屏已经关闭。所有按钮点一下就生效，不用双击。要重新打开，还到这一格点一下。" else "读屏已经打开。摸到哪一项念哪一项，双击确认。")
        refreshIfOn("软件设置")
    }

    /** 音效控制 page rows: one switch per sound category; a double tap toggles it and plays a sample (SwitchLambda 14). */
    fun sfxItems(): List<MenuItem> = SoundCategory.values().map { c ->
        ActionItem(c.label, statusText = if (AppSettings.isChannelEnabled(c)) "开" else "关", action = SwitchLambda(14, c, this))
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
            ActionItem("黑色", statusText = if (cur == "black") "当前" else "", keyHint = 'H') { pick("black", "黑色") },
            ActionItem("白色", statusText = if (cur == "white") "当前" else "", keyHint = 'B') { pick("white", "白色") },
            ActionItem("图片背景", statusText = if (cur == "image") "当前，双击换一张" else "从相册选一张", keyHint = 'T', action = MenuActionLambda(0, this)),
            ActionItem("背景透明度", valueSource = { AudioUtils.formatPercent(AppSettings.getBgTransparency()) }, keyHint = 'M') { openOpacityPanel() }
        )
    }

    /** The 背景透明度 popup (界面皮肤), added to root when first opened; back closes it. */
    var opacityPanel: BackgroundOpacityView? = null

    fun openOpacityPanel() {
        menuSfx("enter")
        val panel = opacityPanel ?: BackgroundOpacityView(this).also {
            root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            opacityPanel = it
        }
        panel.show()
    }

    /** The 音量调节 popup (the room's 更多), added to root when first opened; back closes it. */
    var volumePanel: VolumeSliderPanel? = null

    fun openVolumePanel() {
        menuSfx("enter")
        val panel = volumePanel ?: VolumeSliderPanel(this).also {
            root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            volumePanel = it
        }
        panel.show()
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
        for (k in auditKeys) rows.add(ActionItem("「$k」", statusText = auditResult[k] ?: "还没测"))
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
        speak("正在打开相册，挑一张图当头像。")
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

    /**
     * Shows the account root: logged in, the lobby (游戏大厅, from which 我的账号 opens; the login replies say
     * "现在在大厅了" and reset AuthFlow.baseDepth to 0); logged out, the login page.
     */
    override fun acctHome(back: Boolean) {
        if (AppSettings.hasApiToken()) {
            AuthFlow.currentStage = ActivityRouterState.ME
            showHome()
            return
        }
        val stage = ActivityRouterState.LOGIN
        AuthFlow.currentStage = stage
        val onAccount = AuthFlow.stageForTitle(menu.topTitle()) != null
        if (onAccount) {
            var i = 0
            while (menu.depth > AuthFlow.baseDepth && i++ < 8) menu.goBack(true)
            // Already on an account page: refreshed quietly, the caller speaks what happened.
            menu.updatePage(stage.title, AuthFlow.buildItems(this, stage), false)
        } else {
            menu.pushPage(stage.title, AuthFlow.buildItems(this, stage), !back)
            AuthFlow.baseDepth = menu.depth
        }
    }

    /** Starts a DM voice message to the open chat; false when it cannot start. */
    override fun acctTalkBegin(): Boolean = DebugPages.chatUid.isNotBlank() && talkBegin(DebugPages.chatUid)

    /** 按住说 on the room screen (two fingers held): a voice message to the server room; sliding up cancels it. */
    val roomTalk = object : TouchGestureListener {
        override fun begin(x: Float, y: Float, itemId: Int): Boolean = talkBegin("")
        override fun move(x: Float) = acctTalkMove(x)
        override fun end(wasCanceled: Boolean) = acctTalkEnd(wasCanceled)
    }

    /** Starts a voice message to [peer], or to the server room when [peer] is blank; false when it cannot start. */
    fun talkBegin(peer: String): Boolean {
        if ((peer.isBlank() && !inSrvRoom) || dmTalkOn) return false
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
            talkCancelled = cancel
            speak(if (cancel) "松手取消。" else "松手发送。")
        }
    }

    override fun acctTalkEnd(cancel: Boolean) {
        if (!dmTalkOn) return
        dmTalkOn = false
        // The hold is over: the banner's ticker stops and the banner goes.
        talkActive = false
        recBanner.setRecordingState(-1f, false)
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
                          preview: String?, onSubmit: Function1<*, *>) {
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
                            onSubmit: Function1<*, *>) {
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
            // The points are settled with the server (CallbackDispatcher 4), which then sends the results kept while offline.
            ApiClient.runAsync(ServerCallLambda.points, CallbackDispatcher(4, null))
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

    @JvmName("setSysUnreadNow")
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

    /** Sends a recorded DM voice message to [peer], or to the server room when [peer] is blank. */
    fun sendDmVoice(peer: String, bytes: ByteArray, sec: Float) {
        speak("正在发送语音。")
        ApiClient.runAsync(if (peer.isBlank()) RoomVoiceUploadTask(bytes, sec) else VoiceUploadTask(peer, bytes, sec)) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) {
                menuSfx("send")
                if (peer.isNotBlank() && DebugPages.chatUid == peer) DebugPages.loadChatHistory(this)
            } else {
                menuSfx("GiveError")
                speak("语音没发出去：" + AccessibilityHelper.describe(e))
            }
        }
    }

    /** The recorder of DM voice messages (hold-to-talk in a chat). */
    val voiceRec: VoiceRecorder by lazy { VoiceRecorder(this) }

    /** The room screen's controller (chat, typing, voice state) that room actions go through. */
    val roomHost: GameState by lazy { GameState(this) }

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
        if (!AppSettings.hasApiToken()) return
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

    /** 启动直接回房间: joins [current] or the saved last room; RoomJoinCallback enters it, or forgets it and stays in the hall. */
    fun rejoinLastRoom(current: String?) {
        val roomId = current ?: AppSettings.sp.getString("lastRoomId", "").orEmpty()
        autoRejoin = true
        // From the hall's link, as a fresh start has it: entering the room opens the room's, which brings its state.
        ApiClient.startRealtime("")
        ApiClient.runAsync(ApiCall(6, roomId, AppSettings.getRoomPassword(roomId)), RoomJoinCallback(this, roomId, AppSettings.roomName(), false))
    }

    /** Enters the joined room: a fresh seat model, the realtime link, then the room screen. */
    fun enterSrvRoom(roomId: String, created: Boolean) {
        val name = srvRooms.firstOrNull { it.roomId == roomId }?.roomName ?: ""
        if (srvRoomId != roomId || srvRoom == null) {
            srvChat.clear()
            srvRoom = ServerRoom(roomId, name)
        }
        srvRoomId = roomId
        ThemeConfig.setCacheKey(roomId)
        syncRoomBg(roomId)
        foldedRoomName = ""
        gameState = GameState.ROOM_WAIT
        AppSettings.sp.edit().putString("lastRoomId", roomId).putString("lastRoomName", name).apply()
        rtc.onEnterRoomClicked()
        ApiClient.startRealtime(roomId)
        Logger.flow("服务器房间 | 进入 $roomId" + if (created) "（自己开的）" else "")
        RoomReenterAction(this, kotlin.jvm.internal.Ref.BooleanRef())()
    }

    /** The menu's depth when the room screen last came up: back from a page opened over it returns to the room. */
    var roomMenuDepth = 0

    /** Shows the room screen over the menus. */
    fun showRoom() {
        // The room shows again over its own pages (a seat popup, the table's pages): they go, down to the room's depth.
        if (::roomPanel.isInitialized && roomPanel.visibility == View.VISIBLE) while (menu.pages.size > roomMenuDepth) menu.popMenu(true)
        roomMenuDepth = menu.pages.size
        if (!::roomPanel.isInitialized) {
            roomPanel = RoomPanel(this, GameState(this))
            roomPanel.holdSink = roomTalk
            // Below the menu: the room's popups (settings, seats) open over it and take the gestures.
            root.addView(roomPanel, root.indexOfChild(menu))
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
        // The server empties the seat (the owner leaving closes the room).
        if (inSrvRoom) ApiClient.runAsync(ServerCallLambda.leaveRoom) { r: Result<Any?> -> r.exceptionOrNull()?.let { GameLog.error("服务器房间 | 离开没告诉服务器：${ErrorText.describe(it)}") } }
        rtc.leaveRoom()
        srvRoom = null
        srvRoomId = ""
        ThemeConfig.setCacheKey("")
        srvChat.clear()
        gameState = GameState.IDLE
        AppSettings.sp.edit().remove("lastRoomId").remove("lastRoomName").apply()
        ApiClient.currentRoomId = ""
        // The hall keeps its own link (as after login): invitations reach the player there.
        ApiClient.startRealtime("")
        if (::roomPanel.isInitialized) roomPanel.visibility = View.GONE
        // The room's own pages (更多 and what it opened) go: the hall opens where the room was entered from.
        while (menu.pages.size > maxOf(roomMenuDepth, 1)) menu.popMenu(true)
        openLobbyPage()
    }

    // ---- room seats: the seat popups over the room screen ----

    /** The seat-arrangement popup's invite list (online users) is open, its people, and the seat it is for. */
    var seatInviteOpen = false
    var seatInviteList: List<Any?> = emptyList<Any>()
    var seatInviteFor = -1
    /** The seat-arrangement popup's list of people standing in the room, and the seat it is for. */
    var seatRoomOpen = false
    var seatRoomList: List<Any?> = emptyList<Any>()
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
            if (seatRoomOpen && seatRoomFor == seat) for (m in seatRoomList.filterIsInstance<PlayerInfo>())
                items.add(MenuItem(m.name.ifBlank { "编号 ${m.uid}" }, if (m.enabled) "站着，点他请到 ${seat + 1} 号位" else "在 ${m.level + 1} 号位，点他请到 ${seat + 1} 号位", action = P2pActionLambda(this, m, seat, 3)))
            items.add(MenuItem(if (seatInviteOpen) "收起邀请名单" else "邀请用户", "请房间外面在线的人", action = ItemAction(seat, this, 4)))
            if (seatInviteOpen && seatInviteFor == seat) for (u in seatInviteList.filterIsInstance<AdminHit>())
                items.add(MenuItem(u.nick.ifBlank { u.username }, if (u.isFriend) "好友，在线" else "在线", action = P2pActionLambda(this, u, seat, 4)))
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
        seatGuestFriend = false
        val title = "${seat + 1} 号位 ${seatGuestName}，" + if (s.ready) "已准备" else "还没准备"
        val host = srvRoom?.isHost(s) == true
        menu.visibility = View.VISIBLE
        menu.showItemList(title, guestItems(false, seat_muted = host), true)
        // The friend state comes from the server (search by uid); FriendSyncCallback redraws the rows when it differs.
        ApiClient.runAsync(ApiCallLambda(seatGuestUid, 13), FriendSyncCallback(false, this, title, s, true, true, host))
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
        // Over the room screen, which was added after the menu.
        menu.bringToFront()
        menu.showItemList("选择游戏", items, true)
    }

    /** "更多" on the room screen: folding the room away or leaving it, the members, the volumes, the mic's noise reduction and voice source ([announce] false: redrawn quietly after a switch). */
    fun openRoomMore(announce: Boolean = true) {
        val items = listOf(
            MenuItem("收起房间", "回到首页，房间还留着", action = { foldRoomToHome() }),
            MenuItem("离开房间", "回到房间大厅", action = { backToHallFromRoom() }),
            MenuItem("房间成员", "房间里的人", action = { ApiClient.runAsync(ServerCallLambda.roomMembers) { r: Result<Any?> -> MainActivityCallback(29, this)(r) } }),
            MenuItem("音量调节", "各路声音的大小", action = { openVolumePanel() }),
            MenuItem("麦克风降噪", "关闭、标准、增强轮着换", statusText = listOf("关闭", "标准", "增强")[AppSettings.noiseReduce.coerceIn(0, 2)], action = ActionDispatchFunction(1, MenuActionLambda5(9, this))),
            MenuItem("声音来源", "麦克风、系统内录或混合", valueSource = { srcName(AppSettings.voiceSource) }, action = MenuActionStep(menu, MenuActionLambda5(9, this), 2)),
        )
        menu.visibility = View.VISIBLE
        menu.showItemList("更多", items, announce)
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

    // ---- room screen toolbar: settings, game settings, starting the round ----

    /** "房间设置" (toolbar button 0): the owner's and admins' room settings page. */
    fun openRoomSettings() {
        if (!inSrvRoom) return
        menuSfx("enter")
        menu.visibility = View.VISIBLE
        menu.openPage("房间设置", roomSettingsItems())
    }

    /** The "房间设置" page: name, auto-ready, turn time, password, bots, background, admins. */
    fun roomSettingsItems(): List<MenuItem> {
        val room = srvRoom ?: return listOf(MenuItem("还没进房间", "", action = { closeRoomSettings() }))
        val boss = amRoomBoss()
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("房间名", room.roomName, action = AdminMenuLambda(can("switch"), this, room, 1)))
        items.add(MenuItem("自动准备", if (room.autoReady) "开" else "关", action = AdminMenuLambda(can("switch"), this, room, 0)))
        items.add(MenuItem("出牌超时", "${room.timeoutSeconds} 秒", action = {
            if (can("switch")) menu.openPage("设置超时", roomTimeoutItems())
            else { speaker.playSound("GiveError"); Feedback.playError(); speak(Constants.permissionHint("switch")) }
        }))
        items.add(MenuItem("房间密码", if (room.started) "已上锁" else "没上锁", action = MainActionCallback(can("pwd"), this, 6)))
        if (room.gameDef.canFillSeats())
            items.add(MenuItem("电脑补满空位", "空着的位子都让电脑坐", action = {
                if (can("switch")) ApiClient.runAsync(ServerCallLambda.fillRoom, Callback2(6, this))
                else { speaker.playSound("GiveError"); Feedback.playError(); speak(Constants.permissionHint("switch")) }
            }))
        items.add(MenuItem("房间背景", "", action = { openRoomBgPage() }))
        items.add(MenuItem("管理员", "${room.reservedUids.size} 个", action = AdminMenuLambda(boss, this, room, 2)))
        if (boss) items.add(MenuItem("关闭房间", "大家都回大厅", action = MenuActionHandler2(0, this)))
        items.add(MenuItem("返回房间", "", action = { closeRoomSettings() }))
        return items
    }

    /** The "房间密码" page: set a four-digit password, or take it off. */
    fun roomLockItems(): List<MenuItem> {
        val locked = srvRoom?.started == true
        val items = ArrayList<MenuItem>()
        items.add(MenuItem(if (locked) "改密码" else "设密码", "4 位数字", action = {
            acctDigits("房间密码", "输 4 位数字", "", 4, null, Callback2(4, this))
        }))
        if (locked) items.add(MenuItem("去掉密码", "谁都能进来", action = { setRoomLock("") }))
        return items
    }

    /** The "设置超时" page: the room's turn time, 10 to 120 seconds. */
    fun roomTimeoutItems(): List<MenuItem> {
        val room = srvRoom ?: return emptyList()
        val sec = room.timeoutSeconds
        return listOf(
            MenuItem("减 5 秒", "现在 $sec 秒", action = TimeoutLambda(sec, room, this, 0)),
            MenuItem("加 5 秒", "现在 $sec 秒", action = TimeoutLambda(sec, room, this, 1)),
            MenuItem("输入秒数", "10 到 120", action = TimeoutLambda(sec, this, room)),
            MenuItem("恢复默认", "30 秒", action = AdminNoticeAction(room, this)),
        )
    }

    /** "游戏设置" (toolbar button 2): the settings of the room's game. */
    fun roomGameSettings() {
        val room = srvRoom ?: return
        if (room.gameDef.isChat) { speaker.playSound("position"); Feedback.playPosition(); speak("聊天模式没有游戏设置。"); return }
        menuSfx("enter")
        menu.visibility = View.VISIBLE
        menu.openPage("游戏设置", roomGameSettingItems())
    }

    /** The "游戏设置" page of the room's game: the turn time and auto-ready. */
    fun roomGameSettingItems(): List<MenuItem> {
        val room = srvRoom ?: return emptyList()
        return listOf(
            MenuItem("出牌超时", "${room.timeoutSeconds} 秒", action = { menu.openPage("设置超时", roomTimeoutItems()) }),
            MenuItem("坐下自动准备", if (AppSettings.isAutoReady()) "开" else "关", action = {
                AppSettings.sp.edit().putBoolean("autoNext", !AppSettings.isAutoReady()).apply()
                menu.updatePage("游戏设置", roomGameSettingItems(), false)
                speak(if (AppSettings.isAutoReady()) "坐下就自动准备。" else "坐下以后自己准备。")
            }),
            MenuItem("返回房间", "", action = { closeRoomSettings() }),
        )
    }

    /** The host starts the round: the server says who is at the table (Callback2 14), then startHostGamePicked. */
    fun startSrvGame() {
        val room = srvRoom ?: return
        val (ok, why) = room.canStart()
        if (!ok) { speaker.playSound("GiveError"); Feedback.playError(); speak(why); return }
        GameLog.flow("联机 | 房主开局，先问服务器谁上桌")
        ApiClient.runAsync(ServerCallLambda.roomTable, Callback2(14, this))
    }

    /** A posted start (LayoutRunnable 14): the host starts again once the room is back. */
    fun startHostGame() {
        if (!srvHost) return
        startSrvGame()
    }

    /**
     * Starts the host's round with the seats [gate] names (the server's table), or with the local
     * start check when the server could not be asked.
     */
    fun startHostGamePicked(gate: StatusSnapshot?) {
        val room = srvRoom ?: return
        val seats: List<Int> = gate?.table?.mapNotNull { (it as? Number)?.toInt() ?: it?.toString()?.toIntOrNull() }
            ?: ServerRoom.buildStartStatus(room).seatIndices
        if (seats.isEmpty()) {
            speaker.playSound("GiveError"); Feedback.playError()
            speak(ServerRoom.buildStartStatus(room).message.ifBlank { "人不够，开不了。" })
            return
        }
        val pids = seats.mapIndexed { i, s -> gate?.pids?.getOrNull(i)?.toString() ?: room.getSeat(s).peerId }
        val me = seats.indexOf(seatIndexOfMe()).coerceAtLeast(0)
        room.allowedUids = seats.mapNotNull { room.getSeat(it).userId?.takeIf { u -> u.isNotBlank() } }.toSet()
        room.playing = true
        netGame = true
        netHostSide = true
        netMyIndex = me
        netPids = pids
        netWaitN = 0
        netOut = NetSender({ srvHost }, { srvRoomId })
        GameLog.flow("联机 | 开局：${room.gameDef.label}，座位 ${seats.joinToString(",") { (it + 1).toString() }}")
        when (room.gameId) {
            // Everyone seated plays 21 点 (as the room's people jump together): the host's table seats them all.
            "bj21" -> { netPids = jumpRosterOf(room).map { it.pid }; netMyIndex = netPids.indexOf(AppSettings.getOrCreatePlayerId()).coerceAtLeast(0); showBjTable() }
            "taoyuan" -> showTaoyuanTable()
            // The room's people jump together (the jump table's 再来一局 does the same).
            "jump" -> MenuAction(29, this)()
            else -> {
                val mode = room.gameDef.deckMode ?: DeckMode.THREE_PLAYER
                // The table's players by their room names (a bot by its own).
                val session = dealSession(mode, me, seats.map { room.getSeat(it).nickname.orEmpty() }) ?: run {
                    room.playing = false
                    netGame = false
                    return
                }
                engine = session
                beginHand("开始${room.gameDef.label}。")
            }
        }
    }

    /** A player granted "start" asks the host to start (over the realtime link). */
    fun askHostStart() {
        if (!ApiClient.sendMessage(NetMessage("ASKSTART", mapOf("uid" to AppSettings.getAccountUid())))) {
            speaker.playSound("GiveError"); Feedback.playError(); speak("还没连上服务器，没问成。"); return
        }
        menuSfx("enter"); Feedback.playConfirm()
        speak("已经请房主开局了。")
    }

    /** A player on the running round's roster whose table is on another device asks the host for it again. */
    fun askHostForTable() {
        if (!ApiClient.sendMessage(NetMessage("ASKTABLE", mapOf("pid" to AppSettings.orCreatePlayerId())))) {
            speaker.playSound("GiveError"); Feedback.playError(); speak("还没连上服务器，没问成。"); return
        }
        menuSfx("enter"); Feedback.playConfirm()
        speak("正在向房主要这一局的牌桌，稍等。")
    }

    /** Back to the running round's table from the room. */
    fun resumeTable() {
        if (!roundLive || !::table.isInitialized) { showRoom(); return }
        menuSfx("enter")
        popMenuTo(table)
        table.invalidate()
        speak("回到牌桌。")
    }

    /** Closes a room popup (seat, settings) back to the room screen. */
    fun dismissRoomPopup() {
        if (inSrvRoom) showRoom() else menu.goBack()
    }

    /** The roster changed (LayoutRunnable 18): the room screen is redrawn with valid focus. */
    fun onRosterUpdated() {
        if (!inSrvRoom || !::roomPanel.isInitialized) return
        roomPanel.clampIndices()
        roomPanel.invalidate()
        if (menu.visibility == View.VISIBLE && menu.isShowingTitle("房间设置"))
            menu.updatePage("房间设置", roomSettingsItems(), false)
    }

    /** The inline rename of the room finished ([name] null when cancelled). */
    fun renameSaved(name: String?) {
        val n = name?.trim().orEmpty()
        if (n.isEmpty() || n == srvRoom?.roomName) { speak("名字没变。"); return }
        ApiClient.saveSettings<String>(n, null, null, null, Callback2(7, this))
    }

    /** The owner closes the room: everyone goes back to the hall. */
    fun closeRoomByBoss() {
        if (!amRoomBoss()) { speaker.playSound("GiveError"); Feedback.playError(); speak("只有房主能关房间。"); return }
        ApiClient.runAsync(ServerCallLambda.leaveRoom) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) {
                GameLog.flow("服务器房间 | 房主关了房间 $srvRoomId")
                AppSettings.sp.edit().remove("lastRoomId").remove("lastRoomName").apply()
                speak("房间关了。")
                backToHallFromRoom()
            } else {
                speaker.playSound("GiveError"); Feedback.playError()
                speak("关不了：${ErrorText.describe(e)}")
            }
        }
    }

    // ---- ready ----

    /** Ready or not on the local player's seat (two-finger double tap, the seat popup). */
    fun toggleReady() {
        val room = srvRoom ?: return
        srvToggleReady(room)
    }

    /** Flips the local seat's ready flag in [room] and tells the room over the realtime link. */
    fun srvToggleReady(room: ServerRoom) {
        val mine = room.indexOfLocalSeat()
        if (mine < 0) { speaker.playSound("GiveError"); Feedback.playError(); speak("你还没坐下，先找个位子坐下。"); return }
        val seat = room.getSeat(mine)
        val want = !seat.ready
        if (want) {
            val (ok, why) = room.checkCanReady(mine)
            if (!ok) { speaker.playSound("GiveError"); Feedback.playError(); speak(why); return }
        }
        if (!ApiClient.sendMessage(NetMessage("READY", mapOf("seat" to mine.toString(), "ready" to if (want) "1" else "0")))) {
            speaker.playSound("GiveError"); Feedback.playError(); speak("还没连上服务器，准备没发出去。"); return
        }
        seat.ready = want
        room.readyRevision++
        menuSfx(if (want) "enable_dim" else "disable_dim")
        Feedback.playConfirm()
        speak(if (want) "已准备。" else "取消准备了。")
        if (::roomPanel.isInitialized) roomPanel.invalidate()
    }

    /**
     * Sitting back down in a running round whose roster holds the local player: gets ready at once
     * so the host can hand the table back. True when it did.
     */
    fun autoReadyForResume(): Boolean {
        val room = srvRoom ?: return false
        val uid = AppSettings.getAccountUid()
        if (!room.playing || uid.isBlank() || uid !in room.reservedUids) return false
        val mine = room.indexOfLocalSeat()
        if (mine < 0 || room.getSeat(mine).ready) return false
        srvToggleReady(room)
        return room.getSeat(mine).ready
    }

    // ---- passwords, kicking, arranging people ----

    /** Asks for the password of room [roomId] ([wrong]: the last one was refused); PasswordInputHandler 0 joins. */
    fun askRoomPwd(roomId: String, roomName: String, wrong: Boolean) {
        speaker.playSound(if (wrong) "GiveError" else "position")
        val prompt = if (wrong) "密码不对，再输一次" else "「${roomName.ifBlank { "这个房间" }}」上了锁，输 4 位数字密码"
        speak(prompt + "。")
        acctDigits("房间密码", prompt, "", 4, null, PasswordInputHandler(this, "", roomId, 0))
    }

    /** Asks the player on [seat] to leave the room. */
    fun kickSeat(seat: Int) {
        val s = srvRoom?.seatAt(seat) ?: return
        kickWho(seat, s.userId ?: "")
    }

    /** Asks [uid] (on [seat], or by uid when seat < 0) to leave the room; ChatRoomApiCall 1 speaks the ban. */
    fun kickWho(seat: Int, uid: String) {
        if (!can("kick")) { speaker.playSound("GiveError"); Feedback.playError(); speak(Constants.permissionHint("kick")); return }
        ApiClient.runAsync(ChatRoomApiCall(seat, 1, uid)) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) {
                menuSfx("enter"); Feedback.playConfirm()
                speak(r.getOrNull().toString() + "。")
                GameLog.flow("房间 | 请 $uid 离开（${seat + 1} 号位）")
                closeSeatPopup(seat)
            } else {
                speaker.playSound("GiveError"); Feedback.playError()
                speak("没请走：${ErrorText.describe(e)}")
            }
        }
    }

    /** Puts [uid] ([name]) on [seat]; -1 stands them up (ChatRoomApiCall 2, LambdaResultHandler 10). */
    fun seatOther(uid: String, name: String, seat: Int) {
        if (uid.isBlank()) return
        ApiClient.runAsync(ChatRoomApiCall(seat, 2, uid), LambdaResultHandler(this, name, 10))
    }

    /** "邀请用户": the online people for [seat] (SeatListCallback 0). */
    fun loadInviteList(seat: Int) {
        speak("正在读在线的人。")
        ApiClient.runAsync(ServerCallLambda.onlineUsers, SeatListCallback(seat, this, 0))
    }

    /** "邀请上座": the people in the room for [seat] (SeatListCallback 1). */
    fun loadRoomSeatList(seat: Int) {
        speak("正在读房间里的人。")
        ApiClient.runAsync(ServerCallLambda.roomMembers, SeatListCallback(seat, this, 1))
    }

    /** Invites [user] into the room (ApiCallLambda 10). */
    fun inviteTo(user: AdminHit) {
        ApiClient.runAsync(ApiCallLambda(user.uid, 10)) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) { menuSfx("enter"); Feedback.playConfirm(); speak(r.getOrNull().toString() + "。") }
            else { speaker.playSound("GiveError"); Feedback.playError(); speak("没邀请成：${ErrorText.describe(e)}") }
        }
    }

    /** The room an invitation asked the player into, and its name (set when the invitation arrives). */
    var inviteRoomId = ""
    var inviteRoomName = ""

    /** Accepts the last invitation: joins its room. */
    fun acceptInvite() {
        val rid = inviteRoomId
        if (rid.isBlank()) { speaker.playSound("empty"); speak("没有待接的邀请。"); return }
        inviteRoomId = ""
        if (rid == srvRoomId) { showRoom(); return }
        joinSrvRoom(rid, AppSettings.getRoomPassword(rid))
    }

    /** Sends a friend request to the seated guest of the popup. */
    fun addSeatFriend() {
        val uid = seatGuestUid
        if (uid.isBlank()) return
        if (seatGuestFriend) { speak("你们已经是好友了。"); return }
        ApiClient.runAsync(ApiCall(2, uid, "")) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) { menuSfx("enter"); Feedback.playConfirm(); speak(r.getOrNull().toString() + "。") }
            else { speaker.playSound("GiveError"); Feedback.playError(); speak("没加成：${ErrorText.describe(e)}") }
        }
    }

    /** Opens the DM thread with the seated guest (a friend). */
    fun chatWithSeat() {
        if (seatGuestUid.isBlank()) return
        menu.visibility = View.VISIBLE
        DebugPages.openChat(this, seatGuestUid, seatGuestName, true)
    }

    // ---- room admins ----

    /** Names of admins and search hits by uid. */
    val adminNicks = HashMap<String, String>()
    /** The person found by the admin search (one hit), and all hits of the last search. */
    var adminFound: AdminHit? = null
    var adminHits: List<AdminHit> = emptyList()
    /** What was typed into the admin search. */
    var adminUidDraft = ""

    /** The "管理员" page: the admins (tap for permissions), the search, and the person found. */
    fun roomAdminItems(): List<MenuItem> {
        val room = srvRoom ?: return emptyList()
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("管理员 ${room.reservedUids.size} 个", "", action = AdminNoticeAction(this, room)))
        for (uid in room.reservedUids) {
            val nick = adminNicks[uid].orEmpty()
            val perms = room.grants[uid].orEmpty().joinToString("、") { Constants.featureLabels[it] ?: it }
            items.add(MenuItem(nick.ifBlank { "编号 $uid" }, perms.ifBlank { "没有权限" }, action = { openAdminPerm(uid) }))
        }
        items.add(MenuItem("添加管理员", adminUidDraft.ifBlank { "按编号或昵称搜" }, action = { openAdminUidInput() }))
        adminFound?.let { u ->
            items.add(MenuItem(u.nick.ifBlank { u.username }, "编号 ${u.uid}，双击加为管理员",
                action = ActionLambda4(2, u.nick.ifBlank { u.username }, room.reservedUids, u, this)))
        }
        return items
    }

    /** Redraws the "管理员" page when it is on top ([announce] reads it again). */
    fun refreshAdminPage(announce: Boolean) {
        if (menu.isShowingTitle("管理员")) menu.updatePage("管理员", roomAdminItems(), announce)
    }

    /** The admin search box (MainActivityCallback 27 runs the search). */
    fun openAdminUidInput() {
        acctText("添加管理员", "输对方的编号或昵称", adminUidDraft, InputKind.IDENT, "添加管理员", null, MainActivityCallback(27, this))
    }

    /** Searches [adminUidDraft]: digits as a uid (LambdaResultHandler 8), else a nickname (7). */
    fun searchAdminUid() {
        val q = adminUidDraft.trim()
        if (q.isEmpty()) { speaker.playSound("GiveError"); Feedback.playError(); speak("先输编号或昵称。"); return }
        speak("正在搜。")
        if (q.all { it.isDigit() }) ApiClient.runAsync(ApiCallLambda(Validation.normalizeText(q), 13), LambdaResultHandler(this, q, 8))
        else ApiClient.runAsync(ApiCallLambda(q, 12), LambdaResultHandler(this, q, 7))
    }

    /** The pick list of several search hits. */
    fun adminHitItems(): List<MenuItem> {
        val room = srvRoom ?: return emptyList()
        return adminHits.map { u ->
            MenuItem(u.nick.ifBlank { u.username }, "编号 ${u.uid}",
                action = ActionLambda4(2, u.nick.ifBlank { u.username }, room.reservedUids, u, this))
        }
    }

    /** Makes [uid] ([nick]) an admin with every permission; AddAdminCallback speaks it and runs [onDone]. */
    fun addAdmin(uid: String, nick: String, onDone: (() -> Unit)?) {
        ApiClient.checkPermissions(uid, Constants.validFeatures, false, onResult = AddAdminCallback(this, uid, nick, onDone))
    }

    /** One admin's page: each permission on or off, and removing the admin. */
    fun openAdminPerm(uid: String) {
        val room = srvRoom ?: return
        val have = room.grants[uid].orEmpty()
        val name = adminNicks[uid].orEmpty().ifBlank { "编号 $uid" }
        val items = ArrayList<MenuItem>()
        for (f in Constants.validFeatures) {
            val on = f in have
            items.add(MenuItem(Constants.featureLabels[f] ?: f, if (on) "有" else "没有", action = {
                val next = if (on) have - f else have + f
                ApiClient.checkPermissions(uid, next.toList(), false, onResult = { r: Result<Any?> ->
                    val e = r.exceptionOrNull()
                    if (e == null) {
                        room.grants = room.grants + (uid to next)
                        menuSfx(if (on) "disable_dim" else "enable_dim")
                        speak((Constants.featureLabels[f] ?: f) + if (on) "收回了。" else "给了。")
                        menu.goBack(); openAdminPerm(uid)
                    } else { speaker.playSound("GiveError"); Feedback.playError(); speak("没改成，${ErrorText.describe(e)}") }
                })
            }))
        }
        items.add(MenuItem("取消管理员", "", action = ActivityTextAction(this, uid, 0)))
        menu.visibility = View.VISIBLE
        menu.openPage(name, items)
    }

    // ---- room background picture ----

    /** The room's background library as the server last gave it (ApiCallLambda 8). */
    var roomBgLib: RoomOptions2? = null

    /** The "房间背景" page: follow the app, black, or a picture of the library. */
    fun openRoomBgPage() {
        menu.visibility = View.VISIBLE
        menu.openPage("房间背景", roomBgItems())
        syncRoomBg(srvRoomId)
    }

    fun roomBgItems(): List<MenuItem> {
        val lib = roomBgLib
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("跟随全局背景", if (lib?.mode == "follow") "现在" else "", action = MenuActionHandler(27, this)))
        items.add(MenuItem("黑色", if (lib?.mode == "black") "现在" else "", action = MenuActionHandler(28, this)))
        if (lib != null) for ((i, id) in lib.items.withIndex())
            items.add(MenuItem("第 ${i + 1} 张", if (id == lib.current) "现在" else "", action = { pickRoomBg(id) }))
        items.add(MenuItem("上传一张图", if (lib != null && lib.count > 0) "${lib.count} 张等审核" else "交给管理员审核", action = MenuActionHandler(29, this)))
        return items
    }

    /** Redraws the "房间背景" page when it is on top. */
    fun refreshRoomBgPage() {
        if (menu.isShowingTitle("房间背景")) menu.updatePage("房间背景", roomBgItems(), false)
    }

    /** Asks the server for room [roomId]'s background state (LambdaResultHandler's last branch applies it). */
    fun syncRoomBg(roomId: String) {
        if (roomId.isBlank()) return
        ApiClient.runAsync(ApiCallLambda(roomId, 8), LambdaResultHandler(this, roomId, 11))
    }

    /** The owner sets the room background mode ("follow", "black", "image"). */
    fun setRoomBg(mode: String) {
        if (!amRoomBoss()) { speaker.playSound("GiveError"); Feedback.playError(); speak("房间背景由房主来换。"); return }
        ApiClient.runAsync(ApiCallLambda(mode, 6)) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e == null) {
                menuSfx("enter"); Feedback.playConfirm()
                ThemeConfig.setRoomBackground(mode)
                speak(if (mode == "black") "房间背景换成黑色了。" else "房间背景跟随全局背景了。")
                syncRoomBg(srvRoomId)
                if (::roomPanel.isInitialized) roomPanel.invalidate()
            } else { speaker.playSound("GiveError"); Feedback.playError(); speak("没换成：${ErrorText.describe(e)}") }
        }
    }

    /** The owner picks picture [id] of the library (LambdaResultHandler 3). */
    fun pickRoomBg(id: String) {
        ApiClient.runAsync(ApiCallLambda(id, 7), LambdaResultHandler(this, id, 3))
    }

    /** Fetches picture [id] of room [roomId] into the image cache on a worker thread (downloadRoomBg2). */
    fun downloadRoomBg(roomId: String, id: String) {
        if (roomId.isBlank() || id.isBlank()) return
        val file = ImageCache.cacheFileFor(ImageCache.cacheKey(roomId, id)) ?: return
        Thread(BackgroundTask2(2, id, file, this, roomId)).start()
    }

    /** Hands picture [id] of the image cache on to the room screen's slot (BackgroundImageCache.fileFor(1)). */
    fun showRoomBgPicture(roomId: String, id: String) {
        val src = ImageCache.cacheFileFor(ImageCache.cacheKey(roomId, id)) ?: return
        if (roomId != srvRoomId || !src.exists()) return
        src.copyTo(BackgroundImageCache.fileFor(1).apply { parentFile?.mkdirs() }, true)
        synchronized(BackgroundImageCache.lock) { BackgroundImageCache.bitmaps[1] = null; BackgroundImageCache.alphas[1] = -1f }
    }

    /** Applies the server's background [mode] for [roomId]: fetches the [current] picture when there is one. */
    fun applyRoomBgMode(roomId: String, mode: String, hasImage: Boolean, current: String) {
        if (roomId != srvRoomId) return
        if (mode.isNotEmpty()) ThemeConfig.setRoomBackground(if (hasImage && current.isNotEmpty() && mode == "image") "image" else mode)
        if (hasImage && current.isNotEmpty()) {
            val key = ImageCache.cacheKey(roomId, current)
            val f = ImageCache.cacheFileFor(key)
            // A fetch of the library (ImageCache.scheduleUpload) already under way brings it: BackgroundJob 5 shows it.
            if (f == null || !f.exists() || f.length() < 512) { if (key !in ImageCache.pendingKeys) downloadRoomBg(roomId, current) }
            else showRoomBgPicture(roomId, current)
        }
        if (::roomPanel.isInitialized) roomPanel.invalidate()
    }

    /**
     * The seated guest's popup rows: friend request or chat, and for the host and admins standing
     * them up or asking them out. [seat_mine]: the guest sits on a seat; [seat_muted]: the guest is
     * the room's host (never stood up or asked out).
     */
    fun guestItems(isFriend: Boolean, show_level: Boolean = true, seat_mine: Boolean = true, compact: Boolean = false,
                   seat_muted: Boolean = false): List<MenuItem> {
        val items = ArrayList<MenuItem>()
        if (!isFriend) items.add(MenuItem("加好友", "对方同意之后就能私聊", action = MenuActionHandler2(4, this)))
        items.add(MenuItem("私聊", if (isFriend) "好友" else "加了好友才能聊", action = MenuActionHandler2(5, this)))
        if (!seat_muted && seat_mine && can("switch")) items.add(MenuItem("请他站起来", "位子空出来", action = MenuActionHandler2(6, this)))
        if (!seat_muted && can("kick")) items.add(MenuItem("请他离开房间", "", action = MenuActionHandler2(8, this)))
        if (!compact) items.add(MenuItem("返回房间", "", action = { closeSeatPopup(seatGuestSeat) }))
        return items
    }

    // ---- room re-entry, game packs, the members list ----

    /** The app is in the background (onStop until onStart): delayed room actions (the auto-ready) are dropped. */
    var pausedHidden = false

    override fun onStart() {
        super.onStart()
        pausedHidden = false
    }

    override fun onStop() {
        pausedHidden = true
        super.onStop()
    }

    /** The account session is over (logged out or the token was refused): room actions still pending stop. */
    val sessEnded: Boolean get() = !AppSettings.hasApiToken()

    /** Fetches the room game's content pack in the background when the server has a newer one; applyGamePack runs after an install. */
    fun syncGamePack() {
        val room = srvRoom ?: return
        val game = room.gameId
        if (game.isBlank() || room.gameDef.isChat()) return
        // One check per game at a time: the worker (MultiTaskRunnable 6) drops the key when it is done.
        if (!GamePackManager.activeKeys.add(game)) return
        Thread(MultiTaskRunnable(6, MenuActionLambda(7, this), game), "gamepack").start()
    }

    /** A new game pack is installed: the game classes are taken from it for the next round (not in the middle of one). */
    fun applyGamePack() {
        if (!roundLive) GameLoader.reset()
        GameLog.flow("游戏包 | 新内容已装好" + if (roundLive) "，这一局打完再换上" else "，已经换上")
        if (::roomPanel.isInitialized) roomPanel.invalidate()
    }

    /** True when the person is busy over the room (the digit pad, or a page opened over the room screen): re-entry leaves it alone. */
    fun checkRoomGesture(): Boolean =
        padOverlay != null || (::roomPanel.isInitialized && roomPanel.visibility == View.VISIBLE && menu.visibility == View.VISIBLE)

    /** The "房间内全部成员" page rows (MainActivityCallback): each member, tap for what can be done with them (SwitchLambda 5). */
    internal fun memberItems(members: List<MemberInfo>): List<MenuItem> = members.map { m ->
        val where = when {
            m.locked -> "我自己"
            m.enabled -> "站着"
            else -> "${m.level + 1} 号位"
        }
        MenuItem(m.name.ifBlank { "编号 ${m.uid}" }, if (m.muted) "房主，$where" else where, action = SwitchLambda(5, this, m))
    }

    /** One member's actions: DM, friend request, standing them up, and for the host or an admin with "kick", asking them out. */
    internal fun openMemberOps(m: PlayerInfo) {
        if (m.locked) { menuSfx("position"); speak("这是你自己。"); return }
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("私聊", "", action = { DebugPages.openChat(this, m.uid, m.name, true) }))
        items.add(MenuItem("加好友", "", action = { seatGuestUid = m.uid; seatGuestName = m.name; seatGuestFriend = false; addSeatFriend() }))
        if (!m.enabled && can("switch")) items.add(MenuItem("请他站起来", "位子空出来", action = { seatOther(m.uid, m.name, -1) }))
        if (!m.muted && can("kick")) items.add(MenuItem("请他离开房间", "", action = { kickWho(-1, m.uid) }))
        menu.visibility = View.VISIBLE
        menu.showItemList(m.name.ifBlank { "编号 ${m.uid}" }, items, true)
    }

    /** The line for a row that still waits for the administrators' review (ItemAction's other ids). */
    fun reviewWaitText(id: Int): String = "第 ${id + 1} 项还在等管理员审核，审核通过就能用了。"

    /** The volume popup is done: it is taken off and the screen under it comes back. */
    fun closeVolPanel() {
        if (menu.isShowingTitle("背景音乐音量")) menu.goBack()
        if (inSrvRoom && ::roomPanel.isInitialized && roomPanel.visibility == View.VISIBLE) showRoom()
    }

    /** A popup over a dimmed screen is done: back to the room screen when in a room, else the page under it. */
    fun closeScrimPanel() {
        if (inSrvRoom) showRoom() else menu.goBack()
    }

    /** Creates a room named [name] (the name typed at the room-name prompt, Callback2 3), or returns to the one still open. */
    fun hostRoom(name: String) {
        if (inSrvRoom) { showRoom(); return }
        speak("正在开房间。")
        ApiClient.runAsync(ApiCall(5, name, GameModeParser.presets[0].key), SrvRoomCallback(this, true, 1))
    }

    // end rooms

    /** Applies the room's music state [s] from the server: the room keeps it, and the player follows it. */
    fun applyBgm(s: BgmState) {
        srvRoom?.bgm = s
        BgmPlayer.apply(this, s)
    }

    /**
     * Sends the room music command [op] (play/pause/mode/vol/pick/prev/next/del, with [value]) to the server
     * (POST /api/rooms/bgm); the state it answers with is applied, and [onResult]'s text about it spoken (after
     * prev/next, the song it landed on). The server checks the room's bgm permissions.
     */
    fun bgmOp(op: String, value: String = "", onResult: ((BgmState) -> String)? = null, cue: BgmCue? = null) {
        if (!inSrvRoom) {
            menuSfx("error")
            speak("先进一个房间，才能放背景音乐。")
            return
        }
        ApiClient.runAsync(ApiCall(4, op, value)) { r: Result<Any?> ->
            val e = r.exceptionOrNull()
            if (e != null) {
                speaker.playSound("GiveError")
                Haptics.playError()
                speak("没办成，${ErrorText.describe(e)}")
            } else {
                val s = r.getOrNull() as BgmState
                applyBgm(s)
                val text = onResult?.invoke(s)
                    ?: if (cue != null) (s.current()?.let { (if (cue == BgmCue.PREV) "上一首，" else "下一首，") + "《${it.title}》。" } ?: s.statusText()) else null
                if (text != null) speak(text)
            }
        }
    }

    /** Runs a room music control [action] when the local player is in a room (the server judges the rest). */
    fun bgmDo(action: () -> Any?) {
        if (!inSrvRoom) {
            menuSfx("error")
            speak("先进一个房间，才能放背景音乐。")
            return
        }
        action()
    }

    // ---- room music pages: 背景音乐, 添加音乐, 在线搜索歌曲, 本机音乐, 我的音乐 ----

    /** The room's music page (the room screen's BGM spot, focus mode 4). */
    fun openBgm() {
        menu.visibility = View.VISIBLE
        menu.showPage("背景音乐", bgmItems(), closeItem = true)
    }

    /** "背景音乐" rows: play/pause, mode, prev/next, volume, add, the state, then one row per song of the list. */
    fun bgmItems(): List<MenuItem> {
        val s = srvRoom?.bgm ?: BgmState.EMPTY
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("播放和暂停", "", valueSource = { RoomBgmAction(this, s, 3)() as String }, action = RoomBgmAction(this, s, 5)))
        items.add(MenuItem("播放方式", "双击换下一种", valueSource = { RoomBgmAction(this, s, 0)() as String }, action = RoomBgmAction(this, s, 2)))
        items.add(MenuItem("上一首", "", action = MenuAction3(19, this)))
        items.add(MenuItem("下一首", "", action = MenuAction3(21, this)))
        items.add(MenuItem("音量", "全房间一起的音量", valueSource = { RoomBgmAction(this, s, 6)() as String }, action = MenuAction3(13, this)))
        items.add(MenuItem("添加音乐", "在线搜、本机的、我的音乐", action = MenuAction2(23, this)))
        items.add(MenuItem("现在的情况", "", action = RoomBgmAction(this, s, 7)))
        s.playlist.forEachIndexed { i, t ->
            val playing = i == s.index
            items.add(MenuItem("${i + 1}. ${t.title}", listOf(t.artist, t.durationText(), if (playing) (if (s.playing) "正在放" else "停在这首") else "")
                .filter { it.isNotBlank() }.joinToString("，"), action = ItemAction(t.id, this, 10)))
        }
        return items
    }

    /** "背景音乐音量": the room's volume steps (0-200, ItemAction 0 sends it) and this phone's own difference. */
    fun bgmVolumeItems(): List<MenuItem> {
        val s = srvRoom?.bgm ?: BgmState.EMPTY
        val items = ArrayList<MenuItem>()
        for (v in listOf(0, 10, 20, 30, 40, 50, 60, 80, 100, 120, 150, 200))
            items.add(MenuItem("房间音量 $v%", if (v == s.volume) "现在" else "", action = ItemAction(v, this, 0)))
        val diff = BgmPlayer.personalDiff(this)
        for (d in listOf(-30, -20, -10, 0, 10, 20, 30)) {
            items.add(MenuItem("我这边" + BgmList.describeDiff(d), if (d == diff) "现在" else "只改这台手机听到的", action = {
                BgmPlayer.setPersonalDiff(this, d)
                BgmPlayer.applyVolume()
                speaker.playSound("enter")
                speak("好，这台手机${BgmList.describeDiff(d)}。")
                if (menu.isShowingTitle("背景音乐音量")) menu.updatePage("背景音乐音量", bgmVolumeItems(), false)
            }))
        }
        return items
    }

    /** "添加音乐" (MenuAction2 23): the adding page, when in a room. */
    fun bgmAdd() {
        bgmDo { menu.showItemList("添加音乐", addMusicItems(), true) }
    }

    /** "添加音乐" rows: online search, the phone's own music, and the account's saved music. */
    fun addMusicItems(): List<MenuItem> {
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("在线搜索歌曲", "搜到的歌由服务器去拿", valueSource = { MusicSearchState.statusText() }, action = MenuAction3(1, this)))
        items.add(MenuItem("本机音乐", if (localScanned) "${localTracks.size} 首" else "找这台手机上的歌", action = MenuAction3(2, this)))
        items.add(MenuItem("我的音乐", if (AppConfig.debugEnabled) "${AppConfig.pendingList.size} 首" else "存在账号上的歌", action = { openMyMusic() }))
        items.add(MenuItem("返回", "", action = MenuAction2(24, this)))
        return items
    }

    /** A search hit's row action (PlaylistAddLambda 1): adds it to the room's list when in a room. */
    fun onlineAdd(song: OnlineTrack) {
        bgmDo(PlaylistAddLambda(this, song, 0))
    }

    /** Asks what to search for (MainActivityCallback 26 runs the search). */
    fun onlineAsk() {
        acctText("在线搜索歌曲", "输歌名或歌手", MusicSearchState.query, InputKind.CHAT, "在线搜索歌曲", null, MainActivityCallback(26, this))
    }

    /** The online search page (MenuAction3 1). */
    fun openOnlineSearch() {
        menu.visibility = View.VISIBLE
        menu.showPage("在线搜索歌曲", onlineSearchItems())
        if (!MusicSearchState.searched && MusicSearchState.query.isEmpty()) onlineAsk()
    }

    /** "在线搜索歌曲" rows: the search box, the source, the state, then the hits (double tap adds one). */
    fun onlineSearchItems(): List<MenuItem> {
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("搜索", MusicSearchState.query.ifEmpty { "输歌名或歌手" }, action = MenuAction(5, this)))
        val src = MusicSearchState.keyword
        items.add(MenuItem("音源", if (src.isEmpty()) "自动" else MusicSearchState.platformDisplayName(src), action = MenuAction(8, this)))
        items.add(MenuItem("搜索状态", MusicSearchState.errorMessage, valueSource = { MusicSearchState.statusText() }, action = MenuAction(6, this)))
        for (r in MusicSearchState.results.filterIsInstance<OnlineTrack>())
            items.add(MenuItem(r.displayName(), listOf(r.album, MusicSearchState.platformDisplayName(r.source)).filter { it.isNotBlank() }.joinToString("，"),
                action = PlaylistAddLambda(this, r, 1)))
        if (MusicSearchState.searched) items.add(MenuItem("换个词再搜", "", action = MenuAction(7, this)))
        return items
    }

    /** The sources the server offered with the last search; a double tap switches to one (ActivityTextAction 6). */
    fun openOnlineSources() {
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("自动", if (MusicSearchState.keyword.isEmpty()) "在用" else "服务器挑", action = ActivityTextAction(this, "", 6)))
        for (p in MusicSearchState.suggestions.map { it.toString() })
            items.add(MenuItem(MusicSearchState.platformDisplayName(p), if (p == MusicSearchState.keyword) "在用" else "", action = ActivityTextAction(this, p, 6)))
        menu.showItemList("音源", items, true)
    }

    /** Switches the search source to [source] ("" = let the server pick) and searches the last words again. */
    fun switchOnlineSource(source: String) {
        MusicSearchState.keyword = source
        if (menu.isShowingTitle("音源")) menu.goBack()
        speaker.playSound("enter")
        speak("音源换成" + (if (source.isEmpty()) "自动" else MusicSearchState.platformDisplayName(source)) + "。")
        refreshIfOn("在线搜索歌曲")
        if (MusicSearchState.query.isNotEmpty()) searchOnline(MusicSearchState.query)
    }

    /** Searches the server's music sources for [q] (POST /api/rooms/bgm/search; LambdaResultHandler 9 takes the hits). */
    fun searchOnline(q: String) {
        MusicSearchState.query = q
        MusicSearchState.searching = true
        MusicSearchState.errorMessage = ""
        speak("正在搜《$q》。")
        refreshIfOn("在线搜索歌曲")
        ApiClient.runAsync(BgmSearchTask(q, 1, 30, MusicSearchState.keyword), LambdaResultHandler(this, q, 9))
    }

    /** The local import in progress (startLocalImport): what is left, and how the done ones went. */
    val importQueue = ArrayList<LocalTrack>()
    var importTotal = 0
    var importOnline = 0
    var importUp = 0
    var importFail = 0

    /** One local track is done (ImportHandler): the next one is looked up online, or the import is summed up. */
    fun advanceImport() {
        if (importQueue.isEmpty()) {
            if (importTotal == 0) return
            importTotal = 0
            localSel.clear()
            speaker.playSound(if (importFail > 0) "GiveError" else "enter")
            speak("导入完了：在线找到 $importOnline 首，上传 $importUp 首" + (if (importFail > 0) "，没传上 $importFail 首" else "") + "。")
            if (menu.isShowingTitle(localTitle())) menu.updatePage(localTitle(), localMusicItems(), false)
            return
        }
        val t = importQueue.removeAt(0)
        val done = importTotal - importQueue.size
        GameLog.flow("本机音乐 | 导入 $done/$importTotal：《${t.title}》")
        if (done > 1 && done % 5 == 1) speak("导入到第 $done 首，一共 $importTotal 首。")
        ApiClient.runAsync(BgmSearchTask(listOf(t.title, t.artist).filter { it.isNotBlank() }.joinToString(" "), 1, 10, ""), ImportHandler(this, t))
    }

    /** A local track found online: the server fetches the online copy into the room's list (ImportHandler 0). */
    fun addOnline(item: LocalTrack, found: OnlineTrack) {
        ApiClient.runAsync(OnlineBgmSubmit(found.source, 0, found.id, found.name, found.artist), ImportHandler(this, item, 0))
    }

    /** Uploads a local track to the room's list on a worker thread (finishLocalUpload; ImportHandler 2 takes the result). */
    fun uploadLocal(item: LocalTrack) {
        val mime = runCatching { contentResolver.getType(android.net.Uri.parse(item.uri)) }.getOrNull() ?: "application/octet-stream"
        val name = item.title.ifBlank { "本机音乐" }
        Thread(BackgroundTask2(1, name, UploadJob(item), UploadArgs(mime, item.sec.toFloat(), 1), this), "bgm-upload").start()
    }

    /** The phone's music (MediaStore), scanned by scanLocalMusic2; [localSel] holds the ids picked for import. */
    var localTracks: List<LocalTrack> = emptyList()
    val localSel: MutableSet<Long> = LinkedHashSet()
    var localScanned = false

    /** The page title of the phone's music, with how many are picked. */
    fun localTitle(): String = "本机音乐"

    /** "本机音乐" (MenuAction3 2): asks for the audio permission when needed, then scans. */
    fun openLocalMusic() {
        val perm = if (android.os.Build.VERSION.SDK_INT >= 33) "android.permission.READ_MEDIA_AUDIO" else android.Manifest.permission.READ_EXTERNAL_STORAGE
        if (checkSelfPermission(perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            speak("要读手机里的音乐，先允许访问音频文件，允许以后再点一次「本机音乐」。")
            requestPermissions(arrayOf(perm), REQ_AUDIO_PERM)
            return
        }
        menu.visibility = View.VISIBLE
        menu.showPage(localTitle(), localMusicItems())
        if (!localScanned) speak("正在找手机里的音乐。")
        Thread(LayoutRunnable(3, this), "local-music").start()
    }

    /** "本机音乐" rows: import the picked ones, pick all / none, then every track (a double tap picks or unpicks it). */
    fun localMusicItems(): List<MenuItem> {
        val items = ArrayList<MenuItem>()
        if (!localScanned) {
            items.add(MenuItem("正在找手机里的音乐", "", action = { speak("还在找，稍等。") }))
            return items
        }
        if (localTracks.isEmpty()) {
            items.add(MenuItem("手机里没找到音乐", "", action = { speak("手机里没找到音乐文件。") }))
            return items
        }
        items.add(MenuItem("导入选中的 ${localSel.size} 首", "能在线找到的让服务器去拿，找不到的上传", action = MenuAction2(22, this)))
        val all = localSel.size >= localTracks.size
        items.add(MenuItem(if (all) "都不选" else "全选", "一共 ${localTracks.size} 首", action = MainActionCallback(this, all, 4)))
        for (t in localTracks) {
            val sel = t.id in localSel
            items.add(MenuItem(t.title, listOf(if (sel) "选上了" else "", t.artist, if (t.sec > 0) "${t.sec / 60} 分 ${t.sec % 60} 秒" else "")
                .filter { it.isNotBlank() }.joinToString("，"), action = EngineSetupTask(0, this, t, sel)))
        }
        return items
    }

    /** Imports the picked local tracks into the room's list one by one (advanceImport). */
    fun startLocalImport() {
        val picked = localTracks.filter { it.id in localSel }
        if (picked.isEmpty()) { speaker.playSound("GiveError"); Haptics.playError(); speak("先选要导入的歌。"); return }
        if (!inSrvRoom) { speaker.playSound("GiveError"); Haptics.playError(); speak("先进一个房间，才能往歌单里加歌。"); return }
        if (importTotal > 0) { speak("上一批还在导入，还剩 ${importQueue.size} 首。"); return }
        importQueue.clear(); importQueue.addAll(picked)
        importTotal = picked.size; importOnline = 0; importUp = 0; importFail = 0
        speaker.playSound("enter")
        speak("开始导入 ${picked.size} 首，能在线找到的让服务器去拿，找不到的上传。")
        advanceImport()
    }

    /** "我的音乐": the songs saved on the account (GET /api/music), fetched when the page opens. */
    fun openMyMusic() {
        menu.visibility = View.VISIBLE
        menu.showPage("我的音乐", myMusicItems())
        ApiClient.runAsync(ServerCallLambda.musicList) { r -> DispatchLambda3(2, { refreshIfOn("我的音乐") })(r) }
    }

    /** "我的音乐" rows: the count, save one, delete one, then the songs (a double tap puts one into the room's list). */
    fun myMusicItems(): List<MenuItem> {
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("我的音乐", if (AppConfig.debugEnabled) "${AppConfig.pendingList.size} 首" else "正在取清单", action = MenuActionLambda2(9, this)))
        items.add(MenuItem("存一首进来", "从手机里选一个音频文件", action = MenuActionLambda2(10, this)))
        items.add(MenuItem("删掉一首", "", action = MenuActionLambda2(11, this)))
        for (t in AppConfig.pendingList.filterIsInstance<MyTrack>())
            items.add(MenuItem(t.name, listOf(t.formatDuration(), t.formatSize()).filter { it.isNotBlank() }.joinToString("，") + "，双击加进房间歌单",
                action = { bgmOp("frommusic", t.id.toString(), { s -> "《${t.name}》进了这个房间的歌单，现在 ${s.playlist.size} 首。" }) }))
        return items
    }

    /** "存一首进来": picks an audio file; onActivityResult hands it to onMusicPicked. */
    fun myMusicAdd() {
        val pick = android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT).addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("audio/*")
        try {
            startActivityForResult(pick, REQ_PICK_MUSIC)
        } catch (e: Throwable) {
            menuSfx("error")
            speak("这台手机打不开文件选择。")
        }
    }

    /** The audio file picked for my music ([REQ_PICK_MUSIC]): read and uploaded on a worker (POST /api/music/upload; PlaylistLoadCallback 1). */
    fun onMusicPicked(uri: android.net.Uri?) {
        if (uri == null) return
        var name = "这首"
        runCatching {
            contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) name = (c.getString(0) ?: name).substringBeforeLast('.')
            }
        }
        AppConfig.label = "正在上传《$name》，稍等。"
        speak("正在上传《$name》。")
        val fileName = name
        ApiClient.runAsync({
            val blob = readAudioBlob(uri, fileName)
            UploadCall(blob.name, blob.level, blob.mime, blob.bytes, 0)()
        }) { r -> PlaylistLoadCallback(this, FileBlob(ByteArray(0), fileName, "", 0f), 1)(r) }
    }

    /** Reads a picked audio [uri] whole: its bytes, type and length in seconds, under [name]. */
    fun readAudioBlob(uri: android.net.Uri, name: String): FileBlob {
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw ApiException(0, "这个文件读不出来", "EMPTY")
        val sec = runCatching {
            val mmr = android.media.MediaMetadataRetriever()
            try {
                mmr.setDataSource(this, uri)
                (mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000f
            } finally { mmr.release() }
        }.getOrDefault(0f)
        return FileBlob(bytes, name, contentResolver.getType(uri) ?: "", sec)
    }

    /** "删掉哪一首": one row per saved song; a double tap deletes it (MainActivityCallback 15 takes the list left).
     *  The delete path is not in the tree or the map: POST /api/music/del {id} is assumed, answering music[] like /api/music. */
    fun myMusicDeleteItems(): List<MenuItem> {
        val list = AppConfig.pendingList.filterIsInstance<MyTrack>()
        if (list.isEmpty()) return listOf(MenuItem(if (AppConfig.debugEnabled) "你的音乐还是空的" else "正在取清单", "", action = MainActionCallback(this, AppConfig.debugEnabled, 5)))
        return list.map { t ->
            MenuItem(t.name, t.formatDuration(), action = {
                menu.goBack()
                ApiClient.runAsync({
                    val r = ApiClient.request("POST", "/api/music/del", mapOf("id" to t.id))
                    r.getMapList("music").map { MyTrack(it.getInt(0, "id"), it.getString("name", ""), Math.round(it.getFloat("sec", 0f).toDouble()).toInt().coerceAtLeast(0), it.getInt(0, "bytes").coerceAtLeast(0), it.getString("ext", "mp3")) }
                }) { r -> MainActivityCallback(15, this)(r) }
            })
        }
    }

    /** One song of the room's list ([id]): play it or delete it. */
    fun openSongMenu(id: Int) {
        val s = srvRoom?.bgm ?: BgmState.EMPTY
        val t = s.playlist.firstOrNull { it.id == id } ?: run { speak("这首已经不在歌单里了。"); refreshIfOn("背景音乐"); return }
        val items = ArrayList<MenuItem>()
        items.add(MenuItem("放这首", "", action = ItemAction(t.id, this, 9)))
        items.add(MenuItem("删掉这首", "从房间歌单里拿掉", action = SongMenuAction(this, t, 0)))
        items.add(MenuItem("返回", "", action = MenuAction3(3, this)))
        menu.showItemList(t.title, items, true)
    }

    /** Rows of the music page [title] for refreshIfOn (背景音乐, 添加音乐, 在线搜索歌曲, 我的音乐, 本机音乐); null for other pages. */
    fun musicPageItems(title: String): List<MenuItem>? = when (title) {
        "背景音乐" -> bgmItems()
        "添加音乐" -> addMusicItems()
        "在线搜索歌曲" -> onlineSearchItems()
        "我的音乐" -> myMusicItems()
        "本机音乐" -> localMusicItems()
        else -> null
    }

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
            .apply { timeoutSecondsSource = { effectiveTimeoutSec() } }
    }

    /** The recorded-voice phrases of the table (text when a clip is missing). */
    val announcer: HintPhrases by lazy { HintPhrases(speaker) }

    /** True while a hand runs: turns, computer moves and the timer go on only then. */
    var running = false

    /** True from the deal until the hand is settled or ended. */
    var roundLive = false

    /** 托管: the computer plays the human seat too. */
    var autoPlay = false

    /** The 报单 alarms given in the current hand: who (key) and at how many cards left. */
    val alarmSaid = HashMap<String, Int>()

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

    /** A freshly dealt hand in [mode] with the person at seat [me]; null, said aloud, when the game module won't load. */
    private fun dealSession(mode: DeckMode, me: Int, names: List<String>? = null): GameSession? {
        val session = GameSession(mode, System.nanoTime(), names, me)
        return try {
            session.api.newGame()
            session
        } catch (t: Throwable) {
            GameLog.error("牌局 | 开局失败（${GameLoader.describeThrowable(t)}）")
            speaker.playSound("error")
            speak("开局失败，游戏模块没有载入。")
            null
        }
    }

    /** Starts a hand against the computer in the chosen deck mode and shows the table. */
    fun startLocalGame() {
        netGame = false
        netHostSide = false
        val mode = AppSettings.getDeckMode()
        val session = dealSession(mode, 0) ?: return
        engine = session
        beginHand("开始${if (mode.playerCount == 4) "四" else "三"}人斗地主，电脑难度${AppSettings.aiLevel.cn}。")
    }

    /** Shows the freshly dealt hand of [engine] and hands the turn to the first bidder. */
    internal fun beginHand(opening: String) {
        if (!::table.isInitialized) {
            table = TableView(this, this)
            table.onBack = { tableBack() }
            root.addView(table)
        }
        gen++
        running = true
        roundLive = true
        alarmSaid.clear()
        Haptics.running = true
        clock.stop()
        table.resetToIdle()
        table.bidChoice = -1
        table.setStatus("")
        TableView.refreshHand(table)
        // A room's typing bar left open closes when the hand starts (its draft stays).
        stopRoomTyping()
        popMenuTo(table)
        val g = engine.api
        GameLog.flow("牌局 | 发牌：${g.mode.name}，电脑 ${AppSettings.aiLevel.name}，" + g.log.lastOrNull().orEmpty())
        speaker.playSound("deal")
        // A guest's engine dealt its own first bidder; the host's lines tell the real one.
        hostAnnounce(listOf(TextPayload(opening + "你拿到${g.human().hand.size}张牌。" + if (netGame && !netHostSide) "" else g.log.lastOrNull().orEmpty())), true)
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
                if (netGame && netTurn(serial)) return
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
    internal fun humanTurn() {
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
        // A guest's 托管 move goes up to the host, as the guest's own move does.
        val guest = netGame && !netHostSide
        if (g.phase == Phase.BIDDING) {
            val score = ai.bidScore(g.handOf(seat), g.mode, g.highestBid, AppSettings.aiLevel)
            if (guest) hostBid(if (score > g.highestBid) score else 0) else applyBid(seat, if (score > g.highestBid) score else 0)
        } else if (g.phase == Phase.PLAYING) {
            val (pattern, reason) = ai.decide(g, seat, AppSettings.aiLevel)
            GameLog.flow("牌局 | ${g.callName(seat)}：$reason")
            if (guest) { if (pattern != null) netPlay(pattern.cards) else hostPass() }
            else if (pattern == null || !applyPlay(seat, pattern.cards)) applyPassOrLead(seat)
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
        val pick = moves.minWithOrNull(compareBy<Pattern>({ it.main }, { it.cards.size })) ?: return
        applyPlay(seat, pick.cards)
    }

    /** Records a bid and acts on what the engine says comes next. */
    internal fun applyBid(seat: Int, score: Int): Boolean {
        val g = engine.api
        val r = g.bid(seat, score)
        if (!r.ok) {
            if (seat == g.humanIndex) { speaker.playSound("error"); Haptics.playError(); speak(r.msg + "。") }
            return false
        }
        if (seat == g.humanIndex) clock.stop()
        netTell("BID", "seat" to seat, "score" to score)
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
                netTell("LORD", "seat" to g.landlord, "base" to g.baseScore, "bottom" to g.bottom.joinToString(",") { it.id().toString() })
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

    internal fun announcePass(seat: Int) {
        val g = engine.api
        val lines = ArrayList<ChatItem>()
        lines.add(TextPayload(g.callName(seat) + "："))
        lines.addAll(announcer.passPhrases(voiceOf(seat)))
        netTell("PASS", "seat" to seat)
        hostAnnounce(lines, false)
        if (seat == g.humanIndex) clock.stop()
        table.invalidate()
    }

    /** Plays [cards] for [seat]; says why when the engine refuses a human play. */
    internal fun applyPlay(seat: Int, cards: List<Card>): Boolean {
        val g = engine.api
        val r = g.play(seat, cards)
        if (!r.ok) {
            if (seat == g.humanIndex) { speaker.playSound("error"); Haptics.playError(); speak(r.msg + "。") }
            else GameLog.error("牌局 | ${g.callName(seat)} 出牌被拒：${r.msg}")
            return false
        }
        val p = r.pattern!!
        netTell("PLAY", "seat" to seat, "cards" to cards.joinToString(",") { it.id().toString() })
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
            alarmSaid[seat.toString()] = left
            lines.add(TextPayload("${g.callName(seat)}只剩${left}张牌了！"))
        }
        hostAnnounce(lines, false)
        TableView.refreshHand(table)
        val serial = gen
        handler.postDelayed({ nextTurn(serial) }, 300)
        return true
    }

    /** The hand is over: the table stops and the settlement follows the last line (settle2). */
    internal fun finishHand() {
        clock.stop()
        running = false
        roundLive = false
        Haptics.running = false
        table.setStatus("本局结束。")
        netTell("SETTLE", "winner" to engine.api.winnerSide, "base" to engine.api.baseScore, "mult" to engine.api.multiplier,
            "spring" to if (engine.api.spring) 1 else 0, "scores" to engine.api.players.joinToString(",") { it.score.toString() })
        handler.postDelayed(LeftSayTask(gen, this, engine), 700)
    }

    // HostScreen: what the table view asks of its host.

    override fun hostPhase(): Phase = if (::engine.isInitialized) engine.api.phase else Phase.IDLE

    override fun hostChatOpen(): Boolean = roomTyping

    override fun hostChatLines(): List<String> = srvChat.map { it.nick + "：" + it.text }

    override fun hostChatText(): String = TextPrefs.get(TextPrefs.scopedTitle("发给房间"))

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
        if (netGame && !netHostSide) { netMove("pass"); return }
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
        if (netGame && !netHostSide) { netMove("bid", "score" to code.coerceAtLeast(0)); return }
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
        if (netGame && !netHostSide) { netPlay(cards); return }
        applyPlay(g.humanIndex, cards)
    }

    override fun hostChatFocusInput() = placeTableChatEdit()

    override fun hostChatSend() {
        val key = TextPrefs.scopedTitle("发给房间")
        val text = TextPrefs.get(key).trim()
        if (text.isEmpty()) {
            speak("还没写字。")
            return
        }
        roomHost.sendChat(text)
        TextPrefs.clear(key)
    }

    override fun hostChatDismiss() {
        if (roomTyping) stopRoomTyping()
    }

    override fun hostRoomChat() {
        speaker.playSound("error")
        speak("单机牌局没有房间聊天。")
    }

    override fun hostVoiceEmote() {
        // In a server room: the emotes to pick from; each plays here and goes to the room (EmoteAction 2).
        if (inSrvRoom) {
            menu.visibility = View.VISIBLE
            menu.showItemList("语音表情", EmoteVoice.emotes.map { MenuItem(it.cn, "双击发出去", action = EmoteAction(this, it, AppSettings.getVoiceKind())) })
            return
        }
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
        if (!running || (netGame && !netHostSide)) return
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

    /** The Dou Di Zhu table is the screen on show (the back of the other boards asks before leaving it). */
    fun onTableSurface(): Boolean = ::table.isInitialized && table.visibility == View.VISIBLE

    /** Back from a board while a hand runs: the 结束这一局？ prompt. */
    fun askQuitGame() = openQuitGameConfirm()

    /** The turn clock as spoken by the 超时 row: the seconds left while it runs, else the turn time. */
    fun clockTimeLabel(): String {
        val sec = effectiveTimeoutSec()
        return when {
            clock.running && !clock.paused -> "还剩 ${clock.remainingSeconds} 秒"
            clock.running -> "倒计时停着，还剩 ${clock.remainingSeconds} 秒"
            sec > 0 -> "每一手 $sec 秒"
            else -> "超时关着"
        }
    }

    /**
     * The host pushes the hand's snapshot again while a remote seat is to act (NetWaitTicker, every 4 s):
     * one directed SNAP per remote seat, in the fields GameApi.applyRemoteSnapshot takes, with that seat's own
     * cards. Cards go as Card.id() numbers.
     */
    fun netSnap() {
        val out = netOut ?: return
        if (!netGame || !netHostSide || !::engine.isInitialized) return
        val g = engine.api
        val snap = linkedMapOf(
            "phase" to g.phase.name,
            "gen" to gen.toString(),
            "cur" to g.current.toString(),
            "landlord" to g.landlord.toString(),
            "base" to g.baseScore.toString(),
            "mult" to g.multiplier.toString(),
            "bids" to g.players.joinToString(",") { it.bid.toString() },
            "counts" to g.players.indices.joinToString(",") { g.handOf(it).size.toString() },
            "last" to g.lastPlayer.toString(),
            "lastCards" to g.lastPlayedCards.joinToString(",") { it.id().toString() },
            "names" to g.players.joinToString(",") { it.name }
        )
        for (seat in netPids.indices) {
            if (!isRemoteSeat(seat)) continue
            val hand = g.handOf(seat).joinToString(",") { it.id().toString() }
            out.sendDirected(netPids[seat], NetMessage("SNAP", snap + mapOf("seat" to seat.toString(), "hand" to hand)))
        }
    }

    /**
     * A remote seat let its turn run out (NetWaitTicker stopped waiting): the host acts for it by the
     * timeout policy, as timeUp does for the human seat (不叫 / 不要 / 最小的一手).
     */
    fun hostForceRemoteTimeout(seat: Int) {
        if (!running || !::engine.isInitialized) return
        val g = engine.api
        if (g.current != seat) return
        netWaitN = 0
        GameLog.flow("联机 | ${engine.seatLabel(seat)} 超时，房主替他行动")
        if (g.phase == Phase.BIDDING) {
            speak("${g.callName(seat)}超时，替他不叫。")
            applyBid(seat, 0)
            return
        }
        val lead = g.lastPattern == null || g.lastPlayer == seat
        when (TimeoutPolicy.INSTANCE.play(g.lastPattern == null, lead, true, g.handOf(seat).isNotEmpty())) {
            TimeoutAct.PASS -> { speak("${g.callName(seat)}超时，替他不要。"); applyPassOrLead(seat) }
            TimeoutAct.PLAY_MIN -> { speak("${g.callName(seat)}超时，替他出最小的一手。"); playSmallest(seat) }
            else -> {}
        }
    }

    /** When back was last pressed on the card table; a second press within 1.5 s opens the game menu. */
    private var tableBackAt = 0L

    /** Back on the card table: pressed twice in a row it opens the game menu, as the table's help says. */
    fun tableBack() {
        val now = android.os.SystemClock.uptimeMillis()
        if (now - tableBackAt > 1500) { tableBackAt = now; return }
        tableBackAt = 0L
        openGameMenu()
    }

    /** The window over the card table: go on, end the hand, or the game settings (MenuAction2's game steps). */
    fun openGameMenu() {
        clock.stop()
        menuSfx("enter")
        menu.visibility = View.VISIBLE
        menu.bringToFront()
        menu.requestFocus()
        menu.pushPopup("牌局菜单", listOf(
            ActionItem("继续游戏", "", 'J', action = MenuAction2(6, this)),
            ActionItem("结束这一局", "", 'E', action = MenuAction2(5, this)),
            ActionItem("游戏设置", "", 'S', action = { openGameSettings() })))
    }

    /** 游戏设置 of the hand: the table's state, my hand, a hint, the roles, auto-play, the turn time. */
    fun openGameSettings() {
        val items = ArrayList<MenuItem>()
        items.add(ActionItem("牌桌情况", "", 'Z', action = MenuAction2(8, this)))
        items.add(ActionItem("我的手牌", "", 'S', action = MenuAction2(9, this)))
        items.add(ActionItem("提示", "", 'T', action = MenuAction2(10, this)))
        items.add(ActionItem("各家身份", "", 'J', action = MenuAction2(11, this)))
        items.add(ActionItem("托管", if (autoPlay) "开" else "关", 'A', action = MenuAction2(12, this)))
        items.add(ActionItem("超时设置", "", 'C', action = MenuAction2(13, this)))
        if (netGame) items.add(ActionItem("实时语音", "", 'Y', action = MenuAction2(4, this)))
        items.add(ActionItem("回到牌桌", "", 'H', action = MenuAction2(14, this)))
        items.add(ActionItem("返回", "", 'F', action = MenuAction2(7, this)))
        menu.openPanel("游戏设置", items)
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

    /** Shows the 21 点 table over the menu; deals the first round when none is open. Opened from a room, leaving goes back to it. */
    fun showBjTable() {
        val v = bjView ?: BjView(this, BjHostImpl(this)).also { bjView = it; root.addView(it) }
        if (bj == null) { bjOnline = inSrvRoom; bjNewRound(); return }
        popMenuTo(v)
        // The steps (and the person's turn timer, stopped by the menu) go on.
        scheduleBjStep(600)
    }

    /** Deals a new round (the engine is kept between rounds so the running score adds up). */
    fun bjNewRound() {
        // A room's guest waits for the host's deal (BJ).
        if (bjOnline && netGame && !netHostSide) { bjView?.let { popMenuTo(it) }; return }
        // In a room the host's table seats the room's players by name (netPids), computers after them.
        val people = if (bjOnline && netGame) netPids.map { p -> srvRoom?.seats?.firstOrNull { it.playerId == p }?.nickname ?: "玩家" } else listOf("你")
        val e = bj ?: BjEngine(maxOf(4, people.size), if (people.size > 1) netMyIndex else 0, people + listOf("电脑一", "电脑二", "电脑三"), System.nanoTime()).also {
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
        bjTell("")
        scheduleBjStep(1200)
    }

    /** The host tells its room's 21 点 table the round's state and [say] (BJ); the guests apply it (bjOnNet). */
    private fun bjTell(say: String) {
        val e = bj ?: return
        if (bjOnline) netTell("BJ", "pids" to netPids.joinToString(","), "names" to e.seats.joinToString("\u0001") { it.name },
            "dealer" to e.dealer.joinToString(",") { it.id().toString() }, "hidden" to if (e.hidden) 1 else 0, "cur" to e.current,
            "round" to e.round, "hands" to e.seats.joinToString(";") { s -> s.cards.joinToString(",") { it.id().toString() } },
            "done" to e.seats.joinToString(",") { if (it.done) "1" else "0" }, "phase" to e.phase.ordinal, "say" to say)
    }

    /** A guest at a room's 21 点 table: the host's BJ goes into this app's own engine (applySnapshot) and its line is said; a settled round is settled here. */
    fun bjOnNet(m: NetMessage) {
        if (netGame && netHostSide) return
        val seat = m.getString("pids", "").split(',').indexOf(AppSettings.getOrCreatePlayerId())
        if (seat < 0) return
        val names = m.getString("names", "").split('\u0001')
        val e = bj?.takeIf { bjOnline && it.humanIndex == seat } ?: BjEngine(names.size, seat, names, 0L).also { bj = it; bjHumanSeat = seat; bjOnline = true }
        netGame = true; netHostSide = false; netMyIndex = seat
        val v = bjView ?: BjView(this, BjHostImpl(this)).also { bjView = it; root.addView(it) }
        val fresh = e.round != m.getIntOr(0, "round")
        val was = e.current
        val phase = m.getIntOr(0, "phase")
        // A settled round comes in as the dealer's end, and this app settles it for its own seat.
        e.applySnapshot(m.getIntList("dealer").map { Cards.fromId(it) }, m.isFlagSet("hidden"), m.getIntOr(0, "cur"), m.getIntOr(0, "round"),
            m.getString("hands", "").split(';').map { h -> h.split(',').mapNotNull { it.toIntOrNull() }.map { Cards.fromId(it) } },
            m.getString("done", "").split(',').map { it == "1" }, minOf(phase, BjPhase.DEALER.ordinal))
        if (fresh) {
            v.reset(); popMenuTo(v); bjSfx("enter")
            hostAnnounce(listOf(TextPayload("第 ${e.round} 局。你的牌：${Bj.say(e.seats[seat].cards)}。庄家明牌是${e.dealer.firstOrNull()?.let { Bj.cardName(it) } ?: "未知"}。" + e.turnLine())), true)
        } else {
            val turn = if (e.phase == BjPhase.PLAYING && e.current == seat && was != seat) e.turnLine() else ""
            if (m.getString("say", "") + turn != "") hostAnnounce(listOf(TextPayload(m.getString("say", "") + turn)), false)
        }
        v.invalidate()
        if (phase == BjPhase.SETTLE.ordinal) runBjStep()
    }

    /** The person's hit; only on the person's turn. */
    fun bjDoHit(seat: Int) = bjAct(seat, true)

    /** The person's stand; only on the person's turn. */
    fun bjDoStand(seat: Int) = bjAct(seat, false)

    private fun bjAct(seat: Int, hit: Boolean) {
        val e = bj ?: return
        if (e.phase != BjPhase.PLAYING || e.current != seat) { bjSfx("border"); speak("还没轮到你。"); return }
        handler.removeCallbacks(bjTurnTimeout)
        // A room's guest sends its move up to the host, whose BJ brings it back.
        if (bjOnline && netGame && !netHostSide) { netMove(if (hit) "hit" else "stand"); return }
        val (ok, line) = if (hit) e.hit(seat) else e.stand(seat)
        if (ok) bjSfx(if (hit) "position" else "focus")
        hostAnnounce(listOf(TextPayload(line)), true)
        bjTell(line)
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
        // A room's guest only settles; the host plays the table.
        if (bjOnline && netGame && !netHostSide && e.phase != BjPhase.DEALER) return
        when (e.phase) {
            BjPhase.PLAYING -> {
                val c = e.current
                if (c == bjHumanSeat && !bjAuto) {
                    // The turn time in force: the room's in a room, else 超时设置 (0 = off).
                    val sec = effectiveTimeoutSec()
                    if (sec > 0) {
                        handler.removeCallbacks(bjTurnTimeout)
                        handler.postDelayed(bjTurnTimeout, sec * 1000L)
                    }
                    return
                }
                // A remote player's turn: the host waits for its MOVE, and acts for it when the turn time runs out.
                if (bjOnline && isRemoteSeat(c)) {
                    handler.removeCallbacksAndMessages(RoomNet)
                    handler.postAtTime({ bjTimeUp(c) }, RoomNet, android.os.SystemClock.uptimeMillis() + effectiveTimeoutSec().coerceAtLeast(10) * 1000L)
                    return
                }
                val (_, line) = if (e.botWantsHit(c)) e.hit(c) else e.stand(c)
                hostAnnounce(listOf(TextPayload(line)), false)
                bjTell(line)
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
                    bjTell(line)
                    bjView?.invalidate()
                    scheduleBjStep(900)
                    return
                }
                val lines = e.settle()
                bjTell("")
                bjView?.invalidate()
                val me = e.seats[bjHumanSeat]
                bjSfx(if (me.delta > 0) "win" else if (me.delta < 0) "lose" else "position")
                GameLog.flow("21点 | 第 ${e.round} 局结算：${me.result}，本局 ${me.delta}，累计 ${e.score}")
                hostAnnounce(lines.map { TextPayload(it) }, false)
                // The person's result goes to /api/points as game "bj21" with facts.result (PointsRequest).
                PendingPoints.submitRecord("bj21", me.delta, "21点第 ${e.round} 局，${me.result}", facts = bjResultWord(me))
                if (bjAuto) scheduleBjStep(3000)
                else {
                    // The 确定 that canDoLine speaks of: it deals the next round; the other row leaves the table.
                    menu.visibility = View.VISIBLE
                    menu.bringToFront()
                    menu.requestFocus()
                    menu.pushPopup("本局结束", listOf(
                        ActionItem("确定", "再来一局", 'Z', action = MenuAction(14, this)),
                        ActionItem(if (bjOnline) "退出 21 点，回房间" else "退出 21 点", "", 'T', action = MenuAction(15, this))
                    ), false)
                }
            }
            BjPhase.SETTLE -> if (bjAuto) bjNewRound()
        }
    }

    /**
     * facts.result of a settled seat for /api/points: blackjack (+2), win (+1), push (0), lose (-1).
     * Guess: the words are not named anywhere in the app; PointsRequest only lower-cases the first fact.
     */
    private fun bjResultWord(s: BjSeat): String = when {
        s.delta >= 2 -> "blackjack"
        s.delta > 0 -> "win"
        s.delta == 0 -> "push"
        else -> "lose"
    }

    /** The 21 点 table's menu (back pressed twice): back to the table, a new round, 托管, the turn time, the rules, leaving. */
    fun openBjMenu() {
        handler.removeCallbacks(bjTurnTimeout)
        menuSfx("enter")
        menu.visibility = View.VISIBLE
        menu.bringToFront()
        menu.requestFocus()
        menu.pushPopup("21 点", listOf(
            ActionItem("回到牌桌", bjStatusLine(), 'H', action = MenuAction(11, this)),
            ActionItem("再来一局", "重新发牌", 'Z', action = MenuAction(14, this)),
            ActionItem("托管", if (bjAuto) "开" else "关", 'A', action = MenuAction(12, this)),
            ActionItem("超时设置", "", 'C', action = MenuAction(13, this)),
            ActionItem("21 点怎么玩", "", 'W', action = MenuAction(16, this)),
            ActionItem(if (bjOnline) "退出 21 点，回房间" else "退出 21 点", "", 'T', action = MenuAction(15, this))
        ))
    }

    /** Closes the table: the round is dropped, the steps and the timer stop. */
    fun leaveBjTable() {
        handler.removeCallbacks(bjStepTask)
        handler.removeCallbacks(bjTurnTimeout)
        GameLog.flow("21点 | 离开牌桌")
        // Back in the room the round is over: the room can start again.
        if (bjOnline) { netGame = false; srvRoom?.playing = false }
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
            // The module asks to leave (back on its home page): the farm's window, as its help page tells.
            tv.onExit = { openTaoyuanMenu() }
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

    /** The farm's window: go on, leave (back to the room when in one), or its 游戏设置 (the state now, the rules). */
    fun openTaoyuanMenu() {
        menuSfx("enter")
        menu.visibility = View.VISIBLE
        menu.bringToFront()
        menu.requestFocus()
        menu.pushPopup("桃园清城", listOf(
            ActionItem("继续", "回到桃园清城", 'J', action = MenuActionHandler(16, this)),
            ActionItem("结束", if (inSrvRoom) "回房间" else "回首页", 'E', action = MenuActionHandler(if (inSrvRoom) 19 else 20, this)),
            ActionItem("游戏设置", "", 'S', action = {
                menu.openPanel("游戏设置", listOf(
                    ActionItem("现在的情况", "", 'Q', action = MenuActionHandler(17, this)),
                    ActionItem("桃园清城怎么玩", "", 'W', action = MenuActionHandler(18, this)),
                    ActionItem("回到桃园清城", "", 'H', action = MenuActionHandler(16, this))))
            })))
    }

    /** Leaves the farm: the view saves and stops its frames. */
    fun leaveTaoyuanTable() {
        taoyuanOn = false
        // Back in the room the round is over: the room can start again.
        if (inSrvRoom) { netGame = false; srvRoom?.playing = false }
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

    // ---- 跳一跳 (Jump): solo runs, and battles of the people in a room ----

    /** The run on the jump table; made by jumpRestart and reset for every new run. */
    var jump: JumpGame? = null

    /** The jump view; made on the first table. */
    var jumpView: JumpView? = null

    /** The battle in play; null in a solo run. */
    var jumpBattle: JumpBattle? = null

    /** This phone keeps the battle's table: the room owner, or a battle with no room. */
    var jbHost = false

    /** When the host's table last came in (a guest finishes on its own after 45 s without one). */
    var jbLastRecv = 0L

    /** The host closes a player it has not heard from for this long (three times as long before the first jump). */
    val JB_SILENT_MS = 30_000L

    /** The battle heartbeat, every 5 s while a battle is on. */
    private val jbTicker by lazy { JumpBattleTicker(this) }

    /** Shows the jump table over the menu; makes the first run when there is none. */
    fun showJumpTable() {
        val v = jumpView ?: JumpView(this, JumpHostAdapter(this)).also { jumpView = it; root.addView(it) }
        if (jump == null) jumpRestart()
        popMenuTo(v)
    }

    /** The menu of the jump table (the back button's popup). */
    fun openJumpMenu() {
        menuSfx("enter")
        menu.visibility = View.VISIBLE
        // Over the jump board, which was added after the menu.
        menu.bringToFront()
        menu.requestFocus()
        val items = ArrayList<ActionItem>()
        items.add(ActionItem("回到跳一跳", jumpStatusLine(), 'H', action = MenuAction(27, this)))
        items.add(ActionItem("现在的情况", "", 'Q', action = MenuAction(28, this)))
        items.add(ActionItem("跳一跳怎么玩", "", 'W', action = MenuAction(24, this)))
        if (inSrvRoom) {
            // Only the room owner starts another battle, and only once the final board is out.
            if (jbHost && jumpBattle?.finalized != false) items.add(ActionItem("再来一局", "房间里的人一起跳", 'Z', action = MenuAction(29, this)))
            items.add(ActionItem("退出跳一跳，回房间", "", 'F', action = MenuAction(25, this)))
        } else items.add(ActionItem("退出跳一跳", "", 'T', action = MenuAction(26, this)))
        menu.pushPopup("跳一跳", items)
    }

    /** A new run on the table: the run is made on first use and reset after that. */
    fun jumpRestart() {
        (jump ?: JumpGame(System.nanoTime()).also { jump = it }).reset()
        GameLog.flow("跳一跳 | 新的一局")
    }

    /** A run ended (the view's jumpOver): the local records and the points. */
    fun jumpFinished(score: Int, jumped: Int, bestCombo: Int) {
        AppSettings.setJumpRuns(AppSettings.getJumpRuns() + 1)
        if (score > AppSettings.getBestJump()) AppSettings.setBestJump(score)
        GameLog.flow("跳一跳 | 第 ${AppSettings.getJumpRuns()} 局结束：$score 分，跳过 $jumped 个，最高连击 $bestCombo，最高纪录 ${AppSettings.getBestJump()}")
        PendingPoints.submitRecord("jump", score, "跳过 $jumped 个，最高连击 $bestCombo" + if (jumpBattle != null) "，对战" else "",
            jumpBest = AppSettings.getBestJump(), facts = "$score")
    }

    /** Leaves the table; a battle is told that this player stops here. */
    fun leaveJumpTable() {
        val b = jumpBattle
        val me = b?.me()
        if (b != null && me != null && !b.finalized && !me.done) {
            if (jbHost) {
                b.finish(b.myPid, abandoned = true)
                pushJumpTable()
                askFinalJumpBattle()
            } else {
                b.put(b.myPid, me.score, me.jumped, me.combo, done = true, abandoned = true)
                sendJumpScore(me.score, me.jumped, me.combo, first = true)
            }
        }
        handler.removeCallbacks(jbTicker)
        jumpBattle = null
        jbHost = false
        if (inSrvRoom) { netGame = false; srvRoom?.playing = false }
        jump?.abort()
        jumpView?.visibility = View.GONE
        GameLog.flow("跳一跳 | 离开")
    }

    /** The final board's double tap: leave the table and go back to the room. */
    fun jumpLeaveToRoom() {
        leaveJumpTable()
        speak("回到房间。")
        handler.postDelayed(LayoutRunnable(4, this), 700)
    }

    fun jumpSfx(name: String, rate: Float = 1f) {
        speaker.playSound(name, 1f, rate)
    }

    /** One line on the run: score, jumps, the battle rank, the best. */
    fun jumpStatusLine(): String {
        val g = jump ?: return "跳一跳还没开局。"
        val b = jumpBattle
        return "${g.score} 分，跳过 ${g.jumped} 个" +
            (if (b != null) "，对战第 ${b.myRank()} 名，共 ${b.size()} 人，${b.doneCount()} 人打完" else "") +
            "。最高纪录 ${AppSettings.getBestJump()} 分。"
    }

    /** The people seated in [room], one row each (pid, seat, name). */
    fun jumpRosterOf(room: ServerRoom): List<JBRow> = room.seats.withIndex()
        .filter { it.value.status == PlayerKind.HUMAN && it.value.playerId.isNotBlank() }
        .map { JBRow(it.value.playerId, it.index, it.value.nickname.ifBlank { "${it.index + 1} 号位" }) }

    /** The 对战排名 page: one line a player, best first. */
    fun jumpBattleRankText(b: JumpBattle): List<String> {
        val out = ArrayList<String>()
        out.add("共 ${b.size()} 人，${b.doneCount()} 人打完" + if (b.finalized) "，已经结算。" else "，还在跳。")
        b.rank().forEachIndexed { i, r -> out.add("第 ${i + 1} 名，${r.name}，${r.score} 分${r.stateWord()}。${r.detail()}。") }
        if (b.myRank() > 0) out.add("你是第 ${b.myRank()} 名。")
        return out
    }

    /** Starts a battle of [rows]; the room owner also tells the room (JB_START). */
    fun startJumpBattle(rows: List<JBRow>) {
        handler.removeCallbacks(jbTicker)
        jumpBattle = null
        jbHost = !inSrvRoom || amRoomBoss()
        if (jbHost && inSrvRoom) ApiClient.sendMessage(NetMessage("JB_START", mapOf("rows" to JbCodec.encodeRows(rows))))
        GameLog.flow("跳一跳对战 | 开局 ${rows.size} 人" + if (jbHost) "（我是房主）" else "")
        val me = AppSettings.getOrCreatePlayerId()
        // The battle module comes from the game class loader, off the main thread.
        Thread {
            try {
                val b = JumpBattle(me)
                b.init(rows, System.currentTimeMillis())
                handler.post(MultiTaskRunnable(11, this, b))
            } catch (e: Throwable) {
                GameLog.error("跳一跳对战 | 开不了局（${GameLoader.describeThrowable(e)}）")
            }
        }.start()
    }

    /** The battle is ready (onJumpBattle): the countdown runs and the heartbeat starts. */
    fun beginJumpBattle(b: JumpBattle) {
        jumpBattle = b
        jbLastRecv = System.currentTimeMillis()
        b.syncPrev()
        jumpView?.beginBattle(3000)
        hostAnnounce(listOf(TextPayload("跳一跳对战，${b.size()} 个人，三秒后开始。")), true)
        if (jbHost) pushJumpTable()
        handler.removeCallbacks(jbTicker)
        handler.postDelayed(jbTicker, 5_000)
    }

    /** The view's progress report (each landing; [finalized] on the fall). */
    fun jumpBattleReport(score: Int, jumped: Int, combo: Int, finalized: Boolean) {
        val b = jumpBattle ?: return
        b.setMine(score, jumped, combo, finalized)
        if (jbHost) {
            b.saw(b.myPid, System.currentTimeMillis())
            sayJumpEvents(b.detect())
            pushJumpTable()
            if (finalized) askFinalJumpBattle()
        } else sendJumpScore(score, jumped, combo, first = true)
    }

    /** The host sends the whole table to the room (JB_TABLE); [fin] 1 once the battle is settled. */
    fun pushJumpTable() {
        val b = jumpBattle ?: return
        if (!jbHost || !inSrvRoom) return
        ApiClient.sendMessage(NetMessage("JB_TABLE", mapOf("rows" to b.encodeAll(), "fin" to if (b.finalized) "1" else "0")))
    }

    /**
     * A guest's own row up to the host (JB_SCORE). [first] marks a fresh result (a landing, the fall, leaving);
     * false is the heartbeat's repeat.
     */
    fun sendJumpScore(score: Int, jumped: Int, combo: Int, first: Boolean) {
        val b = jumpBattle ?: return
        val me = b.me()
        ApiClient.sendMessage(NetMessage("JB_SCORE", mapOf(
            "pid" to b.myPid, "score" to "$score", "jumped" to "$jumped", "combo" to "$combo",
            "done" to if (me?.done == true) "1" else "0", "ab" to if (me?.abandoned == true) "1" else "0",
            "first" to if (first) "1" else "0")))
    }

    /** A jump battle message from the room; true when it was one. */
    fun onJumpNet(m: NetMessage): Boolean {
        when (m.type) {
            "JB_START" -> {
                if (jbHost && jumpBattle != null) return true
                val rows = JbCodec.decodeRows(m.getString("rows", ""))
                if (rows.none { it.pid == AppSettings.getOrCreatePlayerId() }) return true
                menu.visibility = View.GONE
                showJumpTable()
                jumpView?.reset()
                jumpRestart()
                startJumpBattle(rows)
            }
            "JB_TABLE" -> {
                val b = jumpBattle ?: return true
                if (jbHost) return true
                jbLastRecv = System.currentTimeMillis()
                sayJumpEvents(b.applyTable(JbCodec.decodeRows(m.getString("rows", ""))))
                if (m.isFlagSet("fin") && !b.finalized) finishJumpBattle()
                jumpView?.invalidate()
            }
            "JB_SCORE" -> {
                val b = jumpBattle ?: return true
                if (!jbHost) return true
                val pid = m.getString("pid", "")
                b.saw(pid, System.currentTimeMillis())
                b.put(pid, m.getIntOr(0, "score"), m.getIntOr(0, "jumped"), m.getIntOr(0, "combo"), m.isFlagSet("done"), m.isFlagSet("ab"))
                sayJumpEvents(b.detect())
                if (m.isFlagSet("first")) pushJumpTable()
                if (m.isFlagSet("done")) askFinalJumpBattle()
            }
            else -> return false
        }
        return true
    }

    /** Overtakes, said after the line in progress. */
    private fun sayJumpEvents(evs: List<JBEv>) {
        for (e in evs) when (e) {
            is JBEv.Overtaken -> hostAnnounce(listOf(TextPayload("${e.name}超过你了，你要加油哟。")), false)
            is JBEv.Overtook -> hostAnnounce(listOf(TextPayload("你超过了${e.name}。")), false)
        }
    }

    /** The host settles the battle once every player is done. */
    fun askFinalJumpBattle() {
        val b = jumpBattle ?: return
        if (jbHost && !b.finalized && b.allDone()) finishJumpBattle()
    }

    /** Settles the battle; [aborted] closes the players still jumping as unfinished. The board comes up shortly after. */
    fun finishJumpBattle(aborted: Boolean = false) {
        val b = jumpBattle ?: return
        if (b.finalized) return
        if (aborted) b.finishRemaining()
        b.markFinalized()
        handler.removeCallbacks(jbTicker)
        GameLog.flow("跳一跳对战 | 结算：" + b.rank().joinToString("，") { "${it.name} ${it.score}" })
        pushJumpTable()
        handler.postDelayed(LayoutRunnable(7, this), 800)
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
    fun doCheckUpdate(after: (UpdateInfo) -> Any?) {
        menuSfx("enter")
        speak("正在问服务器有没有新版本。")
        Thread(UpdateCheckTask(updateChannel, MainActivityCallback3(0, this) { (it as UpdateInfo?)?.let(after) }), "update-check").apply { isDaemon = true }.start()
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

    /** A check result [u] came back (Callback2): a newer version brings up its page (kept for later during a hand), else 软件设置 is redrawn. */
    fun rebuildUpdateItems(u: UpdateInfo) {
        if (u.hasUpdate && u.isAboveBaseCode && !isFinishing && !isDestroyed) {
            if (running) pendingUpdate = u else showUpdateFound(u)
        } else if (menu.isShowingTitle("软件设置")) menu.updatePage("软件设置", settingsItems(), false)
    }

    /**
     * A row of the permissions page was tapped: an allowed one is only told; otherwise the system asks for it,
     * or its settings page opens (the accessibility service, all-files access, installing packages).
     */
    fun onPermTap(cmd: MenuCommand) {
        if (cmd.state() == PermissionState.ON) {
            menuSfx("position")
            speak("${cmd.label}已经开了。")
            return
        }
        menuSfx("enter")
        GameLog.log("权限 | 去开：${cmd.label}")
        when (cmd.kind) {
            0 -> {
                runCatching { startActivity(android.content.Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)) }
                speak("在打开的页面里找到听见畅玩，把它打开，然后回来。")
            }
            1 -> AudioCompat.requestAudioPermissions(this, arrayOf(android.Manifest.permission.BLUETOOTH_CONNECT))
            2 -> AudioCompat.requestAudioPermissions(this, arrayOf(android.Manifest.permission.RECORD_AUDIO))
            3 -> {
                if (android.os.Build.VERSION.SDK_INT >= 33) askNotifyPermission()
                else {
                    runCatching {
                        startActivity(android.content.Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName))
                    }
                    speak("在打开的页面里把通知打开，然后回来。")
                }
            }
            4 -> {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    val opened = ApkInstallHelper.openAllFilesAccessSettings(this)
                    speak(if (opened) "请在打开的页面里给本软件打开所有文件访问权限，然后回来。"
                        else "这台手机需要手动在设置里给本软件打开所有文件访问权限。")
                } else AudioCompat.requestAudioPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
            else -> {
                openUnknownSourcesSettings(this)
                speak("在打开的页面里允许听见畅玩安装应用，然后回来。")
            }
        }
    }

    // end update

    /** The room's realtime voice client; created on first use, and the app's voice hooks point at it. */
    val rtc: RtcClient by lazy {
        RtcClient(this).also { client ->
            client.logSink = { Logger.voice(it) }
            client.onError = { msg -> if (msg.isNotEmpty()) speak(msg) }
            client.onMicError = { MainActivityCallback(20, this)(it) }
            client.onNeedCapturePermission = { MainActivityCallback(18, this)(it) }
            client.micCallback = logSpeakingCount
            // The voice link came up (relay or direct) or went: said when it comes up in a room.
            client.onStateChange = { st ->
                MainActivityCallback(19, this)(st != 0)
                if (st != 0 && inSrvRoom) speak("实时语音接通了。")
            }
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

    /** Realtime voice reported a fault ([err], MainActivityCallback 21): logged, and the player hears that the voice link is broken. */
    fun warnVoiceBroken(err: String) {
        Logger.voice("实时语音 | 出问题了：$err")
        speaker.playSound("GiveError")
        Haptics.playError()
        speak("实时语音出问题了，$err")
    }

    /** A recorded voice message is being uploaded; Callback2 (kind 11) clears it when the upload answers, either way. */
    @Volatile var voiceUploading = false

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

    // ---- text input: the input bar, the inline edit over a menu row, the room chat edit, the IME watch ----

    /** The input bar at the bottom of the screen (showInput) while it is open. */
    var inputBar: View? = null
    private var inputEdit: android.widget.EditText? = null
    private var inputDone: ((String) -> Unit)? = null
    private var inputKey: String? = null

    /** The room chat edit, over the room screen's input box or the table's; open while [roomTyping]. */
    var roomEdit: android.widget.EditText? = null
    var roomTyping = false
    private var roomEditOnTable = false

    /** The inline edit over the focused menu row (startInlineEdit) and its 确定 button. */
    private var inlineBox: android.widget.LinearLayout? = null
    private var inlineEdit: android.widget.EditText? = null
    private var inlineSend: View? = null
    private var inlineDone: ((String?) -> Unit)? = null
    private var inlineKey: String? = null

    /** A text entry waiting for the keyboard overlay (reader mode): title, hint, key, and where the text goes. */
    private var padEntry: Triple<String, String, String>? = null
    private var padDone: ((String?) -> Unit)? = null

    /** The IME watch: root's global layout listeners (LayoutListener 0 and 1) and what they last saw. */
    private var imeWatch: android.view.ViewTreeObserver.OnGlobalLayoutListener? = null
    private var imeFollow: android.view.ViewTreeObserver.OnGlobalLayoutListener? = null
    var imeShown = false
    private var imeRootHeight = 0

    /** True while an inline edit is open over a menu row. */
    fun inlineTyping(): Boolean = inlineEdit != null

    /** With the app's own reader on (and no system screen reader), text is typed on the keyboard overlay. */
    private fun readerTyping(): Boolean = !AppSettings.isReaderOff() && !AccessibilityHelper.isAccessibilityActive(root)

    private fun inputMethods() = getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager

    fun showIme(edit: android.widget.EditText) {
        edit.requestFocus()
        inputMethods().showSoftInput(edit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideIme(edit: View?) {
        inputMethods().hideSoftInputFromWindow((edit ?: root).windowToken, 0)
        edit?.clearFocus()
    }

    /** A one-line edit filled with [text], the cursor at its end. */
    private fun newEdit(title: String, hint: String, text: String, action: Int): android.widget.EditText {
        val edit = android.widget.EditText(this)
        edit.setSingleLine(true)
        edit.hint = hint
        edit.contentDescription = title
        edit.imeOptions = action
        edit.setText(text)
        edit.setSelection(text.length)
        edit.setBackgroundColor(if (ThemeConfig.isDark()) 0xFF1B2129.toInt() else 0xFFFFFFFF.toInt())
        edit.setTextColor(if (ThemeConfig.isDark()) 0xFFE8EDF2.toInt() else 0xFF1B2129.toInt())
        return edit
    }

    /** Layout params that put a view over [rect] (in [over]'s coordinates), or along the bottom without one. */
    private fun placeOver(rect: android.graphics.RectF?, over: View): FrameLayout.LayoutParams {
        if (rect == null || rect.width() <= 0f) {
            return FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM)
        }
        val at = IntArray(2)
        val base = IntArray(2)
        over.getLocationInWindow(at)
        root.getLocationInWindow(base)
        val lp = FrameLayout.LayoutParams(rect.width().toInt(), rect.height().toInt().coerceAtLeast((44 * resources.displayMetrics.density).toInt()))
        lp.gravity = android.view.Gravity.TOP or android.view.Gravity.START
        lp.leftMargin = at[0] - base[0] + rect.left.toInt()
        lp.topMargin = at[1] - base[1] + rect.top.toInt()
        return lp
    }

    /**
     * Opens the input bar at the bottom: [title] is spoken and [value] (or the draft kept under the title) is filled
     * in; 发送 or Enter hands the text to [onDone], 取消 closes it and keeps the draft. In reader mode the keyboard
     * overlay takes the text instead.
     */
    fun showInput(title: String, hint: String, value: String, onDone: (String) -> Unit) {
        closeTyping()
        val key = TextPrefs.scopedTitle(title)
        val draft = TextPrefs.getOrDefault(key, value)
        if (readerTyping()) {
            padEntry = Triple(title, hint, key)
            padDone = { text -> if (text != null) onDone(text) }
            if (draft.isNotEmpty()) TextPrefs.put(key, draft)
            handler.post(LayoutRunnable(10, this))
            return
        }
        val edit = newEdit(title, hint, draft, android.view.inputmethod.EditorInfo.IME_ACTION_SEND)
        val submit = ResultHandler3(0, this)
        edit.addTextChangedListener(TypedTextWatcher(kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = draft }, key, this, true))
        edit.setOnEditorActionListener(EditorActionHandler(3, submit))
        edit.setOnTouchListener(TouchListener(this, ActivityTextAction(this, title, 9), 0))
        val send = android.widget.Button(this)
        send.text = "发送"
        send.setOnClickListener(ClickHandler({ Haptics.playConfirm() }, this, submit))
        val cancel = android.widget.Button(this)
        cancel.text = "取消"
        cancel.setOnClickListener(ClickHandler3(1, InputHandler(Callback2(12, this))))
        val bar = android.widget.LinearLayout(this)
        bar.orientation = android.widget.LinearLayout.HORIZONTAL
        bar.setBackgroundColor(if (ThemeConfig.isDark()) 0xFF12161C.toInt() else 0xFFF3F6FA.toInt())
        bar.addView(edit, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(send)
        bar.addView(cancel)
        root.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM))
        inputBar = bar
        inputEdit = edit
        inputDone = onDone
        inputKey = key
        startImeWatch()
        menuSfx("enter")
        speak(title + "。" + if (draft.isBlank()) hint else "现在写着：$draft")
        handler.post(LayoutRunnable(13, this))
    }

    /**
     * Closes the input bar: [send] true hands the typed text on (and drops the draft), false is 取消 (the draft
     * stays), null closes it quietly (the keyboard went away, or another entry opened).
     */
    fun finishInputBar(send: Boolean?) {
        val bar = inputBar ?: return
        val edit = inputEdit
        val text = edit?.text?.toString().orEmpty().trim()
        val done = inputDone
        val key = inputKey
        inputBar = null
        inputEdit = null
        inputDone = null
        inputKey = null
        stopImeWatch()
        hideIme(edit)
        root.removeView(bar)
        refreshAfterTyping()
        when (send) {
            true -> {
                if (key != null) TextPrefs.clear(key)
                done?.invoke(text)
            }
            false -> {
                menuSfx("back")
                speak("不写了，写的字先留着。")
            }
            null -> {}
        }
    }

    /**
     * Opens an edit over the focused menu row: [title] and [hint] are spoken, [value] (or the kept draft) is filled
     * in, [lines] is how many lines it takes; Enter or 确定 hands the text to [onDone], closing it without saving
     * hands it null. In reader mode the keyboard overlay takes the text instead.
     */
    fun startInlineEdit(title: String, hint: String, value: String, lines: Int, onDone: (String?) -> Unit) {
        closeTyping()
        val key = TextPrefs.scopedTitle(title)
        val draft = TextPrefs.getOrDefault(key, value)
        if (readerTyping()) {
            padEntry = Triple(title, hint, key)
            padDone = onDone
            if (draft.isNotEmpty()) TextPrefs.put(key, draft)
            handler.post(LayoutRunnable(10, this))
            return
        }
        val edit = newEdit(title, hint, draft, android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        if (lines > 1) {
            edit.setSingleLine(false)
            edit.maxLines = lines
        }
        val sendShown = kotlin.jvm.internal.Ref.BooleanRef().apply { element = true }
        edit.addTextChangedListener(InlineEditWatcher(kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = draft }, key, this, true, sendShown))
        edit.setOnEditorActionListener(EditorActionHandler(2, this))
        edit.setOnTouchListener(TouchListener(this, ActivityTextAction(this, title, 9), 0))
        val box = android.widget.LinearLayout(this)
        box.orientation = android.widget.LinearLayout.HORIZONTAL
        box.addView(edit, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1f))
        root.addView(box, placeOver(menu.getItemRect(menu.currentPage.index), menu))
        inlineBox = box
        inlineEdit = edit
        inlineDone = onDone
        inlineKey = key
        addInlineSendButton()
        `startInlineEdit$syncSend`(this, sendShown)
        menu.inlineSendHidden = true
        startImeWatch()
        menuSfx("enter")
        speak(title + "，" + hint + "。" + if (draft.isBlank()) "" else "现在写着：$draft")
        handler.post(LayoutRunnable(13, this))
    }

    /** The inline edit's 确定 button: a click commits (ClickHandler3 0), a touch says what it is (TouchListener 2). */
    fun addInlineSendButton() {
        val box = inlineBox ?: return
        val send = android.widget.Button(this)
        send.text = "确定"
        send.setOnClickListener(ClickHandler3(0, this))
        send.setOnTouchListener(TouchListener(this, "确定按钮，点一下保存。", 2))
        box.addView(send)
        inlineSend = send
    }

    /** Closes the inline edit: [save] hands the text to its callback (and drops the draft), else the callback gets null. */
    fun commitInlineEdit(save: Boolean) {
        val edit = inlineEdit ?: return
        val text = edit.text.toString().trim()
        val done = inlineDone
        val key = inlineKey
        inlineEdit = null
        inlineSend = null
        inlineDone = null
        inlineKey = null
        stopImeWatch()
        hideIme(edit)
        inlineBox?.let { root.removeView(it) }
        inlineBox = null
        menu.inlineSendHidden = false
        refreshAfterTyping()
        if (save) {
            if (key != null) TextPrefs.clear(key)
            menuSfx("enter")
            done?.invoke(text)
        } else done?.invoke(null)
    }

    /** Starts typing into the room chat: an edit over the room screen's input box, with the draft. */
    fun startRoomTyping() {
        if (roomTyping && !roomEditOnTable) {
            roomEdit?.let { showIme(it) }
            return
        }
        closeTyping()
        openRoomEdit(roomPanel.bottomItems.getOrNull(0), roomPanel, false)
        ActivityTextAction(this, roomEdit?.text?.toString().orEmpty(), 10).invoke()
    }

    /** The table's chat input box: the room chat edit over it (the table says 正在输入 itself). */
    fun placeTableChatEdit() {
        if (roomTyping && roomEditOnTable) {
            roomEdit?.let { showIme(it) }
            return
        }
        closeTyping()
        openRoomEdit(table.inputRect(), table, true)
    }

    private fun openRoomEdit(rect: android.graphics.RectF?, over: View, onTable: Boolean) {
        val key = TextPrefs.scopedTitle(TextPrefs.instance, "发给房间")
        val draft = if (!onTable && ::roomPanel.isInitialized && roomPanel.draft.isNotEmpty()) roomPanel.draft else TextPrefs.get(key)
        val edit = newEdit("发给房间", "说点什么……", draft, android.view.inputmethod.EditorInfo.IME_ACTION_SEND)
        val last = kotlin.jvm.internal.Ref.ObjectRef<String>().apply { element = draft }
        // Room chat is not read back while typing (announce false): the room's own lines keep talking.
        if (onTable) {
            edit.addTextChangedListener(InputTextWatcher(this, last))
            edit.setOnEditorActionListener(EditorActionHandler(0, this))
        } else {
            edit.addTextChangedListener(TypedTextWatcher(last, key, this, false))
            edit.setOnEditorActionListener(EditorActionHandler(1, this))
        }
        edit.setOnTouchListener(TouchListener(this, edit, 1))
        root.addView(edit, placeOver(rect, over))
        roomEdit = edit
        roomTyping = true
        roomEditOnTable = onTable
        startImeWatch()
        handler.post(ActivityTextRunnable(this, edit, 0))
        handler.postDelayed(ActivityTextRunnable(this, edit, 1), 400)
    }

    /** Closes the room chat edit; what was typed stays as the draft (the room screen shows it with the cursor on 发送). */
    fun stopRoomTyping() {
        val edit = roomEdit
        roomEdit = null
        if (!roomTyping) return
        roomTyping = false
        stopImeWatch()
        hideIme(edit)
        if (edit != null) root.removeView(edit)
        val text = edit?.text?.toString().orEmpty()
        if (::roomPanel.isInitialized) {
            if (roomEditOnTable) roomPanel.draft = text else roomPanel.setDraft(text)
        }
        refreshAfterTyping()
    }

    /** Sends one line of room chat typed in the room edit; the edit stays open for the next (sendChat empties it). */
    private fun sendRoomTyped(text: String): Boolean {
        val line = text.trim()
        if (line.isEmpty()) {
            stopRoomTyping()
            return true
        }
        (if (::roomPanel.isInitialized) roomPanel.controller else GameState(this)).sendChat(line)
        return true
    }

    /** Closes whatever text entry is open, keeping its draft; false when none was. */
    private fun closeTyping(): Boolean {
        when {
            inputBar != null -> finishInputBar(null)
            inlineTyping() -> commitInlineEdit(false)
            roomTyping -> stopRoomTyping()
            else -> return false
        }
        return true
    }

    /** A tap outside the open text entry closes it (the draft stays); false when nothing was open. */
    fun dismissTyping(): Boolean {
        if (!closeTyping()) return false
        menuSfx("back")
        GameLog.flow("输入 | 收起输入框")
        return true
    }

    /**
     * Speaks what one edit changed in a text field: the characters typed, or 删除 and what went. Nothing while the
     * input method is still composing (pinyin is not text yet) or while a system screen reader echoes the typing
     * itself; with [announce] false (room chat) only a tick is felt.
     */
    fun speakTypedDelta(prev: String, now: String, announce: Boolean, composing: Boolean) {
        if (composing || prev == now) return
        if (AccessibilityHelper.isAccessibilityActive(root)) return
        if (!announce) {
            Haptics.playFocus()
            return
        }
        val head = prev.commonPrefixWith(now).length
        val tail = prev.substring(head).commonSuffixWith(now.substring(head)).length
        val removed = prev.substring(head, prev.length - tail)
        val added = now.substring(head, now.length - tail)
        speak(when {
            added.isEmpty() -> "删除 $removed"
            added.isBlank() -> "空格"
            else -> added
        })
    }

    /** Starts the IME watch on root: LayoutListener 0 sees the soft keyboard come and go, 1 keeps the edit in place. */
    fun startImeWatch() {
        stopImeWatch()
        imeShown = false
        imeRootHeight = root.rootView.height
        val watch = LayoutListener(0, this)
        val follow = LayoutListener(1, this)
        root.viewTreeObserver.addOnGlobalLayoutListener(watch)
        root.viewTreeObserver.addOnGlobalLayoutListener(follow)
        imeWatch = watch
        imeFollow = follow
    }

    fun stopImeWatch() {
        val obs = root.viewTreeObserver
        if (obs.isAlive) {
            imeWatch?.let { obs.removeOnGlobalLayoutListener(it) }
            imeFollow?.let { obs.removeOnGlobalLayoutListener(it) }
        }
        imeWatch = null
        imeFollow = null
        imeShown = false
        Ui.imeInset = 0f
    }

    /** The edit being typed into, whichever it is. */
    private fun openEdit(): android.widget.EditText? = inputEdit ?: inlineEdit ?: roomEdit

    /** Test hook (DebugBridge): types [text] into the open edit as the keyboard would; false when none is open. */
    fun debugTypeText(text: String): Boolean {
        val edit = openEdit() ?: return false
        edit.text.insert(edit.selectionEnd.coerceAtLeast(0), text)
        handler.post(ActivityTextRunnable(this, edit, 2))
        return true
    }

    // end input

    companion object {
        /** The realtime link dropped (MainActivityRunnable 0): said in a room, with the link's reason [detail]; the room screen redraws. */
        @JvmStatic
        fun onNetState2(activity: MainActivity, detail: String) {
            if (activity.isFinishing) return
            GameLog.network("联机 | 实时通道断了" + if (detail.isNotEmpty()) "：$detail" else "")
            if (!activity.inSrvRoom) return
            activity.speak("和服务器断开了" + (if (detail.isNotEmpty()) "（$detail）" else "") + "，正在重新连接。")
            if (activity::roomPanel.isInitialized) activity.roomPanel.invalidate()
        }

        /** The realtime link is back (MainActivityRunnable 1): said in a room; the room screen redraws. */
        @JvmStatic
        fun onNetState3(activity: MainActivity, detail: String) {
            if (activity.isFinishing) return
            GameLog.network("联机 | 实时通道连上了" + if (detail.isNotEmpty()) "：$detail" else "")
            if (!activity.inSrvRoom) return
            activity.speak("重新连上服务器了。")
            if (activity::roomPanel.isInitialized) activity.roomPanel.invalidate()
        }

        /** A worker's spoken line on the main thread (MultiTaskRunnable 12): its cue, then the line. */
        @JvmStatic
        fun onUiNotice(activity: MainActivity, notice: UiNotice) {
            if (activity.isFinishing) return
            if (notice.sfx.isNotEmpty()) activity.menuSfx(notice.sfx)
            activity.speak(notice.text)
        }

        /** A background job's outcome on the main thread (MultiTaskRunnable 13): the ok or error cue, then its line. */
        @JvmStatic
        fun onUiResult(activity: MainActivity, result: UiResult) {
            if (activity.isFinishing) return
            if (result.ok) { activity.menuSfx("ok"); Feedback.playConfirm() } else { activity.menuSfx("error"); Feedback.playError() }
            if (result.text.isNotEmpty()) activity.speak(result.text)
        }

        /** Fresh rows of a page built off the main thread (MultiTaskRunnable 10): shown only while that page is on top. */
        @JvmStatic
        fun onUiUpdate(activity: MainActivity, update: UiUpdate) {
            if (activity.isFinishing || !activity.menu.isShowingTitle(update.title)) return
            activity.menu.updatePage(update.title, update.items, false)
        }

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
            // The server's client configuration (features, hosts, game catalogue, hidden games) and mail settings.
            ApiClient.runAsync(ServerCallLambda.clientConfig, CallbackDispatcher(0, null))
            ApiClient.runAsync(ServerCallLambda.mailStatus, CallbackDispatcher(1, null))
            // A login kept from the last run goes online again (as KeepAlive's self-heal does).
            if (AppSettings.hasApiToken() && AppSettings.isNetAuto()) activity.acctAfterAuth(true, "（上次的登录）")
            // 启动直接回房间: back into the last room (the one the server still has us in, else the saved one).
            if (AppSettings.hasApiToken() && AppSettings.isNetAuto() && AppSettings.autoRoom && AppSettings.sp.getString("lastRoomId", "").orEmpty().isNotBlank())
                ApiClient.runAsync(ServerCallLambda.currentRoom) { r: Result<Any?> -> activity.rejoinLastRoom((r.getOrNull() as? RoomInfo2)?.roomId) }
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

        /** MainActivityTask's steps (ActivityTask2): the same index dispatch as LayoutRunnable, whose 16..21 fit their callers. */
        @JvmStatic fun postedTask0(activity: MainActivity) = LayoutRunnable(0, activity).run()
        @JvmStatic fun postedTask1(activity: MainActivity) = LayoutRunnable(1, activity).run()
        @JvmStatic fun postedTask2(activity: MainActivity) = LayoutRunnable(2, activity).run()
        @JvmStatic fun postedTask3(activity: MainActivity) = LayoutRunnable(3, activity).run()
        @JvmStatic fun postedTask4(activity: MainActivity) = LayoutRunnable(4, activity).run()
        @JvmStatic fun postedTask5(activity: MainActivity) = LayoutRunnable(5, activity).run()
        @JvmStatic fun postedTask6(activity: MainActivity) = LayoutRunnable(6, activity).run()
        @JvmStatic fun postedTask7(activity: MainActivity) = LayoutRunnable(7, activity).run()
        @JvmStatic fun postedTask8(activity: MainActivity) = LayoutRunnable(8, activity).run()
        @JvmStatic fun postedTask9(activity: MainActivity) = LayoutRunnable(9, activity).run()
        @JvmStatic fun postedTask10(activity: MainActivity) = LayoutRunnable(10, activity).run()
        @JvmStatic fun postedTask11(activity: MainActivity) = LayoutRunnable(11, activity).run()
        @JvmStatic fun postedTask12(activity: MainActivity) = LayoutRunnable(12, activity).run()
        @JvmStatic fun postedTask13(activity: MainActivity) = LayoutRunnable(13, activity).run()
        @JvmStatic fun postedTask14(activity: MainActivity) = LayoutRunnable(14, activity).run()
        @JvmStatic fun postedTask15(activity: MainActivity) = LayoutRunnable(15, activity).run()
        @JvmStatic fun postedTask18(activity: MainActivity) = LayoutRunnable(18, activity).run()
        @JvmStatic fun postedTask19(activity: MainActivity) = LayoutRunnable(19, activity).run()
        @JvmStatic fun postedTask20(activity: MainActivity) = LayoutRunnable(20, activity).run()
        @JvmStatic fun postedTask21(activity: MainActivity) = LayoutRunnable(21, activity).run()
        @JvmStatic fun postedTask22(activity: MainActivity) = LayoutRunnable(22, activity).run()
        @JvmStatic fun postedTask23(activity: MainActivity) = LayoutRunnable(23, activity).run()
        @JvmStatic fun postedTask24(activity: MainActivity) = LayoutRunnable(24, activity).run()
        @JvmStatic fun postedTask25(activity: MainActivity) = LayoutRunnable(25, activity).run()
        @JvmStatic fun postedTask26(activity: MainActivity) = LayoutRunnable(26, activity).run()
        @JvmStatic fun postedTask27(activity: MainActivity) = LayoutRunnable(27, activity).run()
        @JvmStatic fun postedTask28(activity: MainActivity) = LayoutRunnable(28, activity).run()

        @JvmStatic fun postedTask29(activity: MainActivity) = LayoutRunnable(29, activity).run()

        // end static menus

        /** Request code of the background picture picker; + 0 app skin, + 1 room background. */
        const val REQ_PICK_BG = 7310

        // end static settings

        /** Request code of the avatar picker. */
        const val REQ_PICK_AVATAR = 7301

        /** How far (dp) the finger slides up on the talk button to cancel. */
        const val TALK_CANCEL_PX = 60f

        // end static social

        /** LayoutRunnable 1: the posted start of the host's round. */
        @JvmStatic
        fun startHostGame2(activity: MainActivity) {
            if (activity.inSrvRoom) activity.startHostGame()
        }

        /** Worker body of downloadRoomBg: into a ".dl" file, renamed when at least 512 bytes came; then downloadRoomBgDone on the main thread. */
        @JvmStatic
        fun downloadRoomBg2(file: java.io.File, roomId: String, id: String, activity: MainActivity) {
            file.parentFile?.mkdirs()
            val tmp = java.io.File(file.parentFile, file.name + ".dl")
            val ok = try {
                ApiClient.downloadRoomBg(roomId, tmp, id) && tmp.length() >= 512 && tmp.renameTo(file)
            } catch (t: Throwable) {
                GameLog.error("房间背景 | 下载 $id 失败：${ErrorText.describe(t)}")
                false
            }
            if (!ok) tmp.delete()
            activity.handler.post(TtsRunnable(ok, roomId, id, activity, 0))
        }

        /** A background picture came (or failed): the room screen shows it if still in that room. */
        @JvmStatic
        fun downloadRoomBgDone(activity: MainActivity, roomId: String, id: String, ok: Boolean) {
            GameLog.flow("房间背景 | $roomId 的 $id " + if (ok) "下好了" else "没下成")
            if (!ok || roomId != activity.srvRoomId) return
            if (activity.roomBgLib?.current == id) { activity.showRoomBgPicture(roomId, id); ThemeConfig.setRoomBackground("image") }
            if (activity::roomPanel.isInitialized) activity.roomPanel.invalidate()
            activity.refreshRoomBgPage()
        }

        /** Enters the joined room [roomId] and shows the room screen (HotUpdateTask kind 1). */
        @JvmStatic
        fun showRoomPanel2(activity: MainActivity, roomId: String, created: Boolean) = activity.enterSrvRoom(roomId, created)

        /** DispatchRunnable 7: the posted room re-entry (resume the round or show the room). */
        @JvmStatic
        fun enterSrvRoom2(action: RoomReenterAction) = action()

        /** LayoutRunnable 6: in a room, asks once to lift the battery limit so the link survives the screen going off. */
        @JvmStatic
        fun askBatteryForRoom2(activity: MainActivity) {
            if (activity.batteryAsked || !activity.inSrvRoom) return
            val pm = activity.getSystemService(android.os.PowerManager::class.java) ?: return
            if (pm.isIgnoringBatteryOptimizations(activity.packageName)) return
            MainActionCallback(activity, false, 2).invoke()
        }

        /** SpeakTask 0: reads a room voice line of [from] ([index] in its batch); [interrupt] cuts what is being said. */
        @JvmStatic
        fun announceRoomVoice(text: String, activity: MainActivity, index: Int, interrupt: Boolean, from: ChatMessage, rate: Float) {
            val who = from.nick.ifBlank { "编号 ${from.uid}" }
            GameLog.flow("房间语音 | 读 $who 的第 ${index + 1} 条（语速 $rate）")
            if (interrupt || index == 0) activity.speak("$who：$text") else activity.speaker.enqueueBroadcast(listOf(TextPayload("$who：$text")), false)
        }

        // end static rooms

        /** Thread factory for music file reads and writes (NamedThreadFactory kind 3): a named daemon thread. */
        @JvmStatic
        fun createMusicIoThread(runnable: Runnable?): Thread = Thread(runnable, "ddz-music-io").apply { isDaemon = true }

        /** Request code of the audio file picker of 我的音乐 (onActivityResult hands the uri to onMusicPicked). */
        const val REQ_PICK_MUSIC = 7320

        /** Request code of the audio-files permission asked by 本机音乐. */
        const val REQ_AUDIO_PERM = 7321

        /** LayoutRunnable 3 (on a worker thread): reads the phone's music from MediaStore, then shows it on 本机音乐. */
        @JvmStatic
        fun scanLocalMusic2(activity: MainActivity) {
            val out = ArrayList<LocalTrack>()
            runCatching {
                val col = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                val proj = arrayOf(android.provider.MediaStore.Audio.Media._ID, android.provider.MediaStore.Audio.Media.TITLE,
                    android.provider.MediaStore.Audio.Media.ARTIST, android.provider.MediaStore.Audio.Media.ALBUM,
                    android.provider.MediaStore.Audio.Media.DURATION, android.provider.MediaStore.Audio.Media.SIZE,
                    android.provider.MediaStore.Audio.Media.DATE_ADDED)
                activity.contentResolver.query(col, proj, android.provider.MediaStore.Audio.Media.IS_MUSIC + " != 0", null,
                    android.provider.MediaStore.Audio.Media.DATE_ADDED + " DESC")?.use { c ->
                    while (c.moveToNext()) {
                        val id = c.getLong(0)
                        // MediaStore says "<unknown>" for a missing artist or album.
                        val text = { i: Int -> c.getString(i)?.takeIf { it != "<unknown>" }.orEmpty() }
                        out.add(LocalTrack(id, android.content.ContentUris.withAppendedId(col, id).toString(), text(1), text(2), text(3),
                            (c.getLong(4) / 1000).toInt(), c.getLong(5), c.getLong(6)))
                    }
                }
            }.onFailure { GameLog.flow("本机音乐 | 读不出来：${it.javaClass.simpleName} ${it.message}") }
            GameLog.flow("本机音乐 | 找到 ${out.size} 首")
            activity.handler.post {
                val first = !activity.localScanned
                activity.localTracks = out
                activity.localSel.retainAll(out.map { it.id }.toSet())
                activity.localScanned = true
                if (activity.menu.isShowingTitle(activity.localTitle())) {
                    activity.menu.updatePage(activity.localTitle(), activity.localMusicItems(), false)
                    if (first) activity.speak(if (out.isEmpty()) "手机里没找到音乐。" else "找到 ${out.size} 首，双击选上要导入的。")
                }
            }
        }

        /** BackgroundTask2 1 (on a worker thread): reads the local track of [job] and uploads it as room music [name]
         *  (POST /api/rooms/bgm/upload); ImportHandler 2 takes the result on the main thread. */
        @JvmStatic
        fun finishLocalUpload(job: UploadJob, args: UploadArgs, name: String, activity: MainActivity) {
            val r = runCatching {
                val bytes = activity.contentResolver.openInputStream(android.net.Uri.parse(job.track.uri))?.use { it.readBytes() }
                    ?: throw ApiException(0, "这首读不出来", "EMPTY")
                UploadCall(name, args.seconds, args.contentType, bytes, args.mode)()
            }
            activity.handler.post { ImportHandler(activity, job.track, 2)(r) }
        }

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
            val online = activity.netGame && activity.inSrvRoom
            val note = (if (online) "房间" else "单机") + "$role，底分${g.baseScore}，${g.multiplier}倍" + if (g.spring) "，春天" else ""
            // The local score log that 我的积分 reads (GameLoader.parseEntries): newest first, the last 50 hands.
            AppSettings.sp.edit().putString("scoreLog", (listOf("${shortTimeFormat.format(java.util.Date())}\t${if (four) "四人" else "三人"}\t${g.finalScore}\t${AppSettings.getTotalScore() + g.finalScore}\t$note") +
                AppSettings.getScoreLog().lines().filter { it.isNotBlank() }).take(50).joinToString("\n")).apply()
            PendingPoints.submitRecord(game, g.finalScore, note,
                // PointsRequest reads the facts as "base,mult,win,lord,seat" (win: this player won).
                ddzWin = won, ddzLose = !won, facts = "${g.baseScore},${g.multiplier},${if (won) 1 else 0},${g.landlord},${g.humanIndex}")
            activity.hostAnnounce(listOf(TextPayload(line)), false)
            activity.menu.visibility = android.view.View.VISIBLE
            activity.menu.bringToFront()
            activity.menu.requestFocus()
            // A room's hand: back to the room, and for its host the room's next hand.
            activity.menu.pushPopup("本局结束", if (online) listOfNotNull(
                if (activity.netHostSide) ActionItem("再来一局", "房间的下一局", 'Z', action = { postedTask16(activity); activity.startSrvGame() }) else null,
                ActionItem("回到房间", "", 'H', action = { postedTask16(activity) })
            ) else listOf(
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
            if (room == null) {
                AppSettings.sp.edit().putInt("turnTimeout", sec).apply()
                activity.timeoutItemsRedraw()
                activity.speak(msg + "现在${sec}秒。")
                return
            }
            if (sec == room.timeoutSeconds) {
                activity.speaker.playSound("position"); Feedback.playPosition()
                activity.speak("现在就是 $sec 秒。")
                return
            }
            if (!activity.can("switch")) {
                activity.speaker.playSound("GiveError"); Feedback.playError()
                activity.speak(Constants.permissionHint("switch") + "现在房里是 ${room.timeoutSeconds} 秒。")
                return
            }
            activity.speaker.playSound("enter"); Feedback.playConfirm()
            activity.speak(msg + "正在改成 $sec 秒。")
            GameLog.flow("房间 | 出牌超时改成 $sec 秒")
            // Callback2 9 speaks the server's answer and redraws 设置超时 from room.timeoutSeconds.
            room.timeoutSeconds = sec
            ApiClient.saveSettings<String>(null, sec, null, null, Callback2(9, activity))
        }

        /**
         * One line of the room's realtime link on the main thread (LeftSayTask 3): jump battle messages go to the
         * jump battle first; a player's ASKSTART reaches the host, who starts when that player holds "start".
         * [code] is the value the poster stored with the line; the code that posts it is not in the tree.
         */
        @JvmStatic
        fun onNetMsg2(activity: MainActivity, @Suppress("UNUSED_PARAMETER") code: Int, line: String) {
            if (activity.isFinishing) return
            val m = parseLine(line) ?: return
            if (activity.onJumpNet(m)) return
            when (m.type) {
                "RTC" -> activity.rtc.onSignal(m)
                "ASKSTART" -> {
                    val room = activity.srvRoom ?: return
                    if (!activity.srvHost) return
                    val uid = m.getString("uid", "")
                    if (room.grants[uid]?.contains("start") != true) return
                    GameLog.flow("联机 | 编号 $uid 请房主开局")
                    activity.startHostGame()
                }
                // The server's pushes of a friend request (or its acceptance) and of a DM: the social state is read
                // again (badges, the request notice), a social page on screen reloads its friends (as PeriodicTask 1
                // does), and an open chat with the sender reloads. The type names are
                // the stand-in's: the code that read them is not in the tree.
                "FRIEND", "DM" -> {
                    activity.refreshSocial(false)
                    if (DebugPages.isPageMenu(activity.menu)) DebugPages.loadFriends(activity, false, false)
                    if (m.type == "DM" && DebugPages.isChatPage(activity.menu) && DebugPages.chatUid == m.getString("uid", "")) DebugPages.loadChatHistory(activity)
                }
                // A guest whose table is gone asks for it: the host sends the hand's snapshots again.
                "ASKTABLE" -> if (activity.srvHost) activity.netSnap()
                "ROOM", "CHAT", "KICKED", "INVITE" -> activity.onRoomNet(m)
                // The room's music state as the server pushes it (flat fields, the list as JSON text).
                "BGM" -> if (activity.inSrvRoom) { activity.applyBgm(BgmList.parseSavedState(ConfigMap(m.fields))); activity.refreshIfOn("背景音乐") }
                "SNAP", "BID", "LORD", "PLAY", "PASS", "SETTLE", "MOVE", "ENDGAME" -> activity.onHandNet(m)
                "BJ" -> activity.bjOnNet(m)
                else -> GameLog.flow("联机 | 收到 ${m.type}")
            }
        }

        /** The running hand waits (MainActivityRunnable 2): the turn clock stops and [reason] is said. */
        @JvmStatic
        fun onPauseWith(activity: MainActivity, reason: String) {
            if (activity.isFinishing) return
            if (activity.running) activity.clock.pause()
            GameLog.flow("牌局 | 暂停：$reason")
            if (reason.isNotEmpty()) activity.speak(reason)
        }

        /**
         * A posted next step of hand [serial] (ActivityCallTask, DeferredCall2 kind 0): the turn goes on while that hand
         * is still on the table and [seat] still to act. Guessed from the callers, which hold only a serial, a seat and a time.
         */
        @JvmStatic
        fun scheduleNext2(serial: Int, activity: MainActivity, seat: Int, at: Long) {
            if (serial != activity.gen || !activity.running || activity.engine.api.current != seat) return
            activity.nextTurn(serial)
        }

        @JvmStatic
        fun scheduleNext4(serial: Int, activity: MainActivity, seat: Int) = scheduleNext2(serial, activity, seat, 0L)

        /** ActivityFlagRunnable: after hand [serial] the table closes, to the room for a [net] hand, else home (guessed, as postedTask16/17). */
        @JvmStatic
        fun closeTableThenSettle2(activity: MainActivity, serial: Int, net: Boolean) {
            if (serial != activity.gen || activity.running) return
            if (net) postedTask16(activity) else postedTask17(activity)
        }

        /** Leaving the hand (QuitRunnable 2): [now] ends it at once, otherwise a running hand asks first. */
        @JvmStatic
        fun doQuitGame2(now: Boolean, activity: MainActivity) {
            if (activity.isFinishing) return
            if (!now && activity.running) activity.openQuitGameConfirm() else activity.endGameNow()
        }

        // end static game

        /** LayoutRunnable 8: the posted 21 点 step. */
        @JvmStatic fun runScheduledBjStep(activity: MainActivity) = activity.runBjStep()

        /** LayoutRunnable 4: after leaving the jump table, the room (or home without one). */
        @JvmStatic fun jumpLeaveToRoom2(activity: MainActivity) {
            if (activity.inSrvRoom) activity.showRoom() else activity.showHome()
        }

        /** LayoutRunnable 7: the final board of a settled battle. */
        @JvmStatic fun finishJumpBattle2(activity: MainActivity) {
            val b = activity.jumpBattle ?: return
            activity.jumpView?.setPanel(JumpPanel.FINAL)
            activity.jumpSfx("enter")
            activity.hostAnnounce(listOf(
                TextPayload("对战结束，共 ${b.size()} 人。" + (b.rank().firstOrNull()?.let { "第一名${it.name}，${it.score} 分。" } ?: "")),
                TextPayload("你第 ${b.myRank()} 名，${b.me()?.score ?: 0} 分。轻点听完整排名，双击回房间。")
            ), true)
        }

        /** MultiTaskRunnable 11: the battle built off the main thread. */
        @JvmStatic fun onJumpBattle(activity: MainActivity, b: JumpBattle) = activity.beginJumpBattle(b)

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

        /** The startup update check's answer [info] on the main thread (MultiTaskRunnable 8): offered now, or kept while a hand runs. */
        @JvmStatic
        fun onUpdateInfo(activity: MainActivity, info: UpdateInfo) {
            if (activity.isFinishing || activity.isDestroyed || !info.hasUpdate || !info.isAboveBaseCode) return
            if (activity.running) {
                activity.pendingUpdate = info
                GameLog.update("检查更新 | 有新版本 ${info.latest}，正在牌局里，先攒着，回大厅再说")
            } else activity.showUpdateFound(info)
        }

        /** The update package [file] is downloaded and checked (MultiTaskRunnable 9): said, then handed to the system installer. */
        @JvmStatic
        fun onFileReady(file: java.io.File, activity: MainActivity) {
            activity.dlRunning = false
            activity.dlPct = 100
            activity.updatePct = 100
            if (!activity.isFinishing) activity.speak("更新包下好了，正在交给系统安装。系统问的时候点安装。")
            val app = activity.applicationContext
            Thread({ UpdateInstaller.install(app, file) }, "update-install").apply { isDaemon = true }.start()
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

        /** True for the keys that send or finish an edit: the IME's 发送/完成/前往, or Enter pressed down. */
        private fun isSendKey(actionId: Int, event: android.view.KeyEvent?): Boolean =
            // TextView tells Enter's release too: only the press counts, or a line would go twice.
            event?.action != android.view.KeyEvent.ACTION_UP && (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEND ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO ||
                (event != null && event.keyCode == android.view.KeyEvent.KEYCODE_ENTER && event.action == android.view.KeyEvent.ACTION_DOWN))

        /** The input bar's 取消 button (ClickHandler3 1): the close handler gets false. */
        @JvmStatic
        fun showInput(action: InputHandler, view: View) {
            action.invoke(false)
        }

        /** The input bar's 发送 button (ClickHandler): [action] first, then [cb] gets the typed text. */
        @JvmStatic
        fun showInput2(action: () -> Any?, activity: MainActivity, cb: ResultHandler3, view: View) {
            action()
            cb.invoke(activity.inputEdit?.text?.toString().orEmpty())
        }

        /** Posted when an edit opened (LayoutRunnable 13): it takes the focus and the soft keyboard comes up. */
        @JvmStatic
        fun showInput3(activity: MainActivity) {
            val edit = activity.inputEdit ?: activity.inlineEdit ?: return
            activity.showIme(edit)
        }

        /** Enter on the input bar (EditorActionHandler 3): [cb] gets the text. */
        @JvmStatic
        fun onInputKey(cb: ResultHandler3, tv: android.widget.TextView, actionId: Int, event: android.view.KeyEvent?): Boolean {
            if (!isSendKey(actionId, event)) return false
            cb.invoke(tv.text.toString())
            return true
        }

        /** Enter on the table's chat edit (EditorActionHandler 0): the line goes to the room, then the table redraws. */
        @JvmStatic
        fun placeTableChatEdit2(activity: MainActivity, tv: android.widget.TextView, actionId: Int, event: android.view.KeyEvent?): Boolean {
            if (!isSendKey(actionId, event)) return false
            activity.sendRoomTyped(tv.text.toString())
            activity.refreshAfterTyping()
            return true
        }

        /** Enter on the room screen's chat edit (EditorActionHandler 1): the line goes to the room. */
        @JvmStatic
        fun handleEditorKey(activity: MainActivity, tv: android.widget.TextView, actionId: Int, event: android.view.KeyEvent?): Boolean {
            if (!isSendKey(actionId, event)) return false
            return activity.sendRoomTyped(tv.text.toString())
        }

        /** Enter on the inline edit (EditorActionHandler 2): it is saved. */
        @JvmStatic
        fun startInlineEdit3(activity: MainActivity, tv: android.widget.TextView, actionId: Int, event: android.view.KeyEvent?): Boolean {
            if (!isSendKey(actionId, event)) return false
            activity.commitInlineEdit(true)
            return true
        }

        /** Shows the inline 确定 button only while there is text; [shown] keeps what it shows now. */
        @JvmStatic
        fun `startInlineEdit$syncSend`(activity: MainActivity, shown: kotlin.jvm.internal.Ref.BooleanRef) {
            val send = activity.inlineSend ?: return
            val want = activity.inlineEdit?.text?.isNotBlank() == true
            if (shown.element == want) return
            shown.element = want
            send.visibility = if (want) View.VISIBLE else View.INVISIBLE
        }

        /** A click on the inline 确定 button (ClickHandler3 0). */
        @JvmStatic
        fun addInlineSendButton(activity: MainActivity, view: View) {
            activity.commitInlineEdit(true)
        }

        /** A touch on the inline 确定 button (TouchListener 2) says [label]; the click goes on. */
        @JvmStatic
        fun addInlineSendButton2(activity: MainActivity, label: String, view: View, event: android.view.MotionEvent): Boolean {
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN) {
                Haptics.playFocus()
                activity.speak(label)
            }
            return false
        }

        /** A touch on an edit (TouchListener 0): [say] tells what it is; the edit still gets the touch. */
        @JvmStatic
        fun handleSpeakTouch(activity: MainActivity, say: () -> Any?, view: View, event: android.view.MotionEvent): Boolean {
            if (event.actionMasked == android.view.MotionEvent.ACTION_DOWN && !view.isFocused) {
                Haptics.playFocus()
                say()
            }
            return false
        }

        /** A touch on the room chat edit (TouchListener 1): it says what is written and brings the keyboard back. */
        @JvmStatic
        fun installRoomEditTouch2(activity: MainActivity, edit: android.widget.EditText, view: View, event: android.view.MotionEvent): Boolean {
            if (event.actionMasked != android.view.MotionEvent.ACTION_DOWN) return false
            Haptics.playFocus()
            ActivityTextAction(activity, edit.text.toString(), 10).invoke()
            if (!activity.imeShown) activity.handler.post(ActivityTextRunnable(activity, edit, 0))
            return false
        }

        /** Posted when the room chat edit opened (ActivityTextRunnable 0): focus and the soft keyboard. */
        @JvmStatic
        fun startRoomTyping2(activity: MainActivity, edit: android.widget.EditText) {
            if (activity.roomEdit !== edit) return
            activity.showIme(edit)
        }

        /** Posted a little later (ActivityTextRunnable 1): some keyboards ignore the first ask, so it is asked again. */
        @JvmStatic
        fun startRoomTyping3(activity: MainActivity, edit: android.widget.EditText) {
            if (activity.roomEdit !== edit || activity.imeShown) return
            GameLog.flow("输入 | 输入法还没出来，再叫一次")
            activity.showIme(edit)
        }

        /** Posted after debugTypeText (ActivityTextRunnable 2): the cursor to the end, and the field's text logged. */
        @JvmStatic
        fun debugTypeText2(activity: MainActivity, edit: android.widget.EditText) {
            edit.setSelection(edit.text.length)
            GameLog.flow("调试 | 输入框现在是：" + edit.text)
        }

        /**
         * The IME watch (LayoutListener 0): the window's visible frame tells whether the soft keyboard covers the
         * screen. When the person puts the keyboard away while typing, the entry closes and its draft stays.
         */
        @JvmStatic
        fun runWatchIme(activity: MainActivity) {
            val frame = android.graphics.Rect()
            activity.root.getWindowVisibleDisplayFrame(frame)
            val full = activity.root.rootView.height
            if (full <= 0) return
            if (full != activity.imeRootHeight) {
                // The window itself changed (turned, split): measure again from here.
                activity.handler.post(LayoutRunnable(12, activity))
                return
            }
            val covered = full - frame.bottom
            val shown = covered > full * 0.15f
            if (shown == activity.imeShown) return
            activity.imeShown = shown
            // What the keyboard covers is the inset the room screen and the table lift their chat by.
            Ui.imeInset = if (shown) covered.toFloat() else 0f
            if (activity::roomPanel.isInitialized) activity.roomPanel.invalidate()
            if (shown) {
                GameLog.flow("输入 | 输入法弹出，占 ${covered}px")
            } else {
                GameLog.flow("输入 | 输入法收起")
                activity.dismissTyping()
            }
        }

        /** The IME watch's follower (LayoutListener 1): keeps the open edit over its box when the screen moves. */
        @JvmStatic
        fun startImeWatch2(activity: MainActivity) {
            val a = activity
            val view: View
            val lp: FrameLayout.LayoutParams = when {
                a.inlineBox != null -> { view = a.inlineBox!!; a.placeOver(a.menu.getItemRect(a.menu.currentPage.index), a.menu) }
                a.roomEdit != null && a.roomEditOnTable -> { view = a.roomEdit!!; a.placeOver(a.table.inputRect(), a.table) }
                a.roomEdit != null -> { view = a.roomEdit!!; a.placeOver(a.roomPanel.bottomItems.getOrNull(0), a.roomPanel) }
                else -> return
            }
            val old = view.layoutParams as? FrameLayout.LayoutParams ?: return
            if (old.leftMargin == lp.leftMargin && old.topMargin == lp.topMargin && old.width == lp.width && old.height == lp.height && old.gravity == lp.gravity) return
            view.layoutParams = lp
        }

        /** Posted when the window changed size while typing (LayoutRunnable 12): the IME watch starts over. */
        @JvmStatic
        fun restartImeWatch(activity: MainActivity) {
            if (activity.openEdit() == null) return
            activity.startImeWatch()
        }

        /**
         * Posted for a text entry in reader mode (LayoutRunnable 10): the keyboard overlay takes it, with the draft
         * kept under its key; the text (or null when it is cancelled) goes to the entry's callback.
         */
        @JvmStatic
        fun layoutKeypad(activity: MainActivity) {
            val (title, hint, key) = activity.padEntry ?: return
            val done = activity.padDone
            activity.padEntry = null
            activity.padDone = null
            val kb = activity.inputKeyboard
            kb.title = title
            kb.subtitle = hint
            kb.isPassword = false
            kb.maxLength = 0
            kb.targetId = key
            kb.onCommit = { text ->
                activity.closePadOverlay()
                if (text != null) TextPrefs.clear(key)
                activity.refreshAfterTyping()
                done?.invoke(text)
            }
            activity.openPadOverlay(kb, title)
            activity.handler.post(LayoutRunnable(11, activity))
        }

        /** Posted once the keyboard overlay is on screen (LayoutRunnable 11): the system's reader focus goes to it. */
        @JvmStatic
        fun layoutKeypadPanel2(activity: MainActivity) {
            val pad = activity.padOverlay ?: return
            pad.requestFocus()
            pad.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }

        // end static input
    }
}
