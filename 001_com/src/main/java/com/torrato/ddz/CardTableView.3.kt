package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.max
import kotlin.math.min
import textfmt.CountText

/** 牌桌 View：自绘 + 辅助功能。 */
class CardTableView(context: Context, val host: HostScreen) : View(context) {

    val density = context.resources.displayMetrics.density
    val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 1.5f * density }

    var viewWidth = 0f
    var boardHeight = 0f
    var focusIndex = -1
    var statusText = ""
    var autoPlay = true
    var bidChoice = 0
    var bidSnapshot = ""
    var chatFocused = false
    var chatFocusMode = 0
    var chatLineIndex = -1
    var chatScrollOffset = 0
    var chatEndIndex = 0
    val selectedCards = LinkedHashMap<String, Card>()
    val pickOrder = ArrayDeque<Card>()
    var selectedCardIndex = 0
    var selectedGroup = 0
    lateinit var hitTargets: MutableList<HitRegion>
    val actionPanel = ActionPanel(this)
    val delayedTapRunnable: Runnable = Runnable { refreshAnnouncement() }

    val selectedColor = SkinStore.resolveColor("#FFD54F")

    val compactTop = 8f * density
    val compactBarHeight = 44f * density

    fun pickUpCard() {
        clampSelection()
        var card = currentCard()
        // Picking up a card that is already held moves the selection to the nearest card still in
        // the hand, instead of adding a duplicate.
        if (card != null && selectedCards.containsKey(card.id())) {
            val groups = handGroups()
            val slots = ArrayList<Pair<Int, Int>>()
            groups.forEachIndexed { g, group ->
                for (c in group.indices) {
                    slots.add(g to c)
                }
            }
            // Groups are flattened into (group, index) slots so the search can cross group
            // boundaries. If the current position is not found, the search starts from slot 0.
            var start = slots.indexOfFirst { it.first == selectedGroup && it.second == selectedCardIndex }
            if (start < 0) start = 0
            val taken = BooleanArray(slots.size) { selectedCards.containsKey(groups[slots[it].first][slots[it].second].id()) }
            // 从当前位置起找最近一张还没拿起的牌：先往后找，再往前找
            var target = -1
            val count = min(slots.size, taken.size)
            if (count > 0) {
                var idx = start.coerceIn(0, count - 1)
                // The search goes forward first, then backward. If every slot is taken, idx
                // becomes -1.
                if (taken[idx]) {
                    idx = (idx + 1 until count).firstOrNull { !taken[it] }
                        ?: (idx - 1 downTo 0).firstOrNull { !taken[it] }
                        ?: -1
                }
                target = idx
            }
            // A negative target means the whole hand is already picked up. The selection is left
            // unchanged.
            if (target < 0) {
                AudioUtils.playHostCue(host, "empty")
                Feedback.instance.playEmpty()
                announce(listOf(TextMessage("\u6574\u624b\u724c\u90fd\u62ff\u8d77\u6765\u4e86\u3002")), true)
                return
            }
            selectedGroup = slots[target].first
            selectedCardIndex = slots[target].second
            card = currentCard()
        }
        if (card != null) {
            selectedCards[card.id()] = card
            pickOrder.addLast(card)
            // The pitch is based on how many cards are held now, so each pick sounds different
            // from the one before.
            host.hostSfx("up", pickPitch(pickOrder.size))
            Feedback.instance.playPickUp()
            invalidate()
            announce(listOf(TextMessage(Oral.rank(card.rank))), true)
            return
        }
        AudioUtils.playHostCue(host, "empty")
        Feedback.instance.playEmpty()
        announce(listOf(TextMessage("\u4f60\u624b\u91cc\u6ca1\u6709\u724c\u4e86\u3002")), true)
    }

    fun moveChatFocus(down: Boolean) {
        if (chatFocused) {
            syncChatFocus()
        }
        val size = visibleChatWindow().size
        if (chatFocused) {
            val next: Int
            if (down) {
                if (chatLineIndex <= 0) {
                    chatFocused = false
                    chatFocusMode = 0
                    setChatLineFocus(-1)
                    AudioUtils.playHostCue(host, "focus")
                    invalidate()
                    announceFocus()
                    return
                }
                next = chatLineIndex - 1
            } else {
                next = chatLineIndex + 1
                // Past the oldest visible line, focus stays where it is and only a message is
                // shown.
                if (next >= size) {
                    showMessage("\u5df2\u7ecf\u662f\u6700\u65e9\u4e00\u6761\u4e86\u3002")
                    return
                }
            }
            setChatLineFocus(next)
            AudioUtils.playHostCue(host, "focus")
            invalidate()
            announceChatLine()
            return
        }
        if (!down) {
            if (chatFocusMode == 1) {
                chatFocusMode = 0
                AudioUtils.playHostCue(host, "focus")
                invalidate()
                announceFocus()
                return
            }
            chatFocused = true
            setChatLineFocus(0)
            AudioUtils.playHostCue(host, "focus")
            invalidate()
            announceChatLine()
            return
        }
        // Pressing down outside the chat sets mode 1 and clears any line focus.
        chatFocusMode = 1
        setChatLineFocus(-1)
        AudioUtils.playHostCue(host, "focus")
        invalidate()
        announceFocus()
    }

    fun bidProgress(): String {
        val engine = host.hostEngine()
        val turn = engine.currentTurn
        // A bid of 0 or more counts as having bid, so negative values mean not yet bid.
        val bidCount = engine.players.count { it.bid >= 0 }
        return "$turn/$bidCount"
    }

    fun setStatus(s: String) {
        if (s != statusText) {
            android.gov.nist.core.mu3bd_2.мιо("\u72b6\u6001\u6761\uff1a", s, Logger)
        }
        statusText = s
        refreshDescription()
        invalidate()
    }

    /**
     * There are six fixed items, then one per other player. handleShortcut maps index 6 and up
     * onto otherPlayers.
     */
    fun topItemCount(): Int = otherPlayers(host.hostEngine()).size + 6

    fun handleShortcut(idx: Int, isDoubleTap: Boolean) {
        // A double tap while autoPlay is on only stops autoPlay. It does not announce again.
        if (isDoubleTap && autoPlay) {
            autoPlay = false
            Logger.gesture("\u724c\u684c", "\u9876 1/3 \u8f7b\u70b9\uff1a\u6309\u4e0b\u65f6\u5df2\u7ecf\u5ff5\u8fc7\u7b2c ${idx + 1} \u9897\uff0c\u4e0d\u91cd\u5ff5")
            return
        }
        autoPlay = false
        AudioUtils.playHostCue(host, "focus")
        if (idx == 4) {
            showBottomCards()
        } else if (idx == 5) {
            showScore()
        } else {
            var hint = ""
            if (idx >= 6) {
                val engine = host.hostEngine()
                val player = otherPlayers(engine).getOrNull(idx - 6)
                if (player != null) {
                    val name = playerName(engine, player.index)
                    val text = Texts.join(
                        Texts.join(if (name.isNotEmpty()) name else hint, engine.seatLabel(player.index)),
                        "\uff0c",
                        if (player.finished > 0) "\u5df2\u7ecf\u51fa\u5b8c\u4e86\u3002"
                        else CountText.wrap(player.hand.size, "\u8fd8\u5269", "\u5f20\u724c\u3002")
                    )
                    announce(listOf(TextMessage(text)), true)
                }
            } else {
                val label = if (idx >= 0 && idx < 4) ErrorText.labels[idx] else if (idx == 4) "\u5e95\u724c" else "\u6bd4\u5206"
                if (idx == 2) {
                    // Item 2's hint depends on the live voice state, so it is built here rather
                    // than taken from ErrorText.hints.
                    hint = if (host.hostRealtimeVoiceOn()) {
                        "\u73b0\u5728\u662f\u5f00\u7740\uff0c\u53cc\u51fb\u5173\u6389\u3002"
                    } else {
                        "\u73b0\u5728\u662f\u5173\u7740\uff0c\u53cc\u51fb\u6253\u5f00\u3002"
                    }
                } else {
                    val hints = ErrorText.hints
                    if (idx >= 0 && idx <= hints.lastIndex) {
                        hint = hints[idx]
                    }
                }
                val text = Texts.join(label, "\u3002", hint)
                announce(listOf(TextMessage(text)), true)
            }
        }
    }

    fun textWidth(sizeDp: Float, s: String, bold: Boolean): Float {
        // The size and typeface are restored afterward, so measuring does not change the paint
        // state used for drawing.
        val oldSize = textPaint.textSize
        val oldTypeface = textPaint.typeface
        textPaint.textSize = sizeDp * density
        if (bold) {
            textPaint.typeface = Typeface.DEFAULT_BOLD
        }
        val width = textPaint.measureText(s)
        textPaint.textSize = oldSize
        textPaint.typeface = oldTypeface
        return width
    }

    /**
     * This works out to (min(0.42·boardHeight, 320dp) − 14dp) / 26dp, because rowTop cancels out.
     * For example, with density 2 and boardHeight 1000: (420 − 28) / 52 = 7.5, which gives 7
     * lines. The result is never below 1.
     */
    fun chatVisibleLines(): Int {
        val rowTop = chatBottomY()
        val top = 12f * density + (rowTop - 8f * density - min(boardHeight * 0.42f, 320f * density))
        return ((chatBottomY() - 10f * density - top) / (26f * density)).toInt().coerceAtLeast(1)
    }

    fun chatBottomY(): Float = boardHeight - Ui.imeInset - getChatBottomPad() - getChatRowH()

    fun moveFocus(delta: Int) {
        val items = focusItems()
        if (items.isEmpty()) {
            refreshAnnouncement()
            return
        }
        // A focusIndex of -1 is treated as 0. Moving past either end does not wrap: it plays the
        // border cue and repeats the current item.
        val current = focusIndex.coerceIn(0, items.size - 1)
        val next = delta + current
        if (next >= 0 && next < items.size) {
            focusIndex = next
            if (AppSettings.focusSoundOnMove()) {
                AudioUtils.playHostCue(host, "focus")
            } else {
                Feedback.instance.playFocus()
            }
            announceItem(next)
            return
        }
        AudioUtils.playHostCue(host, "border")
        Feedback.instance.playEdge()
        announceItem(current)
    }

    fun drawCard(canvas: Canvas, card: Card, rect: RectF, selected: Boolean) {
        val radius = rect.width() * 0.14f
        cardPaint.color = if (SkinStore.isLight()) 637534208 else SkinStore.resolveColor("#55000000")
        val dx = 1.5f * density
        val dy = 2.5f * density
        // The shadow is offset by (dx, dy) and drawn first, so the card face drawn next covers all
        // of it except the offset edge.
        canvas.drawRoundRect(RectF(rect.left + dx, rect.top + dy, dx + rect.right, dy + rect.bottom), radius, radius, cardPaint)
        cardPaint.color = -1
        canvas.drawRoundRect(rect, radius, radius, cardPaint)
        strokePaint.color = if (selected) selectedColor else if (SkinStore.isLight()) -4603702 else SkinStore.resolveColor("#37474F")
        strokePaint.strokeWidth = (if (selected) 3f else 1.2f) * density
        canvas.drawRoundRect(rect, radius, radius, strokePaint)
        // Suits 0 and 2 (♦ and ♥ in the mapping below) and the big joker are red.
        val red = card.suit == 2 || card.suit == 0 || card.isBigJoker
        textPaint.color = if (card.isBigJoker) {
            SkinStore.resolveColor("#D81B60")
        } else if (card.isSmallJoker) {
            SkinStore.resolveColor("#37474F")
        } else {
            SkinStore.resolveColor(if (red) "#D32F2F" else "#212121")
        }
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        if (card.isJoker) {
            drawCornerText(canvas, if (card.isBigJoker) "\u5927" else "\u5c0f", rect, rect.width() * 0.32f)
            drawCenteredText(canvas, "\u738b", rect, rect.width() * 0.44f)
        } else {
            drawCornerText(canvas, card.rankText(), rect, rect.width() * 0.32f)
            val suitSymbol = when (card.suit) {
                0 -> "\u2666"
                1 -> "\u2663"
                2 -> "\u2665"
                3 -> "\u2660"
                else -> "\u2605"
            }
            drawCenteredText(canvas, suitSymbol, rect, rect.width() * 0.52f)
        }
        textPaint.typeface = Typeface.DEFAULT
    }

    fun visibleChatWindow(): List<String> {
        val all = host.hostChatLines()
        if (all.isEmpty()) return listOf("\u516c\u5c4f\u4e0a\u8fd8\u6ca1\u6709\u6d88\u606f\u3002")
        // chatEndIndex is only used while scrolled and when it lies within 1..size. Otherwise the
        // window ends at the newest line.
        val end = if (chatScrollOffset > 0 && chatEndIndex >= 1 && chatEndIndex <= all.size) chatEndIndex else all.size
        val top = (end - chatScrollOffset).coerceIn(0, all.size)
        val start = (top - chatVisibleLines()).coerceAtLeast(0)
        // An empty range returns a single placeholder line, so the result always has at least one
        // entry.
        if (top <= start) return listOf("\u516c\u5c4f\u4e0a\u8fd8\u6ca1\u6709\u6d88\u606f\u3002")
        return all.subList(start, top)
    }

    fun describeHandPattern(): String? {
        val engine = host.hostEngine()
        val me = engine.players[engine.humanIndex]
        if (me.hand.isEmpty()) return null
        val sorted = Cards.sortAsc(me.hand)
        val pat = PatternRules.recognize(sorted, engine.api) ?: return null
        return Oral.describe(pat)
    }

    fun contentTop(): Float =
        6f * density + (if (AppSettings.compactLayout()) compactTop + compactBarHeight else getTopBlockBottom())

    fun handleTap(x: Float, y: Float) {
        // While typing is open, a tap that dismisses the input is consumed here.
        if (host.typingOpen() && host.typingDismiss()) {
            Logger.gesture("\u724c\u684c", "\u8f7b\u70b9\u8f93\u5165\u6846\u5916\u7684\u7a7a\u767d -> \u6536\u8d77\u8f93\u5165\u6846")
            return
        }
        Logger.gesture("\u724c\u684c", Texts.join("\u8f7b\u70b9 (", x.toInt(), ",", y.toInt(), ")"))
        Feedback.instance.playFocus()
        // 后加入的区域在上层，优先命中
        val hit = hitTargets.lastOrNull { it.rect.contains(x, y) }
        if (hit != null) {
            hit.onTap.invoke()
        } else if (isInChatArea(y)) {
            // Removing the earlier callback first means repeated taps in the chat area produce
            // only one announcement. For example, with tapElapsed = 120, the delay is 300 − 120 +
            // 40 = 220 ms.
            removeCallbacks(delayedTapRunnable)
            postDelayed(delayedTapRunnable, (300L - actionPanel.tapElapsed).coerceAtLeast(0L) + 40L)
        } else {
            refreshAnnouncement()
        }
    }

    fun chatRowRect(rowTop: Float): RectF =
        RectF(12f * density, rowTop + 4f * density, viewWidth - 12f * density, rowTop + 46f * density)

    fun drawCenteredText(canvas: Canvas, s: String, rect: RectF, size: Float) {
        if (s.isEmpty()) return
        textPaint.textSize = size
        textPaint.textAlign = Paint.Align.CENTER
        val fm = textPaint.fontMetrics
        // Subtracting the average of ascent and descent shifts the baseline so that the glyphs are
        // centered vertically on centerY.
        canvas.drawText(s, rect.centerX(), rect.centerY() - (fm.ascent + fm.descent) / 2f, textPaint)
    }

    fun onPass() {
        val engine = host.hostEngine()
        val phase = host.hostPhase()
        if (phase == Phase.PLAYING && engine.currentTurn == engine.humanIndex) {
            host.hostPass()
        } else if (phase == Phase.BIDDING && engine.currentTurn == engine.humanIndex) {
            // During bidding, passing is submitted as a bid of 0.
            bidChoice = 0
            submitBid()
        } else {
            val msg: TextMessage
            if (phase == Phase.BIDDING) {
                Feedback.instance.playFocus()
                msg = TextMessage(notYourTurnText())
            } else {
                Feedback.instance.playFocus()
                if (phase == Phase.PLAYING) {
                    refreshAnnouncement()
                    return
                }
                msg = TextMessage("\u73b0\u5728\u4e0d\u9700\u8981\u8fc7\u724c\u3002")
            }
            announce(listOf(msg), true)
        }
    }

    fun sendButtonRect(): RectF {
        val y = chatBottomY()
        return RectF(viewWidth - getChatPadX() - getChatSendW(), y, viewWidth - getChatPadX(), y + getChatRowH())
    }

    fun refreshAnnouncement() {
        val msg = if (statusText.isBlank()) phaseHint(host.hostPhase()) else statusText
        announce(listOf(TextMessage(msg)), true)
    }

    fun clampSelection() {
        val groups = handGroups()
        if (groups.isEmpty()) {
            selectedGroup = 0
            selectedCardIndex = 0
            return
        }
        // The group is clamped before the card index, because the card range depends on the
        // clamped group's size.
        selectedGroup = selectedGroup.coerceIn(0, groups.size - 1)
        selectedCardIndex = selectedCardIndex.coerceIn(0, groups[selectedGroup].size - 1)
    }

    fun moveBidChoice(delta: Int) {
        val engine = host.hostEngine()
        if (engine.currentTurn != engine.humanIndex) {
            Feedback.instance.playFocus()
            announce(listOf(TextMessage(notYourTurnText())), true)
            return
        }
        val highestBid = host.hostEngine().bidState.highestBid
        // 可选：不叫，以及高于当前最高分的叫分
        val options = ArrayList<Int>()
        options.add(0)
        for (bid in 1 until 4) {
            if (bid > highestBid) {
                options.add(bid)
            }
        }
        val current = options.indexOf(bidChoice)
        // If the current choice is no longer offered, movement starts from the first option.
        // Neither end wraps around.
        val next = (if (current >= 0) current else 0) + delta
        val msg: String
        if (next < 0) {
            msg = "\u5df2\u7ecf\u662f\u7b2c\u4e00\u4e2a\u9009\u9879\u4e86\u3002"
        } else {
            if (next < options.size) {
                bidChoice = options[next]
                bidSnapshot = bidProgress()
                host.hostSfx("focus", 1f)
                Feedback.instance.playFocus()
                invalidate()
                announce(
                    listOf(TextMessage(bidLabel(bidChoice) + "\uff0c\u7b2c" + (next + 1) + "\u4e2a\uff0c\u5171" + options.size + "\u4e2a\u3002")),
                    true
                )
                return
            }
            msg = "\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u4e2a\u9009\u9879\u4e86\u3002"
        }
        showMessage(msg)
    }

    fun inputRect(): RectF {
        val y = chatBottomY()
        // The input box ends one gap before the send button, which shares the same row from
        // chatBottomY downward.
        return RectF(getChatPadX(), y, viewWidth - getChatPadX() - getChatSendW() - getChatGapX(), y + getChatRowH())
    }

    fun chatLineRect(index: Int): RectF {
        val rowH = 26f * density
        // The row index is clamped to the visible window, so an out-of-range index gets the
        // nearest row's rectangle.
        val row = index.coerceIn(0, max(visibleChatWindow().size - 1, 0))
        // 第 0 行在最下方，越往上越早
        val bottom = 5f * density + (chatBottomY() - 16f * density - row * rowH)
        return RectF(getChatPadX(), bottom - rowH, viewWidth - getChatPadX(), bottom)
    }
}
