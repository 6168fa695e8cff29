package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

/**
 * Draws the whole table in one pass and rebuilds every tap region on each frame; hitTargets only
 * holds what the latest drawScene produced.
 */
class CardTableView(context: Context) : View(context) {
    lateinit var host: HostScreen

    // ── 手牌选中 ──
    val selectedCards = LinkedHashMap<String, Boolean>()
    var selectedGroup = 0
    var selectedCardIndex = 0
    val cardRects = ArrayList<RectF>()
    val selectedColor = 0

    // ── 叫牌状态 ──
    var bidFlag: Int = -1

    val density = 1f
    var viewWidth = 0f
    var boardHeight = 0f
    var contentHeight = 0f

    var statusText = ""
    var bidWatcher: String? = null
    var hitTargets: List<HitRegion> = emptyList()

    // ── 聊天 ──
    var chatFocused = false
    var chatFocusMode = 0
    var pendingAction = -1

    val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val accentPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun drawScene(canvas: Canvas) {
        // 主题变化后刷新画笔
        if (bidWatcher != ThemeConfig.skin) updateShaders()

        canvas.drawRect(0f, 0f, viewWidth, boardHeight, fillPaint)
        Ui.imageSlot(false).let { if (it >= 0) BackgroundImageCache.drawCover(canvas, viewWidth, boardHeight, it, fill = true, handle = ::invalidate) }
        canvas.drawRect(0f, 0f, viewWidth, boardHeight, dimPaint)
        canvas.drawRect(0f, 0f, viewWidth, boardHeight, accentPaint)

        // Everything up to the matching restore is drawn offset by Ui.topInset.
        canvas.save()
        canvas.translate(0f, Ui.topInset)
        val session = host.hostEngine()

        val regions = ArrayList<HitRegion>()

        // ── 其余玩家座位 ──
        for ((i, p) in otherPlayersSorted(session).withIndex()) {
            // Seats without a rectangle are skipped, but i still advances, so onSeatTapped(i)
            // stays tied to the sorted position.
            val rect = cardRect(session, i) ?: continue
            // Highlights the seat whose turn it is, except once the hand is settled.
            val isLordHint = session.current == p.index && host.hostPhase() != Phase.SETTLED
            cardPaint.color = if (isLordHint) Ui.goldFill() else Ui.card()
            cardPaint.style = Paint.Style.FILL
            canvas.drawRoundRect(rect, 12f * density, 12f * density, cardPaint)
            strokePaint.color = if (isLordHint) Ui.goldLine() else Ui.line()
            strokePaint.strokeWidth = (if (isLordHint) 1.8f else 1f) * density
            strokePaint.style = Paint.Style.STROKE
            canvas.drawRoundRect(rect, 12f * density, 12f * density, strokePaint)

            // tiny applies with four or more players; tinyPlayer applies when the seat is under
            // 72dp tall and switches to the compact layout.
            val tiny = session.players.size >= 4; val tinyPlayer = rect.height() < 72f * density
            if (tinyPlayer) {
                // 矮座位：左上小头像，右侧牌数与分数，名字在下排
                val cr = 10f * density
                val ca = 15f * density; val cx = rect.left + ca; val cy = rect.top + ca
                var avatar: Bitmap? = null
                val uid = host.hostSeatUid(p.index)
                // Until the avatar arrives, the initial-letter circle is drawn; the callback
                // redraws the view once it loads.
                if (uid.isNotBlank()) avatar = AvatarCache.loadBitmap(AvatarCache.toCacheKey(uid)) { invalidate() }
                if (avatar != null) AvatarCache.drawCircleAvatar(canvas, cx, cy, cr * 2f, avatar)
                else { val arcRect = RectF(cx - cr, cy - cr, cx + cr, cy + cr)
                    cardPaint.color = Ui.card(); cardPaint.style = Paint.Style.FILL; canvas.drawCircle(cx, cy, cr, cardPaint)
                    strokePaint.color = if (isLordHint) Ui.goldLine() else Ui.line(); strokePaint.strokeWidth = 1f * density; strokePaint.style = Paint.Style.STROKE
                    // The arc leaves a 60° gap in the ring.
                    canvas.drawArc(arcRect, 60f, 300f, false, strokePaint)
                    // 无头像时显示姓名首字
                    val avInitial = session.callNameAt(p.index).trim().take(1)
                    if (avInitial.isNotEmpty()) { textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT_BOLD
                        textPaint.color = if (isLordHint) Ui.gold() else Ui.text()
                        // Placing the baseline 0.36×textSize below the centre roughly centres the
                        // glyph vertically. At 11dp that is about 4dp.
                        textPaint.textSize = 11f * density; canvas.drawText(avInitial, cx, textPaint.textSize * 0.36f + cy, textPaint) }
                }
                // 座位标签
                seatLabel(session, p.index).takeIf { it.isNotEmpty() }?.let { sl -> drawLabel(canvas, cx, cy + cr, sl, true) }
                val right = rect.left + 31f * density
                // 牌数
                val cnt = p.hand.size; val finished = p.finished > 0
                // A finished player shows "跑" instead of a count, and the "张" suffix is left out.
                val cntText = if (finished) "跑" else cnt.toString()
                textPaint.textAlign = Paint.Align.LEFT; textPaint.typeface = Typeface.DEFAULT_BOLD
                // Counts of two or fewer, including zero, turn red.
                textPaint.color = if (finished) Ui.gold() else if (cnt <= 2) Ui.red() else Ui.text()
                val cntSize = 14f * density
                textPaint.textSize = cntSize; canvas.drawText(cntText, right, rect.top + 21f * density, textPaint)
                if (!finished) {
                    val cntW = textPaint.measureText(cntText)
                    textPaint.textSize = 7.5f * density; textPaint.typeface = Typeface.DEFAULT; textPaint.color = if (cnt <= 2) Ui.red() else Ui.faint()
                    canvas.drawText("张", 1.5f * density + (cntW + right), 21f * density + rect.top, textPaint)
                }
                // 分数（+5 绿 / -3 红 / 0 中灰）
                val sc = if (p.score > 0) "+${p.score}" else "${p.score}"
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.color = if (p.score > 0) Ui.green() else if (p.score < 0) Ui.red() else Ui.sub()
                textPaint.textSize = 8.5f * density; canvas.drawText(sc, right, 34f * density + rect.top, textPaint)
                // 名字（下排，过长时逐步缩小字号）
                val nameX = rect.left + 7f * density; val nameY = 51f * density + rect.top
                val nameText = session.callNameAt(p.index)
                textPaint.typeface = Typeface.DEFAULT_BOLD; textPaint.color = Ui.text(); textPaint.textAlign = Paint.Align.LEFT
                val nameMin = 7f * density
                var ns = 11f * density
                textPaint.textSize = ns
                // Reserves room for the 14dp count and, for the landlord, the badge.
                val nameMaxW = rect.width() - cntSize - (if (p.isLandlord) 16f * density else 0f)
                // Shrinks the name by 0.5px a step until it fits or reaches nameMin. At density 1
                // it goes from 11 to 7 in eight steps, and a name can still overflow at the
                // minimum size.
                while (true) {
                    textPaint.textSize = ns
                    if (!(ns > nameMin && textPaint.measureText(nameText) > nameMaxW)) break
                    ns -= 0.5f
                }
                canvas.drawText(nameText, nameX, nameY, textPaint)
                if (p.isLandlord) {
                    // The badge is placed after the name's width at its final shrunk size, so this
                    // must come after the loop.
                    val badgeX = 3f * density + (textPaint.measureText(nameText) + nameX)
                    val tagRect = RectF(badgeX, nameY - cr, 13f * density + badgeX, nameY)
                    cardPaint.color = Ui.goldFill(); cardPaint.style = Paint.Style.FILL
                    val tr = 4f * density; canvas.drawRoundRect(tagRect, tr, tr, cardPaint)
                    textPaint.color = Ui.gold(); textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = 7.5f * density
                    canvas.drawText("地主", tagRect.centerX(), tagRect.bottom - 1.5f * density, textPaint); textPaint.textAlign = Paint.Align.LEFT
                }
                textPaint.typeface = Typeface.DEFAULT
            } else {
                val cr = (if (tinyPlayer) 13f else if (tiny) 15f else 22f) * density
                val ca = (if (tinyPlayer || tiny) 6f else 10f) * density; val cx = rect.left + ca + cr; val cy = (if (tinyPlayer) 27f else 39f) * density + rect.top
                val circleRight = cx + cr; val circleBottom = cy + cr
                val arcRect = RectF(cx - cr, cy - cr, circleRight, circleBottom)
                var avatar: Bitmap? = null
                val uid = host.hostSeatUid(p.index)
                if (uid.isNotBlank()) avatar = AvatarCache.loadBitmap(AvatarCache.toCacheKey(uid)) { invalidate() }
                if (avatar != null) { AvatarCache.drawCircleAvatar(canvas, cx, cy, cr * 2f, avatar)
                    strokePaint.color = if (isLordHint) Ui.goldLine() else Ui.line(); strokePaint.strokeWidth = 1f * density; strokePaint.style = Paint.Style.STROKE; canvas.drawCircle(cx, cy, cr, strokePaint) }
                else { cardPaint.color = Ui.card(); cardPaint.style = Paint.Style.FILL; canvas.drawCircle(cx, cy, cr, cardPaint)
                    strokePaint.color = if (isLordHint) Ui.goldLine() else Ui.line(); strokePaint.strokeWidth = 1f * density; strokePaint.style = Paint.Style.STROKE
                    canvas.drawArc(arcRect, 60f, 300f, false, strokePaint)
                    // 无头像时显示姓名首字
                    val avInitial = session.callNameAt(p.index).trim().take(1)
                    if (avInitial.isNotEmpty()) { textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT_BOLD
                        textPaint.color = if (isLordHint) Ui.gold() else Ui.text()
                        textPaint.textSize = (if (tinyPlayer) 12f else if (tiny) 14f else 19f) * density; canvas.drawText(avInitial, cx, textPaint.textSize * 0.36f + cy, textPaint) }
                }
                // 座位标签
                seatLabel(session, p.index).takeIf { it.isNotEmpty() }?.let { sl -> drawLabel(canvas, cx, circleBottom, sl, tiny) }
                val right = (if (!tinyPlayer && !tiny) 6f else 4f) * density + circleRight
                val nameY = (if (tinyPlayer) 23f else if (tiny) 30f else 28f) * density + rect.top
                val tagH = (if (tinyPlayer) 10f else if (tiny) 11f else 13f) * density
                val tagTextSize = (if (tinyPlayer) 8f else if (tiny) 8.5f else 9.5f) * density
                textPaint.textSize = tagTextSize; textPaint.typeface = Typeface.DEFAULT_BOLD
                // "地主"标签宽度，名字需为其预留空间
                val tagW = if (p.isLandlord) textPaint.measureText("地主") + 6f * density else 0f
                // 名字（过长时逐步缩小字号）
                val nameText = session.callNameAt(p.index)
                val nameRightPad = (if (!tinyPlayer && !tiny) 12f else 6f) * density
                val nameMaxW = rect.right - nameRightPad - right - (if (p.isLandlord) 4f * density + tagW else 0f)
                textPaint.typeface = Typeface.DEFAULT_BOLD; textPaint.color = Ui.text(); textPaint.textAlign = Paint.Align.LEFT
                var ns = (if (tinyPlayer) 11f else if (tiny) 12f else 15f) * density
                val nameMin = 8f * density
                while (true) {
                    textPaint.textSize = ns
                    if (!(ns > nameMin && textPaint.measureText(nameText) > nameMaxW)) break
                    ns -= 0.5f
                }
                canvas.drawText(nameText, right, nameY, textPaint)
                if (p.isLandlord) {
                    val badgeX = 4f * density + (textPaint.measureText(nameText) + right)
                    val tagRect = RectF(badgeX, nameY - tagH, tagW + badgeX, nameY)
                    cardPaint.color = Ui.goldFill(); cardPaint.style = Paint.Style.FILL
                    val tr = 5f * density; canvas.drawRoundRect(tagRect, tr, tr, cardPaint)
                    strokePaint.color = Ui.goldLine(); strokePaint.strokeWidth = 1f * density
                    canvas.drawRoundRect(tagRect, tr, tr, strokePaint)
                    textPaint.color = Ui.gold(); textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT_BOLD
                    textPaint.textSize = tagTextSize
                    canvas.drawText("地主", tagRect.centerX(), tagRect.bottom - 2f * density, textPaint)
                }
                // 分数（+5 绿 / -3 红 / 0 中灰）
                val scY = (if (tinyPlayer) 47f else if (tiny) 60f else 62f) * density + rect.top
                val finished = p.finished > 0
                val sc = if (p.score > 0) "+${p.score}" else "${p.score}"
                textPaint.textAlign = Paint.Align.LEFT; textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.color = if (p.score > 0) Ui.green() else if (p.score < 0) Ui.red() else Ui.sub()
                textPaint.textSize = (if (tinyPlayer) 10f else if (tiny) 11f else 14f) * density; canvas.drawText(sc, right, scY, textPaint)
                // 牌数（紧跟分数之后）
                val cntX = (if (tiny) 4f else 6f) * density + (textPaint.measureText(sc) + right)
                val cnt = p.hand.size
                textPaint.color = if (finished) Ui.gold() else if (cnt <= 2) Ui.red() else Ui.text()
                textPaint.textSize = (if (tinyPlayer) 16f else if (tiny) 20f else 26f) * density
                val cntText = if (finished) "跑" else cnt.toString()
                canvas.drawText(cntText, cntX, scY, textPaint)
                val cntEnd = textPaint.measureText(cntText) + cntX
                if (!finished) {
                    textPaint.textSize = (if (tinyPlayer) 8f else if (tiny) 9f else 11f) * density; textPaint.typeface = Typeface.DEFAULT; textPaint.color = if (cnt <= 2) Ui.red() else Ui.faint()
                    canvas.drawText("张", 2f * density + cntEnd, scY, textPaint)
                }
            }
            regions.add(HitRegion(rect, { onSeatTapped(i) }))
        }

        // ── 已出牌区 ──
        val tableTop = chatTopY(); val tableRight = computeHandWidth()
        // Here and below, tableRight is used as the bottom edge of the played-cards area.
        regions.add(HitRegion(RectF(0f, tableTop, viewWidth, tableRight), { recallCard() }, { showLastPlay() }))
        val lastPlayed = session.lastPattern
        if (lastPlayed == null) {
            textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT
            if (host.hostPhase() == Phase.BIDDING) {
                textPaint.color = Ui.gold(); textPaint.textSize = 18f * density
                canvas.drawText("叫牌中…", viewWidth / 2f, (tableTop + tableRight) / 2f - 24f * density, textPaint)
                // The double-tap hint shows only before a bid is chosen. Once bidFlag is set, its
                // label is shown large instead.
                if (bidFlag < 0 && !AppSettings.isReaderOff) {
                    textPaint.color = Ui.sub(); textPaint.textSize = 13f * density; textPaint.typeface = Typeface.DEFAULT
                    canvas.drawText("双击下半屏叫牌", viewWidth / 2f, (tableTop + tableRight) / 2f + 18f * density, textPaint) }
                else if (bidFlag >= 0) { textPaint.color = Ui.gold(); textPaint.textSize = 44f * density; textPaint.typeface = Typeface.DEFAULT_BOLD
                    canvas.drawText(bidLabel(bidFlag), viewWidth / 2f, (tableTop + tableRight) / 2f + 28f * density, textPaint)
                    textPaint.typeface = Typeface.DEFAULT }
            } else { textPaint.color = Ui.faint(); textPaint.textSize = 18f * density
                canvas.drawText("等待出牌", viewWidth / 2f, (tableTop + tableRight) / 2f, textPaint) }
        } else {
            // 已出牌牌面
            var aw = min(viewWidth * 0.115f, 58f * density); var ah = aw * 1.42f
            val playedCards = session.lastPlayedCards
            val lac = 15f * density
            // 无障碍模式下牌面与下方描述需放进出牌区，必要时缩小牌面
            if (AppSettings.isReaderOff) { val maxH = tableRight - tableTop - lac - 4f * density; if (maxH > 26f * density && ah > maxH) { aw = maxH / 1.42f; ah = maxH } }
            val groups = LinkedHashMap<Int, ArrayList<Card>>(); playedCards.forEach { groups.getOrPut(it.rank) { ArrayList() }.add(it) }
            // Each card advances 58% of its width. For example, 3 cards at aw=46 give overlap
            // 26.68 and a total of 99.36.
            val overlap = aw * 0.58f; val totalW = (playedCards.size - 1) * overlap + aw
            val startX = viewWidth / 2f - totalW / 2f
            // In reader-off mode the cards plus the label below them are centred together;
            // otherwise only the cards are.
            val acy = (tableTop + tableRight) / 2f - (if (AppSettings.isReaderOff) (ah + lac) / 2f else ah / 2f)
            for ((gi, c) in playedCards.withIndex()) {
                val cx = gi * overlap + startX; val rect = RectF(cx, acy, cx + aw, acy + ah)
                drawCardFace(canvas, c, rect, false); regions.add(HitRegion(rect, { recallCard() })) }
            // 描述标签：无障碍模式在牌面下方，否则在牌面上方
            val desc = TextHelpers.concat3(session.callNameAt(session.lastPlayer), " 出：", Oral.describe(lastPlayed))
            if (AppSettings.isReaderOff) {
                textPaint.color = Ui.gold(); textPaint.textSize = 14f * density; textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT
                val cardsBottom = acy + ah
                val lbY = lac + cardsBottom
                canvas.drawText(desc, viewWidth / 2f, lbY, textPaint)
                val mv = 8f * density
                // Tapping the description announces the play.
                regions.add(HitRegion(RectF(mv, cardsBottom, viewWidth - mv, lbY + mv), { announcePlay(session, lastPlayed, playedCards) }))
            } else {
                textPaint.color = Ui.gold(); textPaint.textSize = lac; textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT
                canvas.drawText(desc, viewWidth / 2f, acy - 10f * density, textPaint)
                val mv = 8f * density
                regions.add(HitRegion(RectF(mv, acy - 30f * density, viewWidth - mv, acy - 2f * density), { announcePlay(session, lastPlayed, playedCards) }))
            }
        }

        // ── 状态提示栏 ──
        if (!AppSettings.isReaderOff) { val sh = chatRowRect(tableRight); Ui.pill(canvas, sh, cardPaint, strokePaint, false)
            textPaint.color = Ui.text(); textPaint.textSize = (if (AppSettings.isFlagEnabled) 17f else 15f) * density; textPaint.textAlign = Paint.Align.CENTER; textPaint.typeface = Typeface.DEFAULT
            canvas.drawText(statusText.takeIf { it.isNotEmpty() } ?: "左右滑浏览手牌，上滑拿牌，下滑放牌，双击出牌", sh.centerX(), sh.centerY() + 5f * density, textPaint)
            regions.add(HitRegion(chatRowRect(tableRight), { recallCard() }, {})) }

        // ── 手牌区 ──
        val handH = min(contentHeight * 0.30f, 240f * density); val handTop = contentHeight - handH
        clampSelection(); val cards = Cards.sortAsc(session.humanPlayer.hand)
        cardRects.clear(); val pad = 4f * density; val handTopFinal = handTop + pad
        if (cards.isNotEmpty()) {
            val groups = groupHand()
            val handRegion = contentHeight - handTopFinal
            val arc = 24f * density
            val maxH = handRegion - arc
            val baseW = (if (AppSettings.isFlagEnabled) 76f else 68f) * density
            // Card width is the smallest of three limits: the base size, the height that fits, and
            // the width that fits. n cards span overlap*(n-1)+cw = cw*(n*0.62+0.38). For example,
            // 17 cards on a 1080px view at density 3 give 1008/10.92 ≈ 92.3px, well under the
            // 204px base.
            val cw = min(baseW, min(min(maxH, baseW * 1.42f) / 1.42f, (viewWidth - arc) / (cards.size * 0.62f + 0.38f)))
            val ch = cw * 1.42f; val overlap = cw * 0.62f
            val totalW = overlap * (cards.size - 1) + cw
            val sx = (viewWidth - totalW) / 2f
            // The cards' bottoms sit arc above the bottom of the content, leaving room above for
            // the 20dp lift of selected cards.
            val by = maxH - ch + handTopFinal
            // Clamped so an out-of-range group index falls back to the first or last group; with
            // no groups it is 0.
            val sIdx = selectedGroup.coerceIn(0, maxOf(0, groups.size - 1))
            // 多组时高亮当前选中的牌组
            if (groups.size > 1 && !AppSettings.isReaderOff) {
                var idx = 0; groups.forEachIndexed { gi, g ->
                    if (gi == sIdx) { val l = sx + overlap * idx - pad; val r = min(sx + overlap * (idx + g.size - 1) + cw, viewWidth)
                        RectF(l, by - 6f * density, r + pad, by + ch + pad).let { rg -> cardPaint.color = Ui.goldFill(); canvas.drawRoundRect(rg, 10f * density, 10f * density, cardPaint); strokePaint.color = Ui.goldLine(); strokePaint.strokeWidth = 1.8f * density; canvas.drawRoundRect(rg, 10f * density, 10f * density, strokePaint) } }
                    idx += g.size }}
            // Flattened focus index: cards in the groups before sIdx plus the clamped index inside
            // that group. It is compared with positions in the sorted hand, so the groups are
            // taken to follow the same ascending order.
            val focusOffset = groups.take(sIdx).sumOf { it.size }; val fi = selectedCardIndex.coerceIn(0, maxOf(0, (groups.getOrNull(sIdx)?.size ?: 1) - 1)) + focusOffset
            for ((i, c) in cards.withIndex()) {
                // Selection is keyed by card id, and selected cards are raised 20dp.
                val sel = selectedCards.containsKey(c.id()); val iff = i == fi; val cxx = sx + i * overlap; val raised = if (sel) by - 20f * density else by
                val cr = RectF(cxx, raised, cxx + cw, raised + ch)
                // cardRects is rebuilt in the same order as cards, so an index into one matches
                // the other.
                cardRects.add(cr)
                drawCardFace(canvas, c, cr, sel)
                // 焦点牌描边
                if (iff && !AppSettings.isReaderOff) { strokePaint.color = selectedColor; strokePaint.strokeWidth = 3.5f * density
                    canvas.drawRoundRect(cr, cr.width() * 0.14f, cr.width() * 0.14f, strokePaint) }
                regions.add(HitRegion(cr, { onCardClicked(c, cr) }, { announceCard(c) }))
            }
        }

        drawControls(canvas, session, regions)

        // 无障碍模式下的操作按钮行
        if (AppSettings.isReaderOff) drawActionButtons(canvas, session, regions)

        // ── 聊天面板 ──
        if (host.hostChatOpen()) {
            // The chat panel top sits 8dp plus min(42% of content, 320dp) above chatBottomY, never
            // above 0.
            val cBottom = chatBottomY(); val cTop = (cBottom - 8f * density - min(contentHeight * 0.42f, 320f * density)).coerceAtLeast(0f)
            cardPaint.style = Paint.Style.FILL; cardPaint.color = 0xF00B1119.toInt(); canvas.drawRect(0f, cTop, viewWidth, contentHeight, cardPaint)
            strokePaint.style = Paint.Style.STROKE; strokePaint.strokeWidth = 1f * density
            strokePaint.color = Ui.line()
            textPaint.textAlign = Paint.Align.LEFT; textPaint.typeface = Typeface.DEFAULT
            textPaint.textSize = 14f * density
            val lineH = 26f * density
            val lines = visibleChatWindow()

            // 选中发言行高亮
            if (pendingAction >= 0 && pendingAction < lines.size) {
                cardPaint.color = Ui.solid(0x22FFFFFF, 0xFF16202B.toInt())
                canvas.drawRoundRect(chatLineRect(pendingAction), 6f * density, 6f * density, cardPaint)
            }
            // 自下而上逐行绘制
            var chatY = cBottom - 12f * density - 4f * density
            for (row in lines.size - 1 downTo 0) {
                textPaint.color = if (lines[row].мιо("公屏上还没有")) Ui.faint() else Ui.text()
                canvas.drawText(lines[row], chatPadX, chatY, textPaint)
                chatY -= lineH
            }
            // ── 输入框 + 发送按钮 ──
            val ibR = inputRect()
            // Focus mode 0 marks the input field and mode 1 the send button, only while
            // chatFocused is false.
            val pifInput = !chatFocused && chatFocusMode == 0
            cardPaint.color = Ui.solid(0x14FFFFFF, 0xFF0B1119.toInt())
            canvas.drawRoundRect(ibR, ibR.height() / 2f, ibR.height() / 2f, cardPaint)
            strokePaint.color = if (pifInput) Ui.text() else Ui.line()
            strokePaint.strokeWidth = (if (pifInput) 2f else 1.2f) * density
            canvas.drawRoundRect(ibR, ibR.height() / 2f, ibR.height() / 2f, strokePaint)
            // 发送按钮
            val sbR = sendButtonRect()
            val hasText = host.hostChatText().isNotEmpty()
            val pifSend = !chatFocused && chatFocusMode == 1
            cardPaint.color = if (hasText) Ui.green() else Ui.card()
            canvas.drawRoundRect(sbR, sbR.height() / 2f, sbR.height() / 2f, cardPaint)
            strokePaint.color = if (pifSend) Ui.text() else Ui.line()
            strokePaint.strokeWidth = (if (pifSend) 2f else 1.2f) * density
            canvas.drawRoundRect(sbR, sbR.height() / 2f, sbR.height() / 2f, strokePaint)
            textPaint.textAlign = Paint.Align.CENTER; textPaint.textSize = 15f * density
            textPaint.color = if (hasText) 0xFF06120B.toInt() else Ui.faint()
            canvas.drawText("发送", sbR.centerX(), TextHelpers.textBaseline(textPaint, 0.36f, sbR.centerY()), textPaint)
        }
        // Keeps redrawing every 300ms while a countdown is running.
        if (host.hostLeftSeconds() > 0) postInvalidateDelayed(300)
        // 保存本帧的点击区域
        hitTargets = regions
        canvas.restore()
    }

}
