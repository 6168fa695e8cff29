package com.torrato.ddz

import android.content.Context
import android.gov.nist.core.mu3bd_2
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.view.KeyEvent
import android.view.View

class MenuStackView(context: Context) : View(context) {
    lateinit var announcer: MenuScreen

    lateinit var backgroundPaint: Paint
    lateinit var chevronPaint: Paint
    lateinit var strokePaint: Paint

    lateinit var textPaint: Paint

    var viewHeight = 0f

    var density = 0f

    lateinit var pages: ArrayList<DisplayPage>

    lateinit var fillPaint: Paint

    var currentTheme: String = ""

    var title: String = ""

    fun handleTap(touchX: Float, touchY: Float): Boolean {
        val focusIndex = findInputItemIndex(currentMenu())
        // Taps count only on the input item's switch button. Any other tap returns false so the
        // caller can handle it.
        if (focusIndex < 0) return false

        val action = currentMenu().items.getOrNull(focusIndex)?.switchAction ?: return false
        val targetRect = getSelectedRect(this) ?: return false
        val switchBtnRect = switchRect(targetRect) ?: return false

        if (switchBtnRect.contains(touchX, touchY)) {
            GameLog.gesture(
                "菜单",
                "按下「${currentMenu().items[focusIndex].tag}」切换键"
            )
            announcer.menuSfx("enter")
            Haptics.playConfirm()
            action()
            return true
        }

        return false
    }

    lateinit var itemIndices: ArrayList<Int>

    lateinit var itemRects: ArrayList<RectF>

    var animating2 = false

    var enabled2 = false

    fun invalidateRect4(rect: RectF) {
        // A 3dp margin keeps edge strokes inside the redrawn area. Rects are shifted down by
        // Ui.topInset before invalidating, and the Int conversion truncates toward zero.
        val pad = 3f * density
        postInvalidateOnAnimation(
            (rect.left - pad).toInt(),
            (rect.top + Ui.topInset - pad).toInt(),
            (rect.right + pad).toInt(),
            (rect.bottom + Ui.topInset + pad).toInt(),
        )
    }

    var lastSignature = 0f

    fun activateFocus() {
        if (currentMenu().kind != PageKind.LIST || currentMenu().items.isEmpty()) return
        val inputIdx = findInputItemIndex(currentMenu())
        if (inputIdx < 0) return
        // Focus lands only on a multiline input item of a non-empty list page. pendingId -1 clears
        // slot focus, and selectedIndex moves to the page holding that item.
        if (!currentMenu().items[inputIdx].multiline) return
        currentMenu().index = inputIdx
        currentMenu().pendingId = -1
        currentMenu().selectedIndex = findSlotForIndex(inputIdx)

        invalidate()
        mu3bd_2.ta("焦点 | 落到「按住说话」第 ", inputIdx + 1, " 项（下半屏长按生效）", GameLog)
    }

    fun updateGradients() {
        val h = viewHeight
        if (h <= 0f) return
        // The skin is recorded only after a non-zero height is known. Before layout it is left as
        // it was, because no gradients are built.
        currentTheme = ThemeConfig.skin

        backgroundPaint.shader =
            LinearGradient(
                0f,
                0f,
                0f,
                h,
                intArrayOf(Ui.bgTop(), Ui.bgMid(), Ui.bgBottom()),
                null,
                Shader.TileMode.CLAMP,
            )

        // The glow radius is the larger of 62% of the width and 220dp. For example, a width of
        // 1080 at density 3 gives max(669.6, 660) = 669.6px.
        val scrimH = Math.max(viewWidth * 0.62f, 220f * density)
        chevronPaint.shader =
            RadialGradient(
                viewWidth * 0.76f,
                viewHeight * 0.14f,
                scrimH,
                intArrayOf(Ui.glow(), 0x00FFFFFF),
                null,
                Shader.TileMode.CLAMP,
            )
        // 背景渐变与光晕合成为一个着色器；失败时记录错误，animating2 保持 false。
        animating2 = false
        // The composed shader reads both shaders assigned above, so those assignments must come
        // first.
        runCatching {
            badgePaint.shader =
                ComposeShader(
                    backgroundPaint.shader,
                    chevronPaint.shader,
                    PorterDuff.Mode.SRC_OVER,
                )
            animating2 = true
        }.onFailure(ErrorReporter.Catching::report)
    }

    var viewWidth = 0f

    /** 页面类型或标题变化时通知一次换页。 */
    fun updateAnnouncement() {
        // The title field holds a "kind|title" signature, not the display title. menuPageChanged
        // fires only when kind or title differs from the last call. With no pages the signature is
        // empty.
        lastSignature = 0f
        notifyContentChanged()
        val signature =
            if (pages.isEmpty()) {
                ""
            } else {
                "${currentMenu().kind}|${currentMenu().title}"
            }
        if (signature == title) return
        title = signature
        announcer.menuPageChanged()
    }

    fun selectItemAt(touchX: Float, touchY: Float): Boolean {
        if (currentMenu().kind != PageKind.LIST) return false
        val idx = itemRects.indexOfFirst { it.contains(touchX, touchY) }
        if (idx < 0) return false
        // itemRects and itemIndices are parallel lists. The index is checked against the item
        // count again because the rects may outlast a shrunken list.
        val itemIndex = itemIndices.getOrNull(idx) ?: return false
        if (itemIndex >= currentMenu().items.size) return false
        enabled2 = false
        // Tapping the already-focused item only re-announces, with no focus sound or haptic.
        if (itemIndex == currentMenu().index) {
            announceMenu("")
            return true
        }
        currentMenu().index = itemIndex
        invalidate()
        // Either the focus sound or the focus haptic plays, never both.
        if (AppSettings.isFocusSfxOn()) {
            announcer.menuSfx("focus")
        } else {
            Haptics.playFocus()
        }
        announceMenu("")
        return true
    }

    fun paddedCardHeight(): Float {
        // Cards are 9:16 portrait plus 22dp of padding. For example, a width of 180px at density 2
        // gives 320 + 44 = 364px.
        val cardHeight = computeItemWidth() * 16f / 9f
        return 22f * density + cardHeight
    }

    /** 朗读当前屏（或当前页）可见的内容，文本页则朗读当前页正文。 */
    fun announceVisible() {
        val page = currentMenu()
        if (page.kind == PageKind.TEXT) {
            val lines = ArrayList<SpeechLine>()
            val text = page.pages.getOrElse(page.selectedIndex) { "" }
            lines.add(SpeechLine(text))
            for (slot in buildSlots(page)) {
                lines.add(SpeechLine("还有${slot.first}。"))
            }
            announcer.menuAnnounce(lines, true)
            return
        }
        if (page.items.isEmpty()) {
            announceMenu("")
            return
        }
        val range: IntRange =
            if (!canScroll(page)) {
                // Without scrolling, the range runs from the current page's start up to the next
                // page's start, capped at the item count.
                val start = getRowValue(page.selectedIndex, page)
                val end = Math.min(pageEnd(page.selectedIndex, page), page.items.size)
                if (end > start) start until end else IntRange.EMPTY
            } else if (page.rowMode) {
                val scroll = getScrollOffset(page)
                val viewport = itemTop(page) - reservedHeight()
                var first = -1
                var last = -1
                for (i in 1 until page.items.size) {
                    val top = getItemOffset(i)
                    // A row counts as visible when it overlaps [scroll, scroll + viewport). Rows
                    // with a negative top are skipped.
                    if (!(top < 0f) && rowHeight(i) + top > scroll && top < scroll + viewport) {
                        if (first < 0) first = i
                        last = i
                    }
                }
                if (first >= 0) IntRange(first, last) else IntRange.EMPTY
            } else {
                val layout = buildLayout(page)
                val starts = layout.starts
                if (starts.isNotEmpty()) {
                    val scroll = getScrollOffset(page)
                    val viewport = itemTop(page) - reservedHeight()
                    var first = -1
                    var last = -1
                    for (run in starts.indices) {
                        val top = layout.tops[run] - scroll
                        if (layout.heights[run] + top > 0f && top < viewport) {
                            if (first < 0) first = run
                            last = run
                        }
                    }
                    if (first >= 0) {
                        // The range spans from the first visible run's start to the end of the
                        // last visible run, exclusive.
                        starts[first] until starts[last] + layout.sizes[last]
                    } else {
                        IntRange.EMPTY
                    }
                } else {
                    IntRange.EMPTY
                }
            }
        var from = if (range.isEmpty()) 0 else range.first
        // to is exclusive. An empty range falls back to the generic menu announcement.
        val to = if (range.isEmpty()) 0 else range.last + 1
        if (to <= from) {
            announceMenu("")
            return
        }
        val lines = ArrayList<SpeechLine>()
        if (canScroll(page)) {
            val total = page.items.size
            val shown = to - from
            val summary =
                if (total > shown) {
                    mu3bd_2.βιп("这一屏 ", shown, " 项", describeCount(page), "。")
                } else {
                    StringConcat.pair(describeCount(page).removePrefix("，"), "。")
                }
            lines.add(SpeechLine(summary))
        } else if (Math.max(1, computePageStarts(page).size) > 1) {
            val summary =
                StringConcat.interleave(
                    "第",
                    page.selectedIndex + 1,
                    "页，共",
                    Math.max(1, computePageStarts(page).size),
                    "页。",
                )
            lines.add(SpeechLine(summary))
        }
        var slotIndex = 0
        for (slot in buildSlots(currentMenu())) {
            val spoken =
                if (page.pendingId == slotIndex) {
                    "当前项，${slot.first}。"
                } else {
                    "还有${slot.first}。"
                }
            lines.add(SpeechLine(spoken))
            slotIndex++
        }
        while (from < to) {
            val builder = StringBuilder()
            if (from == page.index) {
                builder.append("当前项，")
            }
            lines.add(SpeechLine(builder.append(describeItem(page.items[from])).toString()))
            from++
        }
        val closing =
            if (canScroll(page)) {
                "这一屏念完了。可以左右滑动挑选，双击确认。"
            } else {
                "这一页念完了。可以左右滑动挑选，双击确认。"
            }
        lines.add(SpeechLine(closing))
        announcer.menuAnnounce(lines, true)
    }

    fun maxScrollOffset(page: DisplayPage): Float {
        if (!canScroll(page)) return 0f
        val viewport = itemTop(page) - reservedHeight()
        val contentHeight = if (page.rowMode) layoutRows().height else buildLayout(page).totalHeight
        // The result is clamped at 0 when the content is shorter than the viewport. For example,
        // 800px of content in a 1000px viewport gives 0.
        return Math.max(0f, contentHeight - viewport)
    }

    fun controlBarHeight(): Float = (if (AppSettings.isFlagEnabled()) 64f else 58f) * density

    /** 第 index 页之后一页的起始项；最后一页则为项目总数。 */
    fun pageEnd(index: Int, page: DisplayPage): Int {
        val starts = computePageStarts(page)
        val next = index + 1
        // For example, with starts [0, 6, 12], index 0 gives 6, while index 2 gives the visible
        // item count.
        return if (next < starts.size) starts[next] else countVisibleItems(page)
    }

    fun drawCircleButton(canvas: Canvas, item: ActionItem, rect: RectF, isPressed: Boolean) {
        val density = this.density
        val base = Math.min(rect.width(), rect.height())
        // The circle is at most 52dp and at most 92% of the rect's shorter side. For example, a
        // 120×200px rect at density 3 gives min(156, 110.4) = 110.4px. Ui.circleBtn receives the
        // size in dp.
        val circleSize = Math.min(52f * density, base * 0.92f)
        val cx = rect.centerX()
        val cy = rect.centerY()
        val fp = fillPaint
        val sp = strokePaint
        Ui.circleBtn(canvas, cx, cy, circleSize / density, fp, sp, item.disabled)
        // The pressed overlay is drawn over the base circle and before the glyph, so the glyph
        // stays visible.
        if (isPressed) {
            fp.style = Paint.Style.FILL
            fp.color = Ui.pressFill()
            canvas.drawCircle(cx, cy, circleSize / 2f, fp)
        }
        // Glyphs are 20% of the circle, scaled per glyph. For example, "repeat" at 110.4px gives
        // 22.08 × 1.36 ≈ 30.0.
        val glyphSize = circleSize * 0.20f *
            when (item.glyph) {
                "speaker.slash.fill" -> 1.25f
                "speaker.wave.1.fill", "speaker.wave.2.fill",
                "speaker.wave.3.fill",
                -> 1.25f

                "repeat", "repeat.1" -> 1.36f
                "shuffle" -> 0.92f
                else -> 1f
            }
        drawIcon(
            canvas,
            item.glyph,
            cx,
            cy,
            glyphSize,
            if (item.disabled) {
                Ui.gold()
            } else {
                Ui.text()
            },
        )
        // These shared paints keep the style and color set here after the call.
        if (isPressed) {
            sp.style = Paint.Style.STROKE
            sp.color = Ui.gold()
            sp.strokeWidth = 2f * density
            canvas.drawCircle(cx, cy, circleSize / 2f + 2f * density, sp)
        }
    }

    fun bodyTextSize(): Float = (if (AppSettings.isFlagEnabled()) 22f else 19f) * density

    fun reservedHeight(): Float = (if (currentMenu().rowMode) 96f else 92f) * density

    fun currentTitle(): String = if (pages.isEmpty()) "" else currentMenu().title

    /** 把文字按宽度折成最多两行，第二行放不下时截断。 */
    fun wrapTwoLines(text: String, maxWidth: Float): List<String> {
        // A non-positive width or empty text comes back unchanged as a single line.
        if (!(maxWidth <= 0f) && text.isNotEmpty()) {
            val lines = ArrayList<String>()
            var rest = text
            while (rest.isNotEmpty() && lines.size < 2) {
                val paint = textPaint
                if (paint.measureText(rest) <= maxWidth) {
                    lines.add(rest)
                    break
                }
                if (lines.size == 1) {
                    // The second line is ellipsized if the remainder still does not fit, so at
                    // most two lines are returned.
                    lines.add(TextFit.ellipsize(rest, paint, maxWidth))
                    break
                }
                var count = 0
                var width = 0f
                while (count < rest.length) {
                    val next = count + 1
                    width += paint.measureText(rest, count, next)
                    if (width > maxWidth) break
                    count = next
                }
                // At least one character is taken so the loop always advances, even when one glyph
                // is wider than maxWidth.
                val cut = if (count > 0) count else 1
                lines.add(rest.substring(0, cut))
                rest = rest.substring(cut)
            }
            return if (lines.isEmpty()) listOf(text) else lines
        }
        return listOf(text)
    }

    lateinit var badgePaint: Paint

    fun onKeyEvent(keyCode: Int, event: KeyEvent?): Boolean {
        // With no pages every key is left unhandled, including Back.
        if (pages.isEmpty()) {
            return false
        }

        val controlDown = event?.isCtrlPressed == true
        val altDown = event?.isAltPressed == true

        when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                goBack()
                return true
            }
            KeyEvent.KEYCODE_TAB -> {
                announceMenu("")
                return true
            }
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Lists move the selection. Text pages without slots turn the page; otherwise
                // turnPage is used.
                when {
                    currentMenu().kind == PageKind.LIST ->
                        moveSelection2(-1, false)
                    buildSlots(currentMenu()).isEmpty() ->
                        turnPage2(-1, false)
                    else -> turnPage(-1, false)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                when {
                    currentMenu().kind == PageKind.LIST ->
                        moveSelection2(1, false)
                    buildSlots(currentMenu()).isEmpty() ->
                        turnPage2(1, false)
                    else -> turnPage(1, false)
                }
                return true
            }
            KeyEvent.KEYCODE_PAGE_UP -> {
                turnPage2(-1, false)
                return true
            }
            KeyEvent.KEYCODE_PAGE_DOWN -> {
                turnPage2(1, false)
                return true
            }
            KeyEvent.KEYCODE_MOVE_HOME -> {
                selectItem(0, false)
                return true
            }
            KeyEvent.KEYCODE_MOVE_END -> {
                selectItem(currentMenu().items.size - 1, false)
                return true
            }
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                // Ctrl+Enter stops speech instead of activating.
                if (controlDown) {
                    announcer.menuStopSpeak()
                    return true
                }
                val action: () -> Unit
                if (currentMenu().kind == PageKind.LIST) {
                    // The key is consumed even when no item is focused.
                    val item = currentMenu().items.getOrNull(currentMenu().index) ?: return true
                    announcer.menuSfx("enter")
                    action = item.onSelect
                } else {
                    val slot = getCurrentSlot(currentMenu())
                    if (slot == null) {
                        // On a text page with no current slot, Enter advances one page.
                        turnPage2(1, false)
                        return true
                    }
                    announcer.menuSfx("enter")
                    Haptics.playConfirm()
                    action = slot.second
                }
                action.invoke()
                return true
            }
            else -> {
                // Ctrl with any other key also stops speech and is consumed.
                if (controlDown) {
                    announcer.menuStopSpeak()
                    return true
                }
                if (keyCode in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_9) {
                    // Keys 1–9 map to 0–8 and key 0 maps to 9.
                    moveFocusBy(keyCode - KeyEvent.KEYCODE_1)
                    return true
                }
                if (keyCode == KeyEvent.KEYCODE_0) {
                    moveFocusBy(9)
                    return true
                }
                if (currentMenu().kind == PageKind.LIST) {
                    // letter is used only after the A–Z range check. Alt and plain letters behave
                    // the same.
                    val letter = ('A' + (keyCode - KeyEvent.KEYCODE_A))
                    if (altDown && keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                        jumpToLetter(letter)
                        return true
                    }
                    if (keyCode in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z) {
                        jumpToLetter(letter)
                        return true
                    }
                }
            }
        }
        return false
    }
}
