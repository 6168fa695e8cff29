package com.torrato.ddz

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.PathInterpolator

// This file holds one section of the menu panel view: the frame and scroll animation, touch handling,
// row layout building and a few small helpers. These members are declared in other sections and used here:
// fun findInputItemIndex(page: DisplayPage): Int
// fun getSelectedRect(panel: MenuPanel): RectF?
// fun clearHighlight(panel: MenuPanel)
// fun isInputPage(page: DisplayPage): Boolean
// fun countVisibleItems(page: DisplayPage): Int
// fun drawFrame(canvas: Canvas)
// fun drawPress(canvas: Canvas)
// fun popupRect(): RectF
// fun scrollToOffset(offset: Float): Boolean
// fun drawOverlay(canvas: Canvas, alpha: Float)
// fun getRowValue(index: Int, page: DisplayPage): Int
// fun scrollToCurrentItem()
// fun getAnimationProgress(): Float
// fun computeInputRect(rect: RectF): RectF?
// fun getScrollOffset(page: DisplayPage): Float
// fun updateContentDescription()
// fun buildSlots(page: DisplayPage): ArrayList<Pair<*, *>>
// fun findSlotForIndex(index: Int): Int
// fun beginRelease()
// fun handleTouchDown(x: Float, y: Float): Boolean
// fun updateGradients()
// fun calcListHeight(): Float
// fun pageEndIndex(index: Int, page: DisplayPage): Int
// fun computePageStarts(page: DisplayPage): IntArray
// fun footerHeight2(): Float
// fun fadeAmountValue(): Float
// fun allItemsAreGallery(): Boolean
// fun announceMenu(prefix: String)
// fun wrapLines(page: DisplayPage): List<*>
// fun hasPending(): Boolean
// fun drawBoard(canvas: Canvas)
// private val topPage: DisplayPage
class MenuPanel(context: Context) : View(context) {

    var flag = false
    var cacheBitmap: Bitmap? = null
    var dragging = false
    var micHoldHalf = false
    var darkShadow = false
    var onSelect: ((Int) -> Unit)? = null
    var knobRect: RectF? = null
    var animating2 = false
    var lastAnimationTime = 0L
    var highlightRect: RectF? = null
    var fadeStartTime = 0L
    var viewHeight = 0f
    var animStartTime = 0L
    var slideLogged = false
    var viewHeight2 = 0f
    var rolloffStartTime = 0L
    var viewWidth = 0f
    var scrollOffset = 0f
    var currentPage: DisplayPage? = null
    var animOffset = 0f
    var dragStartY = 0f
    var flingEnded = false
    var hasShadow = false
    var nextPage: DisplayPage? = null
    var cacheBitmap2: Bitmap? = null
    var lastPage: DisplayPage? = null
    var isCollapsing = false
    var closeCallback: (() -> Unit)? = null
    val announcer: MenuScreen
    val pages: ArrayList<DisplayPage>
    val itemRects: ArrayList<RectF>
    val rowList: ArrayList<Any>
    val rowSpacing: Float
    val itemPadding: Float
    val itemIndices: ArrayList<Int>
    val density: Float
    val itemPaint: Paint
    val textPaint: Paint
    val backgroundPaint: Paint
    val lazyValue: Lazy<Any>
    val path: Path
    val clickHandler: ActionPanel
    val flingTimeConstant: Float
    var currentTheme: String? = null
    var transitionShift = 0
    val animDuration: Float
    val closeInterpolator: PathInterpolator
    val bitmapPaint: Paint
    val collapseDelay: Float
    val chevronPaint: Paint
    val badgePaint: Paint
    val shadowRadius: Float

    override fun onDraw(canvas: Canvas) {
        val __t0 = SystemClock.uptimeMillis()
        super.onDraw(canvas)
        ThemeConfig.refreshTheme()

        // ====== 更新文字阴影 ======
        val __hasImg = ThemeConfig.hasImageBg()
        val __isDk = ThemeConfig.isDark()
        // The shadow is rebuilt only when the image background turns on or off, or when dark mode
        // flips while it is on. Otherwise the paint stays as it is across frames.
        if (__hasImg != hasShadow || (__hasImg && __isDk != darkShadow)) {
            hasShadow = __hasImg
            darkShadow = __isDk
            val r = shadowRadius * density
            // White glow on dark themes, black on light ones, both centred with no offset.
            if (__hasImg) textPaint.setShadowLayer(r, 0f, 0f, if (__isDk) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
            else textPaint.clearShadowLayer()
        }

        if (animStartTime > 0 && !isCollapsing) {
            // A collapsed top page holds the close for collapseDelay ms even after the animation
            // reaches full progress.
            val __collapsed = topPage.collapsed && (SystemClock.uptimeMillis() - animStartTime < collapseDelay)
            if (getAnimationProgress() >= 1f && !__collapsed) {
                // The callback is taken and cleared, and isCollapsing is set, before posting. This
                // hands the close off exactly once even though frames keep drawing.
                val cb = closeCallback
                closeCallback = null
                isCollapsing = true
                post(MultiTaskRunnable(15, this, cb, false))
            } else postInvalidateOnAnimation()
        }

        // ====== 惯性滚动 ======
        if (scrollOffset != 0f) {
            val now = SystemClock.uptimeMillis()
            // Clamped to at least 1 ms so two frames with the same timestamp still move the list
            // and decay the speed.
            val dtMs = (now - lastAnimationTime).coerceAtLeast(1)
            lastAnimationTime = now
            val speed = Math.abs(scrollOffset)
            val base = getScrollOffset(topPage)
            // scrollOffset is a speed in pixels per second, so it is scaled by the frame time. A
            // false result means the scroll hit an end.
            val moved = scrollToOffset(scrollOffset * dtMs / 1000f + base)
            // 撞到边界且速度够大时播放边界音效
            if (!moved && speed > 400f * density) {
                announcer.menuSfx("border")
            }
            // Exponential fling decay that does not depend on frame rate. For example, with a time
            // constant of 0.5 s, a 16 ms frame keeps exp(-0.032), about 97% of the speed.
            scrollOffset *= Math.exp(-dtMs / 1000.0 / flingTimeConstant).toFloat()
            // The fling keeps running only while it still moves and stays at or above 120 dp/s.
            // Otherwise it stops at once and flingEnded is set.
            if (moved && !(Math.abs(scrollOffset) < 120f * density)) postInvalidateOnAnimation()
            else { scrollOffset = 0f; flingEnded = true }
        }

        if (hasPending() && rolloffStartTime > 0L) postInvalidateOnAnimation()
        if (hasPending() && fadeStartTime > 0L && fadeAmountValue() < 1f) postInvalidateOnAnimation()
        if (animStartTime > 0L) postInvalidateOnAnimation()

        if (pages.isNotEmpty()) {
            if (currentTheme != ThemeConfig.skin) updateGradients()

            // Hit rects are kept only during a slide that draws the cached next-page bitmap. That
            // frame redraws no controls, so it would leave them empty.
            if (rolloffStartTime <= 0L || hasPending() || nextPage == null || cacheBitmap2 == null) {
                itemRects.clear(); itemIndices.clear(); knobRect = null
            }

            // Cover-only means a popup is pending and the page beneath is missing or collapsed. A
            // null or true collapsed both count. In that case the full-screen background is
            // skipped.
            val __coverOnly = hasPending() && pages.getOrNull(pages.size - 2)?.collapsed != false
            if (!__coverOnly) {
                val __slot = Ui.imageSlot(false)
                if (__slot < 0 && animating2) { canvas.drawRect(0f, 0f, viewWidth, viewHeight, badgePaint) } else {
                    canvas.drawRect(0f, 0f, viewWidth, viewHeight, backgroundPaint)
                    if (__slot >= 0) BackgroundImageCache.drawCover(canvas, viewWidth, viewHeight, __slot, onLoaded = { if (it) postInvalidateOnAnimation() })
                    canvas.drawRect(0f, 0f, viewWidth, viewHeight, chevronPaint)
                }
            }

            if (pages.isNotEmpty()) {
                // Offset 1 means no slide is running. A positive animOffset overrides
                // animDuration. For example, 150 ms into a 300 ms slide gives 0.5 before the
                // interpolator.
                val offset: Float = if (rolloffStartTime <= 0L) 1f else run {
                    val e = (SystemClock.uptimeMillis() - rolloffStartTime).toFloat()
                    val dur0 = if (animOffset > 0f) animOffset else animDuration
                    val f0 = e / dur0
                    // Reaching the end clears rolloffStartTime, so this frame already takes the
                    // static branch below.
                    val f = if (f0 >= 1f) { rolloffStartTime = 0L; 1f } else closeInterpolator.getInterpolation(f0.coerceIn(0f, 1f))
                    f
                }
                // Read before the static branch so that the frame ending a slide still refreshes
                // the content description.
                val scroll = rolloffStartTime > 0L || AudioUtils.flagEnabled
                // For example, offset 0.25 on a 1080 px wide view gives dx 270.
                val dx = offset * viewWidth

                if (offset < 1f && !hasPending()) {
                    // 滑行帧：两页随进度平移
                    val __bcFirst = currentPage != null && cacheBitmap != null
                    val __bcLast = nextPage != null && cacheBitmap2 != null
                    // A positive shift moves the current page left off screen while the next page
                    // enters from the right edge. Otherwise the next page comes from -viewWidth
                    // and the current page slides right.
                    if (transitionShift > 0) {
                        if (__bcFirst) cacheBitmap?.let { canvas.drawBitmap(it, -dx, 0f, bitmapPaint) }
                        // The darkening overlay ramps up to 0.34 alpha and is skipped in dark
                        // theme.
                        if (!ThemeConfig.isDark()) drawOverlay(canvas, offset * 0.34f)
                        val seamX = viewWidth - dx
                        val seamStyle = if (ThemeConfig.isDark()) 64 else 78
                        SeamRenderer.draw(canvas, seamX, 26f * density, viewHeight, seamStyle)
                        // nextPage 从右缘平移跟进
                        val bitmapX = viewWidth - dx
                        if (__bcLast) cacheBitmap2?.let { canvas.drawBitmap(it, bitmapX, 0f, bitmapPaint) }
                        else { canvas.save(); canvas.translate(bitmapX, Ui.topInset); drawBoard(canvas); canvas.restore() }
                    } else {
                        if (__bcLast) cacheBitmap2?.let { canvas.drawBitmap(it, dx - viewWidth, 0f, bitmapPaint) }
                        else { canvas.save(); canvas.translate(dx - viewWidth, Ui.topInset); drawBoard(canvas); canvas.restore() }
                        if (!ThemeConfig.isDark()) drawOverlay(canvas, ((1f - offset) * 0.34f))
                        val __seamStyle = if (ThemeConfig.isDark()) 64 else 78
                        SeamRenderer.draw(canvas, dx, 26f * density, viewHeight, __seamStyle)
                        if (__bcFirst) cacheBitmap?.let { canvas.drawBitmap(it, dx, 0f, bitmapPaint) }
                    }
                    if (!slideLogged) { slideLogged = true; GameLog.flow("滑动 | 双贴图滑行帧生效（贴图×2+暗罩，本帧 0 个控件重画）") }
                    postInvalidateOnAnimation()
                } else {
                    canvas.save(); canvas.translate(0f, Ui.topInset)
                    if (hasPending()) {
                        // Theme overrides are restored in finally, so a failing draw cannot leave
                        // the theme forced for later frames.
                        if (__coverOnly && announcer.menuPopupOverDark()) {
                            val sv = ThemeConfig.lightOverride
                            ThemeConfig.lightOverride = true
                            try {
                                drawFrame(canvas); drawPress(canvas)
                            } finally { ThemeConfig.lightOverride = sv }
                        } else if (__coverOnly) {
                            val sv = ThemeConfig.forceDark
                            ThemeConfig.forceDark = true
                            try {
                                drawFrame(canvas); drawPress(canvas)
                            } finally { ThemeConfig.forceDark = sv }
                        } else {
                            drawFrame(canvas); drawPress(canvas)
                        }
                    } else {
                        drawBoard(canvas); drawPress(canvas)
                    }
                    canvas.restore()

                    val rolloff = rolloffStartTime
                    // Once the slide is over, page references are dropped and the slide log is
                    // re-armed for the next slide.
                    if (rolloff <= 0L) { currentPage = null; nextPage = null; slideLogged = false }
                    if (scroll && rolloff <= 0L && !AudioUtils.flagEnabled) updateContentDescription()
                }
            }
        }
        val __dt = SystemClock.uptimeMillis() - __t0
        // Frames of 32 ms or more, about two 60 Hz frames, are logged as slow.
        if (__dt >= 32)
            GameLog.perf("慢 | 画「${topPage.title}」 ${__dt}ms")
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        viewWidth = w.toFloat()
        viewHeight = h.toFloat()
        // Clamped to 1 so later divisions and layouts never see zero or negative height when the
        // inset fills the view.
        viewHeight2 = (viewHeight - Ui.topInset).coerceAtLeast(1f)
        updateGradients()
        // 文本页按新尺寸重新分行，选中索引收回有效范围
        for (page in pages) if (page.kind == PageKind.TEXT) page.pages = wrapLines(page)
        for (page in pages) {
            // The upper bound is at least 0, so a page with no starts gets index 0.
            page.selectedIndex = page.selectedIndex.coerceIn(0, maxOf(0, maxOf(1, computePageStarts(page).size) - 1))
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val touchY = event.y - Ui.topInset
        val consumed = when (event.actionMasked) {
            // A drag starts only on the input tab of the last item, and only when its tap action
            // returns true.
            MotionEvent.ACTION_DOWN -> {
                dragging = false
                val item = topPage.items.lastOrNull()
                if (item != null && item.multiline) {
                    val ddIndex = findInputItemIndex(topPage)
                    var ddTab: RectF? = null
                    if (ddIndex >= 0) {
                        val ddItem = topPage.items.getOrNull(ddIndex)
                        if (ddItem != null && ddItem.multiline) {
                            val selected = getSelectedRect(this)
                            if (selected != null) ddTab = computeInputRect(selected)
                        }
                    }
                    val onTap = item.actionB
                    if (ddTab != null && ddTab.contains(event.x, touchY) && onTap != null) {
                        dragging = onTap()
                        dragStartY = touchY
                        dragging
                    } else false
                } else false
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) {
                    // The drag reports the vertical distance from the press point, in content
                    // coordinates.
                    topPage.items.lastOrNull()?.onStart?.invoke(touchY - dragStartY)
                    true
                } else false
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (dragging) {
                    dragging = false
                    // True means the gesture was cancelled rather than released.
                    topPage.items.lastOrNull()?.onEnd?.invoke(event.actionMasked == MotionEvent.ACTION_CANCEL)
                    true
                } else false
            }
            else -> false
        }
        // A drag consumes the whole event: no mic-hold flag, highlight or click handling happens.
        if (consumed) return true

        // 下半屏按下时标记长按说话
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y - Ui.topInset
                micHoldHalf = false
                val ddIndex = findInputItemIndex(topPage)
                if (ddIndex >= 0) {
                    val ddItem = topPage.items.getOrNull(ddIndex)
                    if (ddItem != null && ddItem.multiline && ddItem.actionB != null && topPage.index == ddIndex
                        && topPage.pendingId < 0 && !(y < viewHeight2 / 2f)
                    ) {
                        micHoldHalf = true
                        GameLog.gesture("菜单", "下半屏长按说话 | 就位 (%.0f,%.0f) 屏高=%.0f".format(x, y, viewHeight2))
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                micHoldHalf = false
            }
        }
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            // Any new press stops a running fling.
            scrollOffset = 0f
        }
        when (event.actionMasked) {
            // The press highlight is drawn only when the reader is off.
            MotionEvent.ACTION_DOWN -> if (AppSettings.isReaderOff()) {
                val x = event.x
                val y = event.y - Ui.topInset
                if (handleTouchDown(x, y)) {
                    GameLog.gesture("菜单", "按下高亮 | 按下亮起 (%.0f,%.0f)".format(x, y))
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> beginRelease()
        }
        // 事件坐标减去 topInset 后再交给 clickHandler
        if (Ui.topInset != 0f) {
            // This shifts the event itself. It must stay last, because the code above already
            // subtracted the inset on its own.
            event.offsetLocation(0f, -Ui.topInset)
        }
        clickHandler.onTouchEvent(event)
        // Always true, so the view keeps receiving the rest of the gesture.
        return true
    }

    fun buildLayout(page: DisplayPage): RunLayout {
        val gallery = allItemsAreGallery()
        val itemH = if (gallery) calcListHeight() else footerHeight2()
        val gap = 12f * density
        val last = countVisibleItems(page)
        val first = getRowValue(page.selectedIndex, page)
        val hi = minOf(last, pageEndIndex(page.selectedIndex, page))
        val cached = page.owner
        // The cache is reused only if the item list is the same instance and the count, row
        // height, gallery mode and first row all match.
        if (cached != null && page.result === page.items && last == page.retryCount
            && itemH == page.volume && gallery == page.muted && first == page.version
        ) return cached
        // 缓存未命中：记下本次的源、条数、行高、模式与起点
        page.result = page.items; page.retryCount = last; page.volume = itemH; page.muted = gallery; page.version = first
        // An empty range gives an empty layout, and that layout is cached too.
        if (hi <= first) {
            val empty = RunLayout(IntArray(0), IntArray(0), FloatArray(0), FloatArray(0),
                IntArray(0), BooleanArray(0), BooleanArray(0), itemH)
            page.owner = empty; return empty
        }
        // 按 ICON / LOBBY / GALLERY 样式分组
        val tagsCt = ArrayList<Boolean>(); for (i in first until hi) tagsCt.add(page.items[i].style == ButtonStyle.ICON)
        val setsCt = ArrayList<Boolean>(); for (i in first until hi) setsCt.add(page.items[i].style == ButtonStyle.LOBBY)
        val fgCt = ArrayList<Boolean>(); for (i in first until hi) fgCt.add(page.items[i].style == ButtonStyle.GALLERY)
        val groups = CacheStore.groupFlags(tagsCt, setsCt, fgCt)
        val k = groups.size
        val rowFirstIndices = IntArray(k); val rowLengths = IntArray(k)
        val rowTops = FloatArray(k); val rowHeights = FloatArray(k)
        val fixColTitle = BooleanArray(k)
        // 连续的单项 PLAIN/ACTION/BILL 行合成一组
        val groupCount = IntArray(k)
        var i = 0
        while (i < k) {
            // Group indices are relative to first.
            val head = page.items[groups[i][0] + first]
            if (groups[i].size == 1 && !head.checked && head.style in
                    arrayOf(ButtonStyle.PLAIN, ButtonStyle.ACTION, ButtonStyle.BILL)) {
                var j = i
                while (j + 1 < k && groups[j + 1].size == 1) {
                    val it = page.items[groups[j + 1][0] + first]
                    if (it.checked || it.style !in arrayOf(ButtonStyle.PLAIN, ButtonStyle.ACTION, ButtonStyle.BILL)) break
                    j++
                }
                // Only the head of a run gets its span. The other groups keep 0, which the loop
                // below steps over one at a time.
                fixColTitle[i] = true; groupCount[i] = j - i + 1; i = j + 1
            } else i++
        }
        // 组内非首行标记出来，它们之前不加间距
        val columnStart = BooleanArray(k)
        var r = 0
        while (r < k) {
            val span = groupCount[r]
            if (span > 1) for (t in r + 1 until r + span) columnStart[t] = true
            r += if (span > 0) span else 1
        }
        var acc = 0f
        val listH = calcListHeight()
        for (row in 0 until k) {
            rowFirstIndices[row] = groups[row][0] + first
            rowLengths[row] = groups[row].size
            rowTops[row] = acc
            val h = if (page.items[rowFirstIndices[row]].style == ButtonStyle.GALLERY) listH else itemH
            rowHeights[row] = h
            // No gap is added between rows of the same run. For example, heights of 40, 40 and 40,
            // where the first two share a run and the gap is 12, give tops 0, 40 and 92.
            acc += h + (if (row + 1 < k && columnStart[row + 1]) 0f else gap)
        }
        // The trailing gap is removed from the total height.
        val layout = RunLayout(rowFirstIndices, rowLengths, rowTops, rowHeights, groupCount, fixColTitle, columnStart, maxOf(rowHeights[k - 1], acc - gap))
        page.owner = layout
        return layout
    }

    /**
     * Returns -1 when no slot has this key.
     */
    fun indexOfKey(s: String): Int =
        buildSlots(topPage).indexOfFirst { it.first == s }

    fun setSelectedIndex(index: Int) {
        // Non-list pages, empty lists and out-of-range indexes are ignored with no effect.
        if (topPage.kind != PageKind.LIST || topPage.items.isEmpty() || index < 0 || index >= topPage.items.size) return
        clearHighlight(this)
        topPage.index = index
        // index is an item index, and selectedIndex is the slot that contains it.
        topPage.selectedIndex = findSlotForIndex(topPage.index)
        scrollToCurrentItem(); invalidate(); announceMenu("")
    }

    /**
     * With a banner this is the full content height. On an input page it is 9 dp above the popup.
     * Otherwise it is 34 dp above the bottom.
     */
    fun itemTop(page: DisplayPage): Float =
        if (page.bannerVisible) viewHeight2
        else (if (isInputPage(page)) popupRect().top - 9f * density else viewHeight2 - 34f * density)
}
