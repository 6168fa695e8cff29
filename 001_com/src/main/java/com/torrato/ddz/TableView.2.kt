package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

class TableView(context: Context, val host: TableHost) : View(context) {
    var viewWidth = 0f; var viewHeight = 0f
    var dirty = true
    var chatStart = 0
    var chatEnd = 0
    var chatActive = false
    var pointerIndex = 0
    var chatCursor = 0
    var touching = false
    // 当前聚焦的手牌组，以及组里的第几张
    var focusGroup = 0
    var focusCard = 0
    var lastTouchIndex = 0
    val selectedCards = LinkedHashMap<Int, Card>()
    val touchPoints: FloatArray
    val playedCards = ArrayDeque<Card>()
    var statusText = ""
    var highlightIndex = 0
    var chatInput = ""
    var hitTargets: List<HitTarget> = emptyList()
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val fillPaint: Paint
    val gestures: GestureHelper
    var holdCount = 0
    val topRegion: Region
    val middleRegion: Region
    val bottomRegion: Region

    companion object {
        @JvmStatic
        fun bidLabel(score: Int): String = if (score == 0) "不叫" else "叫$score 分"

        // 除自己以外的玩家，按座位顺序排好
        @JvmStatic
        fun otherPlayersSorted(g: GameEngine): List<PlayerState> =
            g.players.filter { it.index != g.humanIndex }.sortedWith(SeatOrderComparator(g))

        @JvmStatic
        fun rowY(p: Pointer): Float = when (p) {
            is AtPointer -> p.y
            is ByIdPointer -> p.y
            is WindowPointer -> p.y
            is KeyboardPointer -> p.y
            is FingerToFingerPointer -> p.y
            is NearestPointer -> p.y
        }

        // 按相对自己的座位说出对家、上家或下家
        @JvmStatic
        fun seatLabel(g: GameEngine, index: Int): String {
            val size = g.players.size
            // Returning early here also keeps the modulo below from ever dividing by zero.
            if (size <= 1) return ""
            // Double modulo keeps rel in 0 until size even when index is below humanIndex. For
            // example, size 3, humanIndex 2, index 0 gives -2 % 3 = -2, then (-2 + 3) % 3 = 1,
            // which is 下家.
            val rel = ((index - g.humanIndex) % size + size) % size
            if (rel == 0) return ""
            // rel 2 is only called 对家 with four or more seats. With three seats, rel 2 equals size
            // - 1 and so becomes 上家.
            return if (size >= 4 && rel == 2) "对家" else if (rel == size - 1) "上家" else "下家"
        }
    }

    fun onMenuItem(item: Int) {
        playSfx(host, "enter")
        Feedback.playConfirm()
        when (item) {
            0 -> host.hostBackToTable()
            1 -> host.hostVoiceEmote()
            2 -> host.hostToggleRealtimeVoice()
            else -> host.hostRoomChat()
        }
    }

    // 单指滑完按住：在屏幕下三分之一跳到最左或最右一组手牌
    fun onSwipeHold(direction: SwipeDirection, pointerCount: Int, y: Float) {
        if (pointerCount != 1) return
        // Ordinal 0 heads for group 0 and ordinal 1 for the last group. Any other direction does
        // nothing.
        val step = when (direction.ordinal) {
            0 -> -1
            1 -> 1
            else -> return
        }
        // Touches above dropAllZoneY are ignored so this gesture only acts in the lower third.
        if (y < dropAllZoneY) {
            GameLog.log("牌桌", "滑完按住，但不在下 1/3（y=${y.toInt()}）：不做动作")
            return
        }
        val groups = groupHand()
        val messages = if (groups.isEmpty()) {
            listOf(TextMessage("你手里没有牌了。"))
        } else {
            clampSelection()
            val target = if (step < 0) 0 else groups.lastIndex
            // When focus is already on the target, only the edge message is shown and nothing is
            // announced.
            if (focusGroup == target && focusCard == 0) {
                showMessage(if (step < 0) "已经在最左边了。" else "已经在最右边了。")
                return
            }
            focusGroup = target
            focusCard = 0
            playSfx(host, "focus")
            Feedback.playFocus()
            invalidate()
            listOf(TextMessage(if (step < 0) "最左边。" else "最右边。")) + buildMessages(groups[target])
        }
        announce(messages, true)
    }

    // 告诉用户当前阶段可以怎么操作：不同阶段的手势不一样。
    fun phaseHint(p: Phase): String = when (p) {
        Phase.BIDDING -> "到你叫牌。上半屏上下滑动选分数，双击确认，双指双击不叫。"
        Phase.PLAYING -> "左右滑动按组浏览手牌；上滑拿一张，连着划就连着拿；下滑放下最后拿的一张；" +
            "双击出牌，双指双击过牌。屏幕下三分之一双指下滑＝放下全部，上面＝报上家还剩几张；" +
            "三指长按整组拿起或放下。按住屏幕不放可以摸到哪读到哪；" +
            "轻点一下只是查看，不会动牌。"
        else -> "想打开菜单，连按两次返回键，弹出来的窗口里选「游戏设置」。"
    }

    // 在矩形左上角留出边距画一行字
    fun drawTextInRect(canvas: Canvas, text: String, rect: RectF, fontSize: Float) {
        if (text.isEmpty()) return
        val p = textPaint
        p.textSize = fontSize
        p.textAlign = Paint.Align.LEFT
        val bounds = Rect()
        p.getTextBounds(text, 0, text.length, bounds)
        val pad = rect.width() * 0.1f
        // drawText takes a baseline y and bounds.top is negative, so subtracting it puts the glyph
        // tops at rect.top + pad. A 200-wide rect gives a pad of 20.
        canvas.drawText(text, rect.left + pad, rect.top + pad - bounds.top, p)
    }

    // 播报交给宿主处理。
    fun announce(messages: List<TextMessage>, urgent: Boolean) = host.hostAnnounce(messages, urgent)

    /**
     * A y exactly on splitY counts as lower half.
     */
    fun isInLowerHalf(y: Float) = y >= splitY

    fun statusMessage(): String {
        val g = host.hostEngine()
        val left = host.hostLeftSeconds()
        // The countdown is only spoken on the human's own turn, when not on auto, and while
        // seconds remain.
        if (g.current == g.humanIndex && !host.hostIsAuto() && left > 0) {
            // The else branch returns from statusMessage itself, so phases other than bidding and
            // playing never get the countdown suffix.
            return "${when(g.phase){Phase.BIDDING->"到你叫牌，本回合还剩";Phase.PLAYING->"本回合还剩";else->return statusText.ifBlank{phaseHint(host.hostPhase())}}} $left 秒。"
        }
        return statusText.ifBlank{phaseHint(host.hostPhase())}
    }

    // 双击：上半屏按按钮或确认叫牌，下半屏出牌/叫牌
    fun onDoubleTap(x: Float, y: Float) {
        val g = host.hostEngine(); val p = host.hostPhase()
        if (!isInLowerHalf(y)) {
            // When rectangles overlap, the last matching target in hitTargets wins.
            val btn = hitTargets.lastOrNull { it.rect.contains(x,y) }; val action = btn?.cancelAction
            if(btn!=null && action!=null){ GameLog.log("牌桌", "上半屏双击 -> 按下「${btn.rect.left}」这一块上的按钮"); action() }
            else if(p==Phase.BIDDING && g.current==g.humanIndex){ GameLog.log("牌桌", "上半屏双击 -> 叫牌确认（选分就在上半屏，别让用户再挪手指）"); Feedback.playConfirm(); submitBid() }
            else { Feedback.playFocus(); if(p==Phase.BIDDING) announce(listOf(TextMessage(biddingStatus())),true) else if(btn!=null) btn.tapAction() else refreshAnnouncement() }
            return
        }
        when (p) {
            Phase.BIDDING -> {
                if (g.current != g.humanIndex) { Feedback.playFocus(); announce(listOf(TextMessage(biddingStatus())),true); return }
                Feedback.playConfirm(); submitBid()
            }
            Phase.PLAYING -> {
                val g = host.hostEngine()
                if (g.current != g.humanIndex) { Feedback.playFocus(); refreshAnnouncement(); return }
                val cards = takenCards()
                // With nothing taken, the first double tap only takes the focused group. A second
                // double tap then plays it.
                if (cards.isEmpty()) {
                    if (groupHand().isEmpty()) { Feedback.playError(); announce(listOf(TextMessage("你没有牌了。")), true); return }
                    Feedback.playPickUp(); playFocusedHand()
                    announce(listOf(TextMessage("再双击一次就出牌。")),false); return
                }
                host.hostPlay(cards)
            }
            else -> { Feedback.playFocus(); refreshAnnouncement() }
        }
    }

    fun toggleCardSelection(i: Int) {
        val g = host.hostEngine()
        // i indexes the ascending-sorted hand, not the hand's stored order.
        val cards = Cards.sortAsc(g.humanPlayer.hand)
        val card = cards.getOrNull(i) ?: return
        val key = card.id()
        val picked = selectedCards.containsKey(key)
        // selectedCards and playedCards change together. playedCards keeps pick order, and removal
        // drops every entry with the same id.
        if (picked) { selectedCards.remove(key); playedCards.removeAll { it.id() == card.id() } }
        else { selectedCards[key] = card; playedCards.addLast(card) }
        host.hostSfx("focus", 1.0f)
        invalidate()
    }

    fun resetSelection() {
        chatCursor = 0
        chatActive = false
        chatStart = 0
        chatEnd = 0
        setChatLineFocus(-1)
        chatInput = ""
        invalidate()
    }

    fun showPlayerInfo(i: Int) {
        val g = host.hostEngine(); val others = otherPlayersSorted(g)
        val p = others.getOrNull(i) ?: return
        val messages = ArrayList<TextMessage>()
        val seat = seatLabel(g, p.index)
        val status = (if (seat.isEmpty()) "" else seat) + g.playNameAt(p.index) + "，" +
            if (p.finished > 0) "已经出完了。" else "还剩${p.hand.size}张牌。"
        messages += TextMessage(status)
        // The sign is spoken as a word, and the magnitude is always non-negative.
        val (sym,v)=if(p.score>=0) "正" to p.score else "负" to -p.score
        messages += TextMessage("本局比分$sym$v。")
        if(!p.lastAction.isBlank()) messages += TextMessage("最近一次出的是 ${p.lastAction}。") else messages += TextMessage("这一轮还没出过牌。")
        announce(messages, true)
    }
}
