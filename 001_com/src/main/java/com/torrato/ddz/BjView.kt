/*
 * Draws a blackjack table on a Canvas and turns touch gestures into spoken descriptions and host
 * actions. Every drawing and speaking method asks the host for the engine again, so the view keeps
 * no game state of its own beyond the focus index, the cached layout rectangles and the background
 * shaders. drawTable rebuilds dealerRect, seatRects, hitRect and standRect on each pass, and
 * hitTest, touchOnly, touchExplore and focusCenter read those rectangles back, so hit testing
 * follows the last drawn layout. Touches are shifted by Ui.topInset before the gesture detector
 * sees them, matching the canvas translation, and detected gestures go first to the reader object
 * and then to onGesture.
 */
package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

/**
 * 21 点牌桌的视觉壳。焦点是一个格子游标：0 号是庄家，下面一格一桌位，
 * 再下面两格是「要牌」和「停牌」。它从不自作主张，所有真正的动作都走宿主的回调。
 */
class BjView(context: Context, private val host: BjHost) : View(context) {

    /**
     * Callbacks the view relies on; bjBack and bjOpenMenu have empty defaults, so a host that does
     * not override them turns the back button and the double back press into no-ops.
     */
    interface BjHost {
        fun bjEngine(): BjEngine
        fun bjStatus(): String
        /** 要一张牌。 */
        fun bjHit()
        /** 停牌。 */
        fun bjStand()
        /** 返回（双击左上角返回按钮时用）。 */
        fun bjBack() {}
        /** 牌桌菜单（返回键连按两下）。 */
        fun bjOpenMenu() {}
        /**
         * Receives the cue names this view uses: "enter", "border", "focus" and "position".
         */
        fun bjSfx(cue: String)
        /**
         * Every spoken line in this view goes through here, and every caller in the view passes
         * interrupt = true.
         */
        fun bjSay(items: List<ChatItem>, interrupt: Boolean)
        fun bjDump(): String
        /**
         * Read only by dumpState, to report whether auto play is on.
         */
        fun bjIsAuto(): Boolean
    }

    /**
     * These paints are shared by every draw helper, which set colour, size, style and typeface
     * before each use; a helper that changes a less common setting such as stroke cap must put it
     * back.
     */
    private val pFill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val pText = Paint(Paint.ANTI_ALIAS_FLAG).apply { isSubpixelText = true }
    private val pStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reading the density also publishes it to Ui.density while the view is being built.
     */
    private val density = resources.displayMetrics.density.also {
        Ui.density = it
    }
    /**
     * Converts dp to pixels; for example 10f at density 3 gives 30 px.
     */
    private fun dp(v: Float) = v * density

    /** 焦点：0 庄家，1..n 对应 1..n 号位，n+1 要牌，n+2 停牌。 */
    private var focus = 1
    /**
     * These rectangles are rewritten by drawTable on every frame and stay empty until the first
     * draw, which is how focusCenter detects a missing layout.
     */
    private val dealerRect = RectF()
    private val seatRects = ArrayList<RectF>()
    private val hitRect = RectF()
    private val standRect = RectF()
    private var viewW = 0f
    private var viewH = 0f      // 整块画布的高度
    private var drawH = 0f      // 内容区高度 = viewH - Ui.topInset，至少 1
    /**
     * Skin name the background shaders were built for; drawTable rebuilds them when
     * ThemeConfig.skin no longer matches.
     */
    private var bgTheme = ""
    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Invoked after every visibility change of this view itself.
     */
    var onScreenChanged: (() -> Unit)? = null

    /**
     * Handed to the gesture detector as its hold target each time the detector asks for it.
     */
    var holdSink: TouchGestureListener? = null

    /** A swipe held at its end steps the focus (once, then on every repeat). */
    private val readerStep: (Any?, Any?, Any?, Any?) -> Any? = { d, _, _, _ ->
            val dir = d as SwipeDirection
            if (!AppSettings.isReaderOff()) {
                // 走不动时，另外两个方向退回到向左/向右各走一步
                val stepped = reader.readerBrowseStep(dir) || when (dir.ordinal) {
                    // For any ordinal other than these two nothing more is tried, so the step
                    // counts as failed.
                    2 -> reader.readerBrowseStep(SwipeDirection.LEFT)
                    3 -> reader.readerBrowseStep(SwipeDirection.RIGHT)
                    else -> false
                }
                // The focus haptic plays only when a step actually moved the focus; a blocked step
                // stays silent because move is called quietly.
                if (stepped) Haptics.playFocus()
            }
        }

    /**
     * The same readerStep handler serves both edge hold and edge release, a multi tap ends
     * browsing by reading the focus with its hint, and the long press time is read from settings
     * on each use.
     */
    private val gesture = TouchGestureDetector(
        this, GameMode.GAME,
        longPressMs = { AppSettings.defaultLimit },
        cb = { onGesture(it) },
        holdOf = { holdSink },
        edgeHandler = readerStep,
        edgeEndHandler = readerStep,
        multiTapCallback = { x, y -> if (!AppSettings.isReaderOff()) reader.readerBrowseFinish(x, y) },
    )

    /**
     * Being focusable lets the view receive the back key that onKeyDown handles.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Maps screen reader gestures onto the focus grid: prev and next move one slot, up reads the
     * whole table, down reads the player's own hand, and activate acts on the focus unless the
     * point lies on the back button.
     */
    private val reader = object : ReaderGestures {
        override val readerPageName = "21点"
        override fun readerSwipeHold(dir: SwipeDirection, x: Float, y: Float): Boolean = false
        // The back button wins over the focused slot: a double tap inside it leaves through
        // host.bjBack before activate is reached.
        override fun readerActivate(x: Float, y: Float): Boolean { if (backBtnRect().contains(x, y)) { host.bjSfx("enter"); Haptics.playConfirm(); GameLog.flow("21点 | 双击返回圆钮 -> 返回"); host.bjBack(); return true }; Haptics.playConfirm(); activate(); return true }
        // A single tap reads what is under the finger without moving the focus, except on the back
        // button, which has its own spoken line.
        override fun readerRead(x: Float, y: Float): Boolean { Haptics.playFocus(); if (backBtnRect().contains(x, y)) { say(listOf(TextPayload("返回按钮。双击退出这一局。")), true); return true }; touchOnly(x, y); return true }
        override fun readerPrev(x: Float, y: Float): Boolean { move(-1); return true }
        override fun readerNext(x: Float, y: Float): Boolean { move(1); return true }
        override fun readerUp(x: Float, y: Float): Boolean { readTable(); return true }
        override fun readerDown(x: Float, y: Float): Boolean { readMyHand(); return true }
        // With touch exploration off in settings only the haptic plays, and the focus does not
        // follow the finger.
        override fun readerTouch(x: Float, y: Float, valid: Boolean): Boolean { Haptics.playFocus(); if (!AppSettings.isTouchExplore()) return true; touchExplore(x, y); return true }
        // Browse steps are quiet: they move the focus without sound or speech and report false at
        // either end, which lets readerStep try its fallback direction.
        override fun readerBrowseStep(dir: SwipeDirection): Boolean = when (dir) { SwipeDirection.LEFT -> move(-1, quiet = true); SwipeDirection.RIGHT -> move(1, quiet = true); else -> false }
        override fun readerBrowseFinish(x: Float, y: Float): Boolean { readFocus(withHint = true); return true }
    }

    /**
     * A 44 dp square near the top left, in content coordinates below Ui.topInset; it is built
     * fresh on each call from the current density.
     */
    private fun backBtnRect(): RectF {
        return RectF(dp(10f), dp(9f), dp(54f), dp(53f))
    }

    /**
     * 双击：焦点在哪格就对哪格动作。
     *  - 庄家格：再播一遍庄家的牌。
     *  - 桌位格：再播一遍这一位的手牌和状态。
     *  - 要牌格：摸一张。
     *  - 停牌格：停牌。
     */
    private fun activate() {
        // The slot is chosen from the focus index alone; with 4 seats, focus 0 is the dealer, 1 to
        // 4 are seats, 5 is hit and anything else, that is 6, is stand. Hit and stand are passed
        // to the host without checking whose turn it is.
        when {
            focus == 0 -> {
                host.bjSfx("enter")
                say(listOf(TextPayload("查看，${dealerLine()}")), true)
            }
            focus <= seats() -> {
                val eng = host.bjEngine()
                host.bjSfx("enter")
                say(listOf(TextPayload("查看，${seatLine(eng.seats[focus - 1])}")), true)
            }
            isHitSlot() -> host.bjHit()
            else -> host.bjStand()
        }
    }

    /** 现在你能做什么。 */
    private fun canDoLine(): String {
        // Assumes humanIndex is a valid index into seats.
        val eng = host.bjEngine()
        val me = eng.seats[eng.humanIndex]
        // Order matters: a settled round is reported before bust or stand, and a busted hand is
        // reported even when it is also marked done.
        return when {
            eng.phase == BjPhase.SETTLE -> "这一局已经结算。双击屏幕上的确定后再来一局。"
            me.busted -> "你已经爆了，等这一局结束。"
            me.done -> "你已经停牌了，等别的位子打完。"
            eng.current != eng.humanIndex -> "现在轮到${eng.seats[eng.current].name}，先等一下。"
            else -> "现在轮到你。左边是要牌，右边是停牌，双击执行。"
        }
    }

    private fun dealerLine(): String {
        val eng = host.bjEngine()
        // An empty hand is caught before the hidden check, so no card index is read.
        if (eng.dealer.isEmpty()) return "庄家还没有牌。"
        // While a card is hidden only the first card is named and no total is spoken.
        return if (eng.hidden) "庄家明牌是${Bj.cardName(eng.dealer[0])}，还有一张扣着的。"
        else "庄家 ${Bj.say(eng.dealer)}。"
    }

    private fun drawButton(c: Canvas, r: RectF, label: String, accent: Boolean, lit: Boolean) {
        // Using half the height as corner radius gives the button fully rounded ends.
        val rad = r.height() / 2f
        pFill.color = if (lit) Ui.goldFill() else Ui.card()
        pFill.style = Paint.Style.FILL
        c.drawRoundRect(r, rad, rad, pFill)
        // An unlit button always gets the soft line; a lit one gets the theme contrast outline
        // when it holds the focus and the gold line otherwise.
        pStroke.color = when { !lit -> Ui.lineSoft(); accent -> if (ThemeConfig.isDark) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt(); else -> Ui.goldLine() }
        pStroke.strokeWidth = dp(if (accent) 2.2f else 1.4f)
        pStroke.style = Paint.Style.STROKE
        c.drawRoundRect(r, rad, rad, pStroke)
        pText.typeface = Typeface.DEFAULT_BOLD
        pText.color = if (lit) Ui.gold() else Ui.faint()
        // Text sizes throughout step up when AppSettings.isFlagEnabled() is true, here 22 dp
        // against 19 dp.
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 22f else 19f)
        // The label is centred horizontally from its measured width, with the baseline 8 dp below
        // the centre.
        c.drawText(label, r.centerX() - pText.measureText(label) / 2, r.centerY() + dp(8f), pText)
    }

    private fun drawDealer(c: Canvas, eng: BjEngine, r: RectF) {
        val sel = focus == 0
        pFill.color = Ui.card()
        pFill.style = Paint.Style.FILL
        c.drawRoundRect(r, dp(12f), dp(12f), pFill)
        pStroke.color = if (sel) Ui.goldLine() else Ui.line()
        pStroke.strokeWidth = dp(if (sel) 1.8f else 1f)
        pStroke.style = Paint.Style.STROKE
        c.drawRoundRect(r, dp(12f), dp(12f), pStroke)

        pText.typeface = Typeface.DEFAULT_BOLD
        pText.color = Ui.faint()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 15f else 13f)
        c.drawText("庄家", r.left + dp(12f), r.top + dp(22f), pText)
        // The total shows as a question mark while the dealer has a hidden card, so the sum is not
        // revealed on screen.
        val point = if (eng.hidden) "?" else "${Bj.value(eng.dealer)} 点"
        pText.color = Ui.text()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 26f else 22f)
        // Right aligned by subtracting the measured text width from the inner right edge.
        c.drawText(point, r.right - dp(12f) - pText.measureText(point), r.top + dp(28f), pText)
        drawCards(c, eng.dealer, r.left + dp(12f), r.top + dp(34f), hideLast = eng.hidden, sel = sel)
    }

    private fun drawSeat(c: Canvas, eng: BjEngine, s: BjSeat, r: RectF) {
        // Seat index i sits at focus i + 1 because slot 0 is the dealer.
        val sel = focus == s.index + 1
        val mine = s.index == eng.humanIndex
        // A seat is active only during PLAYING and only when it is the current seat, so no seat
        // glows in other phases.
        val active = eng.phase == BjPhase.PLAYING && eng.current == s.index

        pFill.color = if (active) Ui.goldFill() else Ui.card()
        pFill.style = Paint.Style.FILL
        c.drawRoundRect(r, dp(10f), dp(10f), pFill)
        // Focus takes precedence over activity for the outline, and activity over the plain line.
        pStroke.color = if (sel) (if (ThemeConfig.isDark) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt()) else if (active) Ui.goldLine() else Ui.line()
        pStroke.strokeWidth = dp(if (sel) 2.2f else if (active) 1.8f else 1f)
        pStroke.style = Paint.Style.STROKE
        c.drawRoundRect(r, dp(10f), dp(10f), pStroke)

        pText.typeface = Typeface.DEFAULT_BOLD
        pText.color = Ui.text()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 15f else 13f)
        val name = ellipsize(if (mine) s.name + "（你）" else s.name, r.width() * 0.5f)
        val nameW = pText.measureText(name)
        c.drawText(name, r.left + dp(12f), r.top + dp(22f), pText)
        // A bust colours the total red and exactly 21 colours it gold, whether or not it is a
        // blackjack.
        pText.color = when {
            s.busted -> Ui.red()
            s.value == 21 -> Ui.gold()
            else -> Ui.text()
        }
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 20f else 17f)
        val point = if (s.cards.isEmpty()) "-" else "${s.value} 点"
        c.drawText(point, r.right - dp(12f) - pText.measureText(point), r.top + dp(24f), pText)

        pText.typeface = Typeface.DEFAULT
        pText.color = Ui.faint()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 13f else 11f)
        // Only the first matching state is shown, in the order bust, blackjack, stood, thinking.
        val state = when {
            s.busted -> "爆了"
            s.blackjack -> "黑杰克"
            s.done -> "已停牌"
            active -> "正在想"
            else -> ""
        }
        // The state label starts 10 dp after the measured name, which is why nameW is kept.
        if (state.isNotEmpty()) c.drawText(state, r.left + dp(12f) + nameW + dp(10f), r.top + dp(22f), pText)
        drawCards(c, s.cards, r.left + dp(12f), r.top + dp(32f), hideLast = false, sel = sel)
    }

    private fun drawCards(c: Canvas, cards: List<Card>, x0: Float, top: Float, hideLast: Boolean, sel: Boolean) {
        // Cards are laid left to right with a fixed step; at 34 dp wide plus the 5 dp gap, the
        // fourth card starts 117 dp after x0.
        val w = dp(if (AppSettings.isFlagEnabled()) 40f else 34f); val h = dp(if (AppSettings.isFlagEnabled()) 48f else 42f); val gap = dp(5f)
        var x = x0
        for ((i, card) in cards.withIndex()) {
            val rc = RectF(x, top, x + w, top + h)
            // Only the last card can be face down, and only when hideLast is set; the dealer
            // passes eng.hidden while seats always pass false.
            val down = hideLast && i == cards.size - 1
            pFill.color = ThemeConfig.resolveColor(if (down) "#2A3B52" else "#F7F4EC")
            c.drawRoundRect(rc, dp(5f), dp(5f), pFill)
            pStroke.color = if (sel) CARD_ACCENT else ThemeConfig.resolveColor("#8A8A8A")
            pStroke.strokeWidth = dp(if (sel) 2f else 1f)
            c.drawRoundRect(rc, dp(5f), dp(5f), pStroke)
            pText.typeface = Typeface.DEFAULT_BOLD
            if (down) {
                pText.color = ThemeConfig.resolveColor("#9FB6D0")
                pText.textSize = dp(20f)
                c.drawText("?", rc.centerX() - pText.measureText("?") / 2, rc.centerY() + dp(7f), pText)
            } else {
                // Suits 0 and 2 use one text colour and every other suit the second.
                pText.color = if (card.suit == 2 || card.suit == 0) ThemeConfig.resolveColor("#C0272D") else ThemeConfig.resolveColor("#1B2430")
                pText.textSize = dp(if (AppSettings.isFlagEnabled()) 17f else 15f)
                val rank = Oral.rank(card.rank)
                c.drawText(rank, rc.centerX() - pText.measureText(rank) / 2, rc.top + dp(20f), pText)
                pText.textSize = dp(if (AppSettings.isFlagEnabled()) 12f else 10f)
                // Suit values 0 to 3 get a one character label; any other value draws an empty
                // string.
                val suit = when (card.suit) { 0 -> "方"; 1 -> "梅"; 2 -> "红"; 3 -> "黑"; else -> "" }
                c.drawText(suit, rc.centerX() - pText.measureText(suit) / 2, rc.bottom - dp(6f), pText)
            }
            x += w + gap
        }
        // An empty hand gets a placeholder line instead of cards.
        if (cards.isEmpty()) {
            pText.typeface = Typeface.DEFAULT
            pText.color = Ui.faint()
            pText.textSize = dp(14f)
            c.drawText("还没发牌", x0, top + dp(24f), pText)
        }
    }

    private fun drawHeader(c: Canvas) {
        drawBackButton(c)
        pText.typeface = Typeface.DEFAULT_BOLD
        pText.color = Ui.text()
        pText.textSize = dp(if (AppSettings.isFlagEnabled()) 18f else 15f)
        val title = host.bjStatus()
        // The title starts at 64 dp, past the back button, and is cut to the width remaining to
        // the right.
        c.drawText(ellipsize(title, viewW - dp(78f)), dp(64f), dp(40f), pText)
    }

    /**
     * Measures with pText, so it must be called after pText's size and typeface are set for the
     * text being fitted.
     */
    private fun ellipsize(s: String, maxW: Float): String = ErrorText.ellipsize(s, pText, maxW)

    private fun drawBackButton(c: Canvas) {
        val r = backBtnRect()
        val cx = r.centerX(); val cy = r.centerY(); val rad = r.width() / 2f
        pFill.color = Ui.card()
        pFill.style = Paint.Style.FILL
        c.drawCircle(cx, cy, rad, pFill)
        pStroke.style = Paint.Style.STROKE
        pStroke.color = Ui.sub()
        pStroke.strokeWidth = dp(1.8f)
        // The arrow needs round ends and joins; the method's last line restores butt caps and
        // miter joins because pStroke is shared with the other helpers.
        pStroke.strokeCap = Paint.Cap.ROUND; pStroke.strokeJoin = Paint.Join.ROUND
        val half = dp(7f)
        val p = Path()
        p.moveTo(cx + half, cy); p.lineTo(cx - half, cy)
        val hx = cx - dp(2f); val arrowHalf = dp(5.5f)
        p.moveTo(hx, cy - arrowHalf); p.lineTo(cx - dp(7.5f), cy); p.lineTo(hx, cy + arrowHalf)
        c.drawPath(p, pStroke)
        pStroke.strokeCap = Paint.Cap.BUTT; pStroke.strokeJoin = Paint.Join.MITER
    }

    private fun drawActions(c: Canvas, top: Float) {
        val pad = dp(10f)
        // The two buttons split the width left after 8 dp margins and a 10 dp gap; at a 360 px
        // width and density 1, w is 167, so hit spans 8 to 175 and stand 185 to 352.
        val w = (viewW - dp(16f) - pad) / 2
        hitRect.set(dp(8f), dp(10f) + top, dp(8f) + w, drawH - dp(10f))
        standRect.set(dp(8f) + w + pad, top + dp(10f), viewW - dp(8f), drawH - dp(10f))
        val eng = host.bjEngine()
        // Buttons are lit only while the round is playing, it is the human seat's turn and that
        // seat has not finished.
        val live = eng.phase == BjPhase.PLAYING && eng.current == eng.humanIndex && !eng.seats[eng.humanIndex].done
        drawButton(c, hitRect, "要牌", isHitSlot(), live)
        // Stand takes the focus outline when the focus is past the hit slot.
        drawButton(c, standRect, "停牌", accent = !isHitSlot() && getOnButton(), lit = live)
    }

    private fun getOnButton(): Boolean = focus >= seats() + 1

    /**
     * Tested in order, so the top 64 dp band counts as the header even over the back button, and
     * all other rectangles come from the last draw.
     */
    private fun hitTest(x: Float, y: Float): Hit {
        if (y <= dp(64f)) return Hit.Header
        if (dealerRect.contains(x, y)) return Hit.Dealer
        for (i in seatRects.indices) if (seatRects[i].contains(x, y)) return Hit.Seat(i)
        if (hitRect.contains(x, y)) return Hit.HitBtn
        if (standRect.contains(x, y)) return Hit.StandBtn
        return Hit.None
    }

    private fun isHitSlot() = focus == seats() + 1

    /**
     * 在格子间走一步。到头碰边，听得出来。
     *  @param quiet true = 只移动不播报，也不报碰边。返回值 true=移动，false=碰边。
     */
    private fun move(delta: Int, quiet: Boolean = false): Boolean {
        // The target must stay inside 0 until slots(); with 4 seats slots() is 7, so moving +1
        // from 6 hits the edge.
        val target = focus + delta
        if (target < 0 || target >= slots()) {
            // Quiet callers get only the return value, with no border sound, haptic or speech.
            if (quiet) return false
            host.bjSfx("border")
            Haptics.playEdge()
            say(listOf(TextPayload(if (delta < 0) "已经是第一格了。" else "已经是最后一格了。")), true)
            return false
        }
        focus = target
        invalidate()
        if (quiet) return true
        host.bjSfx("focus")
        Haptics.playFocus()
        readFocus(withHint = false)
        return true
    }

    /** 把整张牌桌从头到尾讲一遍。 */
    private fun readTable() {
        val eng = host.bjEngine()
        val items = mutableListOf<ChatItem>()
        items += TextPayload(dealerLine())
        // Dealer first, then every seat in engine order, as one interrupting batch.
        for (s in eng.seats) items += TextPayload(seatLine(s))
        say(items, true)
    }

    /** 读焦点格。withHint 为 true 时附带提示：庄家格说怎么换座位，自己的座位说现在能做什么。 */
    private fun readFocus(withHint: Boolean) {
        val eng = host.bjEngine()
        val items = mutableListOf<ChatItem>()
        when {
            focus == 0 -> {
                items += TextPayload(dealerLine())
                if (withHint) items += TextPayload("左右滑换到下一个座位。")
            }
            focus <= seats() -> {
                val s = eng.seats[focus - 1]
                items += TextPayload(seatLine(s))
                // The hint about what can be done is added only on the player's own seat.
                if (withHint && s.index == eng.humanIndex) items += TextPayload(canDoLine())
            }
            isHitSlot() -> items += TextPayload("要牌，双击要一张。超过 21 点就爆。")
            else -> items += TextPayload("停牌，双击停牌。庄家接着补牌。")
        }
        say(items, true)
    }

    /** 读自己的手牌和现在能干嘛。 */
    private fun readMyHand() {
        val eng = host.bjEngine()
        val me = eng.seats[eng.humanIndex]
        host.bjSfx("position")
        say(listOf(
            TextPayload("你的牌：${Bj.say(me.cards)}。"),
            TextPayload(canDoLine()),
        ), true)
    }

    private fun rebuildBg() {
        // Skipped until the view has a size; the skin is not recorded then, so drawTable tries
        // again on its next pass.
        if (viewW <= 0 || viewH <= 0) return
        bgTheme = ThemeConfig.skin
        val saved = ThemeConfig.inGameDraw
        // Ui colours are read with inGameDraw set, and the saved value is restored even if
        // building a shader throws.
        ThemeConfig.inGameDraw = true
        try {
            bg.shader = LinearGradient(0f, 0f, 0f, viewH, intArrayOf(Ui.bgTop(), Ui.bgMid(), Ui.bgBottom()), null, Shader.TileMode.CLAMP)
            // The glow keeps the RGB part of Ui.glow() and replaces its alpha with 0x38; a zero
            // glow gives a fully transparent centre.
            val center = if (Ui.glow() != 0) (Ui.glow() and 0x00FFFFFF) or 0x38000000 else 0x00000000
            // For example, width 1080 at density 3: 0.62 × 1080 = 669.6 beats 200 dp = 600, so the
            // radius is 669.6 px, centred at x 820.8 and a tenth of the height down.
            val radius = max(viewW * 0.62f, dp(200f))
            glowPaint.shader = RadialGradient(viewW * 0.76f, viewH * 0.1f, radius,
                intArrayOf(center, 0x00FFFFFF), null, Shader.TileMode.CLAMP)
        } finally {
            ThemeConfig.inGameDraw = saved
        }
    }

    private fun seatLine(s: BjSeat): String {
        val eng = host.bjEngine()
        val who = if (s.index == eng.humanIndex) "${s.name}（就是你）" else s.name
        val state = when {
            s.busted -> "，已经爆了"
            s.blackjack -> "，黑杰克"
            s.done -> "，已停牌"
            eng.phase == BjPhase.PLAYING && eng.current == s.index -> "，正在想"
            else -> ""
        }
        // The seat is spoken with a 1-based number, so index 0 is read as 1 号位.
        return "${s.index + 1} 号位，$who，${Bj.say(s.cards)}$state。"
    }

    /** 点一下：只播报摸到的格子，不移动焦点。 */
    private fun touchOnly(x: Float, y: Float) {
        // Every branch plays the position cue; only empty space falls back to reading the focus,
        // and it returns early because readFocus speaks on its own.
        val hit = hitTest(x, y)
        val items: List<ChatItem> = when (hit) {
            is Hit.Header -> { host.bjSfx("position"); listOf(TextPayload("这是状态条。${host.bjStatus()}")) }
            is Hit.Dealer -> { host.bjSfx("position"); listOf(TextPayload("查看，${dealerLine()}")) }
            is Hit.Seat -> { host.bjSfx("position"); listOf(TextPayload("查看，${seatLine(host.bjEngine().seats[hit.i])}")) }
            is Hit.HitBtn -> { host.bjSfx("position"); listOf(TextPayload("这是「要牌」，双击要一张。")) }
            is Hit.StandBtn -> { host.bjSfx("position"); listOf(TextPayload("这是「停牌」，双击就停。")) }
            is Hit.None -> { host.bjSfx("position"); readFocus(withHint = false); return }
        }
        say(items, true)
    }

    /**
     * 触摸浏览：焦点跟着手指走，摸到哪格就把焦点设到哪格并朗读；
     * 状态条只读状态文字，空白处读当前焦点格。
     */
    private fun touchExplore(fx: Float, fy: Float) {
        // Unlike touchOnly, landing on a slot moves the focus there; the header and empty space
        // leave the focus unchanged.
        when (val hit = hitTest(fx, fy)) {
            is Hit.Header -> { host.bjSfx("position"); Haptics.playPosition(); say(listOf(TextPayload(host.bjStatus())), true) }
            is Hit.Dealer -> { focus = 0; invalidate(); host.bjSfx("focus"); readFocus(false) }
            is Hit.Seat -> { focus = hit.i + 1; invalidate(); host.bjSfx("focus"); readFocus(false) }
            is Hit.HitBtn -> { focus = seats() + 1; invalidate(); host.bjSfx("focus"); readFocus(false) }
            is Hit.StandBtn -> { focus = seats() + 2; invalidate(); host.bjSfx("focus"); readFocus(false) }
            is Hit.None -> { host.bjSfx("position"); Haptics.playPosition(); readFocus(false) }
        }
    }

    private fun say(items: List<ChatItem>, interrupt: Boolean = false) {
        host.bjSay(items, interrupt)
    }

    /**
     * The count comes from the engine on every call, so slot numbers follow any change in seat
     * count; clampFocus brings a stale focus back into range.
     */
    private fun seats(): Int = host.bjEngine().seats.size
    /** 总焦点格数：庄家 + 各座 + 要牌 + 停牌。 */
    private fun slots(): Int = seats() + 3

    /**
     * Out of range requests are refused with false and leave the focus as it was.
     */
    fun gotoSlot(focus: Int): Boolean {
        if (focus < 0 || focus >= slots()) return false
        this.focus = focus
        invalidate()
        return true
    }

    /** 按区名聚焦。我的牌=当前真人座；返回落到的焦点号（无此区 -1）。 */
    fun gotoZone(name: String): Int {
        // Names are tried in the order listed and the first hit wins; an unmatched name returns -1
        // without touching the focus. With 4 seats, 要牌 gives 5 and 停牌 gives 6.
        val target = when {
            name.αμ("要牌") -> seats() + 1
            name.αμ("停牌") -> seats() + 2
            name.αμ("庄家") -> 0
            name.αμ("我的牌") || name.αμ("自己") -> host.bjEngine().humanIndex + 1
            else -> return -1
        }
        focus = target
        invalidate()
        return focus
    }

    /**
     * Builds a one line summary from engine and view state; it reads the human seat, so humanIndex
     * must be valid.
     */
    fun dumpState(): String {
        val eng = host.bjEngine()
        val mine = eng.seats[eng.humanIndex]
        val foc = when { focus == 0 -> "庄家"; focus <= seats() -> "${focus} 号位"; isHitSlot() -> "要牌"; else -> "停牌" }
        val ph = eng.phaseName()
        // The turn is reported only while playing and when current is a real seat index, otherwise
        // as a dash.
        val cur = if (eng.phase == BjPhase.PLAYING && eng.current in 0 until eng.seats.size) "${eng.current + 1} 号位${if (eng.current == eng.humanIndex) "（我）" else ""}" else "-"
        val dealer = if (eng.hidden) "一张明牌" else "${Bj.value(eng.dealer)}点"
        val me = "${Bj.value(mine.cards)}点${if (mine.busted) "已爆" else if (mine.done) "已停牌" else ""}"
        val alive = eng.seats.count { !it.name.мιо("电脑") }
        val auto = if (host.bjIsAuto()) "开" else "关"
        return buildString {
            append("21点桌")
            append(" 第").append(eng.round).append("局 阶段=").append(ph)
            append(" 庄家=").append(dealer)
            append(" 我=").append(me)
            append(" 在座=").append(alive).append("人")
            append(" 轮次=").append(cur)
            append(" 焦点=").append(foc)
            append(" 托管=").append(auto)
            append(" 画布=").append(viewW.toInt()).append("x").append(drawH.toInt())
            // Reports the number of seat rectangles from the last draw, which is 0 before the
            // first frame.
            append(" 焦点格=").append(seatRects.size)
        }
    }

    /**
     * For example, with 3 seats a stale focus of 7 becomes 5, the stand slot.
     */
    fun clampFocus() { focus = focus.coerceIn(0, slots() - 1); invalidate() }

    /** 焦点格的中心坐标；布局还没建好时返回 null。 */
    fun focusCenter(): FloatArray? {
        // Chooses the rectangle from the last layout; a zero-sized one means nothing has been
        // drawn yet, so the call logs and returns null.
        val r = when {
            focus in 1..seatRects.size -> seatRects[focus - 1]
            focus == 0 -> dealerRect
            focus == seats() + 1 -> hitRect
            else -> standRect
        }
        if (r.width() <= 0 || r.height() <= 0) {
            GameLog.flow("21点 | 焦点格问不到中心：画布=${viewW.toInt()}x${drawH.toInt()} 焦点格=${seatRects.size} 焦点=$focus 座位=${seats()}")
            return null
        }
        return floatArrayOf(r.centerX(), r.centerY())
    }

    /** 按当前高度重算布局并重画。 */
    fun relayoutForInsets() {
        // Skipped while the view has no height; otherwise heights are recomputed from the current
        // height and Ui.topInset before the background is rebuilt.
        if (height <= 0) return; viewH = height.toFloat(); drawH = (viewH - Ui.topInset).coerceAtLeast(1f)
        rebuildBg(); invalidate()
    }

    /**
     * Puts the focus on the player's own seat.
     */
    fun reset() {
        focus = host.bjEngine().humanIndex + 1
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // drawH never drops below 1 px, even when topInset is larger than the view height.
        viewW = w.toFloat(); viewH = h.toFloat(); drawH = (viewH - Ui.topInset).coerceAtLeast(1f)
        GameLog.flow("21点 | 画布尺寸 ${w}x${h}（上次 ${oldw}x${oldh}）")
        rebuildBg()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Visibility changes of ancestors are ignored entirely, including the onScreenChanged
        // callback.
        if (changedView !== this) return
        val state = when (visibility) { View.VISIBLE -> "显示"; View.INVISIBLE -> "不可见"; else -> "收起" }
        GameLog.flow("21点 | 可见性 -> $state（当时画布 ${viewW.toInt()}x${drawH.toInt()}）")
        if (visibility == VISIBLE) {
            requestLayout()
            invalidate()
        }
        onScreenChanged?.invoke()
    }

    override fun isClickable(): Boolean = true

    /** When back was last pressed; a second press within 1.5 s opens the table's menu, as the help page says. */
    private var backAt = 0L

    /**
     * Only the back key is handled here; every other key goes to the superclass.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        if (keyCode != android.view.KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event)
        val now = android.os.SystemClock.uptimeMillis()
        // A press more than 1500 ms after the recorded one starts a new window; one within it
        // opens the menu and clears backAt, so a third press starts over. The back key is always
        // consumed.
        if (now - backAt > 1500) backAt = now else { backAt = 0L; host.bjOpenMenu() }
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The canvas is translated down by Ui.topInset, so touches are moved up by the same amount
        // to share coordinates with the layout rectangles.
        if (Ui.topInset != 0f) event.offsetLocation(0f, -Ui.topInset)
        gesture.onTouchEvent(event); return true
    }
    /**
     * Every redraw request also keeps the accessibility description current.
     */
    override fun invalidate() { super.invalidate(); refreshA11y() }
    override fun performClick(): Boolean { super.performClick(); return true }

    /**
     * Writes contentDescription only when the text changed.
     */
    fun refreshA11y() {
        val head = a11yHead()
        if (contentDescription != head) contentDescription = head
    }

    // -------- draw --------

    override fun onDraw(canvas: Canvas) {
        // inGameDraw stays on for the whole draw and is restored afterwards even if drawing
        // throws.
        val saved = ThemeConfig.inGameDraw
        ThemeConfig.inGameDraw = true
        try {
            drawTable(canvas)
        } finally {
            ThemeConfig.inGameDraw = saved
        }
    }

    private fun drawTable(c: Canvas) {
        val eng = host.bjEngine()
        // Picks up a skin change made while the view was alive.
        if (bgTheme != ThemeConfig.skin) rebuildBg()
        c.drawRect(0f, 0f, viewW, viewH, bg)
        val slot = Ui.imageSlot(false)
        // The callback handed to the cover drawer asks for another frame through postInvalidate.
        if (slot >= 0) BackgroundImageCache.drawCover(c, viewW, viewH, slot, true) { postInvalidate() }
        c.drawRect(0f, 0f, viewW, viewH, glowPaint)
        c.save(); c.translate(0f, Ui.topInset)
        drawHeader(c)
        // 底部 96dp 留给要牌/停牌按钮，庄家格在状态条下面，桌位格均分中间剩下的高度（每格至少 46dp）。
        val actionTop = drawH - dp(96f)
        val dealerTop = dp(64f)
        val dealerBottom = dp(118f) + dealerTop
        dealerRect.set(dp(8f), dealerTop, viewW - dp(8f), dealerBottom)
        drawDealer(c, eng, dealerRect)

        // Seat rectangles are rebuilt from scratch each frame so their count follows the engine.
        seatRects.clear()
        val n = eng.seats.size
        val top0 = dealerBottom + dp(8f)
        val cardH = ((actionTop - dp(8f) - top0) / n).coerceAtLeast(dp(46f))
        for (i in 0 until n) {
            val t = i * cardH + top0
            val r = RectF(dp(8f), t, viewW - dp(8f), t + cardH - dp(6f))
            seatRects.add(r); drawSeat(c, eng, eng.seats[i], r)
        }
        drawActions(c, actionTop)
        c.restore()
    }

    private fun onGesture(model: BaseModel) {
        // The reader object gets first chance at every gesture; the when below handles only what
        // dispatchReaderEvent leaves.
        val r = reader; if (dispatchReaderEvent(r, model)) return
        when (model) {
            is SpeechParams -> { Haptics.playFocus(); if (!AppSettings.isTouchExplore()) return; touchExplore(model.gainDb, model.threshold) }
            is ScaleParams -> {
                Haptics.playFocus()
                val back = backBtnRect()
                // As in readerRead, a tap on the back button speaks its own line instead of the
                // slot under it.
                if (back.contains(model.offsetX, model.offsetY)) { say(listOf(TextPayload("返回按钮。双击退出这一局。")), true); return }
                touchOnly(model.offsetX, model.offsetY)
            }
            is FadeParams -> {
                // A one-finger double tap on the back button exits before the count checks below.
                if (model.steps == 1 && backBtnRect().contains(model.fromVolume, model.toVolume)) { host.bjSfx("enter"); Haptics.playConfirm(); GameLog.flow("21点 | 双击返回圆钮 -> 返回"); host.bjBack(); return }
                when {
                    // Three or more fingers only buzz and log; the menu opens from the back key.
                    model.steps >= 3 -> { Haptics.playPosition(); GameLog.flow("21点 | 三指双击：呼菜单手势已废（菜单挪进了返回键的弹窗）") }
                    // Two fingers read the player's own hand with what can be done now.
                    model.steps == 2 -> { Haptics.playMultiSelect(); readMyHand() }
                    else -> { Haptics.playConfirm(); activate() }
                }
            }
            is VolumeParam -> { Haptics.playPosition(); GameLog.flow("21点 | 双指三击：呼菜单手势已废（菜单挪进了返回键的弹窗）") }
            is FloatTriple -> {
                when {
                    // An index of 2 or more only buzzes and logs; lower values read the focus with
                    // its hint.
                    model.index >= 2 -> { Haptics.playPosition(); GameLog.flow("21点 | 双指长按：呼菜单手势已废（菜单挪进了返回键的弹窗）") }
                    else -> { Haptics.playPosition(); readFocus(withHint = true) }
                }
            }
            is DirectionalShift -> { if (model.steps >= 2) { Haptics.playPosition(); readTable() } }
            else -> {}
        }
    }

    /** 焦点格里牌的描边色。 */
    private val CARD_ACCENT = 0xFFD97706.toInt()

    /**
     * Result of hitTest; Seat carries the 0-based seat index, one less than its focus slot.
     */
    sealed class Hit {
        object None : Hit(); object Header : Hit(); object Dealer : Hit()
        class Seat(val i: Int) : Hit()
        object HitBtn : Hit(); object StandBtn : Hit()
    }

    /** 无障碍朗读用的标题：牌桌名加状态条文字，取不到状态时只报牌桌名。 */
    fun a11yHead(): String {
        // runCatching keeps the description working if bjStatus throws, and a blank status gives
        // just the table name.
        val st = runCatching { host.bjStatus() }.getOrDefault("")
        return if (st.isBlank()) "21 点牌桌" else "21 点牌桌。$st"
    }
}
