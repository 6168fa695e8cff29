package com.torrato.ddz

import android.content.Context
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

// This excerpt is one part of the TableView class. It covers focus movement,
// key handling, card descriptions, grouping of the hand, button and hit
// geometry, and the view's size and visibility callbacks.
// Members used here but declared elsewhere in the class:
//   fun announce(list: List<TextMessage>, interrupt: Boolean)
//   fun showPlayerInfo(i: Int)
//   fun getRecordText(i: Int): String?
//   fun describeHandPattern(): String?
//   fun clampSelection()
//   fun updateContentDescription()
//   fun showMessage(s: String)
//   fun showScore()
//   fun prewarmCards()
//   fun buildMessages(list: List<Card>): ArrayList<TextMessage>
//   fun showBottomCards()
//   fun updateShaders()
//   val panelH: Float
//   val panelTopY: Float
//   val tbBtnD: Float
//   val tbBtnGap: Float
//   val tbBtnPadL: Float
//   val tbBtnTop: Float
class TableView(context: Context, val host: GameHost) : View(context) {
    var holdSink: HoldSink? = null
    var onScreenChanged: (() -> Unit)? = null
    val density = resources.displayMetrics.density

    var viewWidth = 0f
    var viewHeight = 0f

    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    val selectedCards = LinkedHashMap<Int, Card>()

    val cardRects = ArrayList<RectF>()
    var cursorInGroup = -1
        private set
    private val playedCards = ArrayDeque<Card>()
    var boardHeight = 0f
    val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x55000000.toInt(); isFilterBitmap = true }

    var active = false
    var statusLine = ""
        private set
    var bidChoice = 0
        private set
    var pendingAction = -1

    private val dropAllZoneY get() = boardHeight * 2f / 3f

    private val lineOffsets = floatArrayOf(-0.45f, 0f, 0.45f)
    var focusedGroup = -1
        private set

    fun moveFocus(delta: Int) {
        val groups = groupHand()
        prewarmCards()
        if (groups.isEmpty()) {
            announce(listOf(TextMessage("你手里没有牌了。")), interrupt = true)
            return
        }
        if (!active) {
            active = true
            AudioUtils.playCue(host, "focus")
            Feedback.instance.playFocus()
            invalidate()
            // The first press only wakes focus and announces the current group, clamped into
            // range, so a focus of -1 reads group 0; it does not move.
            announce(buildMessages(groups[focusedGroup.coerceIn(0, groups.size - 1)]), interrupt = true)
            return
        }
        clampSelection()
        val size = groupHand().size
        if (size == 0) { invalidate(); return }
        val curPos = focusedGroup
        // With a single group any delta lands on 0. Otherwise a step past either end gives -1, so
        // focus never wraps and the edge message is shown.
        val newPos = when {
            size <= 0 -> -1
            size == 1 -> 0
            else -> (curPos + delta).takeIf { it in 0 until size } ?: -1
        }
        if (newPos >= 0) {
            focusedGroup = newPos
            // Entering a new group always starts at its first card.
            cursorInGroup = 0
            AudioUtils.playCue(host, "focus")
            Feedback.instance.playFocus()
            invalidate()
            announce(buildMessages(groups[focusedGroup]), interrupt = true)
            return
        }
        showMessage(if (delta < 0) "已经是第一组。" else "已经是最后一组。")
        invalidate()
    }

    fun groupHand(): List<List<Card>> {
        val hand = host.hostEngine().getHumanPlayer().hand
        val sorted = Cards.sortAsc(hand)
        val groups = LinkedHashMap<Int, MutableList<Card>>()
        for (card in sorted) {
            groups.getOrPut(card.rank) { mutableListOf() }.add(card)
        }
        // Groups come out in ascending rank, each holding every card of one rank; a hand of 5, 3,
        // 3 becomes [[3, 3], [5]].
        return groups.toSortedMap().values.toList()
    }

    /** Runs the action for key [which]; keys from 6 on pass their offset to showPlayerInfo. */
    fun handleKey(which: Int) {
        // Cue and haptic play for every key, before its action.
        AudioUtils.playCue(host, "enter"); Feedback.instance.playConfirm()
        when (which) {
            0 -> host.hostBackToTable()
            1 -> host.hostVoiceEmote()
            2 -> host.hostToggleRealtimeVoice()
            3 -> host.hostRoomChat()
            4 -> showBottomCards()
            5 -> showScore()
            else -> showPlayerInfo(which - 6)
        }
    }

    fun describeCard(card: Card): ArrayList<TextMessage> {
        val texts = ArrayList<TextMessage>()
        val patternText = describeHandPattern()
        if (patternText != null) android.gov.nist.core.mu3bd_2.ɑ(patternText, texts)
        else texts.addAll(host.hostAnnouncer().cardPhrases(card))
        if (texts.isEmpty()) texts.add(TextMessage(Oral.handGroup(1, card.rank)))
        if (selectedCards.containsKey(card.id())) android.gov.nist.core.mu3bd_2.ɑ("已拿起。", texts)
        return texts
    }

    fun toolbarButtonRect(i: Int): RectF {
        val padL = tbBtnPadL
        // Buttons sit in one row: with D = 40, gap = 8, padL = 12, button 2 spans x 108 to 148.
        val left = (tbBtnD + tbBtnGap) * i + padL
        return RectF(left, tbBtnTop, tbBtnD + left, tbBtnTop + tbBtnD)
    }

    /** Index of the last card rect holding the point, with some slack to the left, above and below; -1 if none. */
    fun hitGroup(x: Float, y: Float): Int {
        var hit = -1
        for ((i, r) in cardRects.withIndex()) {
            // Later rects overwrite earlier matches, so where rects overlap the highest index
            // wins.
            if (x >= r.left - 4f * density && x <= r.right && y >= r.top - 6f * density && y <= r.bottom + 6f * density) hit = i
        }
        return hit
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        // Floored at 1 so the zones derived from it never collapse to zero or go negative when the
        // inset exceeds the height.
        boardHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        updateShaders()
        accentPaint.shader = null
        accentPaint.color = 0
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Ancestor visibility changes also arrive here; only this view's own change fires the
        // callback.
        if (changedView === this) onScreenChanged?.invoke()
    }

    fun biddingStatus(): String {
        val e = host.hostEngine()
        // The phase is checked before the current seat is read, so a name is only given while
        // bidding.
        if (host.hostPhase() != Phase.BIDDING) return "叫牌已经结束了。"
        return "现在轮到${e.callNameAt(e.current)}叫牌，先等一下。"
    }

    private var chatLine = ""

    /** 放下全部选牌。 */
    fun putDownAll() {
        if (selectedCards.isEmpty()) {
            AudioUtils.playCue(host, "empty")
            Feedback.instance.playError()
            announce(listOf(TextMessage("现在没有拿起的牌。")), interrupt = true)
            return
        }
        // Counted before clearing so the announcement can report it.
        val count = selectedCards.size
        selectedCards.clear()
        playedCards.clear()
        // The index is always 0, so the cue always pans to -0.45.
        val pan = lineOffsets[0.coerceAtLeast(0) % lineOffsets.size]
        host.hostSfx("move", pan)
        Feedback.instance.playPutDown()
        invalidate()
        announce(listOf(TextMessage("已放下全部$count 张牌。")), interrupt = true)
    }

    private val landscape: Boolean get() = viewWidth > boardHeight

    private val splitY get() = boardHeight * 0.6f

    private val topBlockBottom: Float get() = panelTopY + panelH

    private val topZoneH: Float get() = boardHeight / 3f

    private fun setChatLineFocus(newPe: Int) {
        pendingAction = newPe
        // A negative index clears the line instead of looking up a record.
        val previous = if (newPe >= 0) getRecordText(newPe) else null
        chatLine = previous ?: ""
    }

    override fun invalidate() {
        // Each redraw request also refreshes the content description so spoken text tracks the
        // drawn state.
        super.invalidate()
        updateContentDescription()
    }
}
