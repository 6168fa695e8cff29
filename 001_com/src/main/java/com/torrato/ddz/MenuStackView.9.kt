package com.torrato.ddz

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import kotlin.math.max
import kotlin.math.min

class MenuStackView(context: Context) : View(context) {
    /**
     * Touch handling is delegated to this listener when one is set.
     */
    var listener: TouchGestureListener? = null
    var onDismiss: (() -> Unit)? = null
    val pages = ArrayList<DisplayPage>()
    val itemRects = ArrayList<RectF>()
    /**
     * Kept in step with itemRects: entry n is the item index for the n-th recorded hit rect.
     */
    val itemIndices = ArrayList<Int>()
    var rootPage: DisplayPage? = null
    var viewWidth = 0f
    var viewHeight = 0f
    val fillPaint = Paint().apply {
        isAntiAlias = true
    }
    val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
    }
    val iconPaint = Paint().apply {
        isAntiAlias = true
    }
    val clipPath = Path()
    val textPaint = Paint().apply {
        isAntiAlias = true
    }
    val density: Float = resources.displayMetrics.density
    var activePage: DisplayPage? = null

    /**
     * Draws one of three layouts and returns after it: the centred start screen when
     * isListPlayable(), the lobby when the page shows a banner, and otherwise the titled page with
     * list or custom content.
     */
    fun drawBoard(canvas: Canvas) {
        if (isListPlayable()) {
            val w = viewWidth
            val h = viewHeight
            val cx = w / 2f
            // The logo is 30% of the width or 15.5% of the height, whichever is smaller. The
            // formula is repeated where the title is placed.
            val logoSize = min(w * 0.30f, h * 0.155f)
            val logoLeft = cx - logoSize / 2f
            val logoTop = h * 0.135f
            val logo = heroLogo
            if (logo != null) {
                val logoRect = RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize)
                // Clips to the rounded rect so the logo drawable gets the same corners as the
                // fallback tile. restoreToCount drops the clip before the text is drawn.
                val saveCount = canvas.save()
                clipPath.reset()
                val radius = logoSize * 0.25f
                clipPath.addRoundRect(logoRect, radius, radius, Path.Direction.CW)
                canvas.clipPath(clipPath)
                logo.setBounds(
                    logoRect.left.toInt(), logoRect.top.toInt(),
                    logoRect.right.toInt(), logoRect.bottom.toInt()
                )
                logo.draw(canvas)
                canvas.restoreToCount(saveCount)
            } else {
                fillPaint.color = ThemeConfig.resolveColor("#1F6FEB")
                canvas.drawRoundRect(
                    RectF(logoLeft, logoTop, logoLeft + logoSize, logoTop + logoSize),
                    logoSize * 0.25f, logoSize * 0.25f, fillPaint
                )
            }

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT_BOLD
            textPaint.color = ThemeConfig.resolveColor("#EAF2FF")
            // When the flag is on, the larger text sizes are used here and for the row height and
            // labels below.
            textPaint.textSize = (if (AppSettings.isFlagEnabled()) 34f else 30f) * density
            // Repeats logoTop + logoSize from above. Both formulas must change together or the
            // title drifts off the logo.
            val logoBottom = h * 0.135f + min(w * 0.30f, h * 0.155f)
            canvas.drawText("听见畅玩", cx, logoBottom + 52f * density, textPaint)

            val lineY = logoBottom + 52f * density + 20f * density
            fillPaint.color = ThemeConfig.resolveColor("#2A3B52")
            canvas.drawRoundRect(
                RectF(cx - 30f * density, lineY, cx + 30f * density, lineY + 3f * density),
                1.5f * density, 1.5f * density, fillPaint
            )

            val mainPageItems = currentPage.items
            val count = mainPageItems.size
            // With no items only the logo, title and divider are drawn. The hint is skipped too.
            if (count == 0) return
            val itemH = if (AppSettings.isFlagEnabled()) 62f * density else 56f * density
            val gap = 15f * density
            val boxW = min(w - 120f * density, 330f * density)
            val listTop = lineY + 34f * density
            // Worked example: 3 items, 56dp rows and 15dp gaps give 168 + 30 = 198dp. count is at
            // least 1 here because of the return above, so (count - 1) is never negative.
            val contentH = count * itemH + (count - 1) * gap
            // Centres the list between listTop and a 52dp bottom band that holds the hint. The
            // next line clamps it so a tall list starts at listTop instead of overlapping the
            // divider.
            val top = ((h - 52f * density) - listTop - contentH) / 2f + listTop
            var boxTop = if (top < listTop) listTop else top
            val boxLeft = cx - boxW / 2f
            val boxRight = cx + boxW / 2f

            for (i in 0 until count) {
                val item = currentPage.items[i]
                val rect = itemRect(boxLeft, boxTop, boxRight, boxTop + itemH)
                // itemIndices is appended once per rect passed to itemRect, so a touch on the n-th
                // recorded rect maps to the n-th index. Every branch below keeps that pairing.
                itemIndices.add(i)

                val focused = i == currentPage.index && focusShown
                fillPaint.color = if (focused) ThemeConfig.resolveColor("#1F6FEB")
                else ThemeConfig.resolveColor("#141C2A")
                canvas.drawRoundRect(rect, gap, gap, fillPaint)

                strokePaint.color = if (focused) ThemeConfig.resolveColor("#7FD1FF") else ThemeConfig.resolveColor("#2A3B52")
                strokePaint.strokeWidth = (if (focused) 2f else 1.2f) * density
                canvas.drawRoundRect(rect, gap, gap, strokePaint)

                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.DEFAULT_BOLD
                textPaint.color = if (focused) Color.WHITE else ThemeConfig.getBackgroundColor()
                textPaint.textSize = (if (AppSettings.isFlagEnabled()) 24f else 21f) * density
                val label = AccessibilityHelper.ellipsize(
                    item.label, textPaint, rect.width() - 30f * density
                )
                // The baseline is offset from the centre by a fraction of the text size, so the
                // label sits visually centred in the box.
                canvas.drawText(label, rect.centerX(), TextHelpers.textWidthOffset(textPaint,0.36f, rect.centerY()), textPaint)
                boxTop += itemH + gap
            }

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = ThemeConfig.resolveColor("#5C6B7A")
            textPaint.textSize = 13f * density
            if (!AppSettings.isReaderOff()) {
                val hint = if (AppSettings.isReaderOff()) "点一下就行 · 三指双击返回"
                else "滑动选一项 · 双击确认 · 按住摸读 · 三指双击返回"
                canvas.drawText(hint, cx, h - 22f * density, textPaint)
            }
            return
        }

        val hasBanner = currentPage.bannerVisible
        if (hasBanner) {
            val pad = 16f * density
            val items = currentPage.items
            val heroH = 58f * density
            val stripGap = 12f * density
            val rowH = Ui.rowH(AppSettings.isFlagEnabled()) * density
            val rowIcoSz = 26f * density
            val groupGap = 96f * density

            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Ui.face(true)
            textPaint.color = Ui.text()
            textPaint.textSize = 21f * density
            canvas.drawText("听见畅玩", pad, 52f * density, textPaint)
            textPaint.typeface = Ui.face(false)
            textPaint.color = Ui.faint()
            textPaint.textSize = 10f * density
            canvas.drawText("游戏大厅", pad, 71f * density, textPaint)

            if (items.isNotEmpty()) {
                // Item 0 doubles as the profile pill at the top right. It is registered directly
                // as a hit target with index 0.
                val status = items[0]
                val statusTop = 18f * density
                val maxStatusW = min(viewWidth * 0.46f, 190f * density)
                textPaint.textSize = 11.5f * density
                textPaint.typeface = Ui.face(true)
                val nameW = textPaint.measureText(status.label)
                textPaint.textSize = 9.5f * density
                textPaint.typeface = Ui.face(false)
                val subW = textPaint.measureText(status.subtitle())
                // The width is the wider of name and subtitle plus 52dp for the avatar and
                // padding. It is capped at 46% of the view or 190dp, so a 400dp-wide view caps it
                // at 184dp.
                val statusW = min(maxStatusW, max(nameW, subW) + 52f * density)
                val statusRight = viewWidth - pad
                val statusRect = RectF(
                    statusRight - statusW, statusTop, statusRight,
                    statusTop + 34f * density
                )
                itemRects.add(statusRect)
                itemIndices.add(0)
                Ui.pill(canvas, statusRect, fillPaint, strokePaint, false)
                val avSz = rowIcoSz
                val avL = statusRect.left + 6f * density
                // If the bitmap is not ready, the callback redraws later through post. Until then
                // the placeholder avatar is drawn.
                val profileBmp = AvatarCache.loadBitmap("me") {
                    post { invalidate() }
                }
                if (profileBmp != null) {
                    AvatarCache.drawCircleAvatar(
                        canvas, avL + avSz / 2f, statusRect.centerY(), avSz, profileBmp
                    )
                    strokePaint.style = Paint.Style.STROKE
                    strokePaint.strokeWidth = 1f * density
                    strokePaint.color = Ui.goldLine()
                    canvas.drawCircle(
                        avL + avSz / 2f, statusRect.centerY(), avSz / 2f - 0.5f * density,
                        strokePaint
                    )
                } else {
                    Ui.avatar(
                        canvas, avL + avSz / 2f, statusRect.centerY(),
                        avSz, 0, fillPaint, strokePaint, true
                    )
                }
                textPaint.textAlign = Paint.Align.LEFT
                textPaint.typeface = Ui.face(true)
                textPaint.color = Ui.text()
                textPaint.textSize = 11.5f * density
                val statusName = AccessibilityHelper.ellipsize(
                    items[0].label, textPaint, statusRect.width() - 52f * density
                )
                canvas.drawText(
                    statusName, avL + avSz + 9f * density, statusRect.centerY() - 1f * density,
                    textPaint
                )
                textPaint.typeface = Ui.face(false)
                textPaint.color = Ui.faint()
                textPaint.textSize = 9.5f * density
                canvas.drawText(
                    AccessibilityHelper.ellipsize(
                        items[0].subtitle(), textPaint, statusRect.width() - 52f * density
                    ),
                    avL + avSz + 9f * density, statusRect.centerY() + stripGap, textPaint
                )
            }

            val scrollPage = currentPage
            val built = layoutRows()
            val offset = if (canScroll(scrollPage)) getScrollOffset(scrollPage) else 0f

            // Clips everything below the 96dp header, so scrolled blocks never paint over the
            // title or the profile pill. The matching restore follows the block loop.
            canvas.save()
            canvas.clipRect(0f, groupGap, viewWidth, viewHeight)
            val blockCount = built.blkPill.size
            for (b in 0 until blockCount) {
                val isPill = built.blkPill[b]
                val from = built.blkFrom[b]
                val cols = built.blkRows[b]
                // Block tops are in content space. They are shifted down by the header and up by
                // the current scroll, which is 0 when the page cannot scroll.
                var top = built.top[b] + groupGap - offset
                if (isPill) {
                    val bottom = top + heroH
                    // Hero strips are culled as a whole, and every card in the strip then gets a
                    // rect and an index.
                    if (bottom < groupGap || top > viewHeight) continue
                    // Worked example: a 360dp view with 2 columns gives (360 - 32 - 12) / 2 =
                    // 158dp per card.
                    val cardW = (viewWidth - 2 * pad - (cols - 1) * stripGap) / cols
                    for (k in 0 until cols) {
                        val ai = from + k
                        val cl = pad + k * (cardW + stripGap)
                        val rect = itemRect(cl, top, cl + cardW, bottom)
                        itemIndices.add(ai)
                        val primary = k == 0
                        Ui.heroBtn(canvas, rect, fillPaint, strokePaint)
                        // The focus highlight appears only when no secondary control is pending
                        // (pendingId < 0) and focus is currently shown.
                        if (ai == currentPage.index && currentPage.pendingId < 0 && focusShown) {
                            val badge = RectF(
                                rect.left + 2f * density, rect.top + 2f * density,
                                rect.right - 2f * density, rect.bottom - 2f * density
                            )
                            Ui.round(canvas, badge, 16f, fillPaint, Ui.pressFill())
                            strokePaint.style = Paint.Style.STROKE
                            strokePaint.color = Ui.goldLine()
                            strokePaint.strokeWidth = 1.6f * density
                            canvas.drawRoundRect(badge, pad, pad, strokePaint)
                        }
                        textPaint.textAlign = Paint.Align.CENTER
                        textPaint.typeface = Ui.face(true)
                        textPaint.color = if (primary) Ui.gold() else Ui.ink()
                        textPaint.textSize = 15.5f * density
                        val sub = items[ai].subtitle()
                        val hasSub = sub.isNotBlank()
                        // With a subtitle the name sits just above centre, with the subtitle 15dp
                        // below centre. Without one the name drops 6dp so it looks centred.
                        val mainY =
                            if (hasSub) rect.centerY() - 1f * density else rect.centerY() + 6f * density
                        val heroName = AccessibilityHelper.ellipsize(
                            items[ai].label, textPaint, cardW - 24f * density
                        )
                        canvas.drawText(heroName, rect.centerX(), mainY, textPaint)
                        if (hasSub) {
                            textPaint.typeface = Ui.face(false)
                            textPaint.color = Ui.withAlpha(
                                if (primary) Ui.gold() else Ui.ink(), 192
                            )
                            textPaint.textSize = 10.5f * density
                            canvas.drawText(
                                AccessibilityHelper.ellipsize(
                                    sub, textPaint, cardW - 24f * density
                                ),
                                rect.centerX(), rect.centerY() + 15f * density, textPaint
                            )
                        }
                    }
                    continue
                }
                val head = built.blkHead[b]
                if (head.isNotEmpty()) {
                    textPaint.textAlign = Paint.Align.LEFT
                    textPaint.typeface = Ui.face(true)
                    textPaint.color = Ui.sub()
                    textPaint.textSize = 11.5f * density
                    canvas.drawText(head, pad + 2f * density, top + 9f * density, textPaint)
                    // A heading pushes its card down by 38dp in total.
                    top += 12f * density + 26f * density
                }
                // The card background is drawn at full height and left to the clip. Only its rows
                // are culled one by one below.
                val cardH = cols * rowH
                val cardRect = RectF(pad, top, viewWidth - pad, top + cardH)
                Ui.card(canvas, cardRect, fillPaint, strokePaint, 14f)
                for (k in 0 until cols) {
                    val ai = from + k
                    val rt = top + k * rowH
                    val rb = rt + rowH
                    // Culled rows get no rect or index, so only rows that can be seen are
                    // touchable.
                    if (rb < groupGap || rt > viewHeight) continue
                    val rect = itemRect(pad, rt, viewWidth - pad, rb)
                    itemIndices.add(ai)
                    // A divider goes above every row except the first, so the card edge serves as
                    // the top line.
                    if (k > 0) Ui.divider(
                        canvas, pad, viewWidth - pad, rt, strokePaint, 16f
                    )
                    drawItem(
                        canvas, items[ai], rect,
                        ai == currentPage.index && currentPage.pendingId < 0 && focusShown,
                        true
                    )
                }
            }
            canvas.restore()

            return
        }

        val showBack = canGoBack()
        if (showBack) {
            val button = getTopLeftRect()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Ui.card()
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, fillPaint)

            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = 1.2f * density
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, strokePaint)

            strokePaint.color = Ui.sub()
            strokePaint.strokeWidth = 1.8f * density
            strokePaint.strokeCap = Paint.Cap.ROUND
            val bcx = button.centerX() + 1f * density
            val bcy = button.centerY()
            val arrowSize = 4.5f * density
            // Two strokes form a left-pointing chevron. The round cap is reset afterwards because
            // strokePaint is shared with later drawing.
            canvas.drawLine(bcx + arrowSize * 0.6f, bcy - arrowSize, bcx - arrowSize * 0.6f, bcy, strokePaint)
            canvas.drawLine(bcx - arrowSize * 0.6f, bcy, bcx + arrowSize * 0.6f, bcy + arrowSize, strokePaint)
            strokePaint.strokeCap = Paint.Cap.BUTT
        }

        if (currentPage.enabled) {
            textPaint.textAlign = Paint.Align.LEFT
            textPaint.typeface = Ui.face(true)
            textPaint.color = Ui.text()
            textPaint.textSize = Ui.titleSp(AppSettings.isFlagEnabled()) * density
            val tx = if (showBack) 60f * density else 20f * density
            // Loop pages show headLabel instead of the title when it is not blank.
            val titleText = if (currentPage.loop && !currentPage.headLabel.isBlank()) currentPage.headLabel else currentPage.title
            // Keeps 96dp free at the right of loop pages with a back button, so the title stays
            // clear of the round button drawn at the top right.
            val titleAvailW = viewWidth - tx - (if (currentPage.loop && showBack) 96f else 24f) * density
            val visibleTitle = AccessibilityHelper.ellipsize(titleText, textPaint, titleAvailW)
            canvas.drawText(visibleTitle, tx, 50f * density, textPaint)
        }

        // The overflow button is hidden while a secondary control is pending.
        if (currentPage.loop && currentPage.kind == PageKind.LIST && !hasPending()) {
            val button = getButtonRect()
            fillPaint.style = Paint.Style.FILL
            fillPaint.color = Ui.card()
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, fillPaint)
            strokePaint.style = Paint.Style.STROKE
            strokePaint.color = Ui.line()
            strokePaint.strokeWidth = 1.2f * density
            canvas.drawCircle(button.centerX(), button.centerY(), button.width() / 2f, strokePaint)
            fillPaint.color = Ui.sub()
            for (k in -1..1) {
                canvas.drawCircle(
                    button.centerX() + k * 4.5f * density, button.centerY(),
                    1.4f * density, fillPaint
                )
            }
            // A pendingId of 1 makes this button the focus target and gives it the gold ring.
            if (currentPage.pendingId == 1 && focusShown) {
                drawGoldBorder(canvas, button)
            }
        }

        if (currentPage.kind == PageKind.LIST) {
            val count = countVisibleItems(currentPage)

            val left: Float
            val available: Float
            if (currentPage.repeat) {
                // Repeat pages use a centred column at most 430dp wide. Other pages use the full
                // width less 16dp on each side.
                available = min(viewWidth - 40f * density, 430f * density)
                left = (viewWidth - available) / 2f
            } else {
                left = 16f * density
                available = viewWidth - 32f * density
            }
            val vLayout = buildLayout(currentPage)
            val offset = if (currentPage.repeat) {
                val content = vLayout.scale
                // Repeat content is centred vertically, but its top never sits above 74dp.
                max(74f * density, (viewHeight - content) / 2f)
            } else {
                92f * density
            }
            val scrollNow = canScroll(currentPage)
            val scrollOffset = if (scrollNow) getScrollOffset(currentPage) else 0f
            // The clip and culling apply only while the page can scroll. Otherwise every row is
            // drawn and registered.
            val clipTop = if (scrollNow) calcTopPadding() else 0f
            val clipBottom = if (scrollNow) itemTop(currentPage) else viewHeight
            if (scrollNow) {
                canvas.save()
                canvas.clipRect(0f, clipTop, viewWidth, clipBottom)
            }
            val first = vLayout.first
            val count2 = vLayout.count
            val runCount = first.size
            for (r in 0 until runCount) {
                val ry = offset + vLayout.top[r] - scrollOffset
                val rh = vLayout.height[r]
                // Rows wholly outside the clip band get no rect or index.
                if (scrollNow && (ry + rh < clipTop || ry > clipBottom)) continue
                val slots = count2[r]
                if (slots <= 1) {
                    val ai = first[r]
                    val item = currentPage.items[ai]
                    // A lone style-9 item takes one of three 10dp-gapped slots. For example, 328dp
                    // available gives (328 - 20) / 3 ≈ 102.7dp.
                    val iw = if (item.style.ordinal == 9) {
                        val acCap = available
                        val acGap = 10f * density
                        (acCap - acGap * 2) / 3
                    } else {
                        available
                    }
                    val rect = itemRect(left, ry, left + iw, ry + rh)
                    itemIndices.add(ai)
                    val focused = ai == currentPage.index && currentPage.pendingId < 0 && focusShown
                    val showSubOnHover = vLayout.runStart[r] || vLayout.inCard[r]
                    // The first row of a run draws the card behind all runLen rows, and later rows
                    // in the card draw only a divider. Subtitles are shown only for rows inside
                    // such cards.
                    if (vLayout.runStart[r]) {
                        val runH = vLayout.runLen[r]
                        val runRect = RectF(left, ry, left + available, ry + runH * rh)
                        Ui.card(canvas, runRect, fillPaint, strokePaint, 14f)
                    } else if (vLayout.inCard[r]) {
                        Ui.divider(canvas, left, left + available, ry, strokePaint, 16f)
                    }
                    // Dispatch on the style's declaration order.
                    when (item.style.ordinal) {
                        // Because the dispatch uses ordinals, reordering the ButtonStyle entries
                        // changes which drawer each style reaches. An ordinal not listed here
                        // draws nothing, but its index has already been recorded for touch.
                        0, 5 ->
                            drawItem(
                                canvas, item, rect, focused,
                                showSubOnHover
                            )
                        1, 2 -> drawBubble(canvas, item, rect, focused)
                        3 -> drawInputItem(canvas, item, rect, focused)
                        4 -> drawProgress(canvas, item, rect, focused)
                        6 -> drawRow(
                            canvas, item, rect, focused,
                            showSubOnHover
                        )
                        7 -> drawCircleButton(canvas, item, rect, focused)
                        8 -> drawLobbyTile(canvas, item, rect, focused)
                        9 -> drawCard(canvas, item, rect, focused)
                    }
                } else {
                    val n = slots - 1
                    val widthCap = available
                    // The style of the row's first item decides the width and gap for the whole
                    // row. For example, 3 default slots in 328dp give (328 - 2 × 14) / 3 = 100dp
                    // each.
                    val cardW = if (currentPage.items[first[r]].style == ButtonStyle.LOBBY) {
                        val gCap = 12f * density
                        (widthCap - gCap * n) / slots
                    } else if (currentPage.items[first[r]].style == ButtonStyle.GALLERY) {
                        computeItemWidth()
                    } else {
                        val gCap = 14f * density
                        (widthCap - gCap * n) / slots
                    }
                    // This gap must match the gap used for cardW above, or the last column
                    // overruns the available width.
                    val gridGap = if (currentPage.items[first[r]].style == ButtonStyle.LOBBY) 12f * density
                    else if (currentPage.items[first[r]].style == ButtonStyle.GALLERY) 10f * density
                    else 14f * density
                    for (c in 0 until slots) {
                        val ai = first[r] + c
                        val cl = left + c * (cardW + gridGap)
                        val rect = itemRect(cl, ry, cl + cardW, ry + rh)
                        itemIndices.add(ai)
                        val focused = ai == currentPage.index && currentPage.pendingId < 0 && focusShown
                        when (currentPage.items[first[r]].style) {
                            ButtonStyle.GALLERY -> drawCard(canvas, currentPage.items[ai], rect, focused)
                            ButtonStyle.LOBBY -> drawLobbyTile(canvas, currentPage.items[ai], rect, focused)
                            else -> drawCircleButton(canvas, currentPage.items[ai], rect, focused)
                        }
                    }
                }
            }
            if (scrollNow) canvas.restore()

            if (isInputPage(currentPage)) {
                // The input item is always the last item. It is drawn after the scroll clip is
                // restored, so it stays fixed while the list scrolls.
                val popupIndex = currentPage.items.size - 1
                val popupRect = popupRect()
                fillPaint.color = ThemeConfig.resolveColor("#223049")

                // A 1dp separator line sits 8–9dp above the input area.
                canvas.drawRect(24f * density, popupRect.top - 9f * density, viewWidth - 24f * density, popupRect.top - 8f * density, fillPaint)
                itemRects.add(popupRect)
                itemIndices.add(popupIndex)
                drawInputItem(
                    canvas,
                    currentPage.items[popupIndex],
                    popupRect,
                    popupIndex == currentPage.index && currentPage.pendingId < 0 && focusShown
                )
                // A pendingId of 0 or more means focus is on a sub-control of the input item. The
                // gold ring goes to the switch when pendingId matches the switch key, and
                // otherwise to the send button when pendingId matches that key.
                if (focusShown && currentPage.pendingId >= 0) {
                    val popup = currentPage.items[popupIndex]
                    val tag = popup.tag
                    // Without a tag there is no switch, and -1 can never equal the non-negative
                    // pendingId here.
                    val switchIdx = if (tag != null) indexOfKey(buildSwitchLabel(tag)) else -1
                    if (switchIdx >= 0 && currentPage.pendingId == switchIdx) {
                        val switchRect = switchRect(popupRect)
                        // switchRect may return null, and then no ring is drawn for the switch.
                        if (switchRect != null) {
                            drawGoldBorder(canvas, switchRect)
                        }
                    } else if (currentPage.pendingId == indexOfKey(popup.sendLabel + "按钮")) {
                        drawGoldBorder(canvas, getThumbRect(popupRect))
                    }
                }
            }

            // The empty message sits 40dp above the input area on input pages. On other pages it
            // goes below the list offset.
            if (count == 0) {
                textPaint.textAlign = Paint.Align.CENTER
                textPaint.typeface = Typeface.DEFAULT
                textPaint.color = ThemeConfig.resolveColor("#7A8CA0")
                textPaint.textSize = calcLineHeight()
                val emptyY = if (isInputPage(currentPage)) popupRect().top - 40f * density else
                    offset + footerHeight()
                canvas.drawText("暂无内容", viewWidth / 2f, emptyY, textPaint)
            }

            textPaint.textAlign = Paint.Align.CENTER
            textPaint.typeface = Typeface.DEFAULT
            textPaint.color = ThemeConfig.resolveColor("#5C6B7A")
            textPaint.textSize = 13f * density
        } else {
            drawPageContent(canvas)
        }
    }
}
