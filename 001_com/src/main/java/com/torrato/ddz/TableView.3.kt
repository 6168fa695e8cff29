package com.torrato.ddz

import android.gov.nist.core.mu3bd_2
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

class TableView : View {

    // ------------------------------------------------------------------ model

    var boardHeight: Float = 0f

    var chatFocused: Boolean = false

    var active: Boolean = false

    var chatFocusMode: Int = 0

    var touchDown: Boolean = false

    var peeking: Boolean = false

    var dealing: Boolean = false

    /** Which group row is currently selected (0-based), an index into groupHand(). */
    var selectedGroup = 0

    var touchIndex: Int = 0

    var touchX: Float = 0f

    /** Card index within the selected group. */
    var selectedCard = 0

    var hintStep: Int = 0

    val host: HostScreen

    /** Card ids taken from the hand during this action. */
    val selected = LinkedHashMap<Int, Card>()

    /** Sound-effect pitches, picked by the number of taken cards. */
    val pitches: FloatArray

    /** Taken cards, in pick-up order. */
    val playedCards = ArrayDeque<Card>()

    /** Status hint; when blank the phase hint is used instead. */
    var statusText = ""

    var bidIndex: Int = 0

    /** Index of the focused chat line (0 = newest). */
    var chatFocusIndex: Int = 0

    /** Text of the focused chat line. */
    var chatLine: String = ""

    var pendingText: String = ""

    var chatLines: List<String> = emptyList()

    val density: Float

    val cardPaint: Paint

    val textPaint: Paint

    val strokePaint: Paint

    val fillPaint: Paint

    var hintText: String = ""

    var hintIndex: Int = 0

    val selectAnim: CardAnim

    var lastMessage: String = ""

    var pendingAction: Int = -1

    val bottomInset: Float

    val dealAnim: CardAnim

    val cardGap: Float

    val cardAspect: Float

    // ------------------------------------------------------------------ interaction

    fun updateContentDescription() {
        // Spoken summary: how many cards are taken plus the status hint, or the phase hint when
        // the status is blank.
        val taken = if (selected.isEmpty()) "还没拿起牌" else "已拿起 ${selected.size} 张"
        val hint = statusText.ifBlank { phaseHint(host.hostPhase()) }
        val desc = "斗地主牌桌，$taken。$hint"
        // Assigned only on change, so repeated calls with the same state leave the description as
        // it is.
        if (contentDescription != desc) contentDescription = desc
    }

    fun clearSelections() {
        selected.clear()
        playedCards.clear()
        lastMessage = ""
    }

    /** Runs the tap action of zone [index], or refreshes the announcement when there is none. */
    fun runAction(index: Int) {
        // An index with no zone, or a zone with no tap action, falls back to rereading the
        // announcement.
        currentHand().getOrNull(index)?.onTap?.invoke() ?: refreshAnnouncement()
    }

    /** Re-anchors the chat focus and rereads the focused line. */
    fun readChatFocus() {
        // Re-anchored first so the line read out matches what the chat list now shows.
        reanchorChatFocus()
        val line = getRecordText(chatFocusIndex) ?: return
        Haptics.instance.playButtonReturned()
        announce(listOf(TextPayload(line)), true)
    }

    /** Picks up the selected group, or puts it down again when all of its cards are already taken. */
    fun toggleGroup() {
        // The selection is clamped before the lookup; a null group here means the hand is empty.
        clampSelection()
        val group = groupHand().getOrNull(selectedGroup)
        if (group == null) {
            AudioUtils.onComplete(host, "empty")
            Haptics.instance.playEmpty()
            announce(listOf(TextPayload("你手里没有牌了。")), true)
            return
        }
        // Decided before the hand changes: true when every card of the group was already taken, so
        // this call puts it down.
        val putDown = group.all { selected.containsKey(it.id()) }
        // The toggle below checks the same all-taken test, so a group with some cards taken is
        // picked up fully instead of put down.
        val groups = groupHand()
        if (selectedGroup >= 0 && selectedGroup < groups.size) {
            val cards = groups[selectedGroup]
            if (!cards.all { selected.containsKey(it.id()) }) {
                for (card in cards) {
                    if (!selected.containsKey(card.id())) {
                        selected[card.id()] = card
                        playedCards.addLast(card)
                    }
                }
            } else {
                for (card in cards) selected.remove(card.id())
                val ids = cards.map { it.id() }.toSet()
                playedCards.removeAll { it.id() in ids }
            }
        }
        selectedCard = 0
        // Counted after the toggle, so the pitch follows how many cards stay taken.
        val size = playedCards.size
        val pitch: Float
        val sfx: String
        if (putDown) {
            // Put-down uses pitches[size % n], one step above pitchFor(size); with 5 pitches and 3
            // cards left this is index 3, not 2.
            pitch = pitches[size.coerceAtLeast(0) % pitches.size]
            sfx = "move"
        } else {
            pitch = pitchFor(size)
            sfx = "up"
        }
        host.hostSfx(sfx, pitch)
        if (putDown) Haptics.instance.playDrop() else Haptics.instance.playPickUp()
        invalidate()
        // Put-down reads back the group and how many cards stay taken; pick-up of a single card
        // reads only its rank.
        val speech: List<ChatItem> = if (putDown) {
            listOf<ChatItem>(TextPayload("放下")) + host.hostAnnouncer().describeCards(group) +
                listOf(TextPayload(if (selected.isEmpty()) "，现在没有拿起的牌了。"
                    else "，还剩${selected.size}张拿起。"))
        } else {
            val count = group.size
            val announcer = host.hostAnnouncer()
            if (count == 1) {
                val card = group[0]
                val key = Announcer.rankKey(card.rank)
                // Recorded clip for the rank when enabled, spoken rank otherwise.
                val item: ChatItem = (if (AppSettings.voiceClipsOn()) announcer.clips.clip(key) else null)
                    ?: TextPayload(Oral.rank(card.rank))
                listOf(item)
            } else {
                announcer.describeCards(group)
            }
        }
        announce(speech, true)
    }

    fun focusOnIndex(index: Int) {
        chatFocusMode = 0
        chatFocused = true
        setChatLineFocus(index)
        invalidate()
        // Focus and redraw happen even when the index has no line; sound and speech need a line.
        val record = getRecordText(index) ?: return
        AudioUtils.onComplete(host, "focus")
        Haptics.instance.playPosition()
        announce(listOf(TextPayload(record)), true)
    }

    fun computeCardHeight(session: GameSession): Float {
        val score = "${session.baseScore2}×${session.multiplier2}"
        val labelWidth = measureTextWidth(11.5f, "底分", false)
        // Padding, "底分" label and the bold score, held in 56–110 dp. With density 2, label 40 px
        // and score 50 px: 40 + 50 + 28 + 40 = 158, inside 112–220.
        return (20f * density + (measureTextWidth(14f, score, true) + (14f * density + labelWidth)))
            .coerceIn(56f * density, 110f * density)
    }

    /** Moves the chat focus to the nearest line that still shows [chatLine] when the list has shifted. */
    fun reanchorChatFocus() {
        if (chatFocused && chatFocusIndex >= 0 && chatLine.isNotEmpty()) {
            if (getRecordText(chatFocusIndex) == chatLine) return
            // Index 0 always stays on the newest line even when its text changed.
            if (chatFocusIndex == 0) {
                setChatLineFocus(0)
                return
            }
            val lines = visibleChatWindow()
            val size = lines.size
            var best = -1
            var bestDistance = Int.MAX_VALUE
            for (i in 0 until lines.size) {
                if (lines[i] == chatLine) {
                    // The window lists oldest first while the focus index counts from the newest,
                    // so with 10 lines entry 9 is index 0.
                    val index = size - 1 - i
                    val distance = if (index > chatFocusIndex) index - chatFocusIndex else chatFocusIndex - index
                    // Strict less-than keeps the first match found; on a tie that is the larger,
                    // older index.
                    if (distance < bestDistance) {
                        best = index
                        bestDistance = distance
                    }
                }
            }
            // When no visible line has the focused text, the focus stays where it was.
            if (best >= 0) {
                val previous = chatFocusIndex
                if (best != previous) {
                    // Logged only when the focus really moves.
                    mu3bd_2.αѕϲ("牌桌 | 公屏焦点重锚 → 第 $best 条（0 最新，原第 $previous 条）「", chatLine,
                        "」", GameLog.instance)
                    setChatLineFocus(best)
                }
            }
        }
    }

    fun announceGroup() {
        val groups = groupHand()
        // An out-of-range selectedGroup reads the nearest end group instead of failing.
        announce(if (groups.isEmpty()) listOf(TextPayload("你手里没有牌了。"))
            else buildMessages(groups[selectedGroup.coerceIn(0, groups.size - 1)]), true)
    }

    /** Puts the most recently taken card back into the hand. */
    fun putDownLast() {
        // Last in, first out: this is always the card taken most recently.
        val card = playedCards.removeLastOrNull()
        if (card == null) {
            AudioUtils.onComplete(host, "empty")
            Haptics.instance.playEmpty()
            announce(listOf(TextPayload("现在没有拿起的牌。")), true)
            return
        }
        selected.remove(card.id())
        selectCard(card)
        // Pitch follows the cards still taken after this one is removed.
        host.hostSfx("move", pitches[playedCards.size.coerceAtLeast(0) % pitches.size])
        Haptics.instance.playDrop()
        invalidate()
        announce(listOf<ChatItem>(TextPayload("放下")) + host.hostAnnouncer().describeCard(card) +
            listOf(TextPayload(if (selected.isEmpty()) "，现在没有拿起的牌了。"
                else "，还剩${selected.size}张拿起。")), true)
    }

    /**
     * Counts 0 and 1 both give index 0, and larger counts wrap: with 5 pitches, 7 cards gives
     * index 1. pitches must not be empty, since % 0 throws.
     */
    fun pitchFor(count: Int): Float = pitches[(count - 1).coerceAtLeast(0) % pitches.size]

    fun resetToIdle() {
        selectedGroup = 0
        selectedCard = 0
        selected.clear()
        playedCards.clear()
        lastMessage = ""
        hintStep = 0
        pendingAction = -1
        active = false
    }

    fun computeHandWidth(): Float {
        val reader = AppSettings.isReaderOff()
        // The top area takes 30% of the board, at most 240 dp. With the reader off the 14 dp gap
        // and bottomInset are also taken off.
        val available = if (reader) boardHeight - min(boardHeight * 0.3f, 240f * density) - 14f * density - bottomInset
        else boardHeight - min(boardHeight * 0.3f, 240f * density)
        // With height 1000 px, density 2 and the reader on: 1000 − 300 − 112 = 588.
        return available - if (reader) 4f * density else 56f * density
    }

    /** Draws the four round control buttons and the 底牌 / 底分 boxes, adding their touch zones to [zones]. */
    fun drawControls(canvas: Canvas, session: GameSession, zones: ArrayList<TouchZone>) {
        val realtime = host.hostRealtimeVoiceOn()
        var i = 0
        while (i < 4) {
            val r = buttonRect(i)
            val cx = r.centerX(); val cy = r.centerY()
            // The third button gets a green ring while realtime voice is on.
            val voiceActive = (i == 2) && realtime
            // The paints are shared, so style, colour and width are set again for every button
            // before drawing.
            cardPaint.color = Ui.card(); cardPaint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, r.width() / 2f, cardPaint)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = if (voiceActive) Ui.green() else Ui.line()
            strokePaint.strokeWidth = (if (voiceActive) 1.8f else 1f) * density
            canvas.drawCircle(cx, cy, r.width() / 2f, strokePaint)
            val color = if (voiceActive) Ui.green() else Ui.sub()
            strokePaint.style = Paint.Style.STROKE; strokePaint.color = color
            strokePaint.strokeWidth = 1.8f * density
            strokePaint.strokeCap = Paint.Cap.ROUND; strokePaint.strokeJoin = Paint.Join.ROUND
            // A new path for each button; the cases that need a clean path reset it first.
            val path = Path()
            when (i) {
                0 -> { // back arrow: shaft + arrow head
                    val half = 7f * density
                    path.moveTo(cx + half, cy); path.lineTo(cx - half, cy)
                    val wingX = cx - 2f * density
                    val wing = 5.5f * density
                    path.moveTo(wingX, cy - wing)
                    path.lineTo(cx - 7.5f * density, cy); path.lineTo(wingX, cy + wing)
                    canvas.drawPath(path, strokePaint)
                }
                1 -> { // smiley face: circle + two eyes + smile
                    canvas.drawCircle(cx, cy, 7.5f * density, strokePaint)
                    strokePaint.style = Paint.Style.FILL
                    canvas.drawCircle(cx - 2.8f * density, cy - 2f * density, 1.1f * density, strokePaint)
                    canvas.drawCircle(cx + 2.8f * density, cy - 2f * density, 1.1f * density, strokePaint)
                    path.reset()
                    path.moveTo(cx - 3.8f * density, cy + 1.6f * density)
                    path.quadTo(cx, cy + 5.4f * density, cx + 3.8f * density, cy + 1.6f * density)
                    strokePaint.style = Paint.Style.STROKE
                    canvas.drawPath(path, strokePaint)
                }
                2 -> { // microphone: capsule + holder arc + stem
                    val cw = 3.2f * density; val ch = 7.5f * density
                    val capsule = RectF(cx - cw, cy - ch, cx + cw, cy + 1.5f * density)
                    strokePaint.style = Paint.Style.STROKE
                    canvas.drawRoundRect(capsule, cw, cw, strokePaint)
                    path.reset()
                    path.moveTo(cx - 6f * density, cy - 1f * density)
                    path.quadTo(cx, cy + 6.5f * density, cx + 6f * density, cy - 1f * density)
                    path.moveTo(cx, cy + 5.5f * density); path.lineTo(cx, cy + 8f * density)
                    canvas.drawPath(path, strokePaint)
                }
                else -> { // chat bubble with a tail and three dots
                    val fw = 8f * density; val fh = 6.5f * density
                    canvas.drawRoundRect(RectF(cx - fw, cy - fh, cx + fw, cy + 3.5f * density),
                        2.5f * density, 2.5f * density, strokePaint)
                    path.reset()
                    path.moveTo(cx - 4f * density, cy + 3.5f * density)
                    path.lineTo(cx - 4f * density, cy + 7f * density)
                    path.lineTo(cx, cy + 3.5f * density)
                    canvas.drawPath(path, strokePaint)
                    strokePaint.style = Paint.Style.FILL
                    for (k in -1..1) canvas.drawCircle(cx + 3.6f * density * k, cy - 1.5f * density,
                        1f * density, strokePaint)
                }
            }
            // Cap and join go back to BUTT and MITER so drawing after this loop does not keep the
            // rounded ends.
            strokePaint.strokeCap = Paint.Cap.BUTT; strokePaint.strokeJoin = Paint.Join.MITER
            val role = AccessibilityHelper.controlRoles[i]
            val hint = AccessibilityHelper.controlHints[i]
            // Each button gets a tap zone and a long-press zone under the same index i.
            zones.add(TouchZone(r, FocusHintAction(this, i, realtime, hint, role), onLongClick = ActionLambda(this, i, 1)))
            i++
        }

        tbBoxRect(session, 0).let { box ->
            Ui.card(canvas, box, cardPaint, strokePaint, 12f)
            textPaint.textAlign = Paint.Align.LEFT; textPaint.typeface = Typeface.DEFAULT
            textPaint.color = Ui.faint(); textPaint.textSize = 11.5f * density
            canvas.drawText("底牌", box.left + 10f * density, box.centerY() + 4f * density, textPaint)
            textPaint.textSize = 11.5f * density
            val labelW = textPaint.measureText("底牌") + 14f * density
            val known = session.api.bottomRevealed
            val value = if (session.api.bottomRevealed)
                session.bottom2.joinToString(" ") { TextFormatter2.CARD_RANK_FORMATTER(it) } else "未知"
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = if (known) Ui.gold() else Ui.sub()
            textPaint.textSize = 14f * density
            // Cut the value with an ellipsis so it stays inside the box.
            val valueMax = box.width() - labelW - 8f * density
            // Tries the longest prefix plus "…" that fits, down to one character, then "…" alone.
            val shown = if (textPaint.measureText(value) <= valueMax) value
                else (value.length - 1 downTo 1).firstNotNullOfOrNull { "${value.substring(0, it)}…".takeIf { s -> textPaint.measureText(s) <= valueMax } } ?: "…"
            canvas.drawText(shown, box.left + labelW, box.centerY() + 4.5f * density, textPaint)
            textPaint.typeface = Typeface.DEFAULT
            zones.add(TouchZone(box, onTap = ViewActionLambda(this, 14)))
        }
        tbBoxRect(session, 1).let { box ->
            Ui.card(canvas, box, cardPaint, strokePaint, 12f)
            textPaint.textAlign = Paint.Align.LEFT; textPaint.typeface = Typeface.DEFAULT
            textPaint.color = Ui.faint(); textPaint.textSize = 11.5f * density
            canvas.drawText("底分", box.left + 10f * density, box.centerY() + 4f * density, textPaint)
            val labelW = textPaint.measureText("底分") + 14f * density
            val value = "${session.baseScore2}×${session.multiplier2}"
            textPaint.typeface = Typeface.DEFAULT_BOLD
            // The score turns gold once the multiplier is above 1.
            textPaint.color = if (session.multiplier2 > 1) Ui.gold() else Ui.green()
            textPaint.textSize = 14f * density
            canvas.drawText(value, box.left + labelW, box.centerY() + 4.5f * density, textPaint)
            textPaint.typeface = Typeface.DEFAULT
            zones.add(TouchZone(box, onTap = ViewActionLambda(this, 15)))
        }

        // Outline around the slot at [bidIndex]: a circle for the first four slots, a rounded square otherwise.
        if (!AppSettings.isReaderOff() && bidIndex in 0 until chatRowCount()) {
            val outline = RectF(slotRect(bidIndex)).apply { inset(-3f * density, -3f * density) }
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = 2.2f * density
            // A dark outline in dark theme and a white one otherwise.
            strokePaint.color = if (ThemeConfig.isDark()) 0xFF12161C.toInt() else 0xFFFFFFFF.toInt()
            if (bidIndex <= 3)
                canvas.drawCircle(outline.centerX(), outline.centerY(), outline.width() / 2f, strokePaint)
            else
                canvas.drawRoundRect(outline, 10f * density, 10f * density, strokePaint)
        }
    }

}
