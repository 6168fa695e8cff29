package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View

class CardTableView(context: Context) : View(context) {

    var viewWidth = 0f
    var touchedIndex = 0
    var contentHeight = 0f
    var viewHeight = 0f

    // 倒计时开始时的秒数，用来算剩余比例。
    var timerMaxSeconds = 0
    var touchDown = false
    var longPressFired = false
    var tableOverlay: TableOverlay? = null
    var keyboardNav = false
    var groupIndex = 0
    var dragSlot = 0
    var announcing = false
    var scrollOffset = 0f
    var cardIndex = 0
    val host: TableHost

    // 已拿起的牌。
    val pickedCards: LinkedHashMap<Int, Card>
    var prewarmKey: String? = null
    var lastSpoken: String? = null
    var lastHint: String? = null
    var hitRegions: List<HitRegion>
    val density: Float
    val fillPaint: Paint
    val textPaint: Paint
    val strokePaint: Paint
    val bgPaint: Paint
    val accentColor: Int
    val regionBuffer: ArrayList<HitRegion>
    var themeKey: String? = null
    val glowPaint: Paint
    var pickedKey: String? = null
    val actionButtonWidth: Float
    val actionButtonHeight: Float
    val toolButtonW: Float
    val toolButtonH: Float
    val toolButtonTop: Float

    // index 0 为底牌框，index 1 为右侧框；紧凑横屏时两框与工具按钮同排。
    fun tbBoxRect(pane: GameEngine, index: Int): RectF {
        val nameWidth = measureTextWidth(11.5f, "底牌", false)
        // The box width follows this text, so it grows once the bottom cards are revealed.
        val cardsText = if (pane.api.bottomRevealed) pane.bottom2.joinToString(" ") { cardRank(it.rank) } else "未知"
        val contentW = 20f * density + (measureTextWidth(14f, cardsText, true) + (14f * density + nameWidth))
        val handMaxRight: Float
        val gap: Float
        if (AppSettings.isReaderOff && landscape) {
            val boxLeft = viewWidth - tbBoxPadR - computeCardHeight(pane) - tbBoxGap
            val size = otherPlayersSorted(pane).size
            // With no other players there are no tool buttons, so only the left padding is
            // reserved. Otherwise n buttons take n widths plus n-1 separators. For example, 2
            // buttons of 40px with a 3px separator take 83px.
            val buttonsW = if (size <= 0) {
                tbBtnPadL
            } else {
                val sep = 3f * density
                (toolButtonW + sep) * size + tbBtnPadL - sep
            }
            handMaxRight = boxLeft - buttonsW
            gap = 8f * density
        } else {
            handMaxRight = viewWidth - tbBtnPadL - tbBoxPadR - computeCardHeight(pane)
            gap = tbBoxGap
        }
        val minW = 56f * density
        // The upper bound is raised to at least minW because coerceIn throws when max is below
        // min. Without it, a narrow screen with little room left of the hand would crash.
        val width = contentW.coerceIn(minW, Math.max(minW, handMaxRight - gap))
        val cr = computeCardHeight(pane)
        if (AppSettings.isReaderOff && landscape) {
            // This centres the box vertically on the tool-button row.
            val top = (tbBtnD - tbBoxH) / 2f + tbBtnTop
            val right = viewWidth - tbBoxPadR - cr
            val left = right - tbBoxGap - width
            // Any non-zero index gives the right box, a square of side cr.
            return if (index == 0) RectF(left, top, width + left, tbBoxH + top)
            else RectF(right, top, cr + right, tbBoxH + top)
        }
        val top = 6f * density + (tbBtnTop + tbBtnD)
        val left = if (index == 0) tbBtnPadL else viewWidth - tbBoxPadR - cr
        val w = if (index != 0) cr else width
        return RectF(left, top, w + left, tbBoxH + top)
    }

    fun announceBorder(s: String) {
        Sfx.play(host, "border")
        Haptics.tap()
        announce(listOf(ChatText(s)), true)
    }

    // 位于上下分界之间的可点区域，按从上到下、从左到右排序。
    fun actionRegions(): List<HitRegion> =
        hitRegions.filter { it.rect.centerY() < splitY && it.rect.centerY() >= topZoneH }
            .sortedWith(compareBy<HitRegion>({ it.rect.top }, { it.rect.left }))

    // 命中测试：返回触点所在槽位，没有则 -1。
    fun slotAt(x: Float, y: Float): Int {
        // Lower slot indices win when rectangles overlap.
        val count = chatRowCount()
        for (i in 0 until count) {
            if (slotRect(i).contains(x, y)) {
                return i
            }
        }
        return -1
    }

    fun showScore() {
        val cu3c = host.hostEngine()
        val settled = cu3c.phase2 == Phase.SETTLED
        val score = cu3c.players2.joinToString("，") {
            "${it.name}${if (it.score >= 0) "胜" else "败"}${scoreText(it.score)}分，剩${it.hand2.size}张"
        }
        val scorePart = if (settled) "本局比分：$score。" else "本局还没结算。"
        val body = "底分${cu3c.baseScore2}分，${cu3c.multiplier2}倍。${scorePart}出现过${cu3c.api.bombCount}个炸弹。"
        announce(listOf(ChatText(body)), true)
    }

    // 手牌分组变化时，把各组的播报文本交给宿主预热。
    fun prewarmHints() {
        val groups = groupHand()
        // An empty hand returns early and leaves prewarmKey unchanged.
        if (groups.isEmpty()) {
            return
        }
        // The key is built from card ids per group, so the same grouping is not sent to the host
        // twice.
        val key = groups.joinToString(",") { group -> group.joinToString("+") { it.id().toString() } }
        if (key == prewarmKey) {
            return
        }
        prewarmKey = key
        val texts = ArrayList<String>(12)
        for (group in groups) {
            // The cap is checked only before each group, so one group's items can push the list
            // past 20.
            if (texts.size >= 20) {
                break
            }
            for (item in describeGroup(group)) {
                if (item is ChatText) {
                    texts.add(item.text)
                }
            }
        }
        val pattern = describeHandPattern()
        if (pattern != null && texts.size < 20) {
            texts.add(pattern)
        }
        if (texts.isNotEmpty()) {
            host.hostPrewarm(texts)
        }
    }

    fun describeFocusedCard(): List<ChatItem> {
        val card = focusedCard() ?: return mu3bd_2.βаμ("没有牌了。")
        return describeCard(card)
    }

    // 圆角小标签，small 时字号与内边距更小。
    fun drawBadge(canvas: Canvas, x: Float, y: Float, s: String, small: Boolean) {
        val h = (if (small) 11f else 13f) * density
        textPaint.typeface = Typeface.DEFAULT
        textPaint.textSize = (if (small) 9f else 10f) * density
        val measureText = textPaint.measureText(s)
        val halfW = ((if (small) 8f else 10f) * density + measureText) / 2f
        val halfH = h / 2f
        val rect = RectF(x - halfW, y - halfH, halfW + x, y + halfH)
        fillPaint.color = Ui.card()
        fillPaint.style = Paint.Style.FILL
        // A corner radius of half the height gives rounded ends.
        canvas.drawRoundRect(rect, halfH, halfH, fillPaint)
        strokePaint.color = Ui.line()
        strokePaint.strokeWidth = 1f * density
        strokePaint.style = Paint.Style.STROKE
        canvas.drawRoundRect(rect, halfH, halfH, strokePaint)
        textPaint.color = Ui.sub()
        textPaint.textAlign = Paint.Align.CENTER
        // The 0.36 × text size offset roughly centres the text vertically on y.
        canvas.drawText(s, x, textPaint.textSize * 0.36f + y, textPaint)
    }

    // 按全局索引查槽位矩形：0..3 按钮，4/5 底牌框与右侧框，6.. 工具按钮。
    fun slotRect(index: Int): RectF =
        when (index) {
            in 0..3 -> buttonRect(index)
            4 -> tbBoxRect(host.hostEngine(), 0)
            5 -> tbBoxRect(host.hostEngine(), 1)
            else -> otherCardRect(host.hostEngine(), index - 6) ?: RectF()
        }

    // 一组手牌的播报内容；拿起的牌有变化时附上张数。
    fun describeGroup(list: List<Card>): ArrayList<ChatItem> {
        val items = ArrayList<ChatItem>()
        val pattern = describeHandPattern()
        if (pattern != null) {
            mu3bd_2.ɑ(pattern, items)
        } else {
            items.addAll(host.hostAnnouncer().describeCards(list))
        }
        if (items.isEmpty()) {
            // This fallback is used when neither the pattern nor the announcer gave anything. An
            // empty group uses rank 0.
            items.add(ChatText(Oral.handGroup(list.size, list.firstOrNull()?.rank ?: 0)))
        }
        // Sorting the ids makes the key independent of pick order. The count is appended only when
        // the picked set changes.
        val key = pickedCards.keys.sorted().joinToString(",")
        if (pickedCards.isEmpty()) {
            // Clearing the picks resets the key, so the next pick is announced again.
            pickedKey = ""
        } else if (key != pickedKey) {
            pickedKey = key
            items.add(ChatText("已拿起${pickedCards.size}张。"))
        }
        return items
    }

    fun announceBottom() {
        val cu3c = host.hostEngine()
        // The bottom cards are listed only when they are revealed and non-empty.
        val list = if (cu3c.api.bottomRevealed && cu3c.bottom2.isNotEmpty()) {
            val s = cu3c.bottom2.joinToString("、") { it.toString() }
            listOf(ChatText("底牌是$s。"))
        } else {
            listOf(ChatText("现在还不知道底牌。"))
        }
        announce(list, true)
    }

    fun focusedCard(): Card? {
        // The selection is clamped first. Any index still out of range yields null, not an
        // exception.
        clampSelection()
        val group = groupHand().getOrNull(groupIndex)
        return group?.getOrNull(cardIndex)
    }

    // 从最上层往下找被点中的区域。
    fun handleActionTouch(x: Float, y: Float) {
        val regions = actionRegions()
        // When regions overlap, the one later in the top-then-left order wins. touchedIndex
        // indexes the sorted action list, not hitRegions.
        val i = regions.indexOfLast { it.rect.contains(x, y) }
        if (i >= 0) {
            touchedIndex = i
            runAction(i)
        } else {
            refreshAnnouncement()
        }
    }

    // 轮到自己时画叫分/出牌按钮（右对齐），并画倒计时圈。
    fun drawActionButtons(canvas: Canvas, cu3c: GameEngine, regions: ArrayList<HitRegion>) {
        val phase = host.hostPhase()
        val myTurn = cu3c.current2 == cu3c.humanIndex2
        val buttons = if (phase == Phase.BIDDING && myTurn) {
            listOf(
                ActionButton("不叫", false, true) { host.hostBid(0) },
                ActionButton("1 分", false, true) { host.hostBid(1) },
                ActionButton("2 分", false, true) { host.hostBid(2) },
                ActionButton("3 分", true, true) { host.hostBid(3) }
            )
        } else if (phase == Phase.PLAYING && myTurn) {
            listOf(
                ActionButton("提示", false, true) { host.hostHint() },
                ActionButton("不出", false, true) { host.hostPass() },
                ActionButton("出牌", true, false) { host.hostPlay() }
            )
        } else {
            emptyList()
        }
        val leftSeconds = host.hostLeftSeconds()
        // Resetting when the countdown ends lets the next countdown record its own starting value.
        if (leftSeconds <= 0) {
            timerMaxSeconds = 0
        }
        // The timer can still show when it is not this player's turn and there are no buttons.
        if (buttons.isEmpty() && leftSeconds <= 0) {
            return
        }
        // The buttons sit above a bottom band of 30% of the content height, capped at 240dp, plus
        // 14dp. For example, with contentHeight 2000 and density 3, min(600, 720) = 600, so top =
        // 2000 − 600 − 42 − button height.
        val top = contentHeight - Math.min(0.3f * contentHeight, 240f * density) - 14f * density - actionButtonHeight
        val margin = 12f * density
        var right = viewWidth - margin
        // Buttons are laid out from the right edge, so the last button sits rightmost. Afterwards
        // right lies one gap left of the leftmost button.
        for (button in buttons.asReversed()) {
            val rect = RectF(right - actionButtonWidth, top, right, top + actionButtonHeight)
            right -= 10f * density + actionButtonWidth
            val radius = rect.height() / 2f
            fillPaint.color = if (button.primary) -13668371 else Skin.color(if (Skin.isLight()) "#33404F" else "#2A313B")
            canvas.drawRoundRect(rect, radius, radius, fillPaint)
            strokePaint.color = if (Skin.isLight()) -4603702 else Skin.color("#4A5563")
            strokePaint.strokeWidth = 1.2f * density
            canvas.drawRoundRect(rect, radius, radius, strokePaint)
            textPaint.color = -1
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.textSize = 17f * density
            textPaint.typeface = Typeface.DEFAULT_BOLD
            // The baseline is offset by half of (ascent + descent) to centre the label vertically.
            val baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(button.label, rect.centerX(), baseline, textPaint)
            regions.add(
                HitRegion(
                    rect,
                    { button.action() },
                    { announce(listOf(ChatText(button.label)), false) },
                    { announce(listOf(ChatText(button.label)), true) }
                )
            )
        }
        if (leftSeconds > 0) {
            val radius = actionButtonHeight / 2f
            // The gap is added back so the circle sits 6dp left of the leftmost button. It is
            // clamped so it never goes past the left margin.
            val cx = ((if (buttons.isNotEmpty()) 10f * density + right else right) - 6f * density - radius)
                .coerceAtLeast(margin + radius)
            val cy = radius + top
            timerMaxSeconds = Math.max(timerMaxSeconds, leftSeconds)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Skin.color(if (Skin.isLight()) "#D7DEE6" else "#3A4450")
            strokePaint.strokeWidth = 2.4f * density
            val inset = 1.2f * density
            canvas.drawCircle(cx, cy, radius - inset, strokePaint)
            // timerMaxSeconds only ratchets upward, so it holds the first value seen in this
            // countdown. For example, a start of 15 with 6 left gives 0.4, an arc of 144° that
            // begins at 12 o'clock (-90°).
            val fraction = if (timerMaxSeconds > 0) leftSeconds.toFloat() / timerMaxSeconds else 0f
            strokePaint.color = if (leftSeconds <= 5) Ui.red() else -13668371
            strokePaint.strokeWidth = 4f * density
            strokePaint.strokeCap = Paint.Cap.ROUND
            canvas.drawArc(
                RectF(cx - radius + inset, cy - radius + inset, cx + radius - inset, cy + radius - inset),
                -90f, fraction.coerceIn(0f, 1f) * 360f, false, strokePaint
            )
            // strokePaint is shared, so the round cap is reset to stop it leaking into later
            // strokes.
            strokePaint.strokeCap = Paint.Cap.BUTT
            fillPaint.color = if (leftSeconds <= 5) -12970988 else -15326406
            fillPaint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, radius - 4.2f * density, fillPaint)
            textPaint.color = -1
            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.textSize = 15f * density
            val s = leftSeconds.toString()
            canvas.drawText(s, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2f, textPaint)
            textPaint.typeface = Typeface.DEFAULT
        }
    }

    // 播报聊天窗口的第一条或最后一条。
    fun announceChatEnd(first: Boolean) {
        val lines = visibleChatWindow()
        if (lines.isEmpty()) {
            Haptics.tick()
            return
        }
        Haptics.tick()
        val s = if (first) lines.first() else lines.last()
        announce(listOf(ChatText(s)), true)
    }

    fun pickedCardList(): List<Card> = pickedCards.values.toList()

    // 把焦点移到指定的牌所在的组和位置。
    fun focusCard(card: Card) {
        var found: Pair<Int, Int>? = null
        for ((g, group) in groupHand().withIndex()) {
            // Cards are matched by id(), and the first match wins. Focus is unchanged when the
            // card is absent.
            val c = group.indexOfFirst { it.id() == card.id() }
            if (c >= 0) {
                found = g to c
                break
            }
        }
        if (found == null) {
            return
        }
        groupIndex = found.first
        cardIndex = found.second
    }

    // 按当前主题重建背景渐变与光晕。
    fun rebuildShaders() {
        // Skipped until both sizes are known, because the gradients span the view's width and
        // height.
        if (!(viewWidth <= 0f) && !(viewHeight <= 0f)) {
            themeKey = Skin.themeId
            val wasLocked = Skin.locked
            // The previous lock state is restored in finally even if building a shader throws.
            Skin.locked = true
            try {
                val colors = intArrayOf(Ui.bgTop(), Ui.bgMid(), Ui.bgBottom())
                bgPaint.shader = LinearGradient(0f, 0f, 0f, viewHeight, colors, null, Shader.TileMode.CLAMP)
                // Keeps the theme glow's RGB with a fixed alpha. A zero glow stays fully
                // transparent. The outer stop has zero alpha, so the glow fades out toward the
                // edge.
                val glow = if (Ui.glow() != 0) Ui.glow() and 0xffffff or 0x38000000 else 0
                val radius = Math.max(viewWidth * 0.62f, 220f * density)
                glowPaint.shader = RadialGradient(
                    viewWidth * 0.76f, viewHeight * 0.14f, radius,
                    intArrayOf(glow, 16777215), null, Shader.TileMode.CLAMP
                )
            } finally {
                Skin.locked = wasLocked
            }
        }
    }

    // 第 j 个工具按钮的矩形；越界返回 null。
    fun otherCardRect(cu3c: GameEngine, j: Int): RectF? {
        val size = otherPlayersSorted(cu3c).size
        // Out-of-range j gives null.
        if (j >= 0 && j < size && size > 0) {
            if (AppSettings.isReaderOff) {
                val sep = 3f * density
                val left = if (landscape) tbBtnPadL else tbBoxRect(cu3c, 0).right + 8f * density
                val x = (sep + toolButtonW) * j + left
                return RectF(x, toolButtonTop, toolButtonW + x, toolButtonH + toolButtonTop)
            }
            val gap = 8f * density
            val side = 10f * density
            // Cells split the width evenly. For example, at 1080px and density 3 with 3 players,
            // (1080 − 60 − 48) / 3 = 324px each.
            val cellW = (viewWidth - 2 * side - (size - 1) * gap) / size
            val x = (gap + cellW) * j + side
            return RectF(x, panelTopY, cellW + x, panelTopY + panelH)
        }
        return null
    }

    fun updateHeights() {
        if (height <= 0) {
            return
        }
        viewHeight = height.toFloat()
        // This is kept at 1 or more so height-based ratios never work from zero or a negative
        // value.
        contentHeight = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        rebuildShaders()
        invalidate()
    }
}
