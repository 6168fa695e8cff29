/*
 * Draws the jump game's stage, blocks, figure, HUD and end-of-round panels, and turns touch,
 * reader gestures and the back key into game actions and spoken feedback. A Choreographer callback
 * pumps each frame. It advances the battle countdown, ticks the JumpGame fetched from the host,
 * turns the returned events into sound, vibration and TextMessage lists for the host to speak,
 * eases the camera, and invalidates only while something changes. A one-finger hold charges and
 * releases the jump through jumpHold. Each panel draw records its tappable rows in panelHits,
 * which reader stepping and touch exploration later read back. Game and battle state stay in the
 * host; the view keeps only the camera, panel, countdown and announcement flags, which reset() and
 * beginBattle() clear.
 */
package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.Choreographer
import android.view.MotionEvent
import android.view.View
import kotlin.math.PI
import kotlin.math.sin

// 跳一跳界面。
//
// 视图只管画舞台、方块和小人，接住手势，把游戏抛出的事件（落地/音乐盒/掉落/倒计时）
// 翻译成「音效 + 震动 + 要读出来的台词」交给宿主。
class JumpView(context: Context, private val host: JumpHost) : View(context) {

    /**
     * Everything the view needs from outside goes through this interface. The current game and
     * battle are fetched from it on every use instead of being cached, and all speech and sound
     * leave through jumpSay and jumpSfx, so the host decides how they are played.
     */
    interface JumpHost {
        /** 当前这一局。视图每帧读它，自己不长期持有引用。 */
        fun jumpGame(): JumpGame
        /** 当前对战。null=单机。 */
        fun jumpBattle(): JumpBattle?
        /** 房主是不是自己。 */
        fun jumpBattleHost(): Boolean
        /** 倒计时走到 0 时调用。 */
        fun jumpBattleGo()
        /** 上报进度/结算；finalized=true 表示本局已结束。 */
        fun jumpBattleReport(score: Int, jumped: Int, bestCombo: Int, finalized: Boolean)
        /** 把这些台词交给读屏。interrupt=true 会打断正在读的。 */
        fun jumpSay(items: List<ChatItem>, interrupt: Boolean)
        /** 触发音效槽。name: charge|land|perfect|jump|fall|cd|enter|meter|position|border。 */
        fun jumpSfx(name: String, volume: Float = 1f)
        /** 是不是慢速玩法。 */
        fun jumpSlow(): Boolean
        /** 顶栏状态文字。 */
        fun jumpStatus(): String
        /** 打开菜单。 */
        fun jumpOpenMenu()
        /** 返回：默认回房间。 */
        fun jumpBack() {
            // By default, back goes straight to the room. Both back-circle double-tap paths
            // (readerActivate and a one-step ProgressEvent) call jumpBack rather than
            // jumpLeaveToRoom, so a host that overrides jumpBack changes both.
            jumpLeaveToRoom()
        }
        /** 回房间。 */
        fun jumpLeaveToRoom()
        /** 开新一局。 */
        fun jumpRestart()
        /** 本局结束回报。 */
        fun jumpOver(score: Int, jumped: Int, bestCombo: Int)
    }

    // ── 视图矩阵 ──────────────────────────────────────────────────
    // 画布坐标：world * K + 相机偏移。K 每米像素，随画布宽度自适应。
    private val density = resources.displayMetrics.density
    /**
     * 44 holds only until onSizeChanged derives K from the width. Every world-to-screen
     * conversion, the figure size and the arc height scale with it.
     */
    private var K = 44f
    private var w = 0f
    /**
     * Layout, camera and panel positions use h. Canvas drawing and touch events are both shifted
     * down by Ui.topInset, so y = 0 here is the top of this area.
     */
    private var h = 0f          // 可玩区高（扣掉顶部留白）
    private var hFull = 0f      // 原始画布高（画背景铺底用）
    private var camX = 0f       // 屏幕坐标下世界原点的平移
    private var camY = 0f
    /**
     * Set by onSizeChanged, reset and beginBattle. The next updateCamera then jumps straight to
     * its target instead of easing, so a new round or size does not show the camera gliding.
     */
    private var snapCam = true  // 下一帧直接贴上相机（局开始/画布变化）
    /**
     * Fixed once at release in jumpHold.end, then reused by drawMan and drawTrail on every frame
     * of that flight.
     */
    private var arcH = 90f      // 本次起跳的弧高（像素）

    /**
     * Converts dp to pixels using the display density. HUD and panel sizes go through it, while
     * world geometry scales with K instead.
     */
    private fun dp(v: Float) = v * density
    // 飞行中相机向小人超前的比例、指数平滑时间常数。
    private val CAM_LEAD = 0.32f
    /**
     * With a 16 ms frame the camera covers 1 − e^(−16/110), about 13.5% of its remaining gap. The
     * flight aim point sits 32% of the way from the block midpoint toward the figure.
     */
    private val CAM_TAU_MS = 110f

    /**
     * JumpCfg.viewX/viewY project the world point, K scales it and the camera offset pans it. Each
     * screen axis takes both world coordinates, so x and y are always passed together.
     */
    private fun screenX(mx: Float, my: Float) = JumpCfg.viewX(mx, my) * K + camX
    private fun screenY(mx: Float, my: Float) = JumpCfg.viewY(mx, my) * K + camY

    // ── 面板 ─────────────────────────────────────────────────────
    private var panel: JumpPanel = JumpPanel.NONE

    // 对战前倒计时：每秒嘀一声，到 0 时开始。
    private var countdownMs = 0f
    /**
     * The countdown value at which the next beep sounds. beginBattle sets it one second below the
     * start, and pump lowers it by CD_BEEP_MS after each beep.
     */
    private var cdNextBeep = 0f
    private val CD_BEEP_MS = 1000f
    // 排行榜最多画的行数。
    private val PANEL_MAX_ROWS = 8

    // 面板上可触的行（视图坐标）
    class PanelHit(val text: String, val left: Float, val top: Float, val right: Float, val bottom: Float)
    /**
     * Cleared and refilled by every drawPanel call, so it holds the rows of the last drawn panel
     * in drawing order. panelRow indexes into it and goes back to -1 whenever setPanel changes the
     * panel or reset runs.
     */
    private val panelHits = ArrayList<PanelHit>()

    // 逐行浏览的当前行；-1 = 未选
    private var panelRow = -1

    // ── 画笔 ──────────────────────────────────────────────────────
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * pText is shared by all text drawing and by ellipsize. Every draw therefore sets typeface,
     * colour and size itself before measuring or drawing.
     */
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { isSubpixelText = true }
    /**
     * pStroke outlines the next block, the panel card and the back arrow. drawBackButton puts cap
     * and join back afterwards, so the other outlines keep butt caps and mitre joins.
     */
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    /**
     * path and rect are reset and refilled before each shape, so a helper must finish with them
     * before another drawing helper runs.
     */
    private val path = Path()
    private val rect = RectF()

    // ── 读屏手势 ──────────────────────────────────────────────────
    private val reader: ReaderGestures = object : ReaderGestures {
        // These handlers are reached through AudioUtils.handleReaderGesture in onGesture, and
        // through the gesture panel's swipe and multi-tap hooks. Each returns true to mark the
        // gesture consumed, except a held swipe, which returns false.
        override val readerPageName: String = "跳一跳"
        override fun readerSwipeHold(dir: ScrollDirection, mx: Float, my: Float): Boolean = false
        // Steps one panel row and reads it aloud. With no panel, or at either end, it still
        // returns true but plays the border sound and vibration instead.
        private fun rowStep(dir: Int): Boolean {
            if (panelRowStep(dir)) return true
            host.jumpSfx("border"); vb { Feedback.border() }; return true
        }
        // A double tap inside the back circle leaves through host.jumpBack. Anywhere else,
        // tapActivate picks between restart, brief ranking, leaving, or reading the state,
        // according to phase and panel.
        override fun readerActivate(mx: Float, my: Float): Boolean {
            if (backBtnRect().contains(mx, my)) {
                host.jumpSfx("enter")
                Feedback.playBack()
                Logger.flow("跳一跳 | 双击返回圆钮 -> 返回")
                host.jumpBack()
                return true
            }
            tapActivate(host.jumpGame())
            return true
        }
        override fun readerDown(mx: Float, my: Float): Boolean { readNow(host.jumpGame()); return true }                // 向下：整页
        override fun readerUp(mx: Float, my: Float): Boolean { readAll(host.jumpGame()); return true }                  // 向上：全部
        override fun readerNext(mx: Float, my: Float): Boolean = rowStep(+1)                                            // 向右：逐行
        override fun readerPrev(mx: Float, my: Float): Boolean = rowStep(-1)
        override fun readerRead(mx: Float, my: Float): Boolean {                                                        // 点按：点哪读哪
            val g = host.jumpGame()
            vb { Feedback.tap() }
            // The back circle announces itself, interrupting any speech, instead of reading the
            // game state.
            if (backBtnRect().contains(mx, my)) { say(listOf(TextMessage("返回按钮。双击退出这一局。")), true); return true }
            readNow(g)
            return true
        }
        override fun readerBrowseFinish(mx: Float, my: Float): Boolean {                                                // 浏览结束：读选中的行
            // With a panel open and a row already chosen by stepping, that row's text is read.
            // Otherwise the lift point is treated as a plain tap.
            if (panel != JumpPanel.NONE && panelRow in 0 until panelHits.size) {
                vb { Feedback.tap() }
                say(listOf(TextMessage(panelHits[panelRow].text)))
                return true
            }
            return readerRead(mx, my)
        }
        // Quiet stepping moves only the highlight, with a tick and no speech. Directions other
        // than LEFT and RIGHT are refused here and remapped in onSwipe.
        override fun readerBrowseStep(dir: ScrollDirection): Boolean = when (dir) {
            ScrollDirection.LEFT -> panelRowStep(-1, quiet = true)
            ScrollDirection.RIGHT -> panelRowStep(+1, quiet = true)
            else -> false
        }
        override fun readerTouch(mx: Float, my: Float, landed: Boolean): Boolean {                                      // 触摸探索
            vb { Feedback.tap() }
            // The row under the finger is read only with touch exploration on and a panel showing.
            // Elsewhere the touch just vibrates.
            if (AppSettings.isTouchExplore() && panel != JumpPanel.NONE) panelRowAt(mx, my)?.let { say(listOf(TextMessage(it))) }
            return true
        }
    }

    /** A swipe held at its end steps through the board rows (once, then on every repeat). */
    private val onSwipe: (Any?, Any?, Any?, Any?) -> Any? = { d, _, _, _ ->
            val dir = d as ScrollDirection
            if (!AppSettings.isSystemReaderOn()) {
                // 左右以外的两个方向退回到左/右逐行
                val stepped = reader.readerBrowseStep(dir) || when (dir.ordinal) {
                    // Ordinals 2 and 3 are remapped to LEFT and RIGHT stepping only after the
                    // direction itself was refused. A tick follows only a real step, and with the
                    // system reader on the hook does nothing.
                    2 -> reader.readerBrowseStep(ScrollDirection.LEFT)
                    3 -> reader.readerBrowseStep(ScrollDirection.RIGHT)
                    else -> false
                }
                if (stepped) Feedback.tick()
            }
        }

    /**
     * Single gestures come back through onGesture, and both edge hooks share onSwipe. holdOf is a
     * lambda, so jumpHold, which is initialised later in the class body, is read only when the
     * panel asks for it.
     */
    private val gesture = ActionPanel(
        this, GameMode.GAME,
        longPressMs = { AppSettings.longPressMs },
        cb = { onGesture(it) },
        holdOf = { jumpHold },
        edgeHandler = onSwipe,
        edgeEndHandler = onSwipe,
        multiTapCallback = { mx, my ->
            if (!AppSettings.isSystemReaderOn()) reader.readerBrowseFinish(mx, my)
        },
        snappyExplore = { true },
    )

    // 单指按住 = 蓄力；其他手指的长按交给 talkSink（若有），并记下这次的接手者。
    private var talkOwner: TouchGestureListener? = null
    /**
     * The host sets this to receive long presses from pointers other than id 1. talkOwner
     * remembers which listener accepted the current press, and move and end are forwarded to it
     * until that press ends.
     */
    var talkSink: TouchGestureListener? = null

    /**
     * begin starts a charge, move may cancel it, and end releases it. The cancelled flag stops end
     * from releasing a charge that a downward drag has already cancelled.
     */
    private val jumpHold = object : TouchGestureListener {
        private var cancelled = false
        override fun begin(mx: Float, my: Float, pid: Int): Boolean {
            // Only pointer id 1 charges. Any other id goes to talkSink and is refused when there
            // is no sink or the sink declines.
            if (pid != 1) {
                val t = talkSink ?: return false
                if (t.begin(mx, my, pid)) { talkOwner = t; Logger.flow("跳一跳 | 这次双指长按交给「按住说」了"); return true }
                return false
            }
            // During the battle countdown the hold is refused with a spoken hint, so no charge can
            // start before jumpBattleGo.
            if (countdownMs > 0f) { say(listOf(TextMessage("还没开始，等一下。"))); return false }
            val g = host.jumpGame()
            if (!g.canCharge()) return false
            cancelled = false
            // maxU goes straight to beginCharge. A false return from beginCharge means the hold is
            // not taken, and no sound or speech follows.
            val maxU = 220f
            if (!g.beginCharge(maxU)) return false
            // An empty, interrupting jumpSay silences any announcement still playing when the
            // charge starts.
            host.jumpSay(emptyList(), true)
            host.jumpSfx("charge")
            vb { Feedback.charge() }
            Logger.flow("跳一跳 | 开始蓄力，前方 ${g.metersToNext()} 米")
            return true
        }
        override fun end(cancel: Boolean) {
            // Order matters. A forwarded hold ends at its owner and never reaches the game. Next,
            // a drag-cancelled hold only clears the flag and a system cancel drops the charge.
            // Only a charge still in CHARGING is released.
            talkOwner?.let { talkOwner = null; it.end(cancel); return }
            val g = host.jumpGame()
            if (cancelled) { cancelled = false; return }
            if (cancel) { g.cancelCharge(); return }
            if (g.phase != JumpPhase.CHARGING) return
            // The metres are read before release for the arc and the log. When release returns
            // false the hold ends silently, with no jump sound.
            val m = g.chargeMeters()
            if (!g.release()) {
                Logger.flow("跳一跳 | 蓄力太短，不起跳"); return
            }
            // With K = 49 and 3 m released, the arc is 49 × 3 × 1.4 × 0.9 × 0.46 ≈ 85 px. Anything
            // lower is raised to 64 dp.
            arcH = (K * m * 1.4f * 0.9f * 0.46f).coerceAtLeast(dp(64f))
            host.jumpSfx("jump")
            vb { Feedback.jump() }
            Logger.flow("跳一跳 | 松手起跳，蓄力 %.1f 米（前方要 %.0f 米）".format(m, g.needForNext))
        }
        override fun move(dyPx: Float) {
            talkOwner?.let { it.move(dyPx); return }
            // 下滑超过 96dp 取消这次蓄力
            if (dyPx > dp(96f) && !cancelled) {
                // Once this is set, later moves of the same hold do nothing, and end returns
                // without releasing.
                cancelled = true
                host.jumpGame().cancelCharge()
                host.jumpSfx("cd")
                vb { Feedback.cancel() }
                say(listOf(TextMessage("已取消这次蓄力。")))
                Logger.flow("跳一跳 | 下滑取消蓄力")
            }
        }
    }

    // ── 帧循环（自泵） ────────────────────────────────────────────
    private var running = false
    /**
     * Time of the previous frame. 0 means no frame yet, and the callback then treats the step as
     * 16 ms.
     */
    private var lastFrameNs = 0L
    private val frameCb = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            if (!running) return
            // Elapsed ms, clamped to 1..60, so a 200 ms gap between frames advances the game by
            // only 60 ms.
            val dt = if (lastFrameNs == 0L) 16f else ((frameTimeNanos - lastFrameNs) / 1_000_000f).coerceIn(1f, 60f)
            lastFrameNs = frameTimeNanos
            pump(dt)
            // Reposting only while running means stopLoop also ends the chain when a frame was
            // already queued.
            if (running) Choreographer.getInstance().postFrameCallback(this)
        }
    }

    // ── 背景画笔：皮肤变了才重建 ─────────────────────────────────
    private var bgTheme: String = ""
    /**
     * Holds a vertical gradient as tall as hFull. rebuildBg replaces it on a size change or when
     * SkinStore.skin differs from bgTheme.
     */
    private var bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        // Being focusable lets the view receive key events such as back. The contentDescription it
        // exposes to accessibility is kept current by refreshA11y.
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    /**
     * Always reports clickable, and performClick returns true after the base call.
     */
    override fun isClickable() = true
    override fun performClick(): Boolean { super.performClick(); return true }

    private fun say(items: List<ChatItem>, interrupt: Boolean = true) {
        // interrupt defaults to true, so most lines cut off the previous speech. Only the box
        // bonus passes false.
        host.jumpSay(items, interrupt)
    }

    // 开了震动时才执行震动反馈。
    private fun vb(block: () -> Unit) {
        // Runs the block only when jump vibration is enabled, with Feedback.forced true for its
        // duration. The previous value is restored in finally, even if the block throws, so nested
        // calls keep the outer setting.
        if (AppSettings.isJumpVibrate()) {
            val was = Feedback.forced
            Feedback.forced = true
            try {
                block()
            } finally {
                Feedback.forced = was
            }
        }
    }

    // ── 游戏事件 → 宿主 ───────────────────────────────────────────
    private fun onLanded(g: JumpGame, ev: JumpEv.Landed) {
        // Perfect hits get their own sound and vibration; every other hit uses land.
        if (ev.hit == JumpHit.PERFECT) { host.jumpSfx("perfect"); vb { Feedback.perfect() } }
        else { host.jumpSfx("land"); vb { Feedback.land() } }
        val msgs = mutableListOf<TextMessage>()
        // One hit line, with detail set by verbosity. SIMPLE says only perfect or near/far. CHATTY
        // adds the offset and the total jumped. Any other level gives gain and score.
        when (AppSettings.getVerboseLevel()) {
            AnnouncementRuleSet.SIMPLE -> msgs.add(TextMessage(if (ev.hit == JumpHit.PERFECT) "正中。" else dirWord(g) + "。"))
            AnnouncementRuleSet.CHATTY -> msgs.add(TextMessage(when {
                // The combo is mentioned only from 2 upward. A single perfect uses the shorter
                // line.
                ev.hit == JumpHit.PERFECT && ev.combo >= 2 -> "正中！连击 ${ev.combo}，加 ${ev.gain} 分，${ev.score} 分，共跳过 ${g.jumped} 个。"
                ev.hit == JumpHit.PERFECT -> "正中！加 ${ev.gain} 分，${ev.score} 分，共跳过 ${g.jumped} 个。"
                else -> "${dirWord(g)}，离中心 " + "%.1f".format(g.lastOff) + " 米，加 ${ev.gain} 分，${ev.score} 分，共跳过 ${g.jumped} 个。"
            }))
            else -> msgs.add(TextMessage(when {
                ev.hit == JumpHit.PERFECT && ev.combo >= 2 -> "正中！连击 ${ev.combo}，加 ${ev.gain} 分，${ev.score} 分。"
                ev.hit == JumpHit.PERFECT -> "正中！加 ${ev.gain} 分，${ev.score} 分。"
                else -> "${dirWord(g)}，加 ${ev.gain} 分，${ev.score} 分。"
            }))
        }
        // The music-box warning and the distance to the next block follow the hit line. Rank is
        // added only at CHATTY, and only in a battle.
        if (g.cur.box) msgs.add(TextMessage("音乐盒，别动。"))
        msgs.add(TextMessage("前方 ${g.metersToNext()} 米。"))
        if (AppSettings.getVerboseLevel() == AnnouncementRuleSet.CHATTY) {
            host.jumpBattle()?.let { msgs.add(TextMessage("第 ${it.myRank()} 名，共 ${it.size()} 人。")) }
        }
        say(msgs)
        Logger.flow("跳一跳 | ${JumpCfg.hitWord(ev.hit)}（${if (g.lastShort) "跳近" else "跳远"}），偏了 " +
            "%.2f".format(g.lastOff) + " 米，加 ${ev.gain} 分，累计 ${ev.score} 分，前方 ${g.metersToNext()} 米")
        // Every landing in a battle reports progress with finalized false. The finalized report
        // comes only from onFall.
        if (host.jumpBattle() != null) host.jumpBattleReport(ev.score, g.jumped, g.bestCombo, false)
    }

    private fun onBoxBonus(g: JumpGame, ev: JumpEv.BoxBonus) {
        host.jumpSfx("enter")
        vb { Feedback.success() }
        // Queued with interrupt false, so it plays after the landing announcement instead of
        // cutting it off.
        say(listOf(TextMessage("音乐盒，加 ${ev.gain} 分，${ev.score} 分。")), false)
        Logger.flow("跳一跳 | 音乐盒加分 ${ev.gain}，累计 ${ev.score}")
        if (host.jumpBattle() != null) host.jumpBattleReport(ev.score, g.jumped, g.bestCombo, false)
    }

    private var overAnnounced = false
    /**
     * The fall sound and vibration play on every Fall event. The speech, panel choice, final
     * report and jumpOver run once per round, guarded by overAnnounced, which reset and
     * beginBattle clear.
     */
    private fun onFall(g: JumpGame) {
        host.jumpSfx("fall")
        vb { Feedback.fall() }
        if (overAnnounced) return
        overAnnounced = true
        val mp = host.jumpBattle()
        val msgs = mutableListOf<TextMessage>()
        msgs.add(TextMessage("掉下去了，${g.score} 分。"))
        if (AppSettings.getVerboseLevel() == AnnouncementRuleSet.CHATTY) msgs.add(TextMessage("跳过 ${g.jumped} 个，最高连击 ${g.bestCombo}。"))
        // A solo round opens SOLO_OVER. In a battle the finalized report is sent first, then
        // mp.finalized picks FINAL, or WAIT plus a line about who is still playing.
        when {
            mp == null -> { panel = JumpPanel.SOLO_OVER; msgs.add(TextMessage("双击再来一局。")) }
            else -> {
                host.jumpBattleReport(g.score, g.jumped, g.bestCombo, true)
                if (mp.finalized) { panel = JumpPanel.FINAL }
                else { panel = JumpPanel.WAIT; msgs.add(TextMessage(waitLine(mp))) }
            }
        }
        say(msgs)
        Logger.flow("跳一跳 | 掉下去，本局 ${g.score} 分，跳过 ${g.jumped} 个，最高连击 ${g.bestCombo}"
            + (if (mp != null) "，对战 ${mp.size()} 人，我第 ${mp.myRank()}" else ""))
        // jumpOver runs after the speech is queued and, because of the guard, once per round.
        host.jumpOver(g.score, g.jumped, g.bestCombo)
    }

    // 切换结算面板；切到 FINAL 时清掉倒计时并中止还没结束的局。
    fun setPanel(p: JumpPanel) {
        // Setting the same panel again is ignored and keeps the selected row. Any change clears
        // the selection. FINAL also zeroes the countdown and aborts a round not yet in OVER, so a
        // player still mid-round is stopped.
        if (panel == p) return
        panel = p; panelRow = -1
        if (p == JumpPanel.FINAL) {
            countdownMs = 0f
            host.jumpGame().let { if (it.phase != JumpPhase.OVER) it.abort() }
        }
        invalidate()
    }
    private fun waitLine(mp: JumpBattle): String {
        // Counts table entries not marked done. With none left, the line says only the last step
        // remains. The rank prefix is dropped when myRank is not positive.
        val others = mp.table().count { !it.done }
        val me = mp.myRank()
        val head = if (me > 0) "你第 ${me} 名。" else ""
        return if (others > 0) "$head 还有 $others 个人在玩，打完一起出榜。" else "$head 就差最后一下了。"
    }

    private fun readBattleRank(g: JumpGame, brief: Boolean) {
        // Without a battle nothing is read. brief speaks the player's own score (from me(), or
        // else the game score), rank and the waiting line. Otherwise every row of mp.rank() is
        // read, numbered from 1, followed by the player's rank when it is positive.
        val mp = host.jumpBattle() ?: return
        posSfx()
        val table = mp.rank()
        if (brief) {   // 只读自己的名次，不读名单
            val mine = mp.me()
            say(listOf(TextMessage("${mine?.score ?: g.score} 分，第 ${mp.myRank()} 名，共 ${mp.size()} 人。"),
                TextMessage(waitLine(mp))))
            return
        }
        // 整张排行榜：排名、姓名、分数
        val msgs = mutableListOf<TextMessage>()
        msgs.add(TextMessage("对战排名，共 ${mp.size()} 人。"))
        table.forEachIndexed { i, row ->
            msgs.add(TextMessage("第 ${i + 1} 名，${row.name}，${row.score} 分${row.stateWord()}。"))
        }
        if (mp.myRank() > 0) msgs.add(TextMessage("你是第 ${mp.myRank()} 名。"))
        say(msgs)
    }

    // 面板逐行：quiet=true 只移动选中行，不读。
    private fun panelRowStep(dir: Int, quiet: Boolean = false): Boolean {
        // Returns false with no panel, with no drawn rows, or at either end, and never wraps. With
        // no selection, forward starts at the first row and backward at the last. With 3 rows and
        // row 2 selected, +1 targets 3 and fails, leaving row 2 selected.
        if (panel == JumpPanel.NONE || panelHits.isEmpty()) return false
        val n = panelHits.size
        val target = if (panelRow < 0) (if (dir > 0) 0 else n - 1) else panelRow + dir
        if (target !in 0 until n) return false   // 到头不绕回
        panelRow = target
        // Quiet steps only tick and redraw. The spoken path plays the position sound, then reads
        // the row.
        if (quiet) { vb { Feedback.tick() }; invalidate(); return true }
        posSfx()
        vb { Feedback.tick() }
        say(listOf(TextMessage(panelHits[target].text)))
        Logger.flow("跳一跳 | 榜上第 ${target + 1}/$n 行")
        return true
    }

    // 本局小结；对战结束后读排行榜
    private fun readAll(g: JumpGame) {
        // In a battle whose round is over or whose panel is open, this reads the whole
        // leaderboard. Otherwise it gives a one-line summary, mentioning the best combo only from
        // 2 upward.
        posSfx()
        if (host.jumpBattle() != null && (g.phase == JumpPhase.OVER || panel != JumpPanel.NONE)) {
            readBattleRank(g, brief = false); return
        }
        val msgs = mutableListOf<TextMessage>()
        msgs.add(TextMessage("${g.score} 分，跳过 ${g.jumped} 个" +
            (if (g.bestCombo >= 2) "，最高连击 ${g.bestCombo}" else "") + "，前方 ${g.metersToNext()} 米。"))
        say(msgs)
    }

    // 读当前状态，详略随播报等级
    private fun readNow(g: JumpGame) {
        // A finished round gets the leaderboard in a battle, or the score and restart hint solo.
        // During play the detail follows verbosity, and rank is added in a battle at every level
        // except SIMPLE.
        posSfx()
        val mp = host.jumpBattle()
        if (g.phase == JumpPhase.OVER) {
            if (mp != null) { readBattleRank(g, brief = false); return }
            say(listOf(TextMessage("这一局 ${g.score} 分，跳过 ${g.jumped} 个。"), TextMessage("双击再来一局。")))
            return
        }
        val msgs = mutableListOf<TextMessage>()
        when (AppSettings.getVerboseLevel()) {
            AnnouncementRuleSet.SIMPLE -> msgs.add(TextMessage("前方 ${g.metersToNext()} 米。"))
            AnnouncementRuleSet.CHATTY -> {
                msgs.add(TextMessage("前方 ${g.metersToNext()} 米，${g.score} 分，共跳过 ${g.jumped} 个。"))
                if (g.bestCombo >= 2) msgs.add(TextMessage("最高连击 ${g.bestCombo}。"))
                mp?.let { msgs.add(TextMessage("第 ${it.myRank()} 名，共 ${it.size()} 人。")) }
            }
            else -> {
                msgs.add(TextMessage("前方 ${g.metersToNext()} 米，${g.score} 分，跳过 ${g.jumped} 个。"))
                mp?.let { msgs.add(TextMessage("第 ${it.myRank()} 名，共 ${it.size()} 人。")) }
            }
        }
        say(msgs)
    }

    // 开了焦点音时播一声定位音。
    private fun posSfx() {
        // The position cue plays only when focus sounds are enabled.
        if (AppSettings.isFocusSfxOn()) host.jumpSfx("position")
    }

    // 渐变底，有背景图时再盖一层图。
    private fun drawBoardThemedBg(canvas: Canvas) {
        // The gradient is rebuilt when the skin changed since it was last built. It fills the full
        // height hFull because it is drawn before the play-area translate. A negative image slot
        // means no image; otherwise drawCover gets postInvalidate as its callback.
        if (bgTheme != SkinStore.skin) rebuildBg()
        canvas.drawRect(0f, 0f, w, hFull, bgPaint)
        val imageSlot = Ui.imageSlot(false)
        if (imageSlot >= 0) {
            BackgroundCache.drawCover(canvas, w, hFull, imageSlot, true) { postInvalidate() }
        }
    }

    private fun rebuildBg() {
        bgTheme = SkinStore.skin
        bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // maxOf(1f, hFull) keeps the gradient from being zero-length before the first size is
            // known.
            shader = LinearGradient(0f, 0f, 0f, maxOf(1f, hFull),
                SkinStore.resolveColor("#152A3E"), SkinStore.resolveColor("#04070B"),
                Shader.TileMode.CLAMP)
        }
    }

    // ── 手势 ──────────────────────────────────────────────────────
    private fun onGesture(m: BaseModel) {
        // If AudioUtils.handleReaderGesture handled the gesture, nothing else runs. The remaining
        // model types are matched one by one, and several of them only vibrate and log.
        val g = host.jumpGame()
        if (AudioUtils.handleReaderGesture(reader, m)) return
        when (m) {
            is SpeechParams -> {
                vb { Feedback.tap() }
                if (AppSettings.isTouchExplore() && panel != JumpPanel.NONE) {
                    // gainDb and threshold are passed as x and y to panelRowAt. When no row is
                    // hit, the gesture only vibrates.
                    val t = panelRowAt(m.gainDb, m.threshold)
                    if (t != null) { say(listOf(TextMessage(t))); return }
                }
            }
            is ScaleParams -> {
                vb { Feedback.tap() }
                if (backBtnRect().contains(m.offsetX, m.offsetY)) {
                    say(listOf(TextMessage("返回按钮。双击退出这一局。")), true); return
                }
                readNow(g)
            }
            is ProgressEvent -> {
                // steps 1 on the back circle leaves. steps 2 reads the state, and 3 or more only
                // logs. Any count below 2 off the circle counts as a double tap for tapActivate.
                if (m.steps == 1 && backBtnRect().contains(m.fromVolume, m.toVolume)) {
                    host.jumpSfx("enter")
                    Feedback.playBack()
                    Logger.flow("跳一跳 | 双击返回圆钮 -> 返回")
                    host.jumpBack()
                    return
                }
                if (m.steps >= 2) {
                    when (m.steps) {
                        2 -> {
                            vb { Feedback.tap() }
                            readNow(g)
                        }
                        else -> { vb { Feedback.tap() }; Logger.flow("跳一跳 | 三指双击：已废弃的呼菜单手势，不动") }
                    }
                } else tapActivate(g)
                return
            }
            is VolumeParam -> { vb { Feedback.tap() }; Logger.flow("跳一跳 | 双指三击：呼菜单手势已废（菜单挪进了返回键的弹窗）"); return }
            is FloatTriple -> {
                // An index of 2 or more is a long press that talkSink did not take; it only
                // vibrates and logs. Lower indexes read the state.
                if (m.index >= 2) {
                    vb { Feedback.tap() }
                    Logger.flow("跳一跳 | 双指长按没被录音接管，不动（不再开菜单）")
                    return
                }
                vb { Feedback.tap() }
                readNow(g)
            }
            is DirectionalShift -> {
                if (m.steps >= 2) { vb { Feedback.tap() }; readNow(g) }
            }
        }
    }

    // 双击：局末按面板回房间/听名次/再来一局，局中读当前状态。
    private fun tapActivate(g: JumpGame) {
        // After the round, FINAL returns to the room, WAIT reads the player's own rank briefly,
        // and any other panel restarts. During play a double tap just reads the current state.
        if (g.phase == JumpPhase.OVER) {
            when (panel) {
                JumpPanel.FINAL -> {
                    vb { Feedback.tap() }
                    host.jumpSfx("enter")
                    host.jumpLeaveToRoom()
                }
                JumpPanel.WAIT -> {
                    vb { Feedback.tap() }
                    readBattleRank(g, true)
                }
                else -> {
                    vb { Feedback.tap() }
                    host.jumpSfx("enter")
                    say(listOf(TextMessage("再来一局。")))
                    restart()
                }
            }
        } else {
            vb { Feedback.tap() }
            readNow(g)
        }
    }

    /**
     * lastShort picks the word for near or far in the landing lines.
     */
    private fun dirWord(g: JumpGame): String = if (g.lastShort) "有点近" else "有点远"

    // ── 舞台绘制 ──────────────────────────────────────────────────
    public override fun onDraw(canvas: Canvas) {
        // SkinStore.drawing is set while drawing and restored in finally, so a nested or failing
        // draw leaves the earlier value.
        val wasDrawing = SkinStore.drawing
        SkinStore.drawing = true
        try {
            drawStage(canvas)
        } finally {
            SkinStore.drawing = wasDrawing
        }
    }

    /**
     * The background is drawn untranslated over the full height. Everything after it is shifted
     * down by Ui.topInset, matching the touch shift in onTouchEvent. The rounded table spans 6–94%
     * of the width and 30–98% of the play height.
     */
    private fun drawStage(canvas: Canvas) {
        val g = host.jumpGame()
        drawBoardThemedBg(canvas)
        canvas.save()
        // 可玩区从顶部留白下方开始
        canvas.translate(0f, Ui.topInset)
        pFill.color = SkinStore.resolveColor("#0B1826")
        rect.set(w * 0.06f, h * 0.30f, w * 0.94f, h * 0.98f)
        canvas.drawRoundRect(rect, dp(28f), dp(28f), pFill)

        // 方块（远→近绘制以便前景压后景）
        val i0 = (g.curIndex - 1).coerceAtLeast(0)
        // Blocks before the one behind the current block are skipped. With curIndex 4 and 7
        // blocks, the order is 6, 5, 4, 3.
        for (i in g.blocks.size - 1 downTo i0) drawBlock(canvas, g, i)

        // The figure is drawn over the blocks, and the HUD and panels over everything.
        drawMan(canvas, g)

        drawHud(canvas, g)

        canvas.restore()
    }

    /**
     * Draws three filled faces of an isometric box: a diamond top with half-width rx and
     * half-height ry, and two side faces 1.35 × ry tall. With half 1 and K 44: rx 88 px, ry 44 px,
     * sides 59.4 px.
     */
    private fun drawBlock(canvas: Canvas, g: JumpGame, i: Int) {
        val b = g.blocks[i]
        val cx = screenX(b.cx, b.cy)
        val cyTop = screenY(b.cx, b.cy)
        val rx = b.half * 2f * K
        val ry = b.half * K
        val h = 1.35f * ry
        var top = cyTop
        // 当前站位：蓄力下压 / 落地弹起
        if (i == g.curIndex && g.phase == JumpPhase.CHARGING) top += g.charge * ry * 0.2f
        if (i == g.curIndex && g.squash > 0f) top += g.squash * ry * 0.12f
        if (i == g.curIndex) top += g.landBounce() * ry * 0.16f

        val left = cx - rx; val right = rx + cx
        val peak = top - ry; val mid = top + ry
        val midBottom = mid + h; val sideBottom = h + top
        // 调色板：[顶, 左面, 右面]；音乐盒用固定色
        val light: Int; val leftF: Int; val rightF: Int
        // Music boxes ignore b.color. Other blocks take the palette row b.color modulo 5, so
        // colour 7 uses row 2.
        if (b.box) { light = boxTop; leftF = boxLeft; rightF = boxRight }
        else {
            val pal = palette[b.color % palette.size]
            light = pal[0]; leftF = pal[1]; rightF = pal[2]
        }
        // 左面
        pFill.color = leftF
        // Faces are filled left, right, then top, so the top diamond paints over the edges it
        // shares with the sides.
        path.reset(); path.moveTo(left, top); path.lineTo(cx, mid); path.lineTo(cx, midBottom); path.lineTo(left, sideBottom); path.close()
        canvas.drawPath(path, pFill)
        // 右面
        pFill.color = rightF
        path.reset(); path.moveTo(cx, mid); path.lineTo(right, top); path.lineTo(right, sideBottom); path.lineTo(cx, midBottom); path.close()
        canvas.drawPath(path, pFill)
        // 顶面
        pFill.color = light
        path.reset(); path.moveTo(cx, peak); path.lineTo(right, top); path.lineTo(cx, mid); path.lineTo(left, top); path.close()
        canvas.drawPath(path, pFill)
        // 下一个落点：顶面描边
        if (i == g.curIndex + 1 && g.phase != JumpPhase.OVER) {
            // Only the block after the current one gets the outline, and not once the round is
            // over. The outline retraces the top diamond in translucent white.
            pStroke.color = 0x88FFFFFF.toInt(); pStroke.strokeWidth = dp(2.5f)
            path.reset(); path.moveTo(cx, peak); path.lineTo(right, top); path.lineTo(cx, mid); path.lineTo(left, top); path.close()
            canvas.drawPath(path, pStroke)
        }
        // 音乐盒标记
        if (b.box) {
            // The glyph size comes from ry, and its measured width centres it. The baseline sits
            // 0.34 text heights below the top centre.
            pText.typeface = Typeface.DEFAULT_BOLD; pText.color = 0xCC6B5A18.toInt()
            pText.textSize = ry * 0.95f
            val s = "音"; canvas.drawText(s, cx - pText.measureText(s) / 2f, top + pText.textSize * 0.34f, pText)
        }
    }

    // 调色板：[顶, 左面, 右面]
    private val palette = arrayOf(
        intArrayOf(0xFFA8CBEA.toInt(), 0xFF6E9CC8.toInt(), 0xFF8AB7DB.toInt()),
        intArrayOf(0xFFC3B2E0.toInt(), 0xFF8D7BB5.toInt(), 0xFFA896CB.toInt()),
        intArrayOf(0xFF9FD8CE.toInt(), 0xFF6BA79C.toInt(), 0xFF86C2B7.toInt()),
        intArrayOf(0xFFE6D3AE.toInt(), 0xFFB9A47C.toInt(), 0xFFD0BB93.toInt()),
        intArrayOf(0xFFEBB4BC.toInt(), 0xFFBE828B.toInt(), 0xFFD69AA3.toInt()),
    )
    // 音乐盒方块：顶、左面、右面
    private val boxTop = 0xFFF2D98F.toInt()
    /**
     * These three fixed colours replace the palette row for every music-box block.
     */
    private val boxLeft = 0xFFBFA45A.toInt()
    private val boxRight = 0xFFDCC478.toInt()

    private fun drawMan(canvas: Canvas, g: JumpGame) {
        // Nothing is drawn until the first size is known. In flight the position comes from the
        // flight path and is lifted by sin(ease·π)·arcH, peaking at arcH halfway through the ease.
        // In OVER it sinks by fallDrop × K.
        if (w <= 0f) return
        val mx: Float; val my: Float
        if (g.phase == JumpPhase.FLYING) { mx = g.flyPosX(); my = g.flyPosY() }
        else { mx = g.px; my = g.py }
        val cx = screenX(mx, my)
        var cy = screenY(mx, my)
        if (g.phase == JumpPhase.FLYING) cy -= sin(g.flyEase() * PI).toFloat() * arcH
        else if (g.phase == JumpPhase.OVER) cy += g.fallDrop * K   // 摔下去往下沉
        // Beyond 160 dp below the play area or 400 dp above its top, nothing is drawn, trail and
        // shadow included.
        if (cy > h + dp(160f) || cy < -dp(400f)) return
        drawTrail(canvas, g)
        // 脚下阴影：飞得越高越小越淡
        val fly = if (g.phase == JumpPhase.FLYING) sin(g.flyEase() * PI).toFloat() else 0f
        // At mid-flight fly is 1, so the shadow shrinks from 0.62 to 0.36 of the block half-size
        // and its alpha drops from 70 to 28.
        val sw = (0.62f - fly * 0.26f) * (g.cur.half * K)
        pFill.color = Color.argb(((1f - fly * 0.6f) * 70).toInt(), 0, 0, 0)
        rect.set(cx - 1.5f * sw, cy - sw * 0.55f, 1.5f * sw + cx, sw * 0.55f + cy)
        canvas.drawOval(rect, pFill)
        // 身体：蓄力压扁、落地回弹、飞行拉长
        val bodyHgt = 2.35f * K
        val bodyWid = K * 1.05f
        // A full charge (press 0.4) gives 0.6 of the base height and 1.12 of the base width. In
        // flight, tilt adds up to 26% height and removes about 11% width.
        val press = when {
            g.phase == JumpPhase.CHARGING -> g.charge * 0.4f
            g.squash > 0f -> g.squash * 0.22f
            else -> 0f
        }
        val tilt = if (g.phase == JumpPhase.FLYING) sin(g.flyEase() * PI).toFloat() * 0.26f else 0f
        val skyH = (tilt + 1f) * ((1f - press) * bodyHgt)
        val skyW = (1f - tilt * 0.42f) * ((press * 0.3f + 1f) * bodyWid)
        canvas.save()
        // 飞行中翻一圈，朝向随下一块方向
        if (g.phase == JumpPhase.FLYING) {
            // One full turn over the flight, pivoting on the body's middle. The turn is
            // counter-clockwise unless the next block lies EAST. save/restore keeps the rotation
            // off later drawing.
            val facing = if (g.next.dir != JumpDir.EAST) -1f else 1f
            canvas.rotate(g.flyEase() * 360f * facing, cx, cy - skyH * 0.5f)
        }
        // The head and neck derive from the squashed width and height, so squash and stretch carry
        // through the body, head and base alike.
        val headR = 0.52f * skyW
        val neckY = 1.75f * headR + (cy - skyH)
        val baseHalf = skyW * 0.5f
        // 身体
        pFill.color = 0xFF33334A.toInt()
        // The outline tapers from a neck half the base width, through cubic curves bulging to 0.62
        // of the width, down to the base corners at cy. The left side mirrors the right.
        path.reset()
        val neckHalf = baseHalf / 2f
        path.moveTo(cx - neckHalf, neckY)
        path.lineTo(neckHalf + cx, neckY)
        val bulge = skyW * 0.62f
        val ctrlY = (cy - neckY) * 0.42f + neckY
        val lowY = cy - 0.1f * skyH
        path.cubicTo(cx + bulge, ctrlY, cx + baseHalf, lowY, cx + baseHalf, cy)
        path.lineTo(cx - baseHalf, cy)
        path.cubicTo(cx - baseHalf, lowY, cx - bulge, ctrlY, cx - neckHalf, neckY)
        path.close()
        canvas.drawPath(path, pFill)
        // 头
        pFill.color = 0xFF3D3D57.toInt()
        canvas.drawCircle(cx, neckY - 0.8f * headR, headR, pFill)
        // 底座
        pFill.color = 0xFFC3CBD6.toInt()
        rect.set(cx - headR, cy - 0.055f * skyH, cx + headR, 0.02f * skyH + cy)
        val corner = skyH * 0.03f
        canvas.drawRoundRect(rect, corner, corner, pFill)
        canvas.restore()
    }

    // ── 拖影 ──────────────────────────────────────────────────────
    // 飞行中在身后留几段逐渐变淡的残影。
    private val TRAIL_N = 3           // 拖影段数
    private val TRAIL_STEP = 0.055f   // 段间的飞行进度差
    private val TRAIL_ALPHA = 60      // 最近一段的 alpha，按 /(i+1) 衰减
    /**
     * Each ghost lags 0.055 of ease behind the previous one. None appear before ease 0.10, and any
     * ghost that would fall before the start is skipped. The three alphas are 30, 20 and 15.
     */
    private fun drawTrail(canvas: Canvas, g: JumpGame) {
        if (g.phase != JumpPhase.FLYING) return
        val e = g.flyEase()
        if (e <= 0.10f) return
        val baseR = K * 2.35f
        for (i in 1..TRAIL_N) {
            val te = e - TRAIL_STEP * i
            if (te <= 0f) continue
            val tx = screenX(g.flyXAt(te), g.flyYAt(te))
            // Each ghost gets the same arc lift as the figure, at its own ease value, so it stays
            // on the figure's curve.
            val ty = screenY(g.flyXAt(te), g.flyYAt(te)) - sin(te * PI).toFloat() * arcH
            pFill.color = Color.argb(TRAIL_ALPHA / (i + 1), 0x9f, 0xc6, 0xe8)
            rect.set(tx - baseR * 0.16f, ty - baseR * 0.62f, tx + baseR * 0.16f, ty)
            canvas.drawRoundRect(rect, baseR * 0.18f, baseR * 0.18f, pFill)
        }
    }

    /**
     * Draw order: top bar, back circle, status, then distance and score, the charge bar, the box
     * timer and the countdown. The panel comes last, over all of them.
     */
    private fun drawHud(canvas: Canvas, g: JumpGame) {
        // 顶栏
        pFill.color = 0xE60A1420.toInt()
        canvas.drawRect(0f, 0f, w, dp(64f), pFill)
        pFill.color = 0xFF1F3B57.toInt()
        canvas.drawRect(0f, dp(63f), w, dp(64f), pFill)
        drawBackButton(canvas)
        pText.typeface = Typeface.DEFAULT_BOLD; pText.color = 0xFFB7D8F5.toInt()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 18f else 15f)
        val status = host.jumpStatus()
        // The status starts at 64 dp, right of the back circle (10–54 dp), and is ellipsized to
        // the width minus 78 dp.
        canvas.drawText(ellipsize(status, w - dp(78f)), dp(64f), dp(40f), pText)

        val menuTextSize = dp(if (AppSettings.isFlagEnabled()) 34f else 28f)
        val scoreTextSize = dp(if (AppSettings.isFlagEnabled()) 40f else 34f)
        val hudTextTop = dp(64f)
        // The larger text size plus the 64 dp bar plus 10 dp gives 34 + 64 + 10 = 108 dp
        // unflagged. chargeBarY repeats this sum, so the two change together.
        val hudTextBase = maxOf(menuTextSize, scoreTextSize) + hudTextTop + dp(10f)
        val meters = g.metersToNext()
        pText.typeface = Typeface.DEFAULT_BOLD; pText.textSize = menuTextSize
        // The distance dims during flight and is white otherwise.
        pText.color = if (g.phase == JumpPhase.FLYING) 0xFF6E8CA6.toInt() else Color.WHITE
        canvas.drawText("前方 $meters 米", dp(14f), hudTextBase, pText)

        pText.textSize = scoreTextSize
        pText.color = 0xFFFFD166.toInt()
        val ss = "${g.score} 分"
        canvas.drawText(ss, w - dp(14f) - pText.measureText(ss), hudTextBase, pText)

        // 蓄力条（蓄力中才显示）
        if (g.phase == JumpPhase.CHARGING) {
            val barH = dp(20f); val barY = chargeBarY()
            rect.set(dp(16f), barY, w - dp(16f), barY + barH)
            pFill.color = 0xCC0B1420.toInt()
            canvas.drawRoundRect(rect, barH / 2f, barH / 2f, pFill)
            // The fill width is charge × the track width. It is drawn only once it is wider than
            // the bar height, so the rounded ends fit, and it turns red above 0.86.
            val fill = g.charge * (w - dp(32f))
            if (fill > barH) {
                rect.set(dp(16f), barY, dp(16f) + fill, barY + barH)
                pFill.color = if (g.charge > 0.86f) 0xFFFF6B6B.toInt() else 0xFF4FC3F7.toInt()
                canvas.drawRoundRect(rect, barH / 2f, barH / 2f, pFill)
            }
            pText.typeface = Typeface.DEFAULT_BOLD; pText.color = 0xFFEAF4FF.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 26f else 22f)
            val mt = "蓄力 ${"%.1f".format(g.chargeMeters())} 米"
            canvas.drawText(mt, w / 2f - pText.measureText(mt) / 2f, barY + barH + dp(24f), pText)
        }

        // 音乐盒剩余时间
        if (g.boxRemainMs() > 0f) {
            // Shown while the music-box timer runs, 112 dp above the bottom of the play area, in
            // seconds with one decimal.
            pText.typeface = Typeface.DEFAULT_BOLD; pText.color = 0xFFFFD166.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 24f else 20f)
            val bt = "音乐盒 %.1f 秒".format(g.boxRemainMs() / 1000f)
            canvas.drawText(bt, w / 2f - pText.measureText(bt) / 2f, h - dp(112f), pText)
        }

        // 倒计时
        if (countdownMs > 0f) {
            pText.typeface = Typeface.DEFAULT_BOLD; pText.color = 0xFFFFD166.toInt()
            pText.textSize = dp(countdownTextSize())
            // Rounds up to whole seconds: 2001 ms shows 3, 2000 shows 2, 1 ms shows 1.
            val cd = ((countdownMs + 999f) / 1000f).toInt().toString()
            canvas.drawText(cd, w / 2f - pText.measureText(cd) / 2f, h * 0.46f, pText)
            pText.color = 0xFFB7D8F5.toInt(); pText.textSize = dp(if (AppSettings.isFlagEnabled()) 20f else 17f)
            val ready = "准备好了，马上开始"
            canvas.drawText(ready, w / 2f - pText.measureText(ready) / 2f, h * 0.46f + dp(32f), pText)
        }

        // The panel is drawn last, and drawing it refills panelHits.
        if (panel != JumpPanel.NONE) drawPanel(canvas, g)
    }

    /**
     * Size in dp for the big countdown digit; dumpState reports it too.
     */
    private fun countdownTextSize(): Float = if (AppSettings.isFlagEnabled()) 92f else 76f

    // 结算面板：单机结算卡或对战排行榜，同时登记可触行。
    private fun drawPanel(canvas: Canvas, g: JumpGame) {
        // Rows are cleared and registered again on every draw. The solo card is used for
        // SOLO_OVER, and whenever there is no battle whatever the panel says.
        panelHits.clear()
        val mp = host.jumpBattle()
        // 单机结算
        if (panel == JumpPanel.SOLO_OVER || mp == null) {
            val bodyTextSize = dp(if (AppSettings.isFlagEnabled()) 30f else 26f)
            val info = listOf(
                "双击屏幕再来一局",
                "连按两次返回键打开菜单",
            )
            val rows = info.size
            val statH = dp(150f) + bodyTextSize
            // Two 34 dp info rows plus the stats block and padding, capped at 74% of the play
            // height.
            val cardH = minOf(dp(34f) * rows + statH + dp(26f), h * 0.74f)
            val top = openCard(canvas, cardH)
            val lh = bodyTextSize
            var ly = top + dp(38f)
            pText.typeface = Typeface.DEFAULT_BOLD; pText.color = 0xFFFF8A8A.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 24f else 20f)
            canvas.drawText("掉下去了", panelL + dp(20f), ly, pText)
            ly += dp(if (AppSettings.isFlagEnabled()) 52f else 46f)
            pText.color = 0xFFFFD166.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 46f else 40f)
            canvas.drawText("${g.score} 分", panelL + dp(20f), ly, pText)
            ly += dp(if (AppSettings.isFlagEnabled()) 34f else 30f) + bodyTextSize
            pText.typeface = Typeface.DEFAULT; pText.color = 0xFFCBD9E6.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 20f else 17f)
            val stats = "跳过 ${g.jumped} 个方块，最高连击 ${g.bestCombo}"
            canvas.drawText(ellipsize(stats, w * 0.92f - dp(40f)), panelL + dp(20f), ly, pText)
            // Only the stats line is registered, so stepping on the solo card has exactly one row.
            panelHits.add(PanelHit("$stats。", panelL + dp(12f), ly - lh, panelR - dp(12f), ly + dp(6f)))
            pText.color = 0xFF8FB2CC.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 18f else 15f)
            info.forEach { ln ->
                ly += dp(if (AppSettings.isFlagEnabled()) 30f else 27f)
                canvas.drawText(ellipsize(ln, w * 0.92f - dp(40f)), panelL + dp(20f), ly, pText)
            }
            return
        }
        val roster = mp.rank()
        // The floor of 1 means an all-zero board divides by 1 and draws empty bars.
        val topScore = mp.topScore().coerceAtLeast(1)
        val lineH = dp(if (AppSettings.isFlagEnabled()) 40f else 35f)
        val headH = dp(if (AppSettings.isFlagEnabled()) 134f else 124f)
        val tipH = dp(46f)
        // Height reserves at most 8 rows plus one overflow line: 11 players give 9 rows, 5 give 5.
        val shown = minOf(roster.size, PANEL_MAX_ROWS) + if (roster.size > PANEL_MAX_ROWS) 1 else 0
        val cardH = minOf(shown * lineH + headH + tipH, h * 0.84f)
        val top = openCard(canvas, cardH)
        val bottom = cardH + top
        val footerTop = bottom - tipH
        // 抬头
        var ly = top + dp(34f)
        pText.typeface = Typeface.DEFAULT_BOLD; pText.color = if (panel == JumpPanel.FINAL) 0xFF7EE0A8.toInt() else 0xFFFFC46B.toInt()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 22f else 19f)
        canvas.drawText(if (panel == JumpPanel.FINAL) "排行榜" else "排行榜 · 还有人没打完", panelL + dp(18f), ly, pText)
        pText.color = 0xFF8FB2CC.toInt(); pText.textSize = dp(if (AppSettings.isFlagEnabled()) 16f else 14f)
        val header = "共 ${mp.size()} 人"
        canvas.drawText(header, panelR - dp(18f) - pText.measureText(header), ly, pText)
        ly += dp(if (AppSettings.isFlagEnabled()) 46f else 42f)
        pText.typeface = Typeface.DEFAULT_BOLD; pText.color = 0xFFFFD166.toInt()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 40f else 34f)
        canvas.drawText("你第 ${mp.myRank()} 名", panelL + dp(18f), ly, pText)
        ly += dp(if (AppSettings.isFlagEnabled()) 22f else 18f)
        val rowL = panelL + dp(12f); val rowR = panelR - dp(12f)
        val meId = mp.me()?.pid
        for ((idx, row) in roster.withIndex()) {
            // 放不下的行合成一句「还有几个人」
            if (idx >= PANEL_MAX_ROWS || ly + lineH > footerTop) {
                pText.typeface = Typeface.DEFAULT; pText.color = 0xFF8FB2CC.toInt()
                pText.textSize = dp(if (AppSettings.isFlagEnabled()) 17f else 15f)
                val more = "……还有 ${roster.size - idx} 个人"
                canvas.drawText(more, rowL + dp(6f), lineH * 0.62f + ly, pText)
                break
            }
            val rowTop = ly
            ly += lineH
            val rowBottom = ly - dp(5f)
            val me = meId != null && row.pid == meId
            // 自己那一行加底色
            if (me) {
                pFill.color = 0x4021A0FF
                rect.set(rowL, rowTop, rowR, rowBottom)
                canvas.drawRoundRect(rect, dp(8f), dp(8f), pFill)
            }
            // 分数条：按榜首分数比例
            val barL = dp(32f) + rowL
            val barR = rowR - dp(70f)
            if (barR > dp(8f) + barL) {
                val barY = rowBottom - dp(5f)
                pFill.color = 0x24FFFFFF; rect.set(barL, barY, barR, rowBottom); canvas.drawRoundRect(rect, dp(3f), dp(3f), pFill)
                // Bar length is score over top score, clamped to 0..1. Below 1%, only the grey
                // track shows.
                val ratio = (row.score.toFloat() / topScore).coerceIn(0f, 1f)
                if (ratio > 0.01f) {
                    pFill.color = if (me) 0xFFFFD166.toInt() else 0xFF3E8FD0.toInt()
                    rect.set(barL, barY, (barR - barL) * ratio + barL, rowBottom); canvas.drawRoundRect(rect, dp(3f), dp(3f), pFill)
                }
            }
            // 名次徽章
            val badge = lineH - dp(11f)
            // The badge is a square lineH − 11 dp wide, vertically centred within the row's drawn
            // height. The first three places get their own fill and dark text.
            val bx = dp(2f) + rowL; val by = (lineH - dp(5f) - badge) / 2f + rowTop
            pFill.color = when (idx) { 0 -> 0xFFE8B84B.toInt(); 1 -> 0xFFB9C4D0.toInt(); 2 -> 0xFFC98A5B.toInt(); else -> 0xFF2E5C86.toInt() }
            rect.set(bx, by, bx + badge, by + badge); canvas.drawRoundRect(rect, dp(6f), dp(6f), pFill)
            pText.typeface = Typeface.DEFAULT_BOLD; pText.color = if (idx < 3) 0xFF1A2230.toInt() else 0xFFDCE8F5.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 17f else 15f)
            val badgeLabel = (idx + 1).toString()
            canvas.drawText(badgeLabel, badge / 2f + bx - pText.measureText(badgeLabel) / 2f, badge * 0.76f + by, pText)
            // 名字 + 分数
            val nameX = bx + badge + dp(8f)
            val baseY = rowBottom - dp(4f)
            val name = row.name + if (me) "（你）" else ""
            val score = "${row.score} 分"
            pText.typeface = Typeface.DEFAULT_BOLD
            val scoreW = pText.measureText(score)
            // The player's own row is white, abandoned rows are dimmed, and the rest use the
            // normal row colour.
            pText.color = if (me) 0xFFFFFFFF.toInt() else if (row.abandoned) 0xFF8FB2CC.toInt() else 0xFFDCE8F5.toInt()
            pText.textSize = dp(if (AppSettings.isFlagEnabled()) 19f else 17f)
            // The name gets the width left between the badge and the right-aligned score, so a
            // long name is cut short rather than running into the score.
            canvas.drawText(ellipsize(name, rowR - dp(10f) - scoreW - dp(6f) - nameX), nameX, baseY, pText)
            pText.color = if (me) 0xFFFFD166.toInt() else 0xFFB7D8F5.toInt()
            canvas.drawText(score, rowR - dp(10f) - scoreW, baseY, pText)
            // The registered text matches what readBattleRank speaks for the same row, so stepping
            // and full reading agree.
            panelHits.add(PanelHit("第 ${idx + 1} 名，${row.name}，${row.score} 分${row.stateWord()}。", rowL, rowTop, rowR, rowBottom))
        }
        pText.typeface = Typeface.DEFAULT; pText.color = 0xFF8FB2CC.toInt()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 18f else 15f)
        // The footer hint changes with the panel, matching tapActivate: FINAL leaves to the room,
        // WAIT reads the rank.
        canvas.drawText(if (panel == JumpPanel.FINAL) "轻点念整张榜，双击回房间" else "轻点念整张榜，双击听名次", panelL + dp(18f), bottom - dp(16f), pText)
    }

    // 面板卡片：宽 92% 居中，y=(h-cardH)*0.42，返回卡片顶。
    private var panelL = 0f; private var panelR = 0f
    /**
     * Also stores panelL and panelR, which drawPanel reads after this call for every text and row
     * position. For example, h 1600 and cardH 600 put the card top at 1000 × 0.42 = 420 px.
     */
    private fun openCard(canvas: Canvas, cardH: Float): Float {
        val cardW = w * 0.92f
        val y = (h - cardH) * 0.42f
        val x = (w - cardW) / 2f
        panelL = x; panelR = cardW + x
        rect.set(x, y, panelR, cardH + y)
        pFill.color = 0xF20E1B28.toInt()
        canvas.drawRoundRect(rect, dp(18f), dp(18f), pFill)
        pStroke.color = 0xFF2E5C86.toInt(); pStroke.strokeWidth = dp(2f)
        canvas.drawRoundRect(rect, dp(18f), dp(18f), pStroke)
        return y
    }

    private fun panelRowAt(x: Float, y: Float): String? {
        // Returns the text of the first registered row containing the point, edges included. The
        // point is in the play-area space that onTouchEvent shifts touches into.
        for (hit in panelHits) {
            if (x >= hit.left && x <= hit.right && y >= hit.top && y <= hit.bottom) return hit.text
        }
        return null
    }

    /**
     * Measures with pText's current settings, so the caller sets the text size first.
     */
    private fun ellipsize(s: String, maxW: Float): String = ErrorText.ellipsize(s, pText, maxW)

    // 返回圆钮：圆底加一个向左的箭头。
    private fun backBtnRect(): RectF = RectF(dp(10f), dp(9f), dp(54f), dp(53f))
    private fun drawBackButton(canvas: Canvas) {
        // A translucent circle filling the back rectangle, with a left arrow: a 14 dp shaft and a
        // chevron tip.
        val btn = backBtnRect()
        val cx = btn.centerX(); val cy = btn.centerY()
        pFill.color = 0x33FFFFFF; pFill.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, btn.width() / 2f, pFill)
        pStroke.style = Paint.Style.STROKE; pStroke.color = 0xFFB7D8F5.toInt()
        pStroke.strokeWidth = dp(1.8f); pStroke.strokeCap = Paint.Cap.ROUND; pStroke.strokeJoin = Paint.Join.ROUND
        path.reset()
        path.moveTo(dp(7f) + cx, cy); path.lineTo(cx - dp(7f), cy)
        path.moveTo(cx - dp(2f), cy - dp(5.5f)); path.lineTo(cx - dp(7.5f), cy); path.lineTo(cx - dp(2f), cy + dp(5.5f))
        canvas.drawPath(path, pStroke)
        pStroke.strokeCap = Paint.Cap.BUTT; pStroke.strokeJoin = Paint.Join.MITER
    }

    // ── 帧泵（倒计时/游戏事件/相机） ──────────────────────────────
    private fun pump(dt: Float) {
        // Runs once per frame in this order: countdown, slow-mode sync, game tick, event dispatch,
        // camera, redraw. It invalidates only while something changes, so an idle READY stage with
        // a settled camera stops redrawing.
        val g = host.jumpGame()
        if (countdownMs > 0f) {
            countdownMs = (countdownMs - dt).coerceAtLeast(0f)
            // Beeps when the remaining time crosses the beep mark, then lowers the mark by one
            // second. For beginBattle(3000) the beeps sound at 2000, 1000 and 0 ms. jumpBattleGo
            // runs once, since the outer check fails from then on.
            if (countdownMs <= cdNextBeep) { cdNextBeep -= CD_BEEP_MS; host.jumpSfx("meter"); vb { Feedback.tick() } }
            if (countdownMs == 0f) host.jumpBattleGo()
        }
        // Slow mode is copied into the game before each tick.
        g.slowMode = host.jumpSlow()
        // tick returns this frame's events. For Meter, t = m/10 in 0..1 sets the volume between
        // 0.8 and 1.4 (m 5 → 1.1). Event types not listed are ignored.
        val evs = g.tick(dt)
        for (ev in evs) when (ev) {
            is JumpEv.Meter -> { val t = (ev.m / 10f).coerceIn(0f, 1f); host.jumpSfx("meter", 0.6f * t + 0.8f); vb { Feedback.meter(t) } }
            is JumpEv.Landed -> onLanded(g, ev)
            is JumpEv.BoxBonus -> onBoxBonus(g, ev)
            is JumpEv.Fall -> onFall(g)
            else -> {}
        }
        val camMoved = updateCamera(dt)
        if (countdownMs > 0f || g.phase != JumpPhase.READY || g.squash > 0f || g.landBusy() ||
            g.boxRemainMs() > 0f || camMoved || evs.isNotEmpty()) invalidate()
    }

    // 相机对准当前块与下一块的中点，飞行中向小人超前；返回相机是否明显移动。
    private fun updateCamera(dt: Float): Boolean {
        // Aims the midpoint of the current and next block at 50% of the width and 58% of the play
        // height. In flight the aim point moves toward the figure. The return value reports
        // movement above 0.5 px on a snap or 0.4 px while easing, and pump uses it to keep
        // redrawing.
        val g = host.jumpGame()
        val mx = (g.next.cx + g.cur.cx) * 0.5f
        val my = (g.next.cy + g.cur.cy) * 0.5f
        val tx: Float; val ty: Float
        if (g.phase == JumpPhase.FLYING) {
            val lmx = (g.flyPosX() - mx) * CAM_LEAD + mx
            val lmy = (g.flyPosY() - my) * CAM_LEAD + my
            tx = w * 0.5f - JumpCfg.viewX(lmx, lmy) * K
            ty = h * 0.58f - JumpCfg.viewY(lmx, lmy) * K
        } else {
            tx = w * 0.5f - JumpCfg.viewX(mx, my) * K
            ty = h * 0.58f - JumpCfg.viewY(mx, my) * K
        }
        if (snapCam) { snapCam = false; val moved = Math.abs(tx - camX) > 0.5f || Math.abs(ty - camY) > 0.5f; camX = tx; camY = ty; return moved }
        // a = 1 − e^(−dt/110) gives about 0.135 for a 16 ms frame and 0.42 for a 60 ms one, so the
        // easing speed does not depend on frame rate.
        val a = (1f - Math.exp((-dt / CAM_TAU_MS).toDouble())).toFloat().coerceIn(0f, 1f)
        val nx = (tx - camX) * a + camX; val ny = (ty - camY) * a + camY
        val moved = Math.abs(nx - camX) > 0.4f || Math.abs(ny - camY) > 0.4f
        camX = nx; camY = ny
        return moved
    }

    private fun startLoop() {
        // A second call is ignored. Clearing lastFrameNs makes the first frame after a pause count
        // as 16 ms instead of the whole pause.
        if (running) return
        running = true
        lastFrameNs = 0L
        Choreographer.getInstance().postFrameCallback(frameCb)
    }

    private fun stopLoop() {
        // Clearing running also makes a frame that is already queued return without pumping.
        running = false
        Choreographer.getInstance().removeFrameCallback(frameCb)
    }

    // ── 对外 API ──────────────────────────────────────────────────
    fun dumpState(): String {
        // Builds one diagnostic line from game, battle, settings and layout; the battle part is
        // just "单机" solo. The panel y list holds each registered row's top, or "-" when there are
        // none.
        val g = host.jumpGame()
        val mp = host.jumpBattle()
        val drawn = panelHits.joinToString(",") { it.top.toInt().toString() }
        val battle = if (mp == null) "单机" else
            "对战=${mp.size()}人 我第=${mp.myRank()} 已完成=${mp.doneCount()} 面板=$panel 倒计时=${countdownMs.toInt()}ms 房主=${if (host.jumpBattleHost()) "我" else "别人"} " + mp.table().joinToString(";") { "${it.name}:${it.score}" }
        return "跳一跳桌 阶段=${g.phase} 分=${g.score} 跳过=${g.jumped} 个方块 前方=${g.metersToNext()}米 连击=${g.combo} " +
            "蓄力=${"%.1f".format(g.chargeMeters())}米 方块=${g.blocks.size} 慢速=${if (host.jumpSlow()) "开" else "关"} 展宽=1.4 $battle " +
            "按住说=${if (talkSink != null) "有" else "无"} 震动=${if (AppSettings.isJumpVibrate()) "开" else "关"} 蓄力条y=${chargeBarY().toInt()} " +
            "屏高=${h.toInt()} 读屏=${AppSettings.getVerboseLevel().label} 语速=${AppSettings.rateLabel(AppSettings.getRate())} 排队=${if (AppSettings.isQueueOn()) "开" else "关"} 焦点音=${if (AppSettings.isFocusSfxOn()) "开" else "关"} 触摸=${if (AppSettings.isTouchExplore()) "开" else "关"} 落点=${if (g.lastShort) "近" else "远"} 榜行=${panelHits.size} 榜y=${drawn.ifBlank { "-" }} " +
            "倒计时字号=${countdownTextSize().toInt()} 画布=${w.toInt()}x${h.toInt()}"
    }

    /** 无障碍描述：随状态更新到 contentDescription。 */
    fun a11yHead(): String {
        val g = host.jumpGame()
        val mp = host.jumpBattle()
        // Countdown comes first, then the finished states, then the in-play line. The
        // press-and-release hint appears only while both score and jumped are 0.
        return when {
            countdownMs > 0f -> "跳一跳对战，${mp?.size() ?: 0} 个人，还没开始。"
            g.phase == JumpPhase.OVER -> when {
                mp == null -> "跳一跳，${g.score} 分。双击再来一局。"
                panel == JumpPanel.FINAL -> "排行榜，共 ${mp.size()} 人，" +
                    "你第 ${mp.myRank()} 名，${mp.me()?.score ?: g.score} 分。轻点听完整排名，双击回房间。"
                else -> "跳一跳，${g.score} 分，" +
                    "第 ${mp.myRank()} 名，等其他人打完。轻点听排名。"
            }
            else -> {
                val hint = if (g.score == 0 && g.jumped == 0) "按住蓄力，松手起跳。" else ""
                val head = "跳一跳。前方 ${g.metersToNext()} 米，${g.score} 分。$hint"
                if (mp != null) "$head 第 ${mp.myRank()} 名，共 ${mp.size()} 人。" else head
            }
        }
    }

    public override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        // K is 4.55% of the width, clamped to 26..96. 1080 px gives about 49 px per metre, and 480
        // px would give 21.8, raised to 26. The gradient is rebuilt and the camera snaps on the
        // next frame.
        w = width.toFloat()
        hFull = height.toFloat()
        h = (hFull - Ui.topInset).coerceAtLeast(1f)
        K = (w * 0.0455f).coerceIn(26f, 96f)
        rebuildBg()
        snapCam = true
        Logger.flow("跳一跳 | 画布尺寸 ${width}x${height}，每米 ${K.toInt()} 像素")
    }

    public override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // This callback also fires for visibility changes of ancestors. Those are logged nowhere
        // and ignored; only this view's own state moves the loop.
        if (changedView !== this) return
        val state = when (visibility) {
            VISIBLE -> "显示"
            INVISIBLE -> "不可见"
            else -> "收起"
        }
        Logger.flow("跳一跳 | 可见性 -> $state（当时画布 ${w.toInt()}x${h.toInt()}）")
        if (visibility == VISIBLE) {
            // Becoming visible relays out, redraws and restarts the frame loop. Any other state
            // stops it.
            requestLayout()
            invalidate()
            startLoop()
        } else {
            stopLoop()
        }
    }

    fun restart() {
        // The host starts its new round first, the game it returns is reset, and then the view
        // clears its own state. The game is fetched again afterwards, so the announcement
        // describes whatever game the host now returns.
        host.jumpRestart()
        host.jumpGame().reset()
        reset()
        val g = host.jumpGame()
        say(listOf(TextMessage("新的一局。前方 ${g.metersToNext()} 米。")))
        Logger.flow("跳一跳 | 重开一局，前方 ${g.metersToNext()} 米")
    }

    /**
     * Clears camera snap, announcement guard, panel, selection and countdown without touching the
     * game.
     */
    fun reset() { snapCam = true; overAnnounced = false; panel = JumpPanel.NONE; panelRow = -1; countdownMs = 0f; cdNextBeep = 0f; invalidate() }

    // 对战开始前的倒计时（毫秒）。
    fun beginBattle(ms: Int) {
        panel = JumpPanel.NONE
        // A negative duration becomes 0, which means no countdown runs.
        countdownMs = ms.coerceAtLeast(0).toFloat()
        cdNextBeep = countdownMs - CD_BEEP_MS
        overAnnounced = false
        snapCam = true
        invalidate()
    }

    fun chargeBarY(): Float {
        // Sits 16 dp below the HUD baseline computed in drawHud: unflagged, 34 + 64 + 10 + 16 =
        // 124 dp.
        val menuTextSize = dp(if (AppSettings.isFlagEnabled()) 34f else 28f)
        val scoreTextSize = dp(if (AppSettings.isFlagEnabled()) 40f else 34f)
        return maxOf(menuTextSize, scoreTextSize) + dp(64f) + dp(10f) + dp(16f)
    }

    /**
     * Truncates to whole ms, so 999.7 reports 999.
     */
    fun countdownLeftMs(): Int = countdownMs.toInt()

    // 跳一跳没有可跳转的区域。
    fun gotoZone(name: String): Int = -1

    override fun invalidate() {
        // Every redraw request also refreshes the accessibility description, and refreshA11y
        // assigns it only when the text changed.
        super.invalidate()
        refreshA11y()
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starts the loop on attach only when the view is visible. Otherwise onVisibilityChanged
        // starts it later.
        if (visibility == VISIBLE) startLoop()
    }

    public override fun onDetachedFromWindow() {
        // Stops the frame chain before the base detach runs.
        stopLoop()
        super.onDetachedFromWindow()
    }

    /** When back was last pressed; a second press within 1.5 s opens the jump menu (the help's 连按两次返回键). */
    private var backAt = 0L

    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Only back is handled here. The first press records the time, and a second press within
        // 1500 ms opens the menu and clears it, so a third press starts a new pair. Back always
        // returns true.
        if (keyCode != android.view.KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        val now = android.os.SystemClock.uptimeMillis()
        if (now - backAt > 1500) backAt = now else { backAt = 0L; host.jumpOpenMenu() }
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 触点换算到可玩区坐标
        if (Ui.topInset != 0f) event.offsetLocation(0f, -Ui.topInset)
        gesture.onTouchEvent(event)
        return true
    }

    /**
     * Lets the host see which panel is showing.
     */
    fun panelNow(): JumpPanel = panel

    fun refreshA11y() {
        // Compares with the current description first, so an unchanged text is not set again.
        val s = a11yHead()
        if (contentDescription != s) contentDescription = s
    }

    fun relayoutForInsets() {
        // Does nothing before the first layout. It recomputes only the two heights from the
        // current view height and inset; K, the gradient and the camera snap stay unchanged.
        if (height <= 0) return
        hFull = height.toFloat()
        h = (hFull - Ui.topInset).coerceAtLeast(1f)
        invalidate()
    }
}
